/*
 * Common entry point through which the app hands each Bixby state to a handler.
 */
package com.samsung.android.app.executor;

import com.samsung.android.sdk.bixby.data.State;

interface ActionHandler {
    void execute(State state);
}
