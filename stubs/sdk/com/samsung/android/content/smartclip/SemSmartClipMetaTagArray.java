/*
 * Stand-in for the phone maker's list of SmartClip meta tags.
 */
package com.samsung.android.content.smartclip;

import java.util.ArrayList;

public class SemSmartClipMetaTagArray extends ArrayList<SemSmartClipMetaTag> {
}
