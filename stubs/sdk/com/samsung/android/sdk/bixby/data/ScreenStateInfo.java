/*
 * Stand-in for the assistant SDK's ScreenStateInfo: the state an app reports its screen is in.
 */
package com.samsung.android.sdk.bixby.data;

public class ScreenStateInfo {
    private final String mState;

    public ScreenStateInfo(String state) {
        mState = state;
    }

    @Override
    public String toString() {
        return mState;
    }
}
