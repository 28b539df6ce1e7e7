package com.samsung.android.app.executor;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.State;

/**
 * Handles rules 4 to 15 and 38 to 41. No touch state is handled, so every state is answered
 * STATE_FAILURE, as the other handlers answer a state they don't handle.
 */
class TouchActionHandler implements ActionHandler {
    private static final String TAG = "BGA::(2.2.1)::TAH";
    private final Context mContext;

    TouchActionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void execute(State state) {
        Log.e(TAG, "Unhandled StateID");
        BixbyApi.getInstance().sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
    }
}
