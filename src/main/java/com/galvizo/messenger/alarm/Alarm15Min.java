/*
 * Runs on each alarm broadcast: starts one send task per message still queued in the shared
 * SmartData, handing each the messenger list adapter, then starts one task that fetches new
 * messages.
 */
package com.galvizo.messenger.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvizo.messenger.activity.Messenger;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.ws.WS_GET_MESSAGE;
import com.galvizo.messenger.ws.WS_SEND_MESSAGE;
import com.galvizo.messenger.xml.ColetorMensagemWS;

public class Alarm15Min extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Timer","Tamanho:"+ Statics.getSmartData().getMessagesToSendList().size());
        // Each queued message gets its own task, and all of them are started before the fetch task
        // below.
        for (ColetorMensagemWS msg : Statics.getSmartData().getMessagesToSendList()) {
            Log.w("Envio",msg.getMensagem());
            new WS_SEND_MESSAGE(context, msg, Messenger.adapter).execute();
        }
        new WS_GET_MESSAGE(context, Messenger.adapter).execute();
    }
}
