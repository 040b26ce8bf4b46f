/*
 * Plain data holder for one audio track's capture format, encoder choice and bitrate; AudioProcess
 * reads its rate, channel, bit-depth and bitrate fields when reopening sources and encoders.
 */
package com.pi.pipusher;

import com.pi.pisource.IAudioSource;

class AudioInfo {
    IAudioSource.AudioSourceType sourceType; //enum define
    String                        encoderID; //logic id define using string
    int                           samplerate;
    int                           channels;
    int                           bitsPerSample;
    int                           bitrate;
    byte[]                        extradata;
};
