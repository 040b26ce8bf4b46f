package com.pi.piencoder;

/**
 * Stands in for the outside audio encoder library; PiAudioEncoder implements it.
 */
public interface IAudioEncoder {
    class AudioPts {
        public long pts;
    }

    int open(int samplerate, int channels, int bitsPerSample, int bitrate);

    int encode(byte[] data, int size, long pts);

    int getOutput(byte[] buffer, AudioPts pts);

    void close();
}
