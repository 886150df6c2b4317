/*
 * Runs Messenger against a live server as a printed scenario rather than an assertion test. It
 * feeds one GPS fix and the given messages, lets one alarm round pass, then prints the talk rows,
 * the latest toast and any open alert dialogs, and saves a PNG of the screen. Every input comes
 * from a system property with a default.
 */
package com.galvizo.messenger;

import android.app.AlertDialog;
import android.app.Dialog;

import com.galvizo.messenger.activity.Messenger;
import com.galvizo.messenger.ws.WS;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs Messenger on Robolectric as a phone would, against the web service at ws.url.
 * mvn test -Dtest=MessengerStart -Dws.url=http://localhost:8080 -Dimei=... -Dgps=lat,lon,speed -Dmessages="Ola|Tudo bem?"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessengerStart {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so every request it makes goes to this address.
        WS.SERVER_URL = System.getProperty("ws.url", "http://localhost:8080");
        String imei = System.getProperty("imei", "358240051111110");
        // Three comma-separated numbers are expected; fewer values fail at gps[2] with
        // ArrayIndexOutOfBoundsException.
        String[] gps = System.getProperty("gps", "-23.5505,-46.6333,12.5").split(",");
        Host.prepare(imei, true);

        Messenger messenger = Robolectric.buildActivity(Messenger.class).setup().get();
        Host.locate(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]), Float.parseFloat(gps[2]));
        // One second gives the first fetch after resume time to happen.
        Host.run(Duration.ofSeconds(1));
        // Splitting the empty default gives one empty string, and the check below skips it.
        for (String text : System.getProperty("messages", "").split("\\|")) {
            if (!text.isEmpty()) {
                Host.type(messenger, text);
            }
        }
        // One round of the 30 s alarm, as the phone would let it run.
        Host.run(Duration.ofSeconds(30));

        System.out.println("Messenger " + imei + ":");
        for (String row : Host.screen(messenger.findViewById(R.id.listView1))) {
            System.out.println("  " + row);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The shadow lists every dialog ever shown, so only those still open are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // The IMEI in the name keeps runs for different devices apart. The target folder must
        // exist, or FileOutputStream throws.
        File png = new File("target/messenger-" + imei + ".png");
        Host.snapshot(messenger, png.getPath());
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
