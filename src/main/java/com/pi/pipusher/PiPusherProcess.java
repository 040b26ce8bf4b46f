package com.pi.pipusher;

import com.pi.piwriterproxy.IWriterProxy;

/**
 * State shared by the audio and video processes; set by the caller's thread, read by the process
 * threads.
 */
class PiPusherProcess {
    volatile IWriterProxy                     mWriter                = null;
    volatile IPusherStateListerner.PusherState mState                 = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
    volatile boolean                          mIsNeedReleaseResource = false;
}
