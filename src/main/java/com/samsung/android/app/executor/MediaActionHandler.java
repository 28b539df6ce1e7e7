/*
 * Controls and queries the top media session for Bixby media states: play, pause, next, previous,
 * and reading out the artist or title. execute first checks the phone call state, then takes the
 * first active MediaController and either dispatches a key press to it or reads its metadata. Each
 * branch ends with one BixbyApi response, usually preceded by an NLG screen parameter saying why.
 * Outcomes the user should hear, even refusals, are sent as STATE_SUCCESS with a parameter;
 * STATE_FAILURE is kept for unknown states and IllegalArgumentException.
 */
package com.samsung.android.app.executor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.State;

import java.util.List;

class MediaActionHandler implements ActionHandler {
    private static final String TAG = "BGA::(2.2.1)::" + MediaActionHandler.class.getSimpleName();

    /**
     * State ID given to every NlgRequestInfo built here.
     */
    private final String stateID = "Home";
    private final Context mContext;
    /**
     * Fetched once when the handler is constructed and shared by all reply helpers.
     */
    private BixbyApi mMediator;

    MediaActionHandler(@NonNull Context context) {
        mContext = context;
        mMediator = BixbyApi.getInstance();
    }

    @Override
    public void execute(@NonNull State state) {
        try {
            MediaSessionManager mediaSessionManager = (MediaSessionManager)mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
            // A null listener component asks for sessions from all apps; the list is in priority
            // order, so index 0 is the session treated as current.
            List<MediaController> controllerList = mediaSessionManager.getActiveSessions(null);
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // During a ringing or active call no key is sent and the reply says music is not
            // controllable.
            if (!isCallStateIdle()) {
                Log.d(TAG, "call state is not idle.");
                sendMusicControllableFailure();
            } else if (!controllerList.isEmpty()){
                MediaController mediaController = controllerList.get(0);
                MediaMetadata metadata = mediaController.getMetadata();

                Log.d(TAG, mediaController.getPackageName() + ", Action : " + state.getStateId());

                switch (state.getStateId()) {
                    case "MediaPlay":
                        if (isMusicAvailable(metadata, mediaController.getQueue())) {
                            // No play key is sent while some music stream is already playing, but
                            // success is still reported.
                            if (!audioManager.isMusicActive())
                                sendMediaKeyEvent(mediaController, KeyEvent.KEYCODE_MEDIA_PLAY);
                            sendSuccess();
                        } else {
                            sendMusicContentsAvailableFailure();
                        }
                        break;
                    case "MediaPause":
                        // Pause needs no metadata, only that a music stream is playing;
                        // isMusicActive looks at the device's audio, not just this controller.
                        if (audioManager.isMusicActive()) {
                            sendMediaKeyEvent(mediaController, KeyEvent.KEYCODE_MEDIA_PAUSE);
                            sendSuccess();
                        } else {
                            sendMusicContentsAvailableFailure();
                        }
                        break;
                    case "MediaForward":
                        if (isMusicAvailable(metadata, mediaController.getQueue())) {
                            sendMediaKeyEvent(mediaController, KeyEvent.KEYCODE_MEDIA_NEXT);
                            sendSuccess();
                        } else {
                            sendMusicContentsAvailableFailure();
                        }
                        break;
                    case "MediaRewind":
                        if (isMusicAvailable(metadata, mediaController.getQueue())) {
                            sendMediaKeyEvent(mediaController, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            sendSuccess();
                        } else {
                            sendMusicContentsAvailableFailure();
                        }
                        break;
                    case "ArtistName":
                        // Artist and title queries need both metadata and audible playback;
                        // otherwise the reply says no music session is available.
                        if (metadata != null && audioManager.isMusicActive()) {
                            final String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

                            if (artist != null && !artist.isEmpty()) {
                                Log.d("BGA::(2.2.1)", "The artist name of this song from server is " + artist);
                                // Removes < > { } [ ] | and backslash before the name goes into
                                // the NLG result, so "A [Live]" becomes "A Live".
                                String refinedArtist = artist.replaceAll("<|>|\\{|\\}|\\[|\\]|\\||\\\\", "");
                                Log.d("BGA::(2.2.1)", "The refined artist name of this song is " + refinedArtist);
                                NlgRequestInfo nlgRequestInfo = new NlgRequestInfo(stateID);
                                nlgRequestInfo.addResultParam("Artist", refinedArtist);
                                nlgRequestInfo.addScreenParam("ArtistName", "Exist", "yes");
                                mMediator.requestNlg(nlgRequestInfo, BixbyApi.NlgParamMode.NONE);
                            } else {
                                Log.d("BGA::(2.2.1)", "No information for artist of this song.");
                                mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("ArtistName", "Exist", "no"), BixbyApi.NlgParamMode.NONE);
                            }
                            // Found and not-found are both sent as STATE_SUCCESS; the Exist screen
                            // parameter carries the difference.
                            mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
                        } else {
                            sendMusicSessionAvailableFailure();
                        }
                        break;
                    case "SongName":
                        if (metadata != null && audioManager.isMusicActive()) {
                            final String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);

                            if (title != null && !title.isEmpty()) {
                                Log.d("BGA::(2.2.1)", "The title of this song is " + title);
                                // Same character filter as the artist name.
                                String reTitle = title.replaceAll("<|>|\\{|\\}|\\[|\\]|\\||\\\\", "");
                                Log.d("BGA::(2.2.1)", "The refined title of this song is " + reTitle);
                                NlgRequestInfo nlgRequestInfo = new NlgRequestInfo(stateID);
                                nlgRequestInfo.addResultParam("Title", reTitle);
                                nlgRequestInfo.addScreenParam("Title", "Exist", "yes");
                                mMediator.requestNlg(nlgRequestInfo, BixbyApi.NlgParamMode.NONE);
                            } else {
                                Log.d("BGA::(2.2.1)", "No information for title of this song.");
                                mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("Title", "Exist", "no"), BixbyApi.NlgParamMode.NONE);
                            }
                            mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
                        } else {
                            sendMusicSessionAvailableFailure();
                        }
                        break;
                    default:
                        // An unknown state ID gets only STATE_FAILURE, with no NLG parameter.
                        sendFailure();
                        Log.d(TAG, "Unhandled stateID (" + state.getStateId() + ")");
                        break;
                }
            } else {
                Log.d(TAG, "No active MediaSession in background");
                // With no active session, rules 35 and 36 say music isn't controllable, while the
                // other media rules say no music session is available.
                if ("BixbyGlobalAction_35".equalsIgnoreCase(state.getRuleId()) || "BixbyGlobalAction_36".equalsIgnoreCase(state.getRuleId()))
                    sendMusicControllableFailure();
                else
                    sendMusicSessionAvailableFailure();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from anywhere above gets a bare STATE_FAILURE.
            Log.e(TAG, "Exception : " + e.getMessage());
            sendFailure();
        }
    }

    /**
     * True only in CALL_STATE_IDLE; ringing and off-hook both count as busy.
     */
    private boolean isCallStateIdle()
    {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private void sendFailure() {
        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
    }

    private void sendMusicSessionAvailableFailure(){
        mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("Music", "Available", "no"), BixbyApi.NlgParamMode.NONE);
        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    private void sendMusicContentsAvailableFailure(){
        mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("Music", "Exist", "no"), BixbyApi.NlgParamMode.NONE);
        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    private void sendMusicControllableFailure(){
        mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("Music", "Controlable", "no"), BixbyApi.NlgParamMode.NONE);
        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    /**
     * Play, pause, next and previous all report success through this Music/Exist parameter.
     */
    private void sendSuccess() {
        mMediator.requestNlg(new NlgRequestInfo(stateID).addScreenParam("Music", "Exist", "Yes"), BixbyApi.NlgParamMode.NONE);
        mMediator.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
    }

    /**
     * Either current metadata or a non-empty queue is enough; for example, null metadata with a
     * three-item queue returns true.
     */
    private boolean isMusicAvailable(MediaMetadata metadata, List<MediaSession.QueueItem> queueList) {
        return (metadata != null) || (queueList != null && !queueList.isEmpty());
    }

    /**
     * Sends one full press, ACTION_DOWN and then ACTION_UP with the same key code, each stamped
     * with the current uptime and a repeat count of 0, so the session sees a single button tap.
     */
    private void sendMediaKeyEvent(MediaController mediaController, int keyEventCode) {

        Log.d(TAG, "sendMediaKeyEvent keyEventCode: " + keyEventCode);

        final KeyEvent keyEventDown = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyEventCode, 0);
        mediaController.dispatchMediaButtonEvent(keyEventDown);
        final KeyEvent keyEventUp = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyEventCode, 0);
        mediaController.dispatchMediaButtonEvent(keyEventUp);
    }
}
