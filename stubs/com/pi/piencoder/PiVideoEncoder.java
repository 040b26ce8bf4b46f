package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

/**
 * Stands in for the outside library's video encoder: hands the work on to Android's MediaCodec,
 * fed through its input surface.
 */
public class PiVideoEncoder extends PiCodec implements IVideoEncoder {
    private final String mMime;
    private long         mClockOffset = 0;

    public PiVideoEncoder(String mime) {
        mMime = mime;
    }

    @Override
    public int open(int width, int height, int fps, int bitrate) {
        MediaFormat format = MediaFormat.createVideoFormat(mMime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Surface frames are stamped on the monotonic clock; the writer works on the wall clock.
        mClockOffset = System.currentTimeMillis() * 1000 - System.nanoTime() / 1000;
        return openCodec(format, true);
    }

    @Override
    public Surface getInputSurface() {
        return mSurface;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    @Override
    public int getOutput(byte[] buffer, DataInfo info) {
        int size = dequeue(buffer, false);
        info.isKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        info.pts        = mBufferInfo.presentationTimeUs + mClockOffset;
        return size;
    }

    @Override
    public void setParameters(Bundle params) {
        if (mCodec != null)
            mCodec.setParameters(params);
    }
}
