/*
 * Carries out settings commands, each chosen by the rule id of the incoming State. Power, restart
 * and safe-mode dialogs are requested by broadcast, rotation is written to system settings, the
 * screen is put to sleep, emergency mode is toggled and the clipboard dialog is shown, and each of
 * these paths answers through BixbyApi. Flashlight commands are asynchronous: flashLightAction
 * stores a PendingCommand and starts its timeout, the battery receiver records a low-battery flag
 * and registers the torch callback, and the first and final torch callbacks decide the answer. The
 * fields mPendingCmd, mIsFirstCallback, mExistingFlashState, mIsLowBattery and cameraManager are
 * shared by these paths. A torch callback or the timeout task ends the command only while
 * mPendingCmd is non-null, and clears it when it does.
 */
package com.samsung.android.app.executor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.content.clipboard.SemClipboardManager;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.State;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Native Action Handler to handle request from Settings.
 */
class SettingsActionHandler implements ActionHandler {
    private static final String TAG = "BGA::(2.2.1)SettingsAH";

    /**
     * Rule ids are this prefix followed by a number, and execute compares the whole string, so
     * FLASH_LIGHT_ON is the prefix followed by 18 and FLASH_LIGHT_OFF the prefix followed by 19.
     */
    private static final String RULE = "BixbyGlobalAction_";
    private static final String FLASH_LIGHT_ON = RULE + "18";
    private static final String FLASH_LIGHT_OFF = RULE + "19";
    /**
     * Default state id for NLG requests: execute starts from it, and every flashlight answer uses
     * it.
     */
    private static final String STATE_ID = "Home";

    /**
     * Battery percentage at or below which a device that is not charging counts as low; level 5 is
     * low and level 6 is not.
     */
    private static final int CRITICAL_LOW_BATTERY_THRESHOLD = 5;

    private final Context mContext;
    /**
     * Written by the battery receiver just before it registers the torch callback, so the value is
     * current when the first torch callback reads it.
     */
    private boolean mIsLowBattery = false;
    /**
     * Flashlight command in progress. It is set by flashLightAction and cleared by whichever torch
     * callback or timeout task ends the command; the null checks on it keep a second path from
     * answering the same command again.
     */
    private PendingCommand mPendingCmd;
    /**
     * Assigned only in the battery receiver; setFlashlight, sendNlgAndFinish and
     * onTorchModeUnavailable use it and rely on the receiver having run first.
     */
    private CameraManager cameraManager;

    /**
     * True until the first torch callback of a command decides to switch the torch itself, after
     * which the next callback is handled as the final one; sendNlgAndFinish and
     * onTorchModeUnavailable set it back to true for the next command.
     */
    private boolean mIsFirstCallback = true;
    /**
     * Torch state reported by the first callback, kept so that the final callback can build its
     * answer from both the old state and the new one.
     */
    private boolean mExistingFlashState;

    SettingsActionHandler(Context c) {
        this.mContext = c;
    }

    /**
     * Maps the rule id to an action. Cases that break share one answer at the end: success with an
     * NLG for stateID, or failure with a null NLG, which notifyEM then skips so only the result is
     * sent. Cases that return have already answered, or in the flashlight case leave the answer to
     * the torch callbacks or the timer.
     */
    @Override
    public void execute(@NonNull State state) {
        Log.d(TAG, "StateId : " + state.getStateId());
        NlgRequestInfo info = null;
        boolean success = true;
        String stateID = STATE_ID;

        final String ruleId = state.getRuleId();
        switch (ruleId) {
            case RULE + "16":
                launchPowerDialog(mContext);
                stateID = "LaunchPowerDialog";
                break;
            case RULE + "17":
                launchRestartDialog(mContext);
                stateID = "LaunchRestartDialog";
                break;
            // setEmergencyMode sends its own response, so these cases return before the shared
            // notifyEM below.
            case RULE + "22":
                setEmergencyMode(true);
                return;
            case RULE + "23":
                setEmergencyMode(false);
                return;
            // Only the rotation cases can make success false, through the result of the settings
            // write.
            case RULE + "20":
                success = setRotation(true);
                break;
            case RULE + "21":
            case RULE + "37":
                success = setRotation(false);
                break;
            case RULE + "24":
                launchSafeMode(mContext);
                stateID = "LaunchSafeModeDialog";
                break;
            // Screen-off answers without an NLG, sending only success or failure from
            // turnScreenOff.
            case RULE + "33":
                boolean isSuccess = turnScreenOff();
                notifyEM(null, isSuccess ? BixbyApi.ResponseResults.STATE_SUCCESS
                        : BixbyApi.ResponseResults.STATE_FAILURE);
                return;
            // Always answers with success; the Available screen param tells whether the clipboard
            // dialog was shown.
            case RULE + "34":
                if (isClipBoardLaunched()) {
                    notifyEM(new NlgRequestInfo(stateID).addScreenParam("Clipboard", "Available", "yes"),
                            BixbyApi.ResponseResults.STATE_SUCCESS);
                } else {
                    notifyEM(new NlgRequestInfo(stateID).addScreenParam("Clipboard", "Available", "no"),
                            BixbyApi.ResponseResults.STATE_SUCCESS);
                }
                return;
            // No answer is sent here; it comes later from a torch callback, onTorchModeUnavailable
            // or the timeout task.
            case FLASH_LIGHT_ON:
            case FLASH_LIGHT_OFF:
                flashLightAction(ruleId);
                return;
            // An unrecognised rule id still gets a success answer with the Home state id.
            default:
                break;
        }
        notifyEM(success ? new NlgRequestInfo(stateID) : info,
                success ? BixbyApi.ResponseResults.STATE_SUCCESS : BixbyApi.ResponseResults.STATE_FAILURE);
    }

    /**
     * Any exception from the power service call, including a null service, is caught and turned
     * into a false result.
     */
    private boolean turnScreenOff() {
        boolean ret = true;

        try {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            pm.semGoToSleep(SystemClock.uptimeMillis());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Requests the NLG first when one is given, then sends the result; with a null nlgInfo only
     * the result is sent.
     */
    public void notifyEM(NlgRequestInfo nlgInfo, BixbyApi.ResponseResults result) {
        BixbyApi mediator = BixbyApi.getInstance();
        if (nlgInfo != null) {
            mediator.requestNlg(nlgInfo, BixbyApi.NlgParamMode.NONE);
        }
        mediator.sendResponse(result);
    }

    /**
     * Starts the asynchronous flashlight flow. The pending command and its timer are set up before
     * the receiver is registered, so the callbacks that follow already find mPendingCmd set.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state to mBatteryReceiver at once, and that receiver then registers the torch callback.
     */
    private void flashLightAction(final String ruleId) {
        mPendingCmd = new PendingCommand(ruleId);
        mPendingCmd.startTimer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatteryReceiver, filter, null, null);
    }

    /**
     * Power, restart and safe-mode dialogs use the same broadcast action and differ only in the
     * actionType extra.
     */
    private void launchPowerDialog(Context context) {
        Intent intent = new Intent("com.intent.action.BIXBY_GLOBAL_ACTIONS");
        intent.putExtra("actionType", "poweroff");
        context.sendBroadcast(intent);
    }

    private void launchRestartDialog(Context context) {
        Intent intent = new Intent("com.intent.action.BIXBY_GLOBAL_ACTIONS");
        intent.putExtra("actionType", "restart");
        context.sendBroadcast(intent);
    }

    /**
     * Reads the terms agreement before broadcasting, and only a stored value of 1 counts as
     * agreed. Both branches answer success with the EmergencyModeOn state, even when disabling;
     * the Available param is yes or no according to the agreement.
     */
    private void setEmergencyMode(boolean enable) {
        boolean isTOSAgreed = Settings.System.semGetIntForUser(mContext.getContentResolver(),
                "safety_care_user_agree", -1, 0) == 1;
        Intent intent = new Intent("com.samsung.intent.action.EMERGENCY_START_SERVICE_BY_ORDER");
        intent.putExtra("enabled", enable);
        intent.putExtra("flag", 16);
        mContext.sendBroadcast(intent);

        if (isTOSAgreed) {
            Log.d("BGA::(2.2.1)", "TOS for Emergency Mode was already agreed");
            notifyEM(new NlgRequestInfo("EmergencyModeOn").addScreenParam("EmergencyMode", "Available", "yes"),
                    BixbyApi.ResponseResults.STATE_SUCCESS);
        } else {
            Log.d("BGA::(2.2.1)", "TOS for Emergency Mode isn't agreed, show TOS popup");
            notifyEM(new NlgRequestInfo("EmergencyModeOn").addScreenParam("EmergencyMode", "Available", "no"),
                    BixbyApi.ResponseResults.STATE_SUCCESS);
        }
    }

    /**
     * Does nothing when id is null. When the platform int is at least 90000 the switch is
     * requested by broadcast; below that the torch is set directly through cameraManager. Camera
     * errors are only logged, so the timeout task then reports failure unless a callback ends the
     * command first.
     */
    private void setFlashlight(boolean enabled, String id) {
        try {
            if (id != null) {
                if (Build.VERSION.SEM_PLATFORM_INT >= 90000) {
                    Log.d("BGA::(2.2.1)", "SEP ver >= 9.0");
                    Intent intent = new Intent("com.samsung.intent.action.BGA_FLASHLIGHT");
                    if (enabled) {
                        intent.putExtra("actionType", "on");
                    } else {
                        intent.putExtra("actionType", "off");
                    }
                    mContext.sendBroadcast(intent);
                } else {
                    Log.d("BGA::(2.2.1)", "SEP ver <= 9.0");
                    cameraManager.setTorchMode(id, enabled);
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e("BGA::(2.2.1)", "Couldn't set torch mode :: " + e.getMessage());
        }
    }

    /**
     * Writes 1 or 0 to the accelerometer rotation setting. When the device has both the
     * folder-type and the dual-LCD features, the second-screen setting is written too, but only
     * the result of the main write is returned.
     */
    private boolean setRotation(boolean enabled) {
        boolean putStatus;
        boolean supportFolderType;
        boolean isDualLCD;
        PackageManager pm = mContext.getPackageManager();
        supportFolderType = pm.hasSystemFeature("com.sec.feature.folder_type");
        isDualLCD = pm.hasSystemFeature("com.sec.feature.dual_lcd");
        Log.d(TAG, "isDualLCD = " + isDualLCD);
        Log.d(TAG, "supportFolderType = " + supportFolderType);

        if (supportFolderType && isDualLCD) {
            Log.d(TAG, "dual LCD and folder type");
            Settings.System.putInt(mContext.getContentResolver(),
                    "accelerometer_rotation_second", enabled ? 1 : 0);
            putStatus = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        } else {
            Log.d(TAG, "single LCD");
            putStatus = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        }

        return putStatus;
    }

    private void launchSafeMode(Context context) {
        Intent intent = new Intent("com.intent.action.BIXBY_GLOBAL_ACTIONS");
        intent.putExtra("actionType", "safemode");
        context.sendBroadcast(intent);
    }

    /**
     * Shows the clipboard dialog only when an input method is on screen and both policy checks
     * pass, and returns true only in that case. For example, with the keyboard shown, use allowed
     * and sharing denied, the result is false and no dialog appears.
     */
    private boolean isClipBoardLaunched() {
        boolean isLaunched = false;
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.semIsInputMethodShown()) {
            SemClipboardManager clipManager = (SemClipboardManager) mContext.getSystemService("semclipboard");
            boolean allowedToUse;
            boolean shareAllowed;
            int personaId = getPersonaId();
            allowedToUse = isClipboardAllowedToUse(personaId);
            shareAllowed = isClipboardShareAllowed();

            if (allowedToUse && shareAllowed) {
                clipManager.showDialog();
                isLaunched = true;
            }
        }
        return isLaunched;
    }

    /**
     * Reads the quick settings tile list and checks whether it contains the substring Flashlight;
     * a missing setting counts as no icon. The first torch callback treats no icon as the
     * flashlight being unavailable.
     */
    private boolean checkFlashIconInQuickPanel() {
        boolean isFlashInQuickPanel = false;
        String quickPanelIconList = android.provider.Settings.Secure.getString(
                mContext.getContentResolver(),
                "sysui_qs_tiles");

        if (quickPanelIconList != null && quickPanelIconList.contains("Flashlight")) {
            isFlashInQuickPanel = true;
        }
        return isFlashInQuickPanel;
    }

    /**
     * Ends a flashlight command: it resets mIsFirstCallback, unregisters the torch callback and
     * the battery receiver, and then answers. A second unregisterReceiver for the same receiver
     * throws IllegalArgumentException, so only one path may call this for each command; the
     * mPendingCmd checks in the callbacks and the timer decide which path that is.
     */
    public void sendNlgAndFinish(NlgRequestInfo nlgInfo, BixbyApi.ResponseResults ret) {
        mIsFirstCallback = true;
        cameraManager.unregisterTorchCallback(mTorchCB);
        mContext.unregisterReceiver(mBatteryReceiver);
        notifyEM(nlgInfo, ret);
    }

    /**
     * Registering this callback makes the camera service report the current torch state right
     * away; that report is the first callback, and a change caused by setFlashlight produces the
     * final one. Both methods synchronize on this object, and the timeout task takes the same
     * lock.
     */
    private CameraManager.TorchCallback mTorchCB = new CameraManager.TorchCallback() {
        @Override
        public synchronized void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.i(TAG, "onTorchModeChanged :: enabled = " + enabled);
            NlgRequestInfo nlgInfo = null;

            // A callback that arrives after the command has been finished or has timed out finds
            // no pending command and is ignored.
            if (mPendingCmd != null) {
                if (mIsFirstCallback == false) {
                    Log.d(TAG, "onTorchModeChanged :: This is the final callback, so make NLG");
                    mPendingCmd.cancelTimer();
                    mPendingCmd = null;

                    // Example: with the torch off and an ON command, the first callback saves
                    // false and switches the torch on, and the final report of on then gives
                    // AlreadyOn no. With a saved on state, the answer is AlreadyOn yes for a
                    // report of on and AlreadyOff no for a report of off.
                    if (mExistingFlashState == false) {
                        if (enabled) //flash light was turned on
                        {
                            nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOn", "no");
                        } else {
                            nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOff", "yes");
                        }
                    } else //mExistingFlashState == true
                    {
                        if (enabled) //flash light was turned on
                        {
                            nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOn", "yes");
                        } else {
                            nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOff", "no");
                        }
                    }

                    sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
                } else //This is the first callback
                {
                    Log.d(TAG, "onTorchModeChanged :: This is the first callback.");

                    // Without a Flashlight tile, the command is answered as unavailable for its
                    // type and the torch is not touched.
                    if (!checkFlashIconInQuickPanel()) {
                        Log.d(TAG, "There is no FlashLight icon in QuickPanel");

                        switch (mPendingCmd.type) {
                            case FLASH_LIGHT_ON:
                                nlgInfo = getTorchErrorNLGInfo("FlashOn");
                                break;
                            case FLASH_LIGHT_OFF:
                                nlgInfo = getTorchErrorNLGInfo("FlashOff");
                                break;
                            default:
                                break;
                        }
                        mPendingCmd.cancelTimer();
                        mPendingCmd = null;
                        sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
                    } else if (enabled && FLASH_LIGHT_ON.equalsIgnoreCase(mPendingCmd.type)) {
                        mPendingCmd.cancelTimer();
                        mPendingCmd = null;

                        nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOn", "yes");
                        sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
                    } else if (!enabled && FLASH_LIGHT_OFF.equalsIgnoreCase(mPendingCmd.type)) {
                        mPendingCmd.cancelTimer();
                        mPendingCmd = null;

                        nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("Flashlight", "AlreadyOff", "yes");
                        sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
                    } else if (mIsLowBattery && !enabled && FLASH_LIGHT_ON.equalsIgnoreCase(mPendingCmd.type)) {
                        mPendingCmd.cancelTimer();
                        mPendingCmd = null;

                        nlgInfo = getTorchErrorNLGInfo("FlashOn");
                        sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
                    } else {
                        // If the first callback doesn't fall under the above branches of if statements,
                        // save the existing Flash state because it's needed for the final NLG, and
                        // perform the requested On/Off command here at this first callback.
                        mExistingFlashState = enabled;
                        // Cleared before setFlashlight runs, so the callback that the switch
                        // triggers is handled as the final one.
                        mIsFirstCallback = false;
                        switch (mPendingCmd.type) {
                            case FLASH_LIGHT_ON:
                                setFlashlight(true, cameraId);
                                break;
                            case FLASH_LIGHT_OFF:
                                setFlashlight(false, cameraId);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public synchronized void onTorchModeUnavailable(@NonNull String cameraId) {
            super.onTorchModeUnavailable(cameraId);
            NlgRequestInfo nlgInfo = null;
            if (mPendingCmd != null) {
                mPendingCmd.cancelTimer();
                Log.i(TAG, "onTorchModeUnavailable");

                switch (mPendingCmd.type) {
                    case FLASH_LIGHT_ON:
                        mPendingCmd = null;

                        nlgInfo = getTorchErrorNLGInfo("FlashOn");
                        break;
                    case FLASH_LIGHT_OFF:
                        mPendingCmd = null;

                        nlgInfo = getTorchErrorNLGInfo("FlashOff");
                        break;
                    default:
                        break;
                }

                mIsFirstCallback = true;
                cameraManager.unregisterTorchCallback(mTorchCB);
                mContext.unregisterReceiver(mBatteryReceiver);
                notifyEM(nlgInfo, BixbyApi.ResponseResults.STATE_SUCCESS);
            }
        }

        // Builds the unavailable answer used by the no-icon, low-battery and unavailable paths:
        // the given param name with Available set to no.
        private NlgRequestInfo getTorchErrorNLGInfo(String paramName) {
            return new NlgRequestInfo(STATE_ID).addScreenParam(paramName, "Available", "no");
        }
    };

    /**
     * Runs on each battery change while it is registered, the first time with the sticky state
     * delivered at registration. Each run updates mIsLowBattery and then obtains cameraManager and
     * registers mTorchCB, which is what starts the torch callbacks.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mBatteryReceiver is called");
            String action = intent.getAction();
            int battStatus;
            int batteryLevel;

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level reads as 0, and a missing status reads as unknown, which counts
                // as not charging, so an intent without extras marks the battery as low. Example:
                // level 5 while discharging is low; level 3 while charging is normal.
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                battStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                if ((battStatus != BatteryManager.BATTERY_STATUS_CHARGING) && (batteryLevel <= CRITICAL_LOW_BATTERY_THRESHOLD)) {
                    Log.d(TAG, "Low Battery & No Charging State - Battery Level :: " + batteryLevel);
                    mIsLowBattery = true;
                } else {
                    Log.d(TAG, "Normal Battery State - Battery Level :: " + batteryLevel);
                    mIsLowBattery = false;
                }
            }

            cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(mTorchCB, null);
        }
    };

    /**
     * Holds the rule id of a flashlight command and its timeout timer. startTimer has to run
     * before cancelTimer, because cancelTimer uses mTimer without a null check.
     */
    private class PendingCommand {
        final String type;
        Timer mTimer;
        /**
         * Milliseconds the torch callbacks get to finish the command before the timeout task
         * reports failure.
         */
        static final long WAITING_TIME_TORCH_MODE_CHANGE_CB = 3500;

        PendingCommand(String type) {
            this.type = type;
        }

        void startTimer() {
            mTimer = new Timer();
            mTimer.schedule(new PendingTimerTask(type), WAITING_TIME_TORCH_MODE_CHANGE_CB);
        }

        /**
         * cancel ends the timer and discards the scheduled task if it has not started yet; purge
         * removes cancelled tasks from the queue.
         */
        void cancelTimer() {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Carries the rule id it was scheduled for, so run can still build the right answer after it
     * has cleared mPendingCmd.
     */
    private class PendingTimerTask extends TimerTask {
        final String ruleId;

        PendingTimerTask(String ruleId) {
            this.ruleId = ruleId;
        }

        /**
         * Runs on the Timer's own thread when no torch callback finished the command within 3500
         * ms. It reports the flash as unavailable with STATE_FAILURE. It takes the command under
         * the torch callbacks' lock, so a callback that finished it first makes this task do
         * nothing, and a later callback finds no command.
         */
        public void run() {
            synchronized (mTorchCB) {
                if (mPendingCmd == null) {
                    return;
                }
                mPendingCmd = null;
            }
            // ruleId is used here because mPendingCmd is already null; an unknown id leaves
            // nlgInfo null, so only the failure result is sent.
            NlgRequestInfo nlgInfo = null;
            switch (ruleId) {
                case FLASH_LIGHT_ON:
                    nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("FlashOn", "Available", "no");
                    break;
                case FLASH_LIGHT_OFF:
                    nlgInfo = new NlgRequestInfo(STATE_ID).addScreenParam("FlashOff", "Available", "no");
                    break;
                default:
                    break;
            }
            sendNlgAndFinish(nlgInfo, BixbyApi.ResponseResults.STATE_FAILURE);
            Log.w(TAG, "Sending failure as did not receive CB in wait time.");
        }
    }

    // Reflection of SemClipboardManager.getPersonaId()
    private int getPersonaId() {
        // Looks up getPersonaId at run time; when the class or method is missing or the call
        // fails, the error is logged and 0 is returned.
        int personaId = 0;
        Class<?> clipboardManagerClass = null;
        SemClipboardManager clipManager = (SemClipboardManager) mContext.getSystemService("semclipboard");
        try {
            Method getPersonaId;
            clipboardManagerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
            getPersonaId = clipboardManagerClass.getMethod("getPersonaId");
            personaId = (Integer) getPersonaId.invoke(clipManager);
            Log.d("BGA::(2.2.1)", "personaId = " + personaId);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e1.getMessage());
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e2.getMessage());
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e3.getMessage());
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e4.getMessage());
        }

        return personaId;
    }

    // Reflection of SemClipboardManager.isClipboardAllowedToUse(int)
    private boolean isClipboardAllowedToUse(int personaId) {
        // Starts as true, so a missing method or a failed call leaves the clipboard allowed; the
        // persona id chooses whose policy is checked.
        boolean isClipboardAllowedToUse = true;
        Class<?> clipboardManagerClass = null;
        SemClipboardManager clipManager = (SemClipboardManager) mContext.getSystemService("semclipboard");
        try {
            Method isClipboardAllowedToUseMethod;
            clipboardManagerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
            isClipboardAllowedToUseMethod = clipboardManagerClass.getMethod("isClipboardAllowedToUse", int.class);
            isClipboardAllowedToUse = (Boolean) isClipboardAllowedToUseMethod.invoke(clipManager, personaId);
            Log.d("BGA::(2.2.1)", "isClipboardAllowedToUse = " + String.valueOf(isClipboardAllowedToUse));
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e1.getMessage());
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e2.getMessage());
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e3.getMessage());
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e4.getMessage());
        }

        return isClipboardAllowedToUse;
    }

    // Reflection of SemClipboardManager.isClipboardShareAllowed()
    private boolean isClipboardShareAllowed() {
        // Starts as false, so any failure other than a missing method leaves sharing denied. A
        // missing method switches to a query of the restriction provider with the persona id.
        boolean isClipboardShareAllowed = false;
        Class<?> clipboardManagerClass = null;
        SemClipboardManager clipManager = (SemClipboardManager) mContext.getSystemService("semclipboard");

        final String CLIPBOARD_RESTRICTION_COLUMN_B = "isClipboardShareAllowedAsUser";
        final Uri CLIPBOARD_RESTRICTION_URI;
        CLIPBOARD_RESTRICTION_URI = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy1");
        try {
            Method isClipboardShareAllowedMethod;
            clipboardManagerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
            isClipboardShareAllowedMethod = clipboardManagerClass.getMethod("isClipboardShareAllowed");
            isClipboardShareAllowed = (Boolean) isClipboardShareAllowedMethod.invoke(clipManager);
            Log.d("BGA::(2.2.1)", "isClipboardShareAllowed = " + String.valueOf(isClipboardShareAllowed));
        } catch (NoSuchMethodException e1) {
            Log.d("BGA::(2.2.1)", "Exception Message = " + e1.getMessage());

            Cursor sharePolicyCursor = null;

            int personaId = getPersonaId();
            String[] selectionArgs = {Integer.toString(personaId)};

            // Fall back to the Knox restriction policy provider
            sharePolicyCursor = mContext.getContentResolver().query(CLIPBOARD_RESTRICTION_URI, null, CLIPBOARD_RESTRICTION_COLUMN_B, selectionArgs, null);
            // In the provider path, a null cursor or any error while reading counts as allowed;
            // otherwise only the string true allows sharing. For example, a row holding false
            // gives false, while an empty result makes the read throw and gives true.
            if (sharePolicyCursor != null) {
                try {
                    sharePolicyCursor.moveToFirst();
                    String retValue = sharePolicyCursor.getString(sharePolicyCursor.getColumnIndex(CLIPBOARD_RESTRICTION_COLUMN_B));
                    if ("true".equals(retValue)) {
                        isClipboardShareAllowed = true;
                    } else {
                        isClipboardShareAllowed = false;
                    }
                } catch (Exception exception) {
                    isClipboardShareAllowed = true;
                } finally {
                    // The cursor is closed both after a normal read and after an exception.
                    sharePolicyCursor.close();
                }
            } else {
                isClipboardShareAllowed = true;
            }

        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e2.getMessage());
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e3.getMessage());
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
            Log.d("BGA::(2.2.1)", "Exception Message = " + e4.getMessage());
        }

        return isClipboardShareAllowed;
    }

}
