/*
 * Audio push loop run on its own thread: while running it reads PCM from the sources in
 * round-robin order, encodes each block with the encoder at the same list position and hands
 * encoded packets to the writer with timestamps that never go backwards. While paused it instead
 * repeats one silence packet, encoded at start-up, every 21 ms, optionally closing sources and
 * encoders first and reopening them on resume. The loop is steered by the inherited mState,
 * mWriter and mIsNeedReleaseResource fields and ends when mState becomes stopped or an encode or
 * output call fails.
 */
package com.pi.pipusher;

import android.util.Log;

import com.pi.piencoder.IAudioEncoder;
import com.pi.pisource.IAudioSource;
import com.pi.piwriterproxy.IWriterProxy;

import java.util.List;

class AudioProcess extends PiPusherProcess implements Runnable {
    private final String             TAG             = "AudioProcess";
    private List<IAudioEncoder>      mEncoderList    = null;
    private List<IAudioSource>       mSourceList     = null;
    private IPusherStateListerner    mStateListerner = null;
    /**
     * Entry i holds the settings for source i and encoder i, so this list must be at least as long
     * as both other lists.
     */
    private List<AudioInfo>          mInfoList       = null;
    private long                     mSystemReferencePts = 0;

    public AudioProcess(IWriterProxy writer, List<IAudioEncoder> encoderList, List<IAudioSource> sourceList,
                         List<AudioInfo> audioInfoList, IPusherStateListerner stateListerner,
                         long systemReferencePts) {
        mWriter             = writer;
        mEncoderList        = encoderList;
        mSourceList         = sourceList;
        mInfoList           = audioInfoList;
        mStateListerner     = stateListerner;
        mSystemReferencePts = systemReferencePts;
    }

    /**
     * Feeds silenceLength zero bytes to the first encoder and polls its output every 1 ms until a
     * packet appears; returns that packet's length in encodedBuffer, or the negative result of
     * getOutput. It runs before the loop, so the encoders must already be open.
     */
    private int encodeSlience(byte[] encodedBuffer, int silenceLength) {
        IAudioEncoder encoder  = mEncoderList.get(0);
        long          pts      = System.currentTimeMillis() * 1000 - mSystemReferencePts;
        int           nEncodedSize;
        IAudioEncoder.AudioPts outPts = new IAudioEncoder.AudioPts();
        byte[] silenceBuffer = new byte[silenceLength];
        for(int i=0; i<silenceBuffer.length; i++) {
            silenceBuffer[i] = 0;
        }

        do {
            // Each poll pass submits the same silence block again with the same pts before reading
            // output.
            encoder.encode(silenceBuffer, silenceLength, pts);
            nEncodedSize = encoder.getOutput(encodedBuffer, outPts);
            if (nEncodedSize == 0) {
                try {
                    Thread.sleep(1);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }else if(nEncodedSize<0){
                Log.e(TAG, "get output failed");
                break;
            }else if(nEncodedSize>0){
                break;
            }

        } while (true);
        return nEncodedSize;
    }

    @Override
    public void run() {
        int E_PI_INVALID_CALL = -5001;
        int sourceBufferSize = 4096;
        byte[] sourceBuffer = new byte[sourceBufferSize];
        int encodedBufferSize = 2048;
        byte[] encodedBuffer = new byte[encodedBufferSize];
        int ret;
        long lastPts = 0 ;
        IAudioEncoder.AudioPts outPts = new IAudioEncoder.AudioPts();
        int index = 0;
        int sourceCount = mSourceList.size();
        boolean bReleasedResource = false;
        // 21 ms in microseconds, used as the paused sleep (21000 / 1000 = 21 ms) and as the pts
        // step for silence and for timestamps that go backwards.
        long durationPerFrame = 21 * 1000;

        // encode silence for playing in pause state
        byte[] encodedSilenceBuffer = new byte[encodedBufferSize];
        // Encoded once so the paused branch can resend it without touching the encoders, which may
        // be closed by then.
        int encodeSlienceLength = encodeSlience(encodedSilenceBuffer, sourceBufferSize);

        // save pcm length, read from pcm source, maybe send from last loop
        byte[] srcBuf = null;
        int readSize = 0;
        while (mState != IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED) {
            byte[] outputBuffer = encodedBuffer;
            int outputLength = 0;

            if(mState == IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING) { // core state.

                if (bReleasedResource) {
                    createResource();
                    bReleasedResource = false;
                }

                // The index is advanced before use, so with two sources the first read comes from
                // source 1, then 0, then 1; with one source it stays 0.
                if (null == srcBuf) {
                    ++index;
                    index %= sourceCount;
                    IAudioSource source = mSourceList.get(index);
                    if (source != null) {
                        readSize = source.readData(sourceBuffer, sourceBufferSize);
                        srcBuf = sourceBuffer;
                    }
                }

                // Picked by the same index as the source, so source i always feeds encoder i.
                IAudioEncoder encoder = mEncoderList.get(index);
                if (readSize > 0 && null != srcBuf) {
                    // Wall-clock microseconds relative to mSystemReferencePts, e.g. 1000 ms after
                    // the reference gives 1,000,000.
                    long pts = System.currentTimeMillis() * 1000 - mSystemReferencePts;
                    ret = encoder.encode(srcBuf, readSize, pts);
                    if (ret == 1) {
                        Log.w(TAG, "input failed,wait next loop," + readSize);
                    } else if (ret < 0) {
                        Log.e(TAG, "encode audio data failed: size=" + readSize);
                        break;
                    } else{
                        srcBuf = null;
                        readSize = 0;
                    }
                }
                // A result of 0 means nothing is ready yet, so the loop sleeps 1 ms and retries
                // without writing.
                outputLength = encoder.getOutput(outputBuffer, outPts);
                if (outputLength == 0) {
                    try {
                        Thread.sleep(1);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    continue;
                }else if(outputLength<0){
                    Log.e(TAG, "get output failed");
                    break;
                }
            } else {
                // Closing happens at most once per pause and only when requested;
                // bReleasedResource makes the next running pass reopen everything.
                if (mIsNeedReleaseResource&&!bReleasedResource) {
                    releaseResource();
                    mIsNeedReleaseResource = false;
                    bReleasedResource = true;
                }
                // when pause
                outputBuffer = encodedSilenceBuffer;
                outputLength = encodeSlienceLength;
                // Moves the repeated silence packet's timestamp forward one 21 ms frame per pass,
                // in step with the sleep below.
                outPts.pts += durationPerFrame;
                try {
                    Thread.sleep(durationPerFrame/1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }

            // audio timestamp must be incremented
            if (outPts.pts < lastPts) {
                // A pts below the previous one, e.g. 480000 after 500000, becomes 500000 + 21000 =
                // 521000; an equal pts is left as it is.
                outPts.pts = lastPts + durationPerFrame;
            }
            lastPts = outPts.pts;

            // write packet
            if(null == mWriter) {
                try{ Thread.sleep(100);}catch (InterruptedException e){e.printStackTrace();}
                continue;
            }
            // The video thread passes 1 as the first argument and this one passes 2; index names
            // the source and encoder that produced the packet, and every audio packet is flagged
            // true.
            ret = mWriter.write(2, index, outputBuffer, outputLength, outPts.pts, true);

            //write state handler
            if (ret < 0) {
                Log.e(TAG, "write audio packet failed, maybe errors occur:" + ret);
                // -5001 is not reported; any other negative result is reported as -3006, and the
                // writer is dropped in both cases, so later packets are discarded.
                if (null != mStateListerner && E_PI_INVALID_CALL != ret)
                    mStateListerner.notifyPusherState(mState, -3006, "write audio packet failed");
                mWriter = null;
            }
        }

        Log.w(TAG, "audio process thread is exit");
    }

    /**
     * Opens every source, then every encoder, with the settings at the same position; the first
     * failure reports -13001 for a source or -12001 for an encoder and returns at once, leaving
     * later entries unopened. Returns 0 on success.
     */
    private int createResource() {
        Log.i(TAG, "reopen audio resource");
        int errCode = 0;
        int ret = 0;
        for (int i = 0; i < mSourceList.size(); i++) {
            AudioInfo info = mInfoList.get(i);
            IAudioSource source = mSourceList.get(i);
            ret = source.open(info.samplerate, info.channels, info.bitsPerSample);
            if (ret < 0) {
                errCode = -13001;
                if (mStateListerner != null)
                    mStateListerner.notifyPusherState(mState, errCode, "source open failed" + ret);
                return errCode;
            }
        }
        for (int i = 0; i < mEncoderList.size(); ++i) {
            AudioInfo audioInfo = mInfoList.get(i);
            IAudioEncoder encoder = mEncoderList.get(i);
            ret = encoder.open(audioInfo.samplerate, audioInfo.channels, audioInfo.bitsPerSample, audioInfo.bitrate);
            if (ret < 0) {
                errCode = -12001;
                if (mStateListerner != null)
                    mStateListerner.notifyPusherState(mState, errCode, "audio encoder open failed:" + ret);
                return errCode;

            }
        }
        return errCode;
    }

    /**
     * Closes all sources, then all encoders, and always returns 0.
     */
    private int releaseResource() {
        Log.i(TAG, "release audio resource");
        int errCode = 0;

        for (int i = 0; i < mSourceList.size(); i++) {
            IAudioSource src = mSourceList.get(i);
            src.close();
        }

        for (int i = 0; i < mEncoderList.size(); ++i) {
            IAudioEncoder enc = mEncoderList.get(i);
            enc.close();
        }

        return errCode;
    }
}
