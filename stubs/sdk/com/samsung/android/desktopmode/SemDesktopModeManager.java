/*
 * Stand-in for the phone maker's desktop mode manager: the device is in desktop mode while its
 * configuration is of the desk type.
 */
package com.samsung.android.desktopmode;

import android.content.res.Configuration;
import android.content.res.Resources;

public class SemDesktopModeManager {
    public static boolean isDesktopMode() {
        int uiMode = Resources.getSystem().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
    }
}
