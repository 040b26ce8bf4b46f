package com.pi.pipusher;

import com.pi.piwriterproxy.IWriterProxy;

/**
 * State of a process thread, set by the caller's thread.
 */
class PiPusherProcess {
    /**
     * Null until start hands the writer over; reconnectServer replaces it.
     */
    volatile IWriterProxy                      mWriter                = null;
    volatile IPusherStateListerner.PusherState mState                 = IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING;
    volatile boolean                           mIsNeedReleaseResource = false;
}
