/*
 * Launches the app named in a Bixby AppLaunch state and reports the outcome through BixbyApi.
 * execute reads the second concept value as an activity_package string, getAppData resolves it
 * either directly or by scanning launcher activities, and launchActivity starts the resulting
 * component. Each outcome then goes through one of the send methods, which post an NLG screen
 * parameter and then the state response. Screen pinning blocks the launch before any parameter is
 * read.
 */
package com.samsung.android.app.executor;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.CHObject;
import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.State;

import java.util.List;

class AppLaunchActionHandler implements ActionHandler {
    private static final String TAG = "BGA::(2.2.1)::ALAH";
    private final Context mContext;

    AppLaunchActionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void execute(@NonNull State state) {
        boolean isMatch = false;
        switch (state.getStateId()) {
            case "AppLaunch": {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                // While the device is in lock task (screen pinning) mode, no other app is started
                // and the reply reports the phone as not controllable.
                if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d(TAG, "PIN Window is activaced");
                    sendPinError();
                    break;
                } else {
                    List<Parameter> params = state.getParameters();
                    // Only the first parameter's concept values are used.
                    List<CHObject> ch = params.get(0).getCHObjects();

                    // Needs at least two values: index 0 is the spoken app name, used only for
                    // logging, and index 1 is the activity-and-package string that drives the
                    // launch.
                    if (ch != null && ch.size() >= 2){
                        String appName = ch.get(0).getCHValue();
                        String actAndApp = ch.get(1).getCHValue();
                        AppInfo appInfo = getAppData(actAndApp);
                        if (appInfo != null) {
                            Log.d(TAG, "appName = " + appName + " , packageName = " + appInfo.packageName
                                    + " , activityName = " + appInfo.activityName);
                            ComponentName compName = new ComponentName(appInfo.packageName, appInfo.activityName);
                            isMatch = launchActivity(compName);
                        }
                    }
                    // A short value list, an unresolved name and an ActivityNotFoundException all
                    // end here as Match=no, which is still sent as STATE_SUCCESS.
                    if (isMatch) {
                        sendSuccess();
                        break;
                    } else {
                        sendFailure();
                        Log.e(TAG, "Parameter received is not as per the requirement or ANF.");
                        break;
                    }
                }
            }

            // Any state ID other than AppLaunch gets Match=no with STATE_FAILURE.
            default: {
                Log.e(TAG, "Unhandled StateID");
                sendError();
                break;
            }
        }
    }

    /**
     * Resolves an activity_package string to an AppInfo, or returns null. A string that splits
     * into exactly two parts, such as "a.B_a", is used as is without checking that it is
     * installed; otherwise every launcher activity is compared case-insensitively as name + "_" +
     * package and the first match wins.
     */
    private AppInfo getAppData(String actAndApp) {
        Log.d(TAG, "Received package name from NLU = " + actAndApp);
        AppInfo appInfo = null;
        String[] arrActAndApp = actAndApp.split("_");
        // split drops trailing empty strings, so "a_b_" still gives two parts and only the
        // endsWith check rejects it; "_a" gives an empty first part and is rejected by startsWith.
        if (arrActAndApp.length == 2 && !actAndApp.startsWith("_") && !actAndApp.endsWith("_")) {
            appInfo = new AppInfo(arrActAndApp[0], arrActAndApp[1]);
        } else {
            final Intent appQuery = new Intent(Intent.ACTION_MAIN);
            appQuery.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> riList = mContext.getPackageManager().queryIntentActivities(appQuery, 0);
            for (ResolveInfo ri : riList) {
                ActivityInfo ai = ri.activityInfo;
                String activityAndPackage = ai.name + "_" + ai.packageName;
                if (activityAndPackage.equalsIgnoreCase(actAndApp)) {
                    appInfo = new AppInfo(ai.name, ai.packageName);
                    Log.d(TAG, "Matched for : activity = " + ai.name + " , pkg = " + ai.packageName);
                    break;
                }
            }
        }
        return appInfo;
    }

    /**
     * Activity name comes first and package second, the same order as in the NLU string.
     */
    private static class AppInfo {
        String activityName;
        String packageName;

        AppInfo(final String activityName, final String packageName) {
            this.activityName = activityName;
            this.packageName = packageName;
        }
    }

    /**
     * Each of the four reply methods requests a "Home" NLG screen parameter before the state
     * response; only sendError reports STATE_FAILURE.
     */
    private void sendSuccess(){
        BixbyApi mediator = BixbyApi.getInstance();
        mediator.requestNlg(new NlgRequestInfo("Home").addScreenParam("AppName", "Match", "yes"), BixbyApi.NlgParamMode.NONE);
        mediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    private void sendFailure(){
        BixbyApi mediator = BixbyApi.getInstance();
        mediator.requestNlg(new NlgRequestInfo("Home").addScreenParam("AppName", "Match", "no"), BixbyApi.NlgParamMode.NONE);
        mediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    private void sendError(){
        BixbyApi mediator = BixbyApi.getInstance();
        mediator.requestNlg(new NlgRequestInfo("Home").addScreenParam("AppName", "Match", "no"), BixbyApi.NlgParamMode.NONE);
        mediator.sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
    }

    private void sendPinError(){
        BixbyApi mediator = BixbyApi.getInstance();
        mediator.requestNlg(new NlgRequestInfo("Home").addScreenParam("AppName", "Controlable", "no"), BixbyApi.NlgParamMode.NONE);
        mediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the handler is given the application context, not
     * an Activity, and RESET_TASK_IF_NEEDED makes the start behave like a launcher tap. Returns
     * false only on ActivityNotFoundException; any other exception propagates to the caller.
     */
    private boolean launchActivity(ComponentName compName) {
        boolean isSuccess = true;
        try {
            final Intent intentAppLaunch = new Intent(Intent.ACTION_MAIN);
            intentAppLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
            intentAppLaunch.setComponent(compName);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            intentAppLaunch.setFlags(flags);
            mContext.startActivity(intentAppLaunch);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFoundException : " + e.getMessage());
            isSuccess = false;
        }
        return isSuccess;
    }
}
