/*
 * Sends one message to the web service in the background and, back on the UI thread, reports the
 * outcome and updates the pending-send queue. onPreExecute shows a progress dialog, doInBackground
 * calls WS().enviaMensagenSmartphone with the IMEI and coordinates from Statics, and onPostExecute
 * dismisses the dialog and picks one of three branches. The background step hands its result to
 * the UI step through the offline flag and the global status code in Statics. A message that could
 * not be sent goes into Statics.getSmartData().getMessagesToSendList(), and a message that was
 * sent is removed from it. Every branch ends with TrataInput.WriteXML.
 */
package com.galvizo.messenger.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.galvizo.messenger.R;
import com.galvizo.messenger.activity.DiscussArrayAdapter;
import com.galvizo.messenger.alarm.Timers;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.util.TrataInput;
import com.galvizo.messenger.xml.ColetorMensagemWS;
import com.galvizo.messenger.xml.ColetorWSTrafegoResponse;

import java.util.ArrayList;
import java.util.List;

public class WS_SEND_MESSAGE extends AsyncTask<Void, Void, Void> {

    private ColetorMensagemWS mensagemWS;
    private ProgressDialog dialogAviso;
    private boolean error = false;
    /**
     * Set when the call returns null or throws; onPostExecute checks it before the status code.
     */
    private boolean offline = false;
    ColetorWSTrafegoResponse resposta;
    private Context context;
    private List<ColetorMensagemWS> coletorMensagemWSList = new ArrayList<ColetorMensagemWS>();

    /**
     * Both constructors keep the context and build the dialog; if that throws, dialogAviso stays
     * null and the try blocks in onPreExecute and onPostExecute catch the resulting
     * NullPointerException.
     */
    public WS_SEND_MESSAGE(Activity context, ColetorMensagemWS mensagemWS, DiscussArrayAdapter adapter) {
        this.context = context;
        this.mensagemWS = mensagemWS;

        try {
            dialogAviso = new ProgressDialog(this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WS_SEND_MESSAGE(Context context, ColetorMensagemWS mensagemWS, DiscussArrayAdapter adapter) {
        this.context = context;
        this.mensagemWS = mensagemWS;

        try {
            dialogAviso = new ProgressDialog(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPreExecute() {
        try {
            dialogAviso.setMessage("Enviando...");
            dialogAviso.show();
        } catch (Exception e) {
            Log.w("WSPre", "" + e.getMessage());
        }
    }

    @Override
    protected Void doInBackground(Void... param) {

        // Cleared first so that only this call's outcome decides which branch onPostExecute takes.
        setOffline(false);
        setError(false);

        try {

            Log.v("doInBackground", "WS Inicio...");
            // A null response or an exception is treated as offline.
            resposta = new WS().enviaMensagenSmartphone(Statics.getImei(), mensagemWS, Statics.getCoordenadasWS());

            if (resposta == null) {
                Log.v("WS", "Sem conexao");
                setOffline(true);
            } else {
                if (resposta.isOK()) {
                    Log.v("WS", "OK");
                } else {
                    Log.v("WS", "isOk false");
                }
                // Only written when a response arrived; onPostExecute reads it back, and because
                // offline is tested first, a status left from an earlier call is never used for an
                // offline outcome.
                Statics.setStatusCode(resposta.getStatus());
            }

            Log.v("WS", "WS finalizado");

        } catch (Exception e) {
            e.printStackTrace();
            Log.v("doInBackground", "Erro:" + e);
            setOffline(true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void param) {

        try {
            // The progress dialog is closed before any alert or toast, so the result is not hidden
            // behind "Enviando...".
            if (dialogAviso.isShowing()) {
                dialogAviso.dismiss();
            }
        } catch (Exception e) {
            Log.w("WSPost", "" + e.getMessage());
        }

        Log.v("Final", "sendMessage");
        // Branch order: offline first (queue and alert), then status "OK" (toast and dequeue), and
        // any other status shows it as an error.
        if (isOffline()) {
            Log.v("Final", "Erro offline");
            AlertDialog.Builder alerta = new AlertDialog.Builder(context);
            alerta.setTitle("Erro");
            alerta.setMessage("Sem conexão de dados\nA mensagem será enviada em breve.");
            alerta.setNeutralButton("OK", null);

            // The contains check, which relies on ColetorMensagemWS.equals, stops a retried
            // message from being queued twice.
            if (!Statics.getSmartData().getMessagesToSendList().contains(mensagemWS)) {
                Statics.getSmartData().getMessagesToSendList().add(mensagemWS);
            }
            try {
                AlertDialog alert = alerta.create();
                alert.show();
                // getButton needs the dialog shown first, otherwise it has no button to return.
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(alert.getContext(), R.color.white));

                // The title view is looked up by its platform resource name; if it is not found,
                // the null check skips the recolouring.
                TextView textView = (TextView) alert.findViewById(alerta.getContext().getResources()
                        .getIdentifier("android:id/alertTitle", null, null));
                if (textView != null) {
                    textView.setTextColor(alert.getContext().getResources().getColor(R.color.white));
                }

            } catch (Exception e) {
                Log.w("WSPost", "" + e.getMessage());
            }

        } else if (Statics.getStatusCode().equals("OK")) {
            Toast.makeText(context, "Mensagem enviada", Toast.LENGTH_SHORT).show();

            // Removing the message after success stops a queued copy from being sent again.
            if (Statics.getSmartData().getMessagesToSendList().contains(mensagemWS)) {
                Statics.getSmartData().getMessagesToSendList().remove(mensagemWS);
            }

            Timers.CarregaTimers(context);

        } else {
            Log.v("Final", "Erro: " + Statics.getStatusCode());
            AlertDialog.Builder alerta = new AlertDialog.Builder(context);
            alerta.setTitle("Erro");
            alerta.setMessage("Erro: " + Statics.getStatusCode());
            alerta.setNeutralButton("OK", null);

            try {
                alerta.show();
            } catch (Exception e) {
                Log.w("WSPost", "" + e.getMessage());
            }
        }

        // Runs after all three branches, so it follows both the queue additions and the removals
        // made above.
        TrataInput.WriteXML(context);
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * The offline flag can be read after the task finishes to tell whether the message was queued
     * rather than sent.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }
}
