package com.pi.pipusher;

/**
 * Per-track video settings; index i pairs with encoder i in VideoWriteProcess.
 */
class VideoInfo {
    String  encoderID;
    int     width;
    int     height;
    int     fps;
    int     bitrate;
}
