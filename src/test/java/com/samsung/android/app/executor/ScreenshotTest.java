/*
 * Checks the BixbyCapture states. A last state saves a JPEG screenshot and inserts its row through
 * host.mediaStore. A state that is not last succeeds silently and leaves the capture pending as
 * the screen state, until a CrossShare state with the next sequence number opens the share
 * chooser. Rows are read in insertion order, so the indexes in a test follow its capture calls.
 */
package com.samsung.android.app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private String capture(int rule, boolean last) throws Exception {
        // The rule number varies across tests, while the sequence number is always 1 and the slot
        // empty.
        return host.send(Host.state("BixbyGlobalAction_" + rule, "BixbyCapture", 1, last, "")).toString();
    }

    @Test
    public void lastStateCaptureSavesJpegAndInsertsIntoMediaStore() throws Exception {
        assertEquals("[NLG BixbyCapture [Capture/Success=yes], STATE_SUCCESS]", capture(0, true));
        // The row's _data path must lie in Util.CaptureUtils.PATH and be named Screenshot_
        // followed by 8 digits, a dash, 6 digits and .jpg; the display name and _size must match
        // that file.
        ContentValues row = host.mediaStore.rows.get(0);
        File file = new File(row.getAsString("_data"));
        assertEquals(new File(Util.CaptureUtils.PATH, file.getName()), file);
        assertTrue(file.getName().matches("Screenshot_\\d{8}-\\d{6}\\.jpg"));
        assertEquals(file.getName(), row.getAsString("_display_name"));
        assertEquals(file.length(), (long) row.getAsLong("_size"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        Point size = new Point();
        host.app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        // The stored width and height are the display's real size.
        assertEquals(size.x, (int) row.getAsInteger("width"));
        assertEquals(size.y, (int) row.getAsInteger("height"));
        // With no page data, no URL column is written, and a last capture leaves no screen state
        // behind.
        assertFalse(row.containsKey("image_url"));
        assertNull(BixbyApi.getInstance().requestScreenStates());
    }

    @Test
    public void listedBrowserPageUrlIsStoredUnderPlatformColumns() throws Exception {
        // The page is reported, but Host's constructor resets the feature flag, so nothing is
        // stored yet.
        host.webPage("https://example.org/page", "com.android.chrome");
        capture(0, true);
        assertFalse("feature off", host.mediaStore.rows.get(0).containsKey("image_url"));

        // With the feature on, the URL goes into image_url and the package into vendor.
        SemFloatingFeature.getInstance().setBoolean(Host.WEB_DATA_FEATURE, true);
        capture(0, true);
        assertEquals("https://example.org/page", host.mediaStore.rows.get(1).getAsString("image_url"));
        assertEquals("com.android.chrome", host.mediaStore.rows.get(1).getAsString("vendor"));

        // At a platform value of 90000 the same values move to captured_url and captured_app; the
        // static field is not reset here.
        Build.VERSION.SEM_PLATFORM_INT = 90000;
        capture(0, true);
        assertEquals("https://example.org/page", host.mediaStore.rows.get(2).getAsString("captured_url"));
        assertEquals("com.android.chrome", host.mediaStore.rows.get(2).getAsString("captured_app"));

        // An unlisted package (row 3) and an ftp URL (row 4) each leave the URL out.
        host.webPage("https://example.org/page", "org.unlisted.browser");
        capture(0, true);
        host.webPage("ftp://example.org/page", "com.android.chrome");
        capture(0, true);
        assertFalse(host.mediaStore.rows.get(3).containsKey("captured_url"));
        assertFalse(host.mediaStore.rows.get(4).containsKey("captured_url"));
    }

    @Test
    public void captureThenShareStartsChooserWithImage() throws Exception {
        // The capture answers a bare STATE_SUCCESS with no NLG request and sets the screen state
        // to BixbyCapture.
        assertEquals("[STATE_SUCCESS]", capture(1, false));
        assertEquals("BixbyCapture", BixbyApi.getInstance().requestScreenStates().toString());

        // Sequence number 2 follows the capture's 1; the slot's comma list is passed unchanged as
        // the chooser's app-list extra.
        assertEquals("[STATE_SUCCESS]", host.send(Host.state("BixbyGlobalAction_1", "CrossShare", 2, true,
                "com.a,com.b")).toString());
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.a,com.b", chooser.getStringExtra("extra_chooser_bixby_applist"));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream is the content URI of the first inserted row, id 1.
        assertEquals(Uri.parse("content://media/external/images/media/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Sharing clears the pending screen state.
        assertNull(BixbyApi.getInstance().requestScreenStates());

        capture(1, false);
        // A state with no parameters at all still shares, but the chooser then has no app-list
        // extra; it is started in a new task either way.
        assertEquals("[STATE_SUCCESS]", host.send(new State(2, true, "BixbyGlobalAction_1", "CrossShare",
                Collections.emptyList())).toString());
        chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(chooser.getStringExtra("extra_chooser_bixby_applist"));
    }

    @Test
    public void captureOnUpsideDownDisplayKeepsScreenSize() throws Exception {
        Display display = host.app.getSystemService(WindowManager.class).getDefaultDisplay();
        // Turned 180 degrees, the stored width and height still equal the real size rather than
        // being swapped.
        shadowOf(display).setRotation(Surface.ROTATION_180);
        assertEquals("[NLG BixbyCapture [Capture/Success=yes], STATE_SUCCESS]", capture(0, true));
        Point size = new Point();
        display.getRealSize(size);
        assertEquals(size.x, (int) host.mediaStore.rows.get(0).getAsInteger("width"));
        assertEquals(size.y, (int) host.mediaStore.rows.get(0).getAsInteger("height"));
    }

    @Test
    public void interimStateWithOtherSequenceNumberFails() throws Exception {
        capture(1, false);
        // Sequence number 3 is not the expected 2, so the state answers Root Success=no with
        // STATE_FAILURE, starts nothing and clears the pending state.
        assertEquals("[NLG Root [Capture/Success=no], STATE_FAILURE]", host.send(
                Host.state("BixbyGlobalAction_1", "CrossShare", 3, true, "")).toString());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(BixbyApi.getInstance().requestScreenStates());
    }

    @Test
    public void secureFolderCapturesNothing() throws Exception {
        // With the focus on SECURE_FOLDER_USER, capture answers Success=no but STATE_SUCCESS, even
        // on repeat, inserts no row, and leaves a screen state whose string is "Null".
        host.persona.setFocusedKnoxId(Host.SECURE_FOLDER_USER);
        assertEquals("[NLG Root [Capture/Success=no], STATE_SUCCESS]", capture(2, true));
        assertEquals("[NLG Root [Capture/Success=no], STATE_SUCCESS]", capture(2, true));
        assertTrue(host.mediaStore.rows.isEmpty());
        assertEquals("Null", BixbyApi.getInstance().requestScreenStates().toString());
    }

    @Test
    public void captureWithoutFrameBufferPermissionFails() throws Exception {
        // Host grants this permission in its constructor; denying it turns capture into
        // STATE_FAILURE with no row.
        shadowOf(host.app).denyPermissions("android.permission.READ_FRAME_BUFFER");
        assertEquals("[NLG Root [Capture/Success=no], STATE_FAILURE]", capture(0, true));
        assertTrue(host.mediaStore.rows.isEmpty());
    }
}
