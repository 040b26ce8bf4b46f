/*
 * Callback for pusher state; PiPusher reports each failure as STOPPED with an error code and
 * message.
 */
package com.pi.pipusher;

public interface IPusherStateListerner {
    enum PusherState {
        PUSHER_STATE_RUNNING,
        PUSHER_STATE_PAUSED,
        PUSHER_STATE_STOPPED
    }

    void notifyPusherState(PusherState state, int errCode, String msg);
}
