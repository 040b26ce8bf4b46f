/*
 * Drives a live push or a recording. Track and output settings are collected while idle. start
 * then opens one video encoder per video track, and one microphone source plus one AAC encoder per
 * audio track. It builds and opens a writer holding every output and track, and runs an audio
 * process and a video process, each on its own thread, for whichever track kinds exist. A non-null
 * mWriter marks the started state: adding tracks or outputs is refused while it is set, and pause,
 * resume, cleanResource, reconnectServer and the speed getters need it. The processes get the
 * writer and their state through volatile fields, so the writer can be swapped and states set
 * without locking.
 */
package com.pi.pipusher;

import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.pi.piencoder.IAudioEncoder;
import com.pi.piencoder.IVideoEncoder;
import com.pi.piencoder.PiAudioEncoder;
import com.pi.piencoder.PiVideoEncoder;
import com.pi.pisource.IAudioSource;
import com.pi.pisource.PiMicSource;
import com.pi.piwriterproxy.IWriterProxy;
import com.pi.piwriterproxy.PiWriterProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PiPusher implements IPusher {
    private final String                TAG                   = "PiPusher";
    /**
     * Returned for a call in the wrong state or with an unsupported id, type or sample rate;
     * getCurSendSpeed also returns it, as a negative speed.
     */
    private static final int            E_PI_INVALID_CALL     = -5001;
    // in the order of AAC's sampling frequency indexes
    private static final List<Integer>  AAC_SAMPLE_RATES      = Arrays.asList(96000, 88200, 64000,
            48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);
    /**
     * Settings that outlive start and stop, so start can be retried after a failure; audio info i
     * goes with source i and audio encoder i, and video info i with video encoder i.
     */
    private final List<VideoInfo>       mVideoInfoList        = new ArrayList<>();
    private final List<AudioInfo>       mAudioInfoList        = new ArrayList<>();
    private final List<OutputInfo>      mOutputInfoList       = new ArrayList<>();
    /**
     * Filled by start in track order, and emptied by closeResource on a failed start or at stop.
     */
    private final List<IVideoEncoder>   mVideoEncoderList     = new ArrayList<>();
    private final List<IAudioEncoder>   mAudioEncoderList     = new ArrayList<>();
    private final List<IAudioSource>    mAudioSourceList      = new ArrayList<>();
    /**
     * One process per track kind, each paired with the thread at the same index in mThreadList;
     * both lists live from start until stop.
     */
    private final List<PiPusherProcess> mProcessList          = new ArrayList<>();
    private final List<Thread>          mThreadList           = new ArrayList<>();
    private IPusherEncodeVideoListerner mEncodeVideoListerner = null;
    private IWriterProxy                mWriter               = null;
    /**
     * Speed window for getCurSendSpeed: the writer's byte count and the time at the last update,
     * and the speed computed then.
     */
    private long                        mLastSendBytes        = 0;
    private long                        mLastSpeedTime        = 0;
    private long                        mCurSendSpeed         = 0;

    /**
     * Maps an encoder id to its MediaFormat MIME type; null marks an unsupported id, which is how
     * addVideoTrackInfo rejects it.
     */
    private static String videoMime(String encoderId) {
        if (ENCODER_ID_H264.equals(encoderId))
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        return ENCODER_ID_H265.equals(encoderId) ? MediaFormat.MIMETYPE_VIDEO_HEVC : null;
    }

    /**
     * Muxer format name for each output type; any other type gives null, which addOutputInfo
     * rejects.
     */
    private static String muxerName(String outputType) {
        switch (outputType) {
            case OUTPUT_TYPE_RTMP: return "flv";
            case OUTPUT_TYPE_RTSP: return "rtsp";
            case OUTPUT_TYPE_TCP:  return "mpegts";
            case OUTPUT_TYPE_MP4:  return "mp4";
            default:               return null;
        }
    }

    /**
     * Only records the settings; nothing opens until start. Refused once started, so tracks can't
     * change under a running writer.
     */
    @Override
    public int addVideoTrackInfo(String encoderId, int width, int height, int fps, int bitrate) {
        if (mWriter != null || videoMime(encoderId) == null)
            return E_PI_INVALID_CALL;
        VideoInfo info = new VideoInfo();
        info.encoderID = encoderId;
        info.width     = width;
        info.height    = height;
        info.fps       = fps;
        info.bitrate   = bitrate;
        mVideoInfoList.add(info);
        return 0;
    }

    @Override
    public int addAudioTrackInfo(String sourceId, String encoderId, int samplerate, int channels,
                                 int bitsPerSample, int bitrate) {
        // Index in the AAC table, or -1 for a rate it lacks (44000 is refused). For example, 44100
        // gives 4, so stereo gives extradata 0x12 (0x10 | 4 >> 1) and 0x10 (0 << 7 | 2 << 3).
        int rateIndex = AAC_SAMPLE_RATES.indexOf(samplerate);
        if (mWriter != null || !AUDIO_SOURCE_ID_MIC.equals(sourceId) || !ENCODER_ID_AAC.equals(encoderId)
                || rateIndex < 0)
            return E_PI_INVALID_CALL;
        AudioInfo info     = new AudioInfo();
        info.sourceType    = IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC;
        info.encoderID     = encoderId;
        info.samplerate    = samplerate;
        info.channels      = channels;
        info.bitsPerSample = bitsPerSample;
        info.bitrate       = bitrate;
        // AudioSpecificConfig: object type 2 (AAC-LC), 4 bits rate index, 4 bits channel count
        info.extradata     = new byte[]{(byte) (0x10 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)};
        mAudioInfoList.add(info);
        return 0;
    }

    /**
     * Accepted in any state; the next start hands this listener each video surface and also passes
     * it to the video process.
     */
    @Override
    public int setEncodeVideoListerner(IPusherEncodeVideoListerner listener) {
        mEncodeVideoListerner = listener;
        return 0;
    }

    /**
     * Network outputs only; MP4 must go through addOutputFile, and blockDuration is 0 here.
     */
    @Override
    public int addOutput(String outputType, String url, int timeoutMillSec) {
        return OUTPUT_TYPE_MP4.equals(outputType) ? E_PI_INVALID_CALL : addOutputInfo(outputType, url, timeoutMillSec, 0);
    }

    /**
     * MP4 only; the timeout is 0 here, since no server is involved.
     */
    @Override
    public int addOutputFile(String outputType, String filePath, int blockDuration) {
        return OUTPUT_TYPE_MP4.equals(outputType) ? addOutputInfo(outputType, filePath, 0, blockDuration) : E_PI_INVALID_CALL;
    }

    private int addOutputInfo(String outputType, String url, int timeoutMillSec, int blockDuration) {
        if (mWriter != null || muxerName(outputType) == null)
            return E_PI_INVALID_CALL;
        OutputInfo info     = new OutputInfo();
        info.outputType     = outputType;
        info.url            = url;
        info.timeoutMillSec = timeoutMillSec;
        info.blockDuration  = blockDuration;
        mOutputInfoList.add(info);
        return 0;
    }

    /**
     * Logs the error, reports STOPPED with the code to the listener if one is given, and returns
     * the code so the caller can keep it as its result.
     */
    private int notifyError(IPusherStateListerner listener, int errCode, String msg) {
        Log.e(TAG, msg + ":" + errCode);
        if (listener != null)
            listener.notifyPusherState(IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED, errCode, msg);
        return errCode;
    }

    /**
     * Returns 0 once the threads run. Otherwise it returns the first failure's negative code,
     * after reporting it and closing what was opened; the settings stay, so start may be called
     * again.
     */
    @Override
    public int start(IPusherStateListerner listener) {
        // Needs at least one output and at least one track, since && binds tighter than ||.
        if (mWriter != null || mOutputInfoList.isEmpty() || mVideoInfoList.isEmpty() && mAudioInfoList.isEmpty())
            return E_PI_INVALID_CALL;
        // Wall-clock time in microseconds, taken once and given to both processes so they share
        // one base.
        long systemReferencePts = System.currentTimeMillis() * 1000;
        int ret = 0;
        // Each loop stops at its first failure, and a video failure skips the audio loop too. An
        // encoder joins the list before open, so closeResource also closes one that failed.
        for (int i = 0; i < mVideoInfoList.size() && ret == 0; i++) {
            VideoInfo info = mVideoInfoList.get(i);
            IVideoEncoder encoder = new PiVideoEncoder(videoMime(info.encoderID));
            mVideoEncoderList.add(encoder);
            // Surfaces are announced during start on the caller's thread, named "video 0", "video
            // 1" and so on by index.
            if (encoder.open(info.width, info.height, info.fps, info.bitrate) < 0)
                ret = notifyError(listener, -12003, "video encoder open failed");
            else if (mEncodeVideoListerner != null)
                mEncodeVideoListerner.updateSurface("video " + i, encoder.getInputSurface());
        }
        for (int i = 0; i < mAudioInfoList.size() && ret == 0; i++) {
            AudioInfo info = mAudioInfoList.get(i);
            IAudioSource source = new PiMicSource();
            IAudioEncoder encoder = new PiAudioEncoder();
            mAudioSourceList.add(source);
            mAudioEncoderList.add(encoder);
            // The encoder is opened only if its source opened, so one failure reports exactly one
            // code.
            if (source.open(info.samplerate, info.channels, info.bitsPerSample) < 0)
                ret = notifyError(listener, -13001, "source open failed");
            else if (encoder.open(info.samplerate, info.channels, info.bitsPerSample, info.bitrate) < 0)
                ret = notifyError(listener, -12001, "audio encoder open failed");
        }
        // A writer is built only when every encoder and source opened.
        IWriterProxy writer = ret == 0 ? createWriter() : null;
        // A failed writer open leaves ret negative, so the block below cleans up and returns that
        // code.
        if (writer != null && (ret = writer.open()) < 0)
            notifyError(listener, ret, "writer open failed");
        if (ret < 0) {
            closeResource();
            return ret;
        }

        // All audio tracks share one process, which takes the writer in its constructor; the video
        // process gets the writer only through setWriter below.
        if (!mAudioInfoList.isEmpty())
            addProcess(new AudioProcess(writer, mAudioEncoderList, mAudioSourceList, mAudioInfoList,
                    listener, systemReferencePts));
        if (!mVideoInfoList.isEmpty())
            addProcess(new VideoWriteProcess(mVideoEncoderList, mVideoInfoList, listener,
                    mEncodeVideoListerner, systemReferencePts));
        // Set before the threads start, so each process already has the writer when its thread
        // begins.
        setWriter(writer);
        for (Thread thread : mThreadList)
            thread.start();
        return 0;
    }

    private void addProcess(PiPusherProcess process) {
        mProcessList.add(process);
        // Only creates the thread; start runs it after setWriter.
        mThreadList.add(new Thread((Runnable) process));
    }

    /**
     * Builds a fresh, unopened writer from the stored settings: every output, then the video
     * tracks, then the audio tracks with their extradata. reconnectServer uses it too, so a new
     * writer gets the same layout.
     */
    private IWriterProxy createWriter() {
        IWriterProxy writer = new PiWriterProxy();
        for (OutputInfo info : mOutputInfoList)
            writer.addOutput(muxerName(info.outputType), info.url, info.timeoutMillSec, info.blockDuration);
        for (VideoInfo info : mVideoInfoList)
            writer.addVideoTrack(videoMime(info.encoderID), info.width, info.height);
        for (AudioInfo info : mAudioInfoList)
            writer.addAudioTrack(MediaFormat.MIMETYPE_AUDIO_AAC, info.samplerate, info.channels, info.extradata);
        return writer;
    }

    /**
     * Gives the writer to every process through its volatile field and restarts the speed window
     * at zero bytes and the current time.
     */
    private void setWriter(IWriterProxy writer) {
        mWriter = writer;
        for (PiPusherProcess process : mProcessList)
            process.mWriter = writer;
        mLastSendBytes = 0;
        mLastSpeedTime = System.currentTimeMillis();
        mCurSendSpeed  = 0;
    }

    /**
     * Closes and drops all encoders and sources; clearing the lists keeps a later start from
     * adding a second set behind stale ones.
     */
    private void closeResource() {
        for (IVideoEncoder encoder : mVideoEncoderList)
            encoder.close();
        for (IAudioSource source : mAudioSourceList)
            source.close();
        for (IAudioEncoder encoder : mAudioEncoderList)
            encoder.close();
        mVideoEncoderList.clear();
        mAudioSourceList.clear();
        mAudioEncoderList.clear();
    }

    /**
     * Refused unless started; the threads pick up the new state themselves, so this returns
     * without waiting.
     */
    private int setState(IPusherStateListerner.PusherState state) {
        if (mWriter == null)
            return E_PI_INVALID_CALL;
        for (PiPusherProcess process : mProcessList)
            process.mState = state;
        return 0;
    }

    @Override
    public int pause() {
        return setState(IPusherStateListerner.PusherState.PUSHER_STATE_PAUSED);
    }

    /**
     * Only raises a flag on each process; the process's own thread does the release. Refused
     * unless started.
     */
    @Override
    public int cleanResource() {
        if (mWriter == null)
            return E_PI_INVALID_CALL;
        for (PiPusherProcess process : mProcessList)
            process.mIsNeedReleaseResource = true;
        return 0;
    }

    @Override
    public int resume() {
        return setState(IPusherStateListerner.PusherState.PUSHER_STATE_RUNNING);
    }

    /**
     * Joining the threads before closing means no process still uses an encoder, source or writer
     * when it closes. The settings stay for a later start.
     */
    @Override
    public int stop() {
        if (setState(IPusherStateListerner.PusherState.PUSHER_STATE_STOPPED) < 0)
            return E_PI_INVALID_CALL;
        for (Thread thread : mThreadList) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThreadList.clear();
        mProcessList.clear();
        closeResource();
        mWriter.close();
        mWriter = null;
        return 0;
    }

    @Override
    public void setParameters(Bundle params) {
        // Only the video bitrate key is acted on; a bundle without it is not passed to the
        // encoders at all.
        if (params == null || !params.containsKey(PARAMETER_KEY_VIDEO_BITRATE))
            return;
        // The stored rate feeds needSendSpeed and any later start, even when set before start;
        // running encoders get the bundle unchanged.
        for (VideoInfo info : mVideoInfoList)
            info.bitrate = params.getInt(PARAMETER_KEY_VIDEO_BITRATE);
        for (IVideoEncoder encoder : mVideoEncoderList)
            encoder.setParameters(params);
    }

    /**
     * Opens a new writer with the same outputs and tracks. If that fails, the old writer is kept
     * and the error returned, so the call can be retried.
     */
    @Override
    public int reconnectServer() {
        if (mWriter == null)
            return E_PI_INVALID_CALL;
        IWriterProxy writer = createWriter();
        int ret = writer.open();
        if (ret < 0)
            return ret;
        // closed first, so a write failing on it can't drop the new one
        mWriter.close();
        setWriter(writer);
        return 0;
    }

    /**
     * Returns bytes per second, recomputed at most once a second; between updates it returns the
     * last value. For example, 176400 more bytes after 1000 ms gives 176400. Within the first
     * second after start or reconnect it returns 0.
     */
    @Override
    public long getCurSendSpeed() {
        if (mWriter == null)
            return E_PI_INVALID_CALL;
        long now   = System.currentTimeMillis();
        long bytes = mWriter.getSendBytes();
        if (now - mLastSpeedTime >= 1000) {
            mCurSendSpeed  = (bytes - mLastSendBytes) * 1000 / (now - mLastSpeedTime);
            mLastSendBytes = bytes;
            mLastSpeedTime = now;
        }
        return mCurSendSpeed;
    }

    /**
     * Needed speed is the sum of all track bitrates over 8, e.g. (400000 + 64000) / 8 = 58000
     * bytes per second. Returns true when the current speed reaches it; before start the speed is
     * -5001, so false.
     */
    @Override
    public boolean getJudgeSendSpeed(NetQualityInfo info) {
        long bitrate = 0;
        for (VideoInfo videoInfo : mVideoInfoList)
            bitrate += videoInfo.bitrate;
        for (AudioInfo audioInfo : mAudioInfoList)
            bitrate += audioInfo.bitrate;
        info.curSendSpeed  = getCurSendSpeed();
        info.needSendSpeed = bitrate / 8;
        return info.curSendSpeed >= info.needSendSpeed;
    }

    @Override
    public int getNetQualityJudge() {
        NetQualityInfo info = new NetQualityInfo();
        getJudgeSendSpeed(info);
        // Current speed as a percentage of the needed one: 87000 against 58000 gives 150. A
        // negative speed, as before start, is passed through unchanged.
        return (int) (info.curSendSpeed < 0 ? info.curSendSpeed : info.curSendSpeed * 100 / info.needSendSpeed);
    }
}
