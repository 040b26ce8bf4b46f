package com.pi.pisource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Stands in for the outside library's microphone source: hands the work on to Android's
 * AudioRecord.
 */
public class PiMicSource implements IAudioSource {
    private AudioRecord mRecord = null;

    @Override
    public int open(int samplerate, int channels, int bitsPerSample) {
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding    = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int frameSize   = channels * bitsPerSample / 8;
        int bufferSize  = Math.max(AudioRecord.getMinBufferSize(samplerate, channelMask, encoding), 4096);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, channelMask, encoding,
                (bufferSize + frameSize - 1) / frameSize * frameSize);
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            close();
            return -1;
        }
        mRecord.startRecording();
        return 0;
    }

    @Override
    public int readData(byte[] buffer, int size) {
        return mRecord == null ? -1 : mRecord.read(buffer, 0, size);
    }

    @Override
    public void close() {
        if (mRecord != null)
            mRecord.release(); // stops it too
        mRecord = null;
    }
}
