/*
 * Owns one SIP engine built for the configured calling server and turns its events into CallState
 * updates for a single listener. The identity, host and port given to register are kept, so
 * registering works whether it runs before or after initializeSipLibrary. Without an engine,
 * makeCall reports an error state and the other call controls do nothing. The speaker and mic
 * calls go straight to the audio service.
 */
package com.apps.just4laughs.linphone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.gson.Gson;

import stubs.sip.SipUserAgent;

/**
 * The app's SIP wrapper. Signalling runs on the engine's thread; states reach the listener added
 * last, on the main looper. A normal end carries no message, so the calling screen shows no error.
 */
public class MyLinphoneManager implements SipUserAgent.Listener {
    private static final String TAG = "MyLinphoneManager";

    public enum CallState {
        CallIdle, CallOutgoingInit, CallOutgoingRinging, CallConnected, CallStreamsRunning, CallPausing,
        CallPaused, CallResuming, CallError, CallReleased, CallEnd
    }

    private static final MyLinphoneManager instance = new MyLinphoneManager();
    /**
     * Adding a listener replaces the previous one. It is read when a queued task runs, so a state
     * posted before a swap reaches the newer listener.
     */
    private static volatile MyCallStateChangeListener listener;
    /**
     * Null until initializeSipLibrary succeeds; the engine calls check it first.
     */
    private volatile SipUserAgent engine;
    /**
     * The last values passed to register, replayed when the engine starts later.
     */
    private String identity, host;
    private int port;

    public static MyLinphoneManager getInstance() {
        return instance;
    }

    public static void addCallStateListener(MyCallStateChangeListener callStateListener) {
        listener = callStateListener;
    }

    /** Drops the listener if it is still the one added last. */
    public static void removeCallStateListener(MyCallStateChangeListener callStateListener) {
        // Compared by reference, so a screen that leaves late cannot clear a listener added after
        // it.
        if (listener == callStateListener) {
            listener = null;
        }
    }

    /** Starts the engine toward the calling server of the stored configuration, then registers a kept identity. */
    public synchronized void initializeSipLibrary(Context context) {
        Appconfigurations config = new Gson().fromJson(AppSharedPrefs.getInstance().getAppConfiguration(), Appconfigurations.class);
        // A second call keeps the existing engine. Without a configuration or server address the
        // engine stays null, and makeCall then reports CallError.
        if (engine != null || config == null || config.getCalling_server_ip() == null) {
            return;
        }
        // A failing constructor is only logged and the engine stays null, so a later call tries
        // again.
        try {
            engine = new SipUserAgent(config.getCalling_server_ip(), this);
        } catch (Exception e) {
            DebugLogManager.getInstance().logsForDebugging(TAG, "SIP engine failed: " + e);
            return;
        }
        // Replays a registration made before the engine existed, for example by
        // UserAccountConfiguration.registerUser.
        if (identity != null) {
            engine.register(identity, host, port);
        }
    }

    public boolean isServiceReady() {
        return engine != null;
    }

    /** Registers identity at host:port now, or once the engine is initialised. */
    public synchronized void register(String identity, String host, int port) {
        this.identity = identity;
        this.host = host;
        this.port = port;
        if (engine != null) {
            engine.register(identity, host, port);
        }
    }

    public void setUserAgent(String userAgent) {
        if (engine != null) {
            engine.setUserAgent(userAgent);
        }
    }

    /**
     * CallOutgoingInit is queued before the engine dials, and engine events are queued after it on
     * the same main looper. The listener therefore sees it first.
     */
    public void makeCall(String sipUri) {
        if (engine == null) {
            post(CallState.CallError, "Service Unavailable");
            return;
        }
        post(CallState.CallOutgoingInit, "Starting outgoing call");
        engine.call(sipUri);
    }

    public void hangUpAllCall() {
        if (engine != null) {
            engine.hangUp();
        }
    }

    public void enableSpeaker(boolean enable) {
        audio().setSpeakerphoneOn(enable);
    }

    public void enableMic(boolean enable) {
        // Mute takes the opposite flag: enable true unmutes.
        audio().setMicrophoneMute(!enable);
    }

    public void pauseOrResumeCall(boolean pause) {
        if (engine != null) {
            engine.hold(pause);
        }
    }

    public void sendDtmfs(String dtmfs) {
        if (engine != null) {
            engine.dtmf(dtmfs);
        }
    }

    private AudioManager audio() {
        return (AudioManager) MyAppContext.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onEvent(SipUserAgent.Event event, String text) {
        switch (event) {
            case RINGING:
                post(CallState.CallOutgoingRinging, "Remote ringing");
                break;
            case CONNECTED:
                // One CONNECTED event gives two states, CallConnected and then CallStreamsRunning.
                post(CallState.CallConnected, "Connected");
                post(CallState.CallStreamsRunning, "Streams running");
                break;
            case PAUSING:
                post(CallState.CallPausing, "Pausing call");
                break;
            case PAUSED:
                post(CallState.CallPaused, "Call paused");
                break;
            case RESUMING:
                post(CallState.CallResuming, "Resuming");
                break;
            case RESUMED:
                post(CallState.CallStreamsRunning, "Streams running");
                break;
            case ERROR:
                post(CallState.CallError, text);
                break;
            case ENDED:
                // Each ENDED event gives CallEnd followed by CallReleased.
                post(CallState.CallEnd, "");
                post(CallState.CallReleased, "Call released");
                break;
            case MESSAGE:
                // In-call messages skip post, so they are not logged and reach onMessageReceived
                // as raw text, ready for LinphoneMessageParser.
                new Handler(Looper.getMainLooper()).post(() -> {
                    MyCallStateChangeListener l = listener;
                    if (l != null) {
                        l.onMessageReceived(text);
                    }
                });
                break;
        }
    }

    /**
     * Logs on the calling thread, then queues delivery on the main looper; a state that arrives
     * while no listener is set is dropped.
     */
    private void post(CallState state, String message) {
        DebugLogManager.getInstance().logsForDebugging(TAG, state + " : " + message);
        new Handler(Looper.getMainLooper()).post(() -> {
            MyCallStateChangeListener l = listener;
            if (l != null) {
                l.onCallStateChanged(state, message);
            }
        });
    }
}
