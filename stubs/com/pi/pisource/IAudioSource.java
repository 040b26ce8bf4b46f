package com.pi.pisource;

/**
 * Stands in for the outside audio source library; PiMicSource implements it.
 */
public interface IAudioSource {
    enum AudioSourceType {
        AUDIO_SOURCE_TYPE_MIC
    }

    int open(int samplerate, int channels, int bitsPerSample);

    int readData(byte[] buffer, int size);

    void close();
}
