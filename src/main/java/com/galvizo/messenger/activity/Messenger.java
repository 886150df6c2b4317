/*
 * Runs the chat screen, sending messages to and receiving them from a web service while tracking
 * location. onCreate restores stored state, gives the last-message time a default and starts
 * timers. Each onResume creates a new Handler, checks permissions, reads the IMEI and, the first
 * time it obtains one, schedules a message fetch; it also registers GPS updates, clears
 * notifications and rebuilds the static adapter from the stored received messages. The static
 * adapter, isVisible and mNotificationManager are shared with other classes, and
 * setNotificationNewMessage depends on onResume having set the manager. onPause removes the
 * location listener that onResume or onRestart registered.
 */
package com.galvizo.messenger.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.messenger.R;
import com.galvizo.messenger.alarm.Timers;
import com.galvizo.messenger.receiver.LocationListenerAgent;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.util.TrataInput;
import com.galvizo.messenger.ws.WS_GET_MESSAGE;
import com.galvizo.messenger.ws.WS_SEND_MESSAGE;
import com.galvizo.messenger.xml.ColetorMensagemWS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressWarnings("ALL")
public class Messenger extends AppCompatActivity implements AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener, StickyListHeadersListView.OnStickyHeaderChangedListener {

    /**
     * Replaced by a new adapter on every onResume and handed to the get and send web-service
     * tasks.
     */
    public static DiscussArrayAdapter adapter;
    private ListView listView;
    private EditText textMessage;
    /**
     * Set to true by verifyPermissions only once every listed permission is granted; onRestart
     * reads it to decide whether to register GPS again.
     */
    public static boolean permissions;

    private ImageView imageView;

    /**
     * True from onResume until onPause.
     */
    public static boolean isVisible;

    static NotificationManager mNotificationManager;

    // GPS
    protected LocationManager locationManager;
    protected LocationListenerAgent locationListener;
    //

    static Handler customHandler;

    /**
     * Read from the device only while null or empty, so only the first resume that obtains it
     * schedules the initial fetch.
     */
    String imei;


    /**
     * Runs once, 1000 ms after the IMEI is first obtained, and starts a message fetch that fills
     * the shared adapter.
     */
    private Runnable firstRunGetMessages = new Runnable() {
        @Override
        public void run() {
            if (customHandler != null) {
                new WS_GET_MESSAGE(Messenger.this, adapter).execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is restored, stored state is read back before the layout is set.
        if (savedInstanceState != null) {
            TrataInput.ReadXML(this);
        }
        // Any exception thrown while setting the layout is logged at debug level and otherwise
        // ignored.
        try {
            setContentView(R.layout.messager_main);
        } catch (Exception e) {
            Log.d("Messager Main", "Layout ja setado");
        }

        // Control to load old messages

        if (Statics.getSmartData().getLastMessageLong() == 0) {
            // Only when no last-message time is stored yet, it is set to the current time minus 30
            // days.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DAY_OF_MONTH, -30);
            Statics.getSmartData().setLastMessageLong(cal.getTimeInMillis());
        }

        Timers.CarregaTimers(this);
    }

    @Override
    public synchronized void onResume() {
        customHandler = new Handler();
        TrataInput.ReadXML(this);
        // On M and later this may show a rationale snackbar or request permissions; while anything
        // is missing it returns false, and the IMEI and GPS steps wait for a later resume.
        if (verifyPermissions(false)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (imei == null || imei.equals("")) {
                imei = tm.getDeviceId();
                Statics.setImei(imei);
                Log.i(Statics.LOG, Messenger.this.getLocalClassName() + "-" + "IMEI:" + imei);
                if (Statics.getImei() != null && !Statics.getImei().isEmpty()) {
                    customHandler.postDelayed(firstRunGetMessages, 1000);
                }
            }
            gpsConfig();
        }
        // Opening the screen removes every notification this app has posted.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        isVisible = true;

        // A new adapter is built on each resume, so the list is refilled from stored data each
        // time and starts empty.
        adapter = new DiscussArrayAdapter(getApplicationContext(), R.layout.listitem_discuss_left);

        adapter.clear();


        // Load the messages
        for (ColetorMensagemWS temp : Statics.getSmartData().getMessagesReceivedList()) {
            // A message counts as "left" (the other party's) when its sender differs from this
            // device's IMEI, and its status is READ or RECEIVED depending on its read flag.
            adapter.add(new OneComment(!(temp.getRemetente().equals(Statics.getImei())), temp.isLida_frotas() ? OneComment.READ : OneComment.RECEIVED, temp.getMensagem(), temp.getData_envio_long()));
        }

        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        // Together with the selection below, this keeps the newest message in view: with 5
        // messages, position 4 is selected.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        if (adapter.getCount() > 0)
            listView.setSelection(adapter.getCount() - 1);
        else
            listView.setSelection(0);


        imageView = (ImageView) findViewById(R.id.buttonSend);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is never sent from the button.
                if (textMessage.getText().toString().length() > 0) {
                    sendMessage();
                }
            }
        });

        textMessage = (EditText) findViewById(R.id.textMessage);
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                v.getEditableText().clear();

                return true;
            }
        });
        Log.d("MSG", "TESTE MSG");
        // Only the Done action sends. Returning false lets the default handling for the action
        // continue.
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textMessage.getText() != null && textMessage.getText().toString().length() > 0) {
                        Log.v("textMessage", "-" + textMessage.getText() + "-");
                        sendMessage();
                    } else {
                        Log.d("textMessage", "Null or 0");
                    }
                }
                return false;
            }
        });
        super.onResume();
    }


    /**
     * The text is read before the field is cleared at the end, so the order of these steps
     * matters.
     */
    private void sendMessage() {
        // The time argument is 0, so the adapter shows this bubble with the sending icon and no
        // time.
        ColetorMensagemWS coletorAdd = new ColetorMensagemWS(
                textMessage.getText().toString(), Statics.getImei(), 0L);
        adapter.add(new OneComment(!(coletorAdd.getRemetente().equals(Statics.getImei())), coletorAdd.isLida_frotas() ? OneComment.READ : OneComment.RECEIVED, coletorAdd.getMensagem(), coletorAdd.getData_envio_long()));
        // The send task gets the message and the shared adapter.
        new WS_SEND_MESSAGE(this, coletorAdd, Messenger.adapter).execute();

        textMessage.getText().clear();
    }

    @Override
    public void onRestart() {
        // GPS is registered again only after permissions were granted on an earlier resume.
        if (permissions) {
            gpsConfig();
        }
        super.onRestart();
    }

    private void gpsConfig() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // One listener per screen: onRestart and onResume both get here, and onPause removes it.
        if (locationListener == null) {
            locationListener = new LocationListenerAgent();
        }
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            // Asks for updates at most every 60000 ms and only after moving at least 1000 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 1000.0F,
                    locationListener);
        } else {

            // With GPS off, a dialog offers to open the location settings; no updates are
            // registered in that case.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle("GPS");

            // Setting Dialog Message
            alertDialog.setMessage(getString(R.string.gps));

            // Setting Positive "OK" Btn, opening the location settings
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });

            // Showing Alert Dialog
            alertDialog.show();
        }

    }

    @Override
    public void onDestroy() {

        // Stops the location service when the screen is destroyed.
        stopService(new Intent(this, LocationListenerAgent.class));

        super.onDestroy();
    }

    @Override
    public void onPause() {

        isVisible = false;

        Log.i("Pause", "Stop GPS now....");

        // locationManager is only set by gpsConfig, so this check skips removal when GPS was never
        // configured.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_info:

                // If the package lookup fails, the text holds only the IMEI line.
                String info = "";

                PackageInfo pInfo;
                try {
                    pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    info += "Versão: " + pInfo.versionName+"\n";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                info += "IMEI: ";

                info += Statics.getImei();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(this.getString(R.string.info));
                alertDialog.setMessage(info);

                alertDialog.setNeutralButton("OK", null);

                final AlertDialog alert = alertDialog.create();
                alert.show();

                // The button can only be fetched after show(), since the dialog builds its buttons
                // when it is shown.
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.white));

                // The title view is found by its framework id; if that id or the view cannot be
                // found, the title keeps its default colour.
                int titleId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                if (titleId > 0) {
                    TextView title = (TextView) alert.findViewById(titleId);
                    if (title != null) {
                        title.setTextColor(this.getResources().getColor(R.color.white));
                    }
                }

        }

        // Returns true for every menu item, including ones that match no case.
        return true;
    }

    /**
     * Needs a non-empty list, because the last message becomes the content text. With id 1, each
     * call replaces the previous notification.
     */
    public static void setNotificationNewMessage(Context context, List<ColetorMensagemWS> messageList) {
        Log.i("Notification", "Size:" + messageList.size());

        Intent resultIntent = new Intent(context, Messenger.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Add the intent, which inflates the back stack
        stackBuilder.addParentStack(Messenger.class);
        stackBuilder.addNextIntent(resultIntent);

        // The same PendingIntent opens the screen from both the notification body and the reply
        // action, with the parent stack built behind it.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_new))
                .setContentText(messageList.get(messageList.size() - 1).getMensagem())
                .setContentIntent(resultPendingIntent)
                .setNumber(messageList.size())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(R.drawable.messages, context.getString(R.string.notification_reply), resultPendingIntent);

        if (messageList.size() > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Shows at most the last 6 messages. With 10 messages, i runs from 4 to 9; with 3, it
            // runs from 0 to 2.
            for (
                    int i = (messageList.size() - 6 < 0 ? 0 : messageList.size() - 6); i < messageList.size(); ++i
                    ) {
                inboxStyle.addLine(messageList.get(i).getMensagem());
            }

            builder.setStyle(inboxStyle);
        }

        // Uses the static manager that onResume sets, so a call made before any resume has no
        // manager to post through.
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * onClick is true when the call comes from the snackbar, which makes the request happen even
     * when a rationale would otherwise be shown first.
     */
    private boolean verifyPermissions(boolean onClick) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Granted at install time
        } else if (!requestPermission(onClick, Statics.LIST_PERMISSIONS)) {
            return false;
        }
        permissions = true;
        return true;
    }

    /**
     * Returns true only when nothing is missing. After a request it still returns false, since the
     * user's answer comes later.
     */
    private boolean requestPermission(boolean onClick, List<String> strPermissions) {
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String str : strPermissions) {
            if (!verifyPermission(str)) {
                listPermissionsNeeded.add(str);
            }
        }

        if (listPermissionsNeeded.size() == 0) {
            return true;
        }

        boolean requestNow = true;

        if (!onClick) {
            // Verificar se ja checou alguma permissao
            for (String str : listPermissionsNeeded) {
                // If any missing permission needs a rationale, the snackbar is shown instead of a
                // request, and the loop stops at the first such permission.
                if (shouldShowRequestPermissionRationale(str)) {
                    createSnackPermission();
                    requestNow = false;
                    break;
                }
            }
        }

        if (requestNow) {
            // Only will request if onClick set or it's first open
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
        }
        return false;
    }


    private boolean verifyPermission(String str) {
        return checkSelfPermission(str) == PackageManager.PERMISSION_GRANTED;
    }

    private void createSnackPermission() {
        // The snackbar needs a focused view as its anchor; without one, nothing is shown.
        if (getCurrentFocus() == null) {
            return;
        }
        Snackbar.make(getCurrentFocus(), R.string.text_read, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks again with onClick true, so the request skips the rationale check.
                verifyPermissions(true);
            }
        }).show();
    }

    /**
     * These header and item callbacks have empty bodies, so any events delivered to them are
     * ignored.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l, boolean b) {

    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView stickyListHeadersListView, View view, int i) {

    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
