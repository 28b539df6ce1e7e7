/*
 * Checks the AppLaunch state of rule 32, whose CH value is the activity name, an underscore, then
 * the package. A value naming an installed launcher entry starts that activity and answers
 * AppName/Match=yes. An unknown value answers Match=no and starts nothing, as does a pinned
 * screen, which answers Controlable=no. A fresh Host per test keeps started activities apart
 * between tests.
 */
package com.samsung.android.app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * Both expected records are an NLG request for screen Home followed by STATE_SUCCESS, so a
     * miss still counts as a successful answer and only the parameter value differs.
     */
    private static final String MATCH = "[NLG Home [AppName/Match=yes], STATE_SUCCESS]";
    private static final String NO_MATCH = "[NLG Home [AppName/Match=no], STATE_SUCCESS]";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Sends a last state with sequence number 1 and an empty slot; with no arguments the
     * parameter's CH list is empty.
     */
    private String launch(String... ch) throws Exception {
        return host.send(Host.state("BixbyGlobalAction_32", "AppLaunch", 1, true, "", ch)).toString();
    }

    private ComponentName started() {
        // Takes the next started activity off Robolectric's queue, so each call consumes one start
        // and a later assertNull sees only newer ones.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // Masking lets other flags be set while still requiring FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getComponent();
    }

    @Test
    public void activityPackageIsStarted() throws Exception {
        host.launcherActivity("com.clock", "com.clock.Alarm");
        assertEquals(MATCH, launch("Clock", "com.clock.Alarm_com.clock"));
        assertEquals(new ComponentName("com.clock", "com.clock.Alarm"), started());
    }

    @Test
    public void activityPackageOfAppNotInstalledIsNoMatch() throws Exception {
        assertEquals(NO_MATCH, launch("Foo", "com.foo.Main_com.foo"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void nameWithUnderscoresMatchesLauncherEntryIgnoringCase() throws Exception {
        host.launcherActivity("com.my_clock", "com.my_clock.Main");
        // The activity part is matched ignoring case, and the split still finds the package even
        // though it holds an underscore itself.
        assertEquals(MATCH, launch("Clock", "COM.MY_CLOCK.MAIN_com.my_clock"));
        assertEquals(new ComponentName("com.my_clock", "com.my_clock.Main"), started());

        // An uninstalled package, an empty activity part and no CH value at all each answer
        // NO_MATCH, and none of them starts an activity.
        assertEquals(NO_MATCH, launch("Clock", "com.other_app.Main_com.other_app"));
        assertEquals(NO_MATCH, launch("Clock", "_com.clock"));
        assertEquals(NO_MATCH, launch("Clock"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void pinnedScreenLaunchesNothing() throws Exception {
        host.screenPinned(true);
        assertEquals("[NLG Home [AppName/Controlable=no], STATE_SUCCESS]", launch("Clock", "com.clock.Alarm_com.clock"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void otherStateFails() throws Exception {
        // The same rule with another state id answers Match=no but with STATE_FAILURE.
        assertEquals("[NLG Home [AppName/Match=no], STATE_FAILURE]", host.send(32, "AppClose").toString());
    }
}
