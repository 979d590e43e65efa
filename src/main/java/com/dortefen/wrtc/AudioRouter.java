package com.dortefen.wrtc;

import android.content.Context;
import android.media.AudioManager;

import com.dortefen.wrtc.util.Logger;

/**
 * Audio routing for a call. start() puts the phone in communication mode and picks the output:
 * bluetooth, then a wired headset, then the speaker for a video call or the earpiece for an audio
 * call. Each change of device runs the change callback. close() gives back the previous mode.
 */
public class AudioRouter {

    private static final String TAG = "AudioRouter";

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE}

    private final AudioManager audioManager;
    private final Runnable onChange;
    private final boolean videoCall;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private boolean running;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private AudioRouter(Context context, Runnable onChange, boolean videoCall) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onChange = onChange;
        this.videoCall = videoCall;
    }

    public static AudioRouter create(Context context, Runnable onChange, boolean videoCall) {
        return new AudioRouter(context, onChange, videoCall);
    }

    public void start() {
        if (running || audioManager == null) {
            return;
        }
        running = true;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        AudioDevice device;
        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
            device = AudioDevice.BLUETOOTH;
        } else if (audioManager.isWiredHeadsetOn()) {
            device = AudioDevice.WIRED_HEADSET;
        } else {
            device = videoCall ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        }
        setAudioDevice(device);
    }

    public void close() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        selectedAudioDevice = AudioDevice.NONE;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * Routes the output to the device. Speaker and earpiece switch the speakerphone; a headset or
     * bluetooth takes the output only when present. Returns whether the device is now selected.
     */
    public boolean setAudioDevice(AudioDevice device) {
        if (!running || device == null) {
            return false;
        }
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
                audioManager.setSpeakerphoneOn(false);
                break;
            case WIRED_HEADSET:
                if (!audioManager.isWiredHeadsetOn()) {
                    return false;
                }
                audioManager.setSpeakerphoneOn(false);
                break;
            case BLUETOOTH:
                if (!audioManager.isBluetoothScoOn() && !audioManager.isBluetoothA2dpOn()) {
                    return false;
                }
                audioManager.setSpeakerphoneOn(false);
                break;
            default:
                return false;
        }
        Logger.debug(TAG, "setAudioDevice() , device = [" + device + "]");
        boolean changed = selectedAudioDevice != device;
        selectedAudioDevice = device;
        if (changed && onChange != null) {
            onChange.run();
        }
        return true;
    }
}
