/*
 * The start: runs the app in Robolectric from its manifest, sets the device as the options say,
 * hands it the states given on the command line, in order, through the assistant SDK stand-in,
 * and prints every NLG request and response that came back, then what the device shows.
 *
 * Usage: Start [option...] STATE...
 *   STATE    RULE_ID:STATE_ID[:SEQ[:LAST[:SLOT[:CH...]]]]   (SEQ 1 and LAST true unless given)
 *   options  --battery=LEVEL --charging --torch=on|off|none --secure=NAME=VALUE --system=NAME=VALUE
 *            --feature=NAME (a system feature) --floating=NAME (a floating feature) --keyboard
 *            --clipboard-blocked --title=TITLE --artist=ARTIST --session (a media session)
 *            --queue=TITLE,TITLE... (a media session with that queue) --playing --call --pinned
 *            --launcher=PACKAGE/ACTIVITY --web=PACKAGE,URL --secure-folder --desktop --multi-window=MODE
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.samsung.android.app.SemMultiWindowManager;
import com.samsung.android.feature.SemFloatingFeature;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Start hands its arguments to the Robolectric test Try through a system property, joined by
 * newlines, because JUnitCore builds and runs Try itself and passes it no arguments; main prints
 * each failure's trace and exits 0 only when the run succeeded. Try reads the arguments twice. The
 * first pass applies each option at once but only collects the battery and media session settings,
 * which are applied after every option is read, so --title, --artist and --queue in any order make
 * a single session. The second pass sends each non-empty argument not starting with -- as a state,
 * in order, printing it with > and each answer with <. printDevice then reports started
 * activities, broadcasts other than battery changes, screenshot files, MediaStore rows and device
 * settings.
 */
public class Start {
    private static final String ARGS = "host.start.args";

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        Result result = new JUnitCore().run(Try.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread does not end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Try {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            String title = null;
            String artist = null;
            String[] queue = null;
            boolean session = false;
            boolean playing = false;
            boolean charging = false;
            int level = 100;
            String[] args = System.getProperty(ARGS).split("\n");
            for (String arg : args) {
                String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                String value = arg.substring(name.length() + (arg.contains("=") ? 1 : 0));
                switch (name) {
                    case "--battery": level = Integer.parseInt(value); break;
                    case "--charging": charging = true; break;
                    case "--torch": host.torch(value.equals("none") ? null : value.equals("on")); break;
                    case "--secure": Settings.Secure.putString(host.app.getContentResolver(), key(value), val(value)); break;
                    case "--system": Settings.System.putString(host.app.getContentResolver(), key(value), val(value)); break;
                    case "--feature": shadowOf(host.app.getPackageManager()).setSystemFeature(value, true); break;
                    case "--floating": SemFloatingFeature.getInstance().setBoolean(value, true); break;
                    case "--keyboard": host.keyboard(true); break;
                    case "--clipboard-blocked": host.clipboard.setPolicy(false, false); break;
                    case "--title": title = value; session = true; break;
                    case "--artist": artist = value; session = true; break;
                    case "--session": session = true; break;
                    case "--queue": queue = value.split(","); session = true; break;
                    case "--playing": playing = true; break;
                    case "--call": shadowOf(host.app.getSystemService(TelephonyManager.class))
                            .setCallState(TelephonyManager.CALL_STATE_OFFHOOK); break;
                    case "--pinned": host.screenPinned(true); break;
                    case "--launcher": host.launcherActivity(value.split("/")[0], value.split("/")[1]); break;
                    case "--web": host.webPage(value.substring(value.indexOf(',') + 1), value.split(",")[0]); break;
                    case "--secure-folder": host.persona.setFocusedKnoxId(Host.SECURE_FOLDER_USER); break;
                    case "--desktop": RuntimeEnvironment.setQualifiers("+desk"); break;
                    case "--multi-window": SemMultiWindowManager.setMode(Integer.parseInt(value)); break;
                    default:
                        if (name.startsWith("--")) {
                            throw new IllegalArgumentException("unknown option " + name);
                        }
                }
            }
            host.battery(level, charging);
            if (session) {
                MediaSession mediaSession = host.mediaSession(title, artist, playing);
                if (queue != null) {
                    Host.queue(mediaSession, queue);
                }
            }
            for (String arg : args) {
                if (!arg.startsWith("--") && !arg.isEmpty()) {
                    String[] f = arg.split(":", -1);
                    String[] ch = f.length > 5 ? Arrays.copyOfRange(f, 5, f.length) : new String[0];
                    System.out.println("> " + f[0] + " " + f[1]);
                    for (Object answer : host.send(Host.state(f[0], f[1], f.length > 2 ? Integer.parseInt(f[2]) : 1,
                            f.length <= 3 || Boolean.parseBoolean(f[3]), f.length > 4 ? f[4] : "", ch))) {
                        System.out.println("< " + answer);
                    }
                }
            }
            printDevice(host);
        }

        private static String key(String setting) {
            return setting.substring(0, setting.indexOf('='));
        }

        private static String val(String setting) {
            return setting.substring(setting.indexOf('=') + 1);
        }

        private static void printDevice(Host host) throws Exception {
            System.out.println("device:");
            for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + describe(intent));
            }
            for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
                if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    System.out.println("  broadcast " + describe(intent));
                }
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                System.out.println("  file " + file + " (" + file.length() + " bytes)");
            }
            for (ContentValues row : host.mediaStore.rows) {
                System.out.println("  MediaStore row " + row);
            }
            boolean camera = Arrays.asList(host.cameraManager().getCameraIdList()).contains(Host.CAMERA);
            System.out.println("  torch " + (camera ? host.torchOn() ? "on" : "off" : "none"));
            System.out.println("  interactive " + host.app.getSystemService(PowerManager.class).isInteractive());
            System.out.println("  clipboard dialog shown " + host.clipboard.isDialogShown());
            System.out.println("  accelerometer_rotation " + Settings.System.getString(host.app.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) + ", accelerometer_rotation_second "
                    + Settings.System.getString(host.app.getContentResolver(), "accelerometer_rotation_second"));
            System.out.println("  media keys " + host.mediaKeys);
        }

        private static String describe(Intent intent) {
            StringBuilder sb = new StringBuilder(intent.toString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    sb.append(" ").append(key).append("=")
                            .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
                }
            }
            return sb.toString();
        }
    }
}
