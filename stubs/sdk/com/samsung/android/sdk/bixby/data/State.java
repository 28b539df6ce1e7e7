/*
 * Stand-in for the assistant SDK's State: one step of a rule that the assistant hands to the app.
 */
package com.samsung.android.sdk.bixby.data;

import java.util.List;

public class State {
    private final int mSeqNum;
    private final boolean mIsLastState;
    private final String mRuleId;
    private final String mStateId;
    private final List<Parameter> mParameters;

    public State(int seqNum, boolean isLastState, String ruleId, String stateId, List<Parameter> parameters) {
        mSeqNum = seqNum;
        mIsLastState = isLastState;
        mRuleId = ruleId;
        mStateId = stateId;
        mParameters = parameters;
    }

    public int getSeqNum() {
        return mSeqNum;
    }

    public boolean isLastState() {
        return mIsLastState;
    }

    public String getRuleId() {
        return mRuleId;
    }

    public String getStateId() {
        return mStateId;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        return mRuleId + " " + mStateId + " seq " + mSeqNum + (mIsLastState ? " last" : "") + " " + mParameters;
    }
}
