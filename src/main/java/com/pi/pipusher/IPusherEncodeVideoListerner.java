/*
 * Callback that PiPusher.start calls with each video encoder's name and input surface.
 */
package com.pi.pipusher;

import android.view.Surface;

public interface IPusherEncodeVideoListerner {
    void updateSurface(String name, Surface surface);
}
