package com.pi.piwriterproxy;

/**
 * Stands in for the outside writer library; PiWriterProxy implements it.
 */
public interface IWriterProxy {
    int addOutput(String format, String url, int timeoutMillSec, int blockDuration);

    int addVideoTrack(String mime, int width, int height);

    int addAudioTrack(String mime, int samplerate, int channels, byte[] extradata);

    int open();

    int write(int streamType, int trackIndex, byte[] data, int size, long pts, boolean isKeyFrame);

    long getSendBytes();

    void close();
}
