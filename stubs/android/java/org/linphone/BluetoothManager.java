// Stand-in for linphone's BluetoothManager: headset check and SCO routing through Android's BluetoothAdapter and AudioManager.
package org.linphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.apps.just4laughs.utils.MyAppContext;

public class BluetoothManager {
    private static final BluetoothManager instance = new BluetoothManager();

    public static BluetoothManager getInstance() {
        return instance;
    }

    public boolean isBluetoothHeadsetAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void routeAudioToBluetooth() {
        AudioManager audio = (AudioManager) MyAppContext.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(false);
        audio.startBluetoothSco();
        audio.setBluetoothScoOn(true);
    }
}
