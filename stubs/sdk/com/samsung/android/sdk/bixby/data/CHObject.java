/*
 * Stand-in for the assistant SDK's CHObject: one CH value of a parameter.
 */
package com.samsung.android.sdk.bixby.data;

public class CHObject {
    private final String mCHValue;

    public CHObject(String chValue) {
        mCHValue = chValue;
    }

    public String getCHValue() {
        return mCHValue;
    }

    @Override
    public String toString() {
        return mCHValue;
    }
}
