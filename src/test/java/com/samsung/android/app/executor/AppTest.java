/*
 * Checks that the manifest's application class registers for states only while the SDK reports
 * support. It also checks that rules without a handler answer a bare STATE_FAILURE with no NLG
 * request. Touch rules reach TouchActionHandler, which logs exactly once under its tag.
 */
package com.samsung.android.app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void appFromManifestRegistersForStatesWhenSupported() throws Exception {
        assertTrue(host.app instanceof BixbyGlobalActionApp);
        assertEquals("BixbyGlobalAction", host.app.getString(R.string.app_name));
        assertEquals("[NLG Home [], STATE_SUCCESS]", host.send(20, "Home").toString());
    }

    @Test
    public void appRegistersNothingWhenUnsupported() {
        // Support is global static state, so the finally block restores it for the other tests.
        BixbyApi.setBixbySupported(false);
        try {
            // The instance is created before onCreate so that the app registers against it; a
            // false dispatch and an empty record then show nothing was registered.
            BixbyApi api = BixbyApi.createInstance(host.app, "BixbyGlobalAction");
            host.app.onCreate();
            assertFalse(api.dispatchState(Host.state("BixbyGlobalAction_20", "Home", 1, true, "")));
            assertTrue(api.getRecord().isEmpty());
        } finally {
            BixbyApi.setBixbySupported(true);
        }
    }

    @Test
    public void rulesWithoutHandlerFail() throws Exception {
        // Each of these rules answers only STATE_FAILURE, so the record holds no NLG request.
        for (int rule : new int[] {3, 25, 27, 42}) {
            assertEquals("rule " + rule, "[STATE_FAILURE]", host.send(rule, "Home").toString());
        }
    }

    @Test
    public void touchRulesAreAnsweredByTouchHandler() throws Exception {
        for (int rule : new int[] {4, 15, 38, 41}) {
            // The log is cleared for each rule so that the count of one entry belongs to that
            // rule; 4, 15, 38 and 41 are the ends of both ranges the touch handler covers.
            ShadowLog.clear();
            assertEquals("[STATE_FAILURE]", host.send(rule, "Home").toString());
            assertTrue("rule " + rule, ShadowLog.getLogsForTag("BGA::(2.2.1)::TAH").size() == 1);
        }
    }
}
