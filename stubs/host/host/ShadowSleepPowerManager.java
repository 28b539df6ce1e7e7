/*
 * Stand-in for the device going to sleep: goToSleep leaves the device not interactive
 * (Robolectric's own shadow leaves it interactive).
 */
package host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowSleepPowerManager extends ShadowPowerManager {
    @Implementation
    protected void goToSleep(long time) {
        setIsInteractive(false);
    }
}
