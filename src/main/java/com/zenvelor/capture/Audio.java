/*
 * Captures microphone audio as 16-bit PCM and delivers it to an IAudioListener from a dedicated
 * thread. initialize must run first: it picks the first sample rate that gives a working
 * AudioRecord and can enable noise suppression and echo cancellation. start launches the read
 * loop, stop ends the loop and halts recording, and release also frees the effects and the
 * recorder. Each read is copied into a new array whose length equals the count read, as bytes or
 * as shorts depending on audioType.
 */
package com.zenvelor.capture;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.zenvelor.core.IAudio;
import com.zenvelor.core.IAudioListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.util.LogUtils;

/**
 * 麦克风采集：在后台线程上读取16位PCM，按audioType以short（1）或byte（16）样本交给监听器。
 */
public class Audio implements IAudio {

    private static final String TAG = "Audio";
    public static final int AUDIO_TYPE_SHORT = 1;
    public static final int AUDIO_TYPE_BYTE = 16;

    private final Activity activity;
    private final RecorderConfig config;
    private final IAudioListener listener;
    private final int audioType;
    private final int audioSource;
    private final boolean useAudioEffect;
    private AudioRecord audioRecord;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private int sampleRate;
    private int channels;
    private int bufferSize;
    /**
     * Volatile so that the read thread sees stop clear the flag without taking the lock.
     */
    private volatile boolean running = false;
    private Thread readThread;

    public Audio(Activity activity, RecorderConfig config, IAudioListener listener, int audioType,
                 int audioSource, boolean useAudioEffect) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        this.audioType = audioType;
        this.audioSource = audioSource;
        this.useAudioEffect = useAudioEffect;
        // Any value other than 1 is treated as stereo.
        this.channels = config.audioChannels == 1 ? 1 : 2;
        this.sampleRate = config.sampleAudioRateInHz;
    }

    @Override
    public boolean checkAudioPermission() {
        return activity != null && activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 先试配置的采样率，不支持时依次试RecorderConfig.SAMPLE_RATE_LIST中的采样率。
     */
    @Override
    public void initialize() throws Exception {
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // The candidate list is the configured rate followed by every entry of SAMPLE_RATE_LIST.
        // For instance, a configured 44100 with a list of {48000, 16000} is tried in the order
        // 44100, 48000, 16000.
        int[] candidates = new int[RecorderConfig.SAMPLE_RATE_LIST.length + 1];
        candidates[0] = sampleRate;
        System.arraycopy(RecorderConfig.SAMPLE_RATE_LIST, 0, candidates, 1, RecorderConfig.SAMPLE_RATE_LIST.length);
        for (int rate : candidates) {
            // Non-positive rates are skipped, as are rates for which getMinBufferSize returns a
            // negative error code.
            if (rate <= 0) {
                continue;
            }
            int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                continue;
            }
            // The buffer is never smaller than 4096 bytes, even when the platform minimum is
            // smaller.
            bufferSize = Math.max(minSize, 4096);
            AudioRecord record = new AudioRecord(audioSource, rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A recorder that fails to initialize is released at once, so only the chosen recorder
            // stays open.
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord = record;
                sampleRate = rate;
                break;
            }
            record.release();
        }
        // No candidate produced a working recorder, so initialization fails with a coded
        // exception.
        if (audioRecord == null) {
            throw new CodeMessageException(8454674, "无法初始化AudioRecord");
        }
        if (useAudioEffect) {
            // Effects are attached by audio session id; create may return null, and in that case
            // the effect is left off.
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
        }
    }

    @Override
    public synchronized void start() throws Exception {
        if (audioRecord == null) {
            throw new CodeMessageException(8454660, "AudioRecord未初始化");
        }
        // Calling start again while already running does nothing.
        if (running) {
            return;
        }
        // Recording starts before the flag is set and the thread is created, so the first read
        // finds an active recorder.
        audioRecord.startRecording();
        running = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "audio_record");
        readThread.start();
    }

    private void readLoop() {
        // The short buffer holds bufferSize / 2 samples, which is the same byte count as the byte
        // buffer: 4096 bytes gives 2048 shorts.
        short[] shortBuffer = new short[bufferSize / 2];
        byte[] byteBuffer = new byte[bufferSize];
        while (running) {
            // Reading the field into a local once guards against release setting it to null
            // between the check and the read.
            AudioRecord record = audioRecord;
            if (record == null) {
                break;
            }
            if (audioType == AUDIO_TYPE_BYTE) {
                int read = record.read(byteBuffer, 0, byteBuffer.length);
                // A read of 0 just loops again, while a negative value is an error code that is
                // reported once before the thread exits.
                if (read > 0) {
                    // Copying into an array of exactly the read length lets the listener keep the
                    // data while the reused buffer is overwritten by the next read.
                    byte[] data = new byte[read];
                    System.arraycopy(byteBuffer, 0, data, 0, read);
                    listener.onAudioOutput(data, read);
                } else if (read < 0) {
                    listener.onAudioError(8454660, "AudioRecord读取失败：" + read);
                    break;
                }
            } else {
                int read = record.read(shortBuffer, 0, shortBuffer.length);
                if (read > 0) {
                    short[] data = new short[read];
                    System.arraycopy(shortBuffer, 0, data, 0, read);
                    listener.onAudioOutput(data, read);
                } else if (read < 0) {
                    listener.onAudioError(8454660, "AudioRecord读取失败：" + read);
                    break;
                }
            }
        }
    }

    @Override
    public synchronized void stop() throws Exception {
        running = false;
        if (readThread != null) {
            // join returns after at most one second, even if the thread is still inside a read.
            readThread.join(1000);
            readThread = null;
        }
        // The recorder is stopped only while it is recording, so stop can be called repeatedly or
        // before start.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
    }

    @Override
    public synchronized void release() throws Exception {
        // The read thread is stopped first, so no read reaches the recorder after it is released.
        stop();
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        LogUtils.i(TAG, "audio released");
    }

    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo info = new AudioInfo();
        info.stageId = "record";
        // Reports the rate that initialize actually chose, which can differ from the configured
        // rate.
        info.sampleRate = sampleRate;
        info.audioChannels = channels;
        info.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        return info;
    }
}
