/*
 * Stand-in for the phone maker's SmartClip meta tag: a typed value, such as a page's "url".
 */
package com.samsung.android.content.smartclip;

public class SemSmartClipMetaTag {
    private final String mType;
    private final String mValue;

    public SemSmartClipMetaTag(String type, String value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
