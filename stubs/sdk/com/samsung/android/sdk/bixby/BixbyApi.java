/*
 * Stand-in for the assistant SDK's BixbyApi, which is not served by any registry. It plays the
 * assistant's side: it holds the app's listeners, hands each state to them (dispatchState) and
 * keeps, in order, every NLG request and response that the app sends back (getRecord).
 */
package com.samsung.android.sdk.bixby;

import android.content.Context;

import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.ParamFilling;
import com.samsung.android.sdk.bixby.data.ScreenStateInfo;
import com.samsung.android.sdk.bixby.data.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BixbyApi {
    private static boolean sSupported = true;
    private static BixbyApi sInstance;

    private final List<Object> mRecord = Collections.synchronizedList(new ArrayList<>());
    private StartStateListener mStartStateListener;
    private InterimStateListener mInterimStateListener;

    public static boolean isBixbySupported() {
        return sSupported;
    }

    /** Only a test's own call makes the SDK answer that it is not supported. */
    public static void setBixbySupported(boolean supported) {
        sSupported = supported;
    }

    public static synchronized BixbyApi createInstance(Context context, String appName) {
        sInstance = new BixbyApi();
        return sInstance;
    }

    public static synchronized BixbyApi getInstance() {
        return sInstance;
    }

    public void setStartStateListener(StartStateListener listener) {
        mStartStateListener = listener;
    }

    public void setInterimStateListener(InterimStateListener listener) {
        mInterimStateListener = listener;
    }

    public void clearInterimStateListener() {
        mInterimStateListener = null;
    }

    /** The assistant's screen is not shown here, so nothing changes. */
    public void setAppVisible(boolean visible) {
    }

    public void requestNlg(NlgRequestInfo info, NlgParamMode mode) {
        mRecord.add(info);
    }

    public void sendResponse(ResponseResults result) {
        mRecord.add(result);
    }

    /**
     * The assistant's side: a state with sequence number 1 begins a new rule and goes to the
     * start-state listener; a later state goes to the interim listener while one is set, else to
     * the start-state listener. Returns false when no listener takes it.
     */
    public boolean dispatchState(State state) {
        if (mInterimStateListener != null && state.getSeqNum() != 1) {
            mInterimStateListener.onStateReceived(state);
        } else if (mStartStateListener != null) {
            mStartStateListener.onStateReceived(state);
        } else {
            return false;
        }
        return true;
    }

    /** What the interim listener reports of its screen, or null when none is set. */
    public ScreenStateInfo requestScreenStates() {
        return mInterimStateListener == null ? null : mInterimStateListener.onScreenStatesRequested();
    }

    /** Every NLG request and response so far, in order. */
    public List<Object> getRecord() {
        synchronized (mRecord) {
            return new ArrayList<>(mRecord);
        }
    }

    public enum ResponseResults {
        STATE_SUCCESS,
        STATE_FAILURE
    }

    public enum NlgParamMode {
        NONE
    }

    public interface StartStateListener {
        void onStateReceived(State state);

        void onRuleCanceled(String ruleId);
    }

    public interface InterimStateListener {
        ScreenStateInfo onScreenStatesRequested();

        boolean onParamFillingReceived(ParamFilling pf);

        void onRuleCanceled(String cause);

        void onStateReceived(State state);
    }
}
