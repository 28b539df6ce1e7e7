/*
 * Stand-in for the assistant SDK's Parameter: a slot value of a state and its CH values.
 */
package com.samsung.android.sdk.bixby.data;

import java.util.List;

public class Parameter {
    private final String mSlotValue;
    private final List<CHObject> mCHObjects;

    public Parameter(String slotValue, List<CHObject> chObjects) {
        mSlotValue = slotValue;
        mCHObjects = chObjects;
    }

    public String getSlotValue() {
        return mSlotValue;
    }

    public List<CHObject> getCHObjects() {
        return mCHObjects;
    }

    @Override
    public String toString() {
        return mSlotValue + " " + mCHObjects;
    }
}
