/*
 * Drives a voice-assistant screenshot flow: a capture state grabs and saves the screen, and a
 * later share state sends the saved image through an app chooser. The constructor registers this
 * object as the SDK's interim state listener. States arrive in onStateReceived, which hands
 * sequence number 2 to execute; execute dispatches on the state id. Capture runs on a worker
 * thread and posts its outcome to StateHandler, which stores the path and URI for a following
 * share state or finishes the flow. A share state must follow a successful capture, or no image is
 * sent.
 */
package com.samsung.android.app.executor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.ParamFilling;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.ScreenStateInfo;
import com.samsung.android.sdk.bixby.data.State;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

class ScreenshotActionHandler implements
        ActionHandler, BixbyApi.InterimStateListener {

    /**
     * Only states carrying this sequence number are executed; every other number is answered with
     * a capture failure.
     */
    private static final int SEQ_NUM_SECOND = 2;
    private static final String TAG = "BGA::(2.2.1)::SAH";

    private final BixbyApi mMediator;
    private final Context mContext;
    private final StateHandler mHandler;
    /**
     * mScreenshotName and mImageUri are written only by StateHandler after a capture, read by
     * share, and reset to null before a capture and after a share.
     */
    private String mScreenshotName;
    /**
     * Reported to the SDK through onScreenStatesRequested; it stays "Null" until a capture or
     * share state is entered.
     */
    private String mCurrentState = States.NULL;
    private Uri mImageUri;

    ScreenshotActionHandler(Context ctx) {
        mMediator = BixbyApi.getInstance();
        mMediator.setInterimStateListener(this);
        mContext = ctx;
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // capture results are handled on that thread rather than on the worker.
        mHandler = new StateHandler(this);
    }

    @Override
    public ScreenStateInfo onScreenStatesRequested() {
        return new ScreenStateInfo(getCurrentState());
    }

    @Override
    public boolean onParamFillingReceived(ParamFilling pf) {
        return false;
    }

    @Override
    public void onRuleCanceled(String cause) {
        Log.w("BGA::(2.2.1)", "onRuleCanceled is not handled");
    }

    @Override
    public void onStateReceived(State state) {
        // For example, a state with sequence number 2 goes to execute, while 1 or 3 posts
        // MSG_CAPTURE_FAILURE, which triggers a "no" NLG, STATE_FAILURE and listener removal.
        switch (state.getSeqNum()) {
            case SEQ_NUM_SECOND:
                execute(state);
                break;
            default:
                Log.w(TAG, "Sending failure as this state is not handled");
                Message msg = mHandler.obtainMessage(StateHandler.MSG_CAPTURE_FAILURE, state);
                msg.sendToTarget();
        }
    }

    @Override
    public void execute(State state) {
        if ("BixbyGlobalAction_1".equals(state.getRuleId())) {
            mMediator.setAppVisible(true);
        }

        switch (state.getStateId()) {
        case States.CAPTURE:
            // Inside a secure folder nothing is captured: the "no" NLG is requested on the Root
            // screen, STATE_SUCCESS is still sent, and mCurrentState keeps its previous value.
            if(Util.isSecureFolder(mContext)){
                BixbyApi.getInstance().requestNlg(new NlgRequestInfo("Root")
                                .addScreenParam(NLG.paramName, NLG.paramAttr, "no"),
                        BixbyApi.NlgParamMode.NONE);
                BixbyApi.getInstance().sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
            }else {
                mCurrentState = States.CAPTURE;
                takeScreenshot(state);
            }
            break;
        case States.SHARE:
            mCurrentState = States.SHARE;
            share(state);
            break;
        // Unknown state ids get no response at all.
        default:
            break;
        }
    }

    private String getCurrentState() {
        return mCurrentState;
    }

    private void takeScreenshot(final State state) {
        // Cleared first so that a failed capture cannot leave an earlier image for the next share.
        mScreenshotName = null;
        mImageUri = null;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ScreenshotData ssData = new ScreenshotData();
                    ssData.mBitmap = Util.CaptureUtils.getScreenShot(mContext, true);
                    // Capture and file save both run on the worker thread; their results reach the
                    // instance fields only through the message posted to mHandler.
                    Util.CaptureUtils.saveBitmap(mContext, ssData);

                    Message msg = mHandler.obtainMessage(StateHandler.MSG_CAPTURE_SUCCESS, state);
                    Bundle b = new Bundle();
                    b.putString(StateHandler.KEY_SS_NAME, ssData.mFilePath);
                    // A null mUri after saving throws here and ends in the catch, so it is
                    // reported as a failure.
                    b.putString(StateHandler.KEY_SS_URI, ssData.mUri.toString());
                    msg.setData(b);
                    msg.sendToTarget();
                } catch (Exception e) {
                    // getMessage can be null, and String.valueOf turns that into the text "null"
                    // for the log call.
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    Message msg = mHandler.obtainMessage(StateHandler.MSG_CAPTURE_FAILURE, state);
                    msg.sendToTarget();
                }
            }
        });
        t.start();
    }

    private void share(State state) {
        Log.d(TAG, "Share :: " + mScreenshotName + ", uri : " + mImageUri);

        // When no URI was stored, shareImage starts nothing, yet STATE_SUCCESS is still sent
        // below.
        shareImage(state);

        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
        mScreenshotName = null;
        mImageUri = null;
        // The constructor holds the only setInterimStateListener call, so this instance receives
        // no further interim states after a share.
        unregisterListeners();
    }

    private void shareImage(State state) {
        List<Parameter> parameters = state.getParameters();

        if (mImageUri != null) {
            Log.d(TAG, "imageUri : " + mImageUri.toString());
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, mImageUri);
            // Grants the receiving app read access to the content URI; setFlags replaces any flags
            // set earlier on this intent.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("image/*");

            Intent chooser;
            // The first parameter's slot value goes to the chooser as an app list; NEW_TASK is set
            // in both branches since a plain Context may start it.
            if (parameters != null && !parameters.isEmpty()) {
                // Only the first parameter is read; any further parameters are ignored.
                String appList = parameters.get(0).getSlotValue();
                chooser = Intent.createChooser(i, null);
                chooser.putExtra("extra_chooser_bixby_applist", appList);
                chooser.putExtra("extra_chooser_bixby_state", 1);
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                Log.d(TAG, "appList : " + appList);
            } else {
                chooser = Intent.createChooser(i, "Share the screenshot via");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(chooser);
        }
    }

    private void unregisterListeners() {
        mMediator.clearInterimStateListener();
    }

    /**
     * Carries one capture from the worker thread to the saver; mBitmap is filled in by the caller,
     * and mFilePath and mUri are read back after saveBitmap.
     */
    static class ScreenshotData {
        String mFileName;
        long mImageTime;
        long dateSeconds;
        String imageDate;
        String mFilePath;
        String mAppPkgName;
        String mUrl;
        Bitmap mBitmap;
        Uri mUri;

        ScreenshotData() {
            mImageTime = System.currentTimeMillis();
            Date date = new Date(mImageTime);
            // The pattern yields a 15-character stamp, so the file name becomes "Screenshot_" +
            // stamp + ".jpg". dateSeconds truncates the milliseconds, for example 1500 ms gives 1.
            CharSequence name = DateFormat.format("yyyyMMdd-HHmmss", date);
            mFileName = "Screenshot_" + name + ".jpg";
            this.imageDate = name.toString();
            this.dateSeconds = mImageTime / 1000;
        }
    }

    /**
     * CAPTURE and ID_CAPTURE_SUCCESS hold the same id, and ID_CAPTURE_FAILURE names the same Root
     * screen used for the secure-folder NLG.
     */
    private static final class States {
        static final String CAPTURE = "BixbyCapture";
        static final String SHARE = "CrossShare";
        static final String NULL = "Null";
        static final String ID_CAPTURE_SUCCESS = "BixbyCapture";
        static final String ID_CAPTURE_FAILURE = "Root";
    }

    private static final class NLG {
        static final String paramName = "Capture";
        static final String paramAttr = "Success";
    }

    /**
     * Holds its owner weakly, so queued messages do not keep the action handler alive; messages
     * arriving after the owner is collected are dropped.
     */
    private static class StateHandler extends Handler {

        static final String KEY_SS_NAME = "screenshot_name";
        static final String KEY_SS_URI = "screenshot_uri";
        static final int MSG_CAPTURE_SUCCESS = 0;
        static final int MSG_CAPTURE_FAILURE = 1;
        private WeakReference<ScreenshotActionHandler> handlerRef;

        StateHandler(ScreenshotActionHandler sah) {
            this.handlerRef = new WeakReference<>(sah);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenshotActionHandler sah = this.handlerRef.get();
            if (sah != null) {
                switch (msg.what) {
                    case MSG_CAPTURE_SUCCESS:
                        State state = (State) msg.obj;
                        // A capture that is not the last state only stores its results for the
                        // share that follows. A last-state capture instead ends the flow with a
                        // "yes" NLG and removes the listener.
                        if (!state.isLastState()) {
                            sah.mScreenshotName = msg.getData().getString(KEY_SS_NAME);
                            String uriStr = msg.getData().getString(KEY_SS_URI);
                            // Guards Uri.parse against a missing bundle entry; mImageUri then
                            // stays null, as takeScreenshot left it.
                            if (uriStr != null) {
                                sah.mImageUri = Uri.parse(uriStr);
                            }
                        } else {
                            sah.mMediator.requestNlg(new NlgRequestInfo(States.ID_CAPTURE_SUCCESS)
                                            .addScreenParam(NLG.paramName, NLG.paramAttr, "yes"),
                                    BixbyApi.NlgParamMode.NONE);
                            sah.unregisterListeners();
                        }
                        // Drops any failure still waiting in the queue, so it cannot report
                        // failure after this success.
                        removeMessages(MSG_CAPTURE_FAILURE);
                        sah.mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
                        break;
                    case MSG_CAPTURE_FAILURE:
                        sah.mMediator.requestNlg(new NlgRequestInfo(States.ID_CAPTURE_FAILURE)
                                        .addScreenParam(NLG.paramName, NLG.paramAttr, "no"),
                                BixbyApi.NlgParamMode.NONE);
                        // Every failure ends the flow: the SDK gets STATE_FAILURE, and the
                        // listener is cleared so no later state is delivered here.
                        sah.mMediator.sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
                        sah.unregisterListeners();
                        break;
                    default:
                        // NO-OP
                }
            }
        }
    }
}
