/*
 * Fetches new messages in the background and merges them into the shared SmartData and the
 * on-screen list. doInBackground calls WS.listaMensagensSmartphone with lastMessageLong, replaces
 * stored messages that share a send time with a fetched one, and keeps the fetched ones in
 * coletorMensagemWSList. onPostExecute, on the UI thread, then updates the adapter, moves
 * lastMessageLong forward, alerts for messages from others and always saves SmartData with
 * TrataInput.WriteXML. The offline flag and Statics.statusCode carry the outcome from one phase to
 * the other.
 */
package com.galvizo.messenger.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.galvizo.messenger.R;
import com.galvizo.messenger.activity.DiscussArrayAdapter;
import com.galvizo.messenger.activity.Messenger;
import com.galvizo.messenger.activity.OneComment;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.util.TrataInput;
import com.galvizo.messenger.xml.ColetorMensagemWS;
import com.galvizo.messenger.xml.ColetorWSTrafegoResponse;

import java.util.ArrayList;
import java.util.List;

public class WS_GET_MESSAGE extends AsyncTask<Void, Void, Void> {

    /**
     * Used for the dialogs, the toast, the ringtone, the notification and the XML save.
     */
    private Context context;
    private DiscussArrayAdapter adapter;
    /**
     * Set only when WS returned null; onPostExecute then shows the no-connection dialog instead of
     * merging.
     */
    private boolean offline = false;
    /**
     * Holds only the messages from this fetch, in reply order; onPostExecute works on these, not
     * on the whole store.
     */
    private List<ColetorMensagemWS> coletorMensagemWSList = new ArrayList<>();
    ColetorWSTrafegoResponse response;


    /**
     * Both constructors store the same fields; an Activity argument picks this overload.
     */
    public WS_GET_MESSAGE(Activity context, DiscussArrayAdapter adapter) {
        super();
        this.context = context;
        this.adapter = adapter;
    }

    public WS_GET_MESSAGE(Context context, DiscussArrayAdapter adapter) {
        super();
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... unused) {
        setOffline(false);
        try {
            Log.v("doInBackground","WS Inicio...");
            // Runs on the background thread; the IMEI, lastMessageLong and coordinates are read
            // from Statics at this moment.
            response = new WS().listaMensagensSmartphone(Statics.getImei(),
                    Statics.getSmartData().getLastMessageLong(),
                    Statics.getCoordenadasWS());

            if (response == null) {
                Log.v("WS","Sem conexao");
                setOffline(true);
            } else {
                // A reply whose isOK is false merges nothing but still stores its status, which
                // leads onPostExecute to the error dialog unless that status is "OK".
                if (response.isOK()) {
                    Log.v("WS","OK");
                    if (response.getListaMensagens() != null && response.getListaMensagens().size() > 0) {
                        Log.d("getRetornou",""+response.getListaMensagens().size());
                        for(ColetorMensagemWS mensagem: response.getListaMensagens()){
                            // data_envio_long acts as the message identity: every stored message
                            // with the same value is removed before the fetched one is appended.
                            // The while removes neighbouring matches at x without advancing, e.g.
                            // stored [5,7,7,9] and fetched 7: at x=1 both 7s go, leaving [5,9],
                            // and 7 is then appended, giving [5,9,7].
                            for(int x = 0; x < Statics.getSmartData().getMessagesReceivedList().size(); x++ ){
                                while(x < Statics.getSmartData().getMessagesReceivedList().size() && mensagem.getData_envio_long() == Statics.getSmartData().getMessagesReceivedList().get(x).getData_envio_long()){
                                    Statics.getSmartData().getMessagesReceivedList().remove(Statics.getSmartData().getMessagesReceivedList().get(x));
                                }
                            }
                            Statics.getSmartData().getMessagesReceivedList().add(mensagem);
                            coletorMensagemWSList.add(mensagem);
                        }
                    }
                } else {
                    Log.v("WS","isOk false");
                }
                Statics.setStatusCode(response.getStatus());
            }
            Log.v("WS","WS finalizado");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("doInBackground","Erro:"+e);
        }
        return null;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Log.v("Final", "listMensagens");
        if (isOffline()) {
            Log.v("Final", "Offline");
            // No dialog is built without a context; any failure creating or styling it is only
            // logged.
            if (context != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Erro");
                alert.setMessage("Sem conexão de dados");
                alert.setNeutralButton("OK", null);

                try {
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                    // Recolors the button and the title to R.color.white after show, when the
                    // dialog's views exist; the title view is looked up by the framework id name
                    // "android:id/alertTitle", so it may be absent.
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(alertDialog.getContext(), R.color.white));
                    int titleId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView titleView = (TextView) alertDialog.findViewById(titleId);
                    if (titleView != null) {
                        titleView.setTextColor(alertDialog.getContext().getResources().getColor(R.color.white));
                    }
                } catch (Exception e) {
                    Log.w("WSPost", "" + e.getMessage());
                }
            }
        } else {
            // Merging runs only when the stored status equals "OK" exactly; a null or any other
            // status is shown in an error dialog.
            if (Statics.getStatusCode()!=null && Statics.getStatusCode().equals("OK") ) {
                if(coletorMensagemWSList != null && coletorMensagemWSList.size()>0){
                    boolean achouNaoLida = false;
                    for (ColetorMensagemWS msg : coletorMensagemWSList){
                        if(adapter != null){
                            if(adapter.getCount() > 0){
                                for(int x = 0; x < adapter.getCount(); x++){
                                    // Rows whose dataLong equals the message's send time are
                                    // removed, and so are rows with dataLong 0. E.g. rows [3,7,0]
                                    // and fetched 7: x=0 keeps 3; at x=1 the 7 is removed, the 0
                                    // moves to x=1 and the second while removes it, leaving [3];
                                    // the add below gives [3,7].
                                    while(adapter.getCount() > x && adapter.getItem(x).dataLong == msg.getData_envio_long()){
                                        Log.w("Last","Removing "+adapter.getItem(x).comment);
                                        adapter.remove(adapter.getItem(x));
                                        adapter.notifyDataSetChanged();
                                    }
                                    while( adapter.getCount() > x && adapter.getItem(x).dataLong == 0){
                                        adapter.remove(adapter.getItem(x));
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                            // The first OneComment argument is true when the sender differs from
                            // this device's IMEI; the state is READ when lida_frotas is set and
                            // RECEIVED otherwise, and dataLong keeps the send time for later
                            // matching.
                            adapter.add(new OneComment(!msg.getRemetente().equals(Statics.getImei()),( msg.isLida_frotas() ? OneComment.READ: OneComment.RECEIVED),msg.getMensagem(),msg.getData_envio_long()));
                        }

                        // achouNaoLida latches at the first unread message, after which later
                        // messages in this batch no longer move lastMessageLong here; e.g. others'
                        // messages at 10 read, 20 unread and 30 read leave it at 10.
                        if(!msg.isLida_frotas()){
                            achouNaoLida = true;
                        }
                        // Before any unread message, lastMessageLong rises to a message's time
                        // when that message is read or comes from someone else, and this loop
                        // never lowers it.
                        if(!achouNaoLida && (msg.isLida_frotas() || !msg.getRemetente().equals(Statics.getImei()))){
                                if(Statics.getSmartData().getLastMessageLong() <= msg.getData_envio_long()){
                                    Statics.getSmartData().setLastMessageLong(msg.getData_envio_long());
                                }

                        }
                    }
                    List<ColetorMensagemWS> notifiSmartMessages = new ArrayList<>();
                    for (ColetorMensagemWS msg : coletorMensagemWSList) {

                        // Each read message sets lastMessageLong to one past its time and drops
                        // the notifications gathered so far, so only messages from others at or
                        // after the last read one are announced. E.g. other at 30 unread, own at
                        // 40 read, other at 50 unread gives lastMessageLong 41 and one
                        // notification, for 50.
                        if(msg.isLida_frotas()){
                            Log.v("isLida",msg.getMensagem());
                            Statics.getSmartData().setLastMessageLong(msg.getData_envio_long()+1);
                            notifiSmartMessages.clear();
                        }

                        if (!msg.getRemetente().equals(Statics.getImei())) {
                            notifiSmartMessages.add(msg);
                        }

                    }
                    if(!notifiSmartMessages.isEmpty()){
                        Log.v("RINGTONE", "Nova mensagem:" + notifiSmartMessages.get(notifiSmartMessages.size()-1).getMensagem());
                        Toast.makeText(context, this.context.getString(R.string.notification_new), Toast.LENGTH_LONG).show();
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                        r.play();
                        // The system notification is posted only while the Messenger screen is not
                        // visible; the toast and the sound play either way.
                        if(!Messenger.isVisible) {
                            Messenger.setNotificationNewMessage(context, notifiSmartMessages);
                        }
                    }

                }

            } else {
                Log.v("Final", "Erro: " + Statics.getStatusCode());
                if (context != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Erro");
                    alert.setMessage("Erro: " + Statics.getStatusCode());
                    alert.setNeutralButton("OK", null);

                    try {
                        alert.show();
                    } catch (Exception e) {
                        Log.w("WSPost", "" + e.getMessage());
                    }
                }
            }
        }
        // Runs on every outcome, offline and error included, saving whatever SmartData holds at
        // that moment.
        TrataInput.WriteXML(context);
    }
}
