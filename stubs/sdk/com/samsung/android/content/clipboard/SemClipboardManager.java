/*
 * Stand-in for the phone maker's clipboard service ("semclipboard"). It keeps the device's
 * clipboard policy, set by the host, and records that its clipboard dialog was shown.
 */
package com.samsung.android.content.clipboard;

import android.os.Process;

public class SemClipboardManager {
    private volatile boolean mAllowedToUse = true;
    private volatile boolean mShareAllowed = true;
    private volatile boolean mDialogShown;

    public void showDialog() {
        mDialogShown = true;
    }

    /** The user the calling app runs as. */
    public int getPersonaId() {
        return Process.myUserHandle().getIdentifier();
    }

    public boolean isClipboardAllowedToUse(int personaId) {
        return mAllowedToUse;
    }

    public boolean isClipboardShareAllowed() {
        return mShareAllowed;
    }

    /** The device's side: the policy that an administrator sets. */
    public void setPolicy(boolean allowedToUse, boolean shareAllowed) {
        mAllowedToUse = allowedToUse;
        mShareAllowed = shareAllowed;
    }

    /** The device's side: whether the clipboard dialog has been shown. */
    public boolean isDialogShown() {
        return mDialogShown;
    }
}
