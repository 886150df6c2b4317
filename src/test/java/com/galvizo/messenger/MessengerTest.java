/*
 * Robolectric tests of the Messenger activity and its helpers. Each test gets its own
 * FleetWebService on a free port, started in setUp and stopped in tearDown. setUp also resets the
 * static state in Statics and Messenger, which would otherwise pass from one test to the next in
 * the same JVM. Tests that need a phone call Host.prepare before open. Messages from a second
 * device are posted straight through WS under OTHER. Results are read from the rendered rows
 * through Host.screen, from Statics, and from Robolectric's shadows of toasts, dialogs, alarms and
 * notifications.
 */
package com.galvizo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.messenger.activity.DiscussArrayAdapter;
import com.galvizo.messenger.activity.Messenger;
import com.galvizo.messenger.activity.OneComment;
import com.galvizo.messenger.alarm.Alarm15Min;
import com.galvizo.messenger.util.Statics;
import com.galvizo.messenger.util.TrataInput;
import com.galvizo.messenger.ws.WS;
import com.galvizo.messenger.xml.ColetorCoordenadasWS;
import com.galvizo.messenger.xml.ColetorMensagemWS;
import com.galvizo.messenger.xml.SmartData;

import fleet.FleetWebService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, then the rules the jobs rest on, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * Device id of the phone under test; its own messages show on the right.
     */
    private static final String IMEI = "358240051111110";
    /**
     * Device id of the other side; its messages show on the left.
     */
    private static final String OTHER = "358240052222220";

    private final Application app = RuntimeEnvironment.getApplication();
    private FleetWebService service;

    @Before
    public void setUp() throws Exception {
        // These fields are static, so without this reset one test's talk, IMEI, visibility or
        // permission flag would leak into the next.
        Statics.setSmartData(new SmartData());
        Statics.setImei(null);
        Statics.setStatusCode(null);
        Statics.setCoordenadasWS(new ColetorCoordenadasWS(0, 0, 0));
        Messenger.adapter = null;
        Messenger.isVisible = false;
        Messenger.permissions = false;
        startService();
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    private void startService() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound. Calling this again after stop gives a new server with an empty talk.
        service = new FleetWebService(0);
        WS.SERVER_URL = "http://localhost:" + service.getPort();
    }

    private ActivityController<Messenger> open() {
        return Robolectric.buildActivity(Messenger.class).setup();
    }

    /** The other side posts a message, as a second device would. */
    private void other(String text) {
        // The sender is OTHER, so the message enters the server's talk, and Messenger sees it only
        // on its next fetch.
        new WS().enviaMensagenSmartphone(OTHER, new ColetorMensagemWS(text, OTHER, 0L), new ColetorCoordenadasWS(0, 0, 0));
    }

    private static List<String> screen(Messenger messenger) {
        return Host.screen(messenger.findViewById(R.id.listView1));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle(long millis) {
        // Moves only the main looper, unlike Host.run, so no alarm is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsTheSavedTalkScrolledToTheLastRow() throws Exception {
        Host.prepare(IMEI, true);
        // Senders alternate: even i is IMEI and odd i is OTHER. So m19, the last row, comes from
        // OTHER and sits on the left.
        for (int i = 0; i < 20; i++) {
            Statics.getSmartData().getMessagesReceivedList().add(new ColetorMensagemWS("m" + i, i % 2 == 0 ? IMEI : OTHER, 1_700_000_000_000L + i));
        }
        Statics.getSmartData().setLastMessageLong(1_700_000_000_020L);
        // The saved state, including the mark, is written to the state file that open reads back.
        TrataInput.WriteXML(app);
        // A fresh SmartData shows that open reads the file rather than keeping the object in
        // memory.
        Statics.setSmartData(new SmartData());

        Messenger messenger = open().get();
        ListView list = messenger.findViewById(R.id.listView1);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(1_700_000_000_020L, Statics.getSmartData().getLastMessageLong());
        assertTrue(screen(messenger).get(19).startsWith("esquerda | m19"));
        // Position 19 of 20 rows means the list is scrolled to the end.
        assertEquals(19, list.getLastVisiblePosition());
    }

    @Test
    public void withoutPermissionsTheAppAsksAndExplainsAndHasNoImeiOrGps() throws Exception {
        // No Host.prepare, so no permission is granted. With a message waiting, an empty screen
        // after one second shows that no fetch took place.
        other("Bom dia");
        ActivityController<Messenger> controller = open();
        Messenger messenger = controller.get();
        ShadowActivity.PermissionsRequest first = shadowOf(messenger).getLastRequestedPermission();
        assertEquals(Statics.LIST_PERMISSIONS, Arrays.asList(first.requestedPermissions));
        idle(1000);
        assertNull(Statics.getImei());
        assertTrue(screen(messenger).isEmpty());
        LocationManager locationManager = Host.locationManager();
        // Without permissions no location listener is registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Refused before: a Snackbar explains, and its OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // Robolectric keeps the focus apart: the user is in the text box.
        shadowOf(messenger).setCurrentFocus(messenger.findViewById(R.id.textMessage));
        // Pausing and resuming runs the permission check again. With a rationale due, it now shows
        // the Snackbar instead of asking at once, as the unchanged request below proves.
        controller.pause().resume();
        idle(0);
        TextView snack = messenger.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(messenger.getString(R.string.text_read), snack.getText().toString());
        assertSame(first, shadowOf(messenger).getLastRequestedPermission());
        messenger.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNotSame(first, shadowOf(messenger).getLastRequestedPermission());

        // Still refused, back from another app with GPS on: no location updates either.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The restart takes the activity through start again, and still no listener is registered
        // while permissions are missing.
        controller.pause().stop().restart();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void firstFetchOneSecondAfterResumeShowsTheOtherSidesMessages() throws Exception {
        Host.prepare(IMEI, true);
        other("Bom dia");
        Messenger messenger = open().get();
        assertEquals(IMEI, Statics.getImei());
        // With no saved state, the first start sets the mark about thirty days back; the check
        // allows two hours either way.
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        assertEquals(monthAgo, Statics.getSmartData().getLastMessageLong(), 2 * 60 * 60 * 1000);

        // The fetch is due one second after resume: nothing has arrived at 500 ms, and the message
        // is there at 1000 ms.
        idle(500);
        assertTrue(screen(messenger).isEmpty());
        idle(500);
        List<String> rows = screen(messenger);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("esquerda | Bom dia | "));
        assertEquals(messenger.getString(R.string.notification_new), ShadowToast.getTextOfLatestToast());
        // The fetched message is kept in the state's received list.
        assertEquals(1, Statics.getSmartData().getMessagesReceivedList().size());
    }

    /** A device without an id, such as a tablet; asking it over and over fails the test. */
    @Implements(TelephonyManager.class)
    public static class ShadowNoDeviceId extends ShadowTelephonyManager {
        /**
         * Counts the calls, so a loop in the app that keeps asking fails the test instead of
         * hanging it.
         */
        private int asked;

        @Implementation
        @Override
        protected String getDeviceId() {
            // Calls 1 to 99 pass; the 100th throws AssertionError out of the app code.
            assertTrue("the device id is asked for ever", ++asked < 100);
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoDeviceId.class)
    public void withoutADeviceIdTheScreenOpensWithNoImeiAndNoFetch() throws Exception {
        // The shadow ignores the id given to prepare and always returns null.
        Host.prepare(null, true);
        other("Bom dia");
        Messenger messenger = open().get();
        idle(1000);
        assertNull(Statics.getImei());
        assertTrue(screen(messenger).isEmpty());
    }

    @Test
    public void gpsFixesAreStoredWhileTheAppRuns() throws Exception {
        Host.prepare(IMEI, true);
        ActivityController<Messenger> controller = open();
        // The fix reaches Statics through the listener the activity registered on resume.
        Host.locate(-23.5, -46.6, 10f);
        assertEquals(-23.5, Statics.getCoordenadasWS().getLatitude(), 0);
        assertEquals(10f, Statics.getCoordenadasWS().getVelocidade(), 0);

        controller.pause();
        // While paused no listener gets this fix, so the longitude is still -46.6 from the first
        // fix.
        Host.locate(1, 2, 0);
        assertEquals(-46.6, Statics.getCoordenadasWS().getLongitude(), 0);

        // Resuming registers again, so the next fix, with longitude 2, is stored.
        controller.stop().restart().start().resume();
        Host.locate(1, 2, 0);
        assertEquals(2, Statics.getCoordenadasWS().getLongitude(), 0);
        controller.pause();
        // Pausing removes every location listener.
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        Host.prepare(IMEI, false);
        Messenger messenger = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS", shadowOf(dialog).getTitle().toString());
        assertEquals(messenger.getString(R.string.gps), dialogMessage());
        // The positive button leads to the system location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handler runs through a message on the main looper, so it needs this
        // idle.
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(messenger).getNextStartedActivity().getAction());
    }

    @Test
    public void sendPostsTheMessageWhichComesBackAsSent() throws Exception {
        Host.prepare(IMEI, true);
        Messenger messenger = open().get();
        // Empty text adds no row.
        Host.type(messenger, "");
        assertTrue(screen(messenger).isEmpty());

        TextView text = messenger.findViewById(R.id.textMessage);
        text.setText("Cheguei no cliente");
        // The Done key sends just as the button does.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Before the task's result comes back, the row shows no time and carries the sending icon.
        assertEquals(List.of("direita | Cheguei no cliente |  | enviando"), screen(messenger));
        // This runs onPostExecute, which shows the toast, empties the box and clears the send
        // queue.
        idle(0);
        assertEquals("Mensagem enviada", ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());
        assertTrue(Statics.getSmartData().getMessagesToSendList().isEmpty());

        // The fetch replaces the sending row; the next one brings the same row again.
        Host.run(Duration.ofSeconds(1));
        List<String> rows = screen(messenger);
        assertEquals(1, rows.size());
        // After the fetch the row has a date separator, an hh:mm time and the sent icon.
        assertTrue(rows.get(0), rows.get(0).matches("\\[.*] direita \\| Cheguei no cliente \\| \\d\\d:\\d\\d \\| enviada"));
        // Still unread: the mark stays where it was, so the read receipt can come.
        assertTrue(Statics.getSmartData().getLastMessageLong() < System.currentTimeMillis() - 60_000);
    }

    // No answer queues the message; the alarm sends it once the service answers.
    @Test
    public void withNoAnswerTheMessageIsQueuedAndTheAlarmSendsItLater() throws Exception {
        Host.prepare(IMEI, true);
        Messenger messenger = open().get();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Opening schedules an alarm whose PendingIntent targets Alarm15Min.
        assertEquals(Alarm15Min.class.getName(), shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // With the server down, sending fails for lack of a connection.
        service.stop();
        Host.type(messenger, "Sem sinal");
        assertEquals("Sem conexão de dados\nA mensagem será enviada em breve.", dialogMessage());
        assertEquals("Sem sinal", Statics.getSmartData().getMessagesToSendList().get(0).getMensagem());
        idle(1000);
        // The fetch one second later fails the same way, with the shorter message.
        assertEquals("Sem conexão de dados", dialogMessage());

        // The state with the queue is on file: a restart still has it.
        Statics.setSmartData(new SmartData());
        // ReadXML replaces the state with the one saved when the message was queued.
        TrataInput.ReadXML(app);
        assertEquals("Sem sinal", Statics.getSmartData().getMessagesToSendList().get(0).getMensagem());

        // A new server on a new port, with WS.SERVER_URL moved to it. Its talk is empty, so only
        // the queued message can show.
        startService();
        // Thirty seconds brings the alarm round, which sends the queue; the row then comes back
        // from the server as sent.
        Host.run(Duration.ofSeconds(30));
        assertTrue(Statics.getSmartData().getMessagesToSendList().isEmpty());
        List<String> rows = screen(messenger);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches(".*direita \\| Sem sinal \\| \\d\\d:\\d\\d \\| enviada"));
    }

    @Test
    public void anotherStatusShowsTheError() throws Exception {
        Host.prepare(IMEI, true);
        Messenger messenger = open().get();
        String path = WS.REQUEST_XML;
        // The server's context still matches the longer path, but the remaining part of the path
        // now starts with v2/. The server answers that with an unknown-call status, which the app
        // shows as an error.
        WS.REQUEST_XML = path + "v2/";
        try {
            Host.type(messenger, "Oi");
            assertEquals("Erro: Chamada desconhecida: v2/enviaMensagenSmartphone", dialogMessage());
            idle(1000);
            assertEquals("Erro: Chamada desconhecida: v2/listaMensagensSmartphone", dialogMessage());
        } finally {
            // The path is static, so it has to be restored, or later tests would post to an
            // unknown call.
            WS.REQUEST_XML = path;
        }
    }

    // The read receipt turns the own row to the read icon and moves the mark past it.
    @Test
    public void readReceiptsMarkOwnRowsAndMoveTheMark() throws Exception {
        Host.prepare(IMEI, true);
        Messenger messenger = open().get();
        Host.type(messenger, "Pedido entregue");
        Host.run(Duration.ofSeconds(1));
        assertEquals("Mensagem enviada", ShadowToast.getTextOfLatestToast());

        // A fetch made as OTHER hands over the own message to a device other than its sender, and
        // the server then marks it read.
        new WS().listaMensagensSmartphone(OTHER, 0, new ColetorCoordenadasWS(0, 0, 0));
        // Within thirty seconds a fetch brings that message back with the read mark.
        Host.run(Duration.ofSeconds(30));
        List<String> rows = screen(messenger);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(" | lida"));
        ColetorMensagemWS sent = Statics.getSmartData().getMessagesReceivedList().get(0);
        // The mark moves to one past the read message's server time. The server returns messages
        // at or after the mark, so that message is not fetched again.
        assertEquals(sent.getData_envio_long() + 1, Statics.getSmartData().getLastMessageLong());
    }

    @Test
    public void newMessagesWhileHiddenPostANotification() throws Exception {
        Host.prepare(IMEI, true);
        ActivityController<Messenger> controller = open();
        // A paused activity counts as hidden, so new messages go to a notification.
        controller.pause();
        for (int i = 1; i <= 7; i++) {
            other("n" + i);
        }
        // The fetch one second later brings all seven messages.
        idle(1000);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("n7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // number counts all seven messages and the text shows the last one, while the inbox lines
        // hold only the last six, n2 to n7.
        assertEquals(7, notification.number);
        assertEquals("[n2, n3, n4, n5, n6, n7]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(app.getString(R.string.notification_reply), notification.actions[0].title.toString());
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent's last intent opens Messenger.
        assertEquals(Messenger.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }

    @Test
    public void talkRowsShowSideStatusTimeAndDaySeparators() throws Exception {
        Calendar day = Calendar.getInstance();
        // A fixed local time at 10:15 keeps the expected times and days stable.
        day.set(2026, Calendar.DECEMBER, 14, 10, 15, 0);
        long first = day.getTimeInMillis();
        DiscussArrayAdapter adapter = new DiscussArrayAdapter(app, R.layout.listitem_discuss_left);
        // Example: true puts a row on the other side (esquerda). On an own row, RECEIVED shows the
        // sent icon and READ the read icon, and time 0 shows the sending icon with no time.
        adapter.add(new OneComment(true, OneComment.RECEIVED, "a", first));
        adapter.add(new OneComment(false, OneComment.RECEIVED, "b", first + 60_000));
        adapter.add(new OneComment(false, OneComment.READ, "c", first + 24 * 60 * 60 * 1000));
        adapter.add(new OneComment(false, OneComment.RECEIVED, "d", 0));
        ListView list = new ListView(app);
        list.setAdapter(adapter);

        // A separator appears only where the day changes, at rows a and c.
        assertEquals(List.of("[14/12/2026] esquerda | a | 10:15", "direita | b | 10:16 | enviada",
                "[15/12/2026] direita | c | 10:15 | lida", "direita | d |  | enviando"), Host.screen(list));
        View changed = adapter.getView(1, null, list);
        View same = adapter.getView(2, null, list);
        // The top margin is 10 where the side changes from the row before (a to b) and 5 where it
        // stays the same (b to c).
        assertEquals(10, ((LinearLayout.LayoutParams) changed.findViewById(R.id.wrapperTotal).getLayoutParams()).topMargin);
        assertEquals(5, ((LinearLayout.LayoutParams) same.findViewById(R.id.wrapperTotal).getLayoutParams()).topMargin);
        assertEquals(R.drawable.message_their, shadowOf(adapter.getView(0, null, list).findViewById(R.id.wrapperBubble).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.message_mine, shadowOf(same.findViewById(R.id.wrapperBubble).getBackground()).getCreatedFromResId());
    }

    @Test
    public void infoShowsVersionAndImei() throws Exception {
        Host.prepare(IMEI, true);
        Messenger messenger = open().get();
        shadowOf(messenger).clickMenuItem(R.id.menu_info);
        assertEquals(messenger.getString(R.string.info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The IMEI shown is the one Host.prepare gave the device.
        assertEquals("Versão: 1.0\nIMEI: " + IMEI, dialogMessage());
    }

    @Test
    public void aMissingStateFileLeavesTheStateAsItIs() throws Exception {
        SmartData state = Statics.getSmartData();
        // No state file was written in this test, so ReadXML keeps the very same SmartData object.
        TrataInput.ReadXML(app);
        assertSame(state, Statics.getSmartData());
    }
}
