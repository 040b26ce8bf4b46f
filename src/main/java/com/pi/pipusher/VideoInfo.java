/*
 * One video track's encoder id, size, frame rate and bitrate in bits per second.
 */
package com.pi.pipusher;

class VideoInfo {
    String  encoderID;
    int     width;
    int     height;
    int     fps;
    int     bitrate;
}
