package com.pi.piencoder;

import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

/**
 * Stands in for the outside video encoder library; PiVideoEncoder implements it.
 */
public interface IVideoEncoder {
    class DataInfo {
        public long    pts;
        public boolean isKeyFrame;
    }

    int open(int width, int height, int fps, int bitrate);

    Surface getInputSurface();

    MediaFormat getOutputFormat();

    int getOutput(byte[] buffer, DataInfo info);

    void setParameters(Bundle params);

    void close();
}
