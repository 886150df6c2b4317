/*
 * Test helpers that act as the phone on Robolectric. prepare sets permissions, the device id, GPS
 * and the AsyncTask executor, and it must come before the activity is built. locate, type and run
 * then feed input and move the main looper and the alarms forward. screen and snapshot read back
 * what the user sees. Only prepare clears the static record of fired alarms, so it also has to
 * start every test that uses run.
 */
package com.galvizo.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvizo.messenger.activity.Messenger;
import com.galvizo.messenger.util.Statics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The phone's part, shared by the start and the tests: what a device and its user would do. */
public final class Host {

    /**
     * Alarms already delivered since the last prepare. After the first delivery, run fires an
     * alarm again only when the span is at least as long as its interval.
     */
    private static final Set<ShadowAlarmManager.ScheduledAlarm> fired = new HashSet<>();

    private Host() {
    }

    /** Grants the permissions, gives the device its IMEI and GPS, lets AsyncTasks run. */
    public static void prepare(String imei, boolean gpsOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Statics.LIST_PERMISSIONS.toArray(new String[0]));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        // With gpsOn false the GPS provider is disabled, and the activity then shows its GPS
        // dialog.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The phone's notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Background work runs when the task is executed; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The set is static and would otherwise carry alarms over from an earlier test.
        fired.clear();
    }

    public static void locate(double latitude, double longitude, float speed) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // A zero span only drains the main looper, so listeners see the fix before locate returns,
        // and no alarm fires.
        run(Duration.ZERO);
    }

    /**
     * Lets the main looper run what is due within the given time. Robolectric's wall clock, which
     * the alarms are set by, stands still: an alarm fires when its time comes within the run, and
     * again in a later run as long as its interval.
     */
    public static void run(Duration duration) throws PendingIntent.CanceledException {
        // Idling first runs the work that falls due within the span before any alarm is checked.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long millis = duration.toMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // An alarm is due when its trigger time falls within now plus the span. Example: with
            // a 30 s span, an alarm at now + 30 s fires on its first run and is added to fired. A
            // later run of 1 s skips it, but another 30 s run fires it again if its interval is 30
            // s or less.
            if (millis > 0 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + millis
                    && (fired.add(alarm) || millis >= alarm.getIntervalMs())) {
                alarm.operation.send();
            }
        }
        // Whatever the delivered intents posted to the main looper runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Messenger messenger, String text) throws Exception {
        ((TextView) messenger.findViewById(R.id.textMessage)).setText(text);
        // The click goes through the activity's own send handler. The zero run then lets
        // onPostExecute of the send task run.
        messenger.findViewById(R.id.buttonSend).performClick();
        run(Duration.ZERO);
    }

    /** One line per row of the talk: side, text, time, status icon and the date separator. */
    public static List<String> screen(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row each time, so rows are read
            // without a layout pass.
            View row = list.getAdapter().getView(i, null, list);
            View bubble = row.findViewById(R.id.wrapperBubble);
            // Gravity END marks one of the user's own messages (direita); any other gravity counts
            // as the other side (esquerda).
            String line = ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity == Gravity.END ? "direita" : "esquerda";
            line += " | " + text(row, R.id.comment) + " | " + text(row, R.id.date);
            // Only the first visible icon counts, checked in the order sending, sent, read. With
            // none shown, the line ends after the time.
            line += shown(row, R.id.sendingIcon) ? " | enviando" : shown(row, R.id.sentIcon) ? " | enviada" : shown(row, R.id.readIcon) ? " | lida" : "";
            if (shown(row, R.id.wrapperSeparator)) {
                // Example: a row whose separator reads 14/12/2026 becomes "[14/12/2026] esquerda |
                // a | 10:15".
                line = "[" + text(row, R.id.separator).trim() + "] " + line;
            }
            rows.add(line);
        }
        return rows;
    }

    /** Draws the screen into a PNG file. */
    public static void snapshot(Messenger messenger, String file) throws IOException {
        View root = messenger.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as empty, which leaves two spaces between the bars, as in "direita |
        // d |  | enviando".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
