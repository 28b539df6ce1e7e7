/*
 * Stand-in for the phone maker's persona service ("persona"): which user is in front, and which
 * users are Secure Folders. The host creates it with the device's users.
 */
package com.samsung.android.knox;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SemPersonaManager {
    private static final Set<Integer> sSecureFolderIds = new CopyOnWriteArraySet<>();
    private volatile int mFocusedKnoxId;

    public SemPersonaManager(int focusedKnoxId, Set<Integer> secureFolderIds) {
        mFocusedKnoxId = focusedKnoxId;
        sSecureFolderIds.clear();
        sSecureFolderIds.addAll(secureFolderIds);
    }

    public int getFocusedKnoxId() {
        return mFocusedKnoxId;
    }

    public static boolean isSecureFolderId(int id) {
        return sSecureFolderIds.contains(id);
    }

    /** The device's side: the user whose app comes to the front. */
    public void setFocusedKnoxId(int id) {
        mFocusedKnoxId = id;
    }
}
