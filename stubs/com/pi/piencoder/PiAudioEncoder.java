package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the outside library's AAC encoder: hands the work on to Android's MediaCodec
 * (AAC-LC), in synchronous mode.
 */
public class PiAudioEncoder extends PiCodec implements IAudioEncoder {
    private final List<Integer> mFreeInputs  = new ArrayList<>();
    private int                 mBytesPerSec = 0;

    @Override
    public int open(int samplerate, int channels, int bitsPerSample, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, samplerate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mBytesPerSec = samplerate * channels * bitsPerSample / 8;
        mFreeInputs.clear();
        return openCodec(format, false);
    }

    @Override
    public int encode(byte[] data, int size, long pts) {
        if (mCodec == null)
            return -1;
        int capacity = 0;
        for (int index : mFreeInputs)
            capacity += mCodec.getInputBuffer(index).capacity();
        while (capacity < size) {
            int index = mCodec.dequeueInputBuffer(0);
            if (index < 0)
                return 1;
            mFreeInputs.add(index);
            capacity += mCodec.getInputBuffer(index).capacity();
        }
        for (int offset = 0; offset < size; ) {
            int index = mFreeInputs.remove(0);
            ByteBuffer input = mCodec.getInputBuffer(index);
            int length = Math.min(input.capacity(), size - offset);
            input.clear();
            input.put(data, offset, length);
            mCodec.queueInputBuffer(index, 0, length, pts + offset * 1000000L / mBytesPerSec, 0);
            offset += length;
        }
        return 0;
    }

    @Override
    public int getOutput(byte[] buffer, AudioPts pts) {
        int size = dequeue(buffer, true);
        if (size > 0)
            pts.pts = mBufferInfo.presentationTimeUs;
        return size;
    }
}
