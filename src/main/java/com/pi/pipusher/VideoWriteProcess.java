/*
 * Drains encoded video frames round-robin from the encoders and passes them to the writer, caching
 * the most recent key frame. While paused it resends that cached frame about once a second, each
 * time with its pts raised by 1,000,000, and after any pause it drops frames until a key frame
 * arrives. When release is requested during a pause it closes the encoders, then on resume reopens
 * them and hands their new input surfaces to the encode listener. State and writer come from the
 * inherited mState, mWriter and mIsNeedReleaseResource fields.
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pi.piencoder.IVideoEncoder;

import java.util.List;

class VideoWriteProcess extends PiPusherProcess implements Runnable {
    private final String                 TAG                 = "VideoWriteProcess";
    private List<IVideoEncoder>          mEncoderList        = null;
    private List<VideoInfo>              mInfoList           = null;
    private IPusherStateListerner        mStateListerner     = null;
    private IPusherEncodeVideoListerner  mEncodeVideoListerner=null;
    private CacheKeyFrame                mLastKeyFrame       = null;
    private long                         mSystemReferencePts = 0;

    /**
     * Last key frame written, replayed while paused.
     */
    public class CacheKeyFrame {
        public CacheKeyFrame(int bufSize) {
            dataSize = 0; // no key frame yet
            data = new byte[bufSize];
        }
        /**
         * The initializer runs before the constructor body, which resets dataSize to 0, so the 2
         * MiB value is never seen; a dataSize of 0 means no frame is cached yet.
         */
        public int  dataSize = 2 * 1024 * 1024;
        public byte[] data;
        public long pts;
    }

    VideoWriteProcess(List<IVideoEncoder> encoderList, List<VideoInfo> vidoInfoList,
                      IPusherStateListerner stateListerner,
                      IPusherEncodeVideoListerner encodeVideoListerner,
                      long systemReferencePts) {
        mEncoderList        = encoderList;
        mInfoList           = vidoInfoList;
        mStateListerner     = stateListerner;
        mEncodeVideoListerner = encodeVideoListerner;
        mSystemReferencePts = systemReferencePts;
    }

    void Sleep(int milliSec) {
        try {
            Thread.sleep(milliSec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Takes the largest width and the largest height separately across encoders, e.g. 1280x720 and
     * 720x1280 give 1280 * 1280 * 3 / 2 = 2,457,600 bytes. Each encoder's output format must carry
     * width and height when run starts.
     */
    private int calcOutputBufferSize() {
        int width = 0;
        int height = 0;

        for (int i = 0; i < mEncoderList.size(); ++i) {
            IVideoEncoder encoder = mEncoderList.get(i);
            MediaFormat videoFormat = encoder.getOutputFormat();
            int w = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int h = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            width = max(width, w);
            height = max(height, h);
        }
        return width * height * 3 / 2; // YUV420
    }

    @Override
    public void run() {
        int E_PI_INVALID_CALL = -5001;
        IVideoEncoder.DataInfo outInfo = new IVideoEncoder.DataInfo();
        int outBufferSize = calcOutputBufferSize();
        byte[] outBuffer = new byte[outBufferSize];
        // Same size as outBuffer, so any frame read into outBuffer fits in the cache.
        mLastKeyFrame = new CacheKeyFrame(outBufferSize);
        // In milliseconds; each paused resend sleeps 2000 / 2 = 1000 ms and adds 2000 / 2 * 1000 =
        // 1,000,000 to the cached pts.
        int VideoframeRate      = 2000;           //half of it is slept per paused loop
        int index = 0;
        int errCode  = 0;
        int encoderCount = mEncoderList.size();

        // Set by every paused pass so that after resume, non-key frames are skipped until the next
        // key frame.
        boolean bDropNoKeyFrame = false;
        boolean bReleasedResource = false;

        while (mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED) {
            if(mState == IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING) {
                if (bReleasedResource) {
                    createResource();
                    bReleasedResource = false;
                }
            }else {
                if (mIsNeedReleaseResource && !bReleasedResource) {
                    releaseResource();
                    mIsNeedReleaseResource = false;
                    bReleasedResource = true;
                }
                // With the encoders closed nothing is resent; the loop only waits 100 ms per pass.
                if(bReleasedResource) {
                    Sleep(100);
                    bDropNoKeyFrame = true;
                    continue;
                }
            }

            int length = 0;

            // Paused passes skip getOutput; in any other state one encoder is polled per pass,
            // moving to the next index each time, and an empty result waits 10 ms.
            if (mState != IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED) {
                ++index;
                index %= encoderCount;
                IVideoEncoder encoder = mEncoderList.get(index);
                length = encoder.getOutput(outBuffer, outInfo);
                if (length <= 0) {
                    Sleep(10);
                    continue;
                }
                // Rebases the encoder timestamp onto the mSystemReferencePts origin.
                outInfo.pts -= mSystemReferencePts;
            }

            if(null == mWriter) {
                try{
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                continue;
            }

            if (mState == IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED) {
                Sleep(VideoframeRate / 2);
                bDropNoKeyFrame = true;

                // The pts advances even while nothing is cached, so each resend carries a later
                // timestamp than the last.
                mLastKeyFrame.pts += VideoframeRate / 2 * 1000;
                // Nothing is resent before a key frame has been seen.
                if (0 == mLastKeyFrame.dataSize)
                    continue;
                // Written with the index of the encoder polled last before the pause.
                errCode = mWriter.write(1, index, mLastKeyFrame.data, mLastKeyFrame.dataSize, mLastKeyFrame.pts, true);
                if (errCode < 0) {
                    if (E_PI_INVALID_CALL != errCode && null != mStateListerner)
                        mStateListerner.notifyPusherState(mState, -3006,
                                "write packet failed");
                    mWriter = null;
                    Log.e(TAG, "PUSHER_STATE_PAUSED, errCode = " + errCode);
                }
                continue;
            }

            if (bDropNoKeyFrame) {
                if (!outInfo.isKeyFrame) {
                    continue;
                }
                bDropNoKeyFrame = false;
            }

            // Cached before the write, so even a frame whose write fails becomes the resend
            // candidate.
            if (outInfo.isKeyFrame) {
                System.arraycopy(outBuffer, 0, mLastKeyFrame.data, 0, length);
                mLastKeyFrame.dataSize = length;
                mLastKeyFrame.pts = outInfo.pts;
            }
            errCode = mWriter.write(1, index, outBuffer, length, outInfo.pts, outInfo.isKeyFrame);
            // 2001 is reported as "no tcp client" but the writer is kept.
            if (2001 == errCode){
                if(null != mStateListerner) {
                    mStateListerner.notifyPusherState(mState, errCode, "no tcp client");
                }
                continue;
            }else if (errCode < 0) {
                if (null != mStateListerner) {
                    if (E_PI_INVALID_CALL != errCode)
                        mStateListerner.notifyPusherState(mState, -3006,
                                "write packet failed");
                }
                mWriter = null;
            }
        }

        Log.i(TAG, "video write packet thread exit");
    }

    /**
     * Reopens each encoder with the VideoInfo at the same index; the first failure reports -12003
     * and returns, leaving later encoders closed.
     */
    private int createResource() {
        Log.i(TAG, "reopen video encoder");
        int errCode = 0;
        int ret = 0;
        for (int i = 0; i < mEncoderList.size(); ++i) {
            VideoInfo info = mInfoList.get(i);
            IVideoEncoder encoder = mEncoderList.get(i);
            ret = encoder.open(info.width, info.height, info.fps, info.bitrate);
            if(ret < 0) {
                errCode = -12003;
                if(mStateListerner != null)
                    mStateListerner.notifyPusherState(mState, errCode, "video encoder open failed:" + ret);
                return errCode;
            }

            // Each reopened encoder's input surface goes to the listener as "video 0", "video 1"
            // and so on, so frames can be fed to it again.
            if(mEncodeVideoListerner != null) {
                Surface surface =encoder.getInputSurface();
                mEncodeVideoListerner.updateSurface("video " + i, surface);
            }
        }
        return errCode;
    }

    /**
     * Closes every encoder; the paused branch then waits for resume to reopen them.
     */
    private void releaseResource() {
        Log.i(TAG, "release video encoder");
        for (int i = 0; i < mEncoderList.size(); ++i) {
            IVideoEncoder enc = mEncoderList.get(i);
            enc.close();
        }

    }
}
