package com.pi.pipusher;

import android.os.Bundle;

/**
 * Track, output and control entry points of the pusher. Negative return values are used as error
 * codes by the processes.
 */
public interface IPusher {

    static final String ENCODER_ID_H264    = "pi_pusher_encoder_id_h264";
    static final String ENCODER_ID_H265    = "pi_pusher_encoder_id_h265";
    static final String ENCODER_ID_AAC     = "pi_pusher_encoder_id_aac";
    static final String AUDIO_SOURCE_ID_MIC= "pi_pusher_audio_source_id_mic";

    static final String OUTPUT_TYPE_RTMP   = "pi_output_type_rtmp";
    static final String OUTPUT_TYPE_RTSP   = "pi_output_type_rtsp";
    static final String OUTPUT_TYPE_TCP    = "pi_output_type_tcp";
    static final String OUTPUT_TYPE_MP4    = "pi_output_type_mp4";

    static final String PARAMETER_KEY_VIDEO_BITRATE = "video-bitrate";

    /**
     * Registers one video track; the values are later used to reopen the encoder after a resource
     * release.
     */
    int addVideoTrackInfo(
            String encoderId,   //encoder id, such as "pi_pusher_encoder_id_h264"
            int width,          //video width
            int height,         //video height
            int fps,            //frame rate
            int bitrate         //bitrate
    );

    /**
     * Registers one audio track; the same values drive both source and encoder open calls.
     */
    int addAudioTrackInfo(
            String sourceId,    //audio source id, such as "pi_pusher_audio_source_id_mic"
            String encoderId,   //encoder id, such as "pi_pusher_encoder_id_aac"
            int samplerate,     //audio sampleRate
            int channels,       //channel count, such as 1:mono,2:stereo
            int bitsPerSample,  //bits per sample
            int bitrate         //bitrate
    );

    int setEncodeVideoListerner(
            IPusherEncodeVideoListerner listener    //set self-listener, maybe null
    );

    /**
     * Adds a network output; timeoutMillSec 0 means no timeout is set.
     */
    int addOutput(
            String outputType, //output type,such as "pi_output_type_rtmp"
            String url,        //output target url
            int timeoutMillSec //MillSec,0:means no need to set timeout
    );

    /**
     * Adds a file output, written in blocks of blockDuration.
     */
    int addOutputFile(
            String outputType, //output type,such as "pi_output_type_mp4"
            String filePath,        //output file path, such as "/sdcard/a.mp4"
            int blockDuration
    );

    int start(IPusherStateListerner listener);

    int pause();

    /**
     * set is need release video encoder and so on
     */
    int cleanResource();

    int resume();

    int stop();

     void setParameters(Bundle params);

    int reconnectServer();

    long getCurSendSpeed();

    boolean getJudgeSendSpeed(NetQualityInfo info);

    int getNetQualityJudge();


}
