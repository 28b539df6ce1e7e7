/*
 * The host's part, shared by the start (Start) and the tests: what the phone and the assistant
 * would do around the app under Robolectric. It gives the device what every phone has (a battery,
 * a camera with a torch, the platform's "persona" and "semclipboard" services, the frame-buffer
 * grant of a system app, the system's share chooser), lets tests and tries change what the jobs
 * read, and hands states to the app through the assistant SDK stand-in, running the device until
 * the app answers. As on a phone, starting an activity that no installed app declares fails.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.app.SemMultiWindowManager;
import com.samsung.android.content.clipboard.SemClipboardManager;
import com.samsung.android.content.smartclip.SemRemoteAppDataExtractionManager;
import com.samsung.android.content.smartclip.SemSmartClipDataRepository;
import com.samsung.android.content.smartclip.SemSmartClipMetaTag;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.CHObject;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Host {
    public static final String CAMERA = "0";
    public static final int SECURE_FOLDER_USER = 150;
    public static final String WEB_DATA_FEATURE = "SEC_FLOATING_FEATURE_GALLERY_SUPPORT_GO_TO_URL";
    private static final long ANSWER_WAIT_MS = 10000;
    private static final Map<Integer, String> MEDIA_KEYS = Map.of(KeyEvent.KEYCODE_MEDIA_PLAY, "PLAY",
            KeyEvent.KEYCODE_MEDIA_PAUSE, "PAUSE", KeyEvent.KEYCODE_MEDIA_NEXT, "NEXT",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, "PREVIOUS");

    public final Application app;
    public final SemPersonaManager persona;
    public final SemClipboardManager clipboard = new SemClipboardManager();
    public final MediaStoreProvider mediaStore =
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    /** The keys that the media session's callback has seen, as "PAUSE down". */
    public final List<String> mediaKeys = new CopyOnWriteArrayList<>();

    public Host() {
        app = RuntimeEnvironment.getApplication();
        persona = new SemPersonaManager(Process.myUserHandle().getIdentifier(),
                Collections.singleton(SECURE_FOLDER_USER));
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("persona", persona);
        context.setSystemService("semclipboard", clipboard);
        shadowOf(app).grantPermissions("android.permission.READ_FRAME_BUFFER");
        shadowOf(app).checkActivities(true);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        installActivity(new ComponentName("android", "com.android.internal.app.ChooserActivity"), chooser);
        SemFloatingFeature.getInstance().setBoolean(WEB_DATA_FEATURE, null);
        SemMultiWindowManager.setMode(0);
        SemRemoteAppDataExtractionManager.setScreenData(null);
        battery(100, false);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager()).addCamera(CAMERA, camera);
        torch(false);
    }

    /** The assistant's side: one state with one parameter holding the slot value and CH values. */
    public static State state(String ruleId, String stateId, int seqNum, boolean last, String slot, String... ch) {
        List<CHObject> chObjects = new ArrayList<>();
        for (String value : ch) {
            chObjects.add(new CHObject(value));
        }
        return new State(seqNum, last, ruleId, stateId,
                Collections.singletonList(new Parameter(slot, chObjects)));
    }

    /** Hands the app a last state with sequence number 1 for rule BixbyGlobalAction_{rule}. */
    public List<Object> send(int rule, String stateId) throws InterruptedException {
        return send(state("BixbyGlobalAction_" + rule, stateId, 1, true, ""));
    }

    /**
     * Hands the state to the app and runs the device until the app answers (or 10 s pass);
     * returns the NLG requests and responses that came back.
     */
    public List<Object> send(State state) throws InterruptedException {
        BixbyApi bixby = BixbyApi.getInstance();
        int before = bixby.getRecord().size();
        bixby.dispatchState(state);
        long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
        List<Object> answer;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<Object> record = bixby.getRecord();
            answer = record.subList(before, record.size());
            if (answer.stream().anyMatch(o -> o instanceof BixbyApi.ResponseResults)) {
                break;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return answer;
    }

    public void battery(int level, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public CameraManager cameraManager() {
        return app.getSystemService(CameraManager.class);
    }

    /** Switches the torch; null takes the camera with the torch away. */
    public void torch(Boolean on) {
        if (on == null) {
            shadowOf(cameraManager()).removeCamera(CAMERA);
        } else {
            try {
                cameraManager().setTorchMode(CAMERA, on);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean torchOn() {
        return shadowOf(cameraManager()).getTorchMode(CAMERA);
    }

    public void keyboard(boolean shown) {
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        if (shadowOf(imm).isSoftInputVisible() != shown) {
            imm.toggleSoftInput(0, 0);
        }
    }

    /** Gives the session a queue holding one item for each title. */
    public static void queue(MediaSession session, String... titles) {
        List<MediaSession.QueueItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId(title).setTitle(title)
                    .build(), items.size()));
        }
        session.setQueue(items);
    }

    /** An app's media session, active, with the given title and artist (no metadata when both are null). */
    public MediaSession mediaSession(String title, String artist, boolean playing) {
        MediaSession session = new MediaSession(app, "player");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                mediaKeys.add(MEDIA_KEYS.getOrDefault(key.getKeyCode(), String.valueOf(key.getKeyCode()))
                        + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                return true;
            }
        });
        MediaController controller = session.getController();
        if (title != null || artist != null) {
            shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build());
        }
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(playing);
        return session;
    }

    public void screenPinned(boolean pinned) {
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(
                pinned ? ActivityManager.LOCK_TASK_MODE_PINNED : ActivityManager.LOCK_TASK_MODE_NONE);
    }

    /** Installs an app with a launcher activity. */
    public void launcherActivity(String packageName, String activityName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        installActivity(new ComponentName(packageName, activityName), filter);
    }

    private void installActivity(ComponentName component, IntentFilter filter) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A listed browser's page on the whole screen, as SmartClip reports it. */
    public void webPage(String url, String packageName) {
        Point size = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        SemRemoteAppDataExtractionManager.setScreenData(new SemSmartClipDataRepository(packageName,
                new Rect(0, 0, size.x, size.y), new SemSmartClipMetaTag("url", url)));
    }
}
