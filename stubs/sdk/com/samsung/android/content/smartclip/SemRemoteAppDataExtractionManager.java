/*
 * Stand-in for the phone maker's SmartClip extraction service: it answers with the SmartClip data
 * of what the screen shows, which the host sets (nothing unless set).
 */
package com.samsung.android.content.smartclip;

import android.content.Context;
import android.graphics.Rect;

public class SemRemoteAppDataExtractionManager {
    private static volatile SemSmartClipDataRepository sScreenData;

    public SemRemoteAppDataExtractionManager(Context context) {
    }

    /** The data of the app whose content covers the rect, or null. The second argument is not read. */
    public SemSmartClipDataRepository getSmartClipDataByScreenRect(Rect rect, Object skip, int extractionMode) {
        SemSmartClipDataRepository data = sScreenData;
        return data != null && Rect.intersects(data.getContentRect(), rect) ? data : null;
    }

    /** The device's side: the SmartClip data of the app on the screen, or null. */
    public static void setScreenData(SemSmartClipDataRepository data) {
        sScreenData = data;
    }
}
