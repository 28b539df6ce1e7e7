/*
 * Application entry point that, at process start and only where Bixby is supported, creates the
 * BixbyApi instance and registers itself as the start-state listener. Each received state is
 * routed to the handler AHFactory picks by rule ID, and that handler sends its own response.
 */
package com.samsung.android.app.executor;

import android.app.Application;
import android.util.Log;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.State;

public class BixbyGlobalActionApp extends Application implements BixbyApi.StartStateListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // Without Bixby support no listener is registered here, so no states arrive.
        if (BixbyApi.isBixbySupported()) {
            BixbyApi mediator = BixbyApi.createInstance(getApplicationContext(), "BixbyGlobalAction");
            mediator.setStartStateListener(this);
        }
        Log.d("BGA::(2.2.1)", "Initialized BGA App");
    }

    @Override
    public void onStateReceived(State state) {
        ActionHandler ah = AHFactory.getActionHandler(state.getRuleId(), getApplicationContext());
        if (ah != null) {
            ah.execute(state);
        } else {
            Log.w("BGA::(2.2.1)", "RuleID issue(not handled)");
            BixbyApi.getInstance().sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
        }
    }

    @Override
    public void onRuleCanceled(String ruleId) {
        Log.w("BGA::(2.2.1)", "onRuleCanceled is not handled");
    }
}
