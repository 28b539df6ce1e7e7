/*
 * Stand-in for the phone maker's SmartClip data: the app that shows it, where, and its meta tags.
 */
package com.samsung.android.content.smartclip;

import android.graphics.Rect;

public class SemSmartClipDataRepository {
    private final String mAppPackageName;
    private final Rect mContentRect;
    private final SemSmartClipMetaTag[] mTags;

    public SemSmartClipDataRepository(String appPackageName, Rect contentRect, SemSmartClipMetaTag... tags) {
        mAppPackageName = appPackageName;
        mContentRect = contentRect;
        mTags = tags;
    }

    public String getAppPackageName() {
        return mAppPackageName;
    }

    public Rect getContentRect() {
        return mContentRect;
    }

    /** The tags of the given type, in order. */
    public SemSmartClipMetaTagArray getMetaTag(String type) {
        SemSmartClipMetaTagArray result = new SemSmartClipMetaTagArray();
        for (SemSmartClipMetaTag tag : mTags) {
            if (tag.getType().equals(type)) {
                result.add(tag);
            }
        }
        return result;
    }
}
