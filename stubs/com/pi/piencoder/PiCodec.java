package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stands in for the outside library's encoders' common part: one Android MediaCodec encoder in
 * synchronous mode.
 */
class PiCodec {
    MediaCodec                  mCodec      = null;
    Surface                     mSurface    = null;
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    int openCodec(MediaFormat format, boolean inputSurface) {
        try {
            mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (inputSurface)
                mSurface = mCodec.createInputSurface();
            mCodec.start();
        } catch (Exception e) {
            close();
            return -1;
        }
        return 0;
    }

    /** One packet's size, 0 when none is ready or it is skipped codec config. */
    int dequeue(byte[] buffer, boolean skipConfig) {
        if (mCodec == null)
            return -1;
        int index = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
        if (index < 0)
            return 0;
        int size = 0;
        if (!skipConfig || (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ByteBuffer output = mCodec.getOutputBuffer(index);
            output.position(mBufferInfo.offset);
            output.get(buffer, 0, size = mBufferInfo.size);
        }
        mCodec.releaseOutputBuffer(index, false);
        return size;
    }

    public void close() {
        if (mSurface != null)
            mSurface.release();
        if (mCodec != null)
            mCodec.release();
        mSurface = null;
        mCodec   = null;
    }
}
