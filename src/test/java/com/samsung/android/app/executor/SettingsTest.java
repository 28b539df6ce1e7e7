/*
 * Checks rules that act on the device's settings and services. Rules 16, 17 and 24 broadcast a
 * power dialog action type, 20, 21 and 37 write rotation settings, and 22 and 23 broadcast an
 * emergency mode order. Rule 33 puts the device to sleep, 34 shows the clipboard dialog, and 18
 * and 19 switch the torch. Each test sends state id Home and reads the outcome from settings,
 * broadcasts or Host's shadows.
 */
package com.samsung.android.app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        host = new Host();
        resolver = host.app.getContentResolver();
    }

    /**
     * Assumes the last send broadcast at least once; get fails on an empty list.
     */
    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void powerDialogsBroadcastTheirActionType() throws Exception {
        // Each row holds the rule, the expected actionType extra and the NLG screen name.
        String[][] cases = {{"16", "poweroff", "LaunchPowerDialog"}, {"17", "restart", "LaunchRestartDialog"},
                {"24", "safemode", "LaunchSafeModeDialog"}};
        for (String[] c : cases) {
            assertEquals("[NLG " + c[2] + " [], STATE_SUCCESS]", host.send(Integer.parseInt(c[0]), "Home").toString());
            assertEquals("com.intent.action.BIXBY_GLOBAL_ACTIONS", lastBroadcast().getAction());
            assertEquals(c[1], lastBroadcast().getStringExtra("actionType"));
        }
    }

    @Test
    public void rotationSetsSecondScreenOnlyOnFolderDualDisplay() throws Exception {
        assertEquals("[NLG Home [], STATE_SUCCESS]", host.send(20, "Home").toString());
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        host.send(21, "Home");
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        // The folder feature alone does not write the second screen's setting.
        shadowOf(host.app.getPackageManager()).setSystemFeature("com.sec.feature.folder_type", true);
        host.send(20, "Home");
        assertNull(Settings.System.getString(resolver, "accelerometer_rotation_second"));

        // With the dual LCD feature too, rule 20 sets the second screen's setting to 1, and rule
        // 37 sets both settings to 0.
        shadowOf(host.app.getPackageManager()).setSystemFeature("com.sec.feature.dual_lcd", true);
        host.send(20, "Home");
        assertEquals(1, Settings.System.getInt(resolver, "accelerometer_rotation_second"));
        host.send(37, "Home");
        assertEquals(0, Settings.System.getInt(resolver, "accelerometer_rotation_second"));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void emergencyModeAnswersOnceAndAvailableOnlyWhenAgreed() throws Exception {
        // Rule 22 broadcasts enabled=true with int extra flag 16, answering Available=no while
        // safety_care_user_agree is unset.
        assertEquals("[NLG EmergencyModeOn [EmergencyMode/Available=no], STATE_SUCCESS]", host.send(22, "Home").toString());
        assertEquals("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER", lastBroadcast().getAction());
        assertTrue(lastBroadcast().getBooleanExtra("enabled", false));
        assertEquals(16, lastBroadcast().getIntExtra("flag", 0));

        // Rule 23 broadcasts enabled=false; Available=yes only when the agree value is exactly 1,
        // so 2 answers no.
        Settings.System.putInt(resolver, "safety_care_user_agree", 1);
        assertEquals("[NLG EmergencyModeOn [EmergencyMode/Available=yes], STATE_SUCCESS]", host.send(23, "Home").toString());
        assertFalse(lastBroadcast().getBooleanExtra("enabled", true));
        Settings.System.putInt(resolver, "safety_care_user_agree", 2);
        assertEquals("[NLG EmergencyModeOn [EmergencyMode/Available=no], STATE_SUCCESS]", host.send(23, "Home").toString());
    }

    @Test
    public void screenOffPutsDeviceToSleep() throws Exception {
        // The screen-off rule answers a bare STATE_SUCCESS, after which the power manager is no
        // longer interactive.
        assertEquals("[STATE_SUCCESS]", host.send(33, "Home").toString());
        assertFalse(host.app.getSystemService(PowerManager.class).isInteractive());
    }

    @Test
    public void clipboardDialogNeedsKeyboardAndPolicy() throws Exception {
        // The dialog needs the keyboard shown and both policy flags true; without the keyboard, or
        // with either flag false, the answer is Available=no and no dialog is shown.
        assertEquals("[NLG Home [Clipboard/Available=no], STATE_SUCCESS]", host.send(34, "Home").toString());
        host.keyboard(true);
        host.clipboard.setPolicy(true, false);
        assertEquals("[NLG Home [Clipboard/Available=no], STATE_SUCCESS]", host.send(34, "Home").toString());
        host.clipboard.setPolicy(false, true);
        assertEquals("[NLG Home [Clipboard/Available=no], STATE_SUCCESS]", host.send(34, "Home").toString());
        assertFalse(host.clipboard.isDialogShown());
        host.clipboard.setPolicy(true, true);
        assertEquals("[NLG Home [Clipboard/Available=yes], STATE_SUCCESS]", host.send(34, "Home").toString());
        assertTrue(host.clipboard.isDialogShown());
    }

    @Test
    public void flashlightSwitchesTorchAndTellsFormerState() throws Exception {
        // The torch rules need Flashlight among the comma-separated quick settings tiles; 50%
        // discharging is enough battery.
        Settings.Secure.putString(resolver, "sysui_qs_tiles", "Wifi,Flashlight,Bluetooth");
        host.battery(50, false);
        // Each rule tells the former state: the first on answers AlreadyOn=no and lights the
        // torch, while a repeat answers yes; off mirrors this.
        assertEquals("[NLG Home [Flashlight/AlreadyOn=no], STATE_SUCCESS]", host.send(18, "Home").toString());
        assertTrue(host.torchOn());
        assertEquals("[NLG Home [Flashlight/AlreadyOn=yes], STATE_SUCCESS]", host.send(18, "Home").toString());
        assertEquals("[NLG Home [Flashlight/AlreadyOff=no], STATE_SUCCESS]", host.send(19, "Home").toString());
        assertFalse(host.torchOn());
        assertEquals("[NLG Home [Flashlight/AlreadyOff=yes], STATE_SUCCESS]", host.send(19, "Home").toString());
    }

    @Test
    public void flashlightUnavailableWithoutTileOrOnLowBattery() throws Exception {
        // With no tile, the answer is FlashOn/Available=no.
        assertEquals("[NLG Home [FlashOn/Available=no], STATE_SUCCESS]", host.send(18, "Home").toString());
        Settings.Secure.putString(resolver, "sysui_qs_tiles", "Flashlight");
        host.battery(5, false);
        // At level 5 while discharging the torch is refused and stays off.
        assertEquals("[NLG Home [FlashOn/Available=no], STATE_SUCCESS]", host.send(18, "Home").toString());
        assertFalse(host.torchOn());
        // Charging at level 5, or discharging at level 6, is served.
        host.battery(5, true);
        assertEquals("[NLG Home [Flashlight/AlreadyOn=no], STATE_SUCCESS]", host.send(18, "Home").toString());
        host.battery(6, false);
        assertEquals("[NLG Home [Flashlight/AlreadyOff=no], STATE_SUCCESS]", host.send(19, "Home").toString());
    }

    @Test
    public void flashlightWithoutTorchFailsAfterWait() throws Exception {
        Settings.Secure.putString(resolver, "sysui_qs_tiles", "Flashlight");
        // Removing the camera leaves no torch to switch.
        host.torch(null);
        long start = System.currentTimeMillis();
        assertEquals("[NLG Home [FlashOff/Available=no], STATE_FAILURE]", host.send(19, "Home").toString());
        // The failure comes only after at least 3.5 s, so the handler waits before giving up;
        // Host.send stops waiting at 10 s, so that wait must stay shorter.
        assertTrue(System.currentTimeMillis() - start >= 3500);
    }
}
