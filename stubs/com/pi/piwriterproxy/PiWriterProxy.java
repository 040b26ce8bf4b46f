package com.pi.piwriterproxy;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import android.media.MediaFormat;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the outside library's writer: hands the muxing and the network protocols on to
 * FFmpeg. Every packet goes to every output at once, not through an interleaving queue.
 */
public class PiWriterProxy implements IWriterProxy {
    private static final int             E_PI_INVALID_CALL = -5001;
    private static final AVRational      MICRO_SECOND      = av_make_q(1, 1000000);
    private final List<AVFormatContext>  mContexts         = new ArrayList<>();
    private final List<AVDictionary>     mOptions          = new ArrayList<>();
    private final List<Integer>          mVideoStreams     = new ArrayList<>();
    private final List<Integer>          mAudioStreams     = new ArrayList<>();
    private int                          mHeaderCount      = 0;
    private long                         mSendBytes        = 0;

    static {
        avformat_network_init();
    }

    @Override
    public int addOutput(String format, String url, int timeoutMillSec, int blockDuration) {
        AVFormatContext context = new AVFormatContext(null);
        int ret = avformat_alloc_output_context2(context, null, format, url);
        if (ret < 0)
            return ret;
        // Muxers that open their own connection (rtsp) take "timeout"; the others' pb "rw_timeout".
        AVDictionary options = new AVDictionary(null);
        if (timeoutMillSec > 0)
            av_dict_set(options, (context.oformat().flags() & AVFMT_NOFILE) == 0 ? "rw_timeout" : "timeout",
                    String.valueOf(timeoutMillSec * 1000L), 0);
        if (blockDuration > 0)
            av_dict_set(options, "frag_duration", String.valueOf(blockDuration * 1000L), 0);
        mContexts.add(context);
        mOptions.add(options);
        return mContexts.size() - 1;
    }

    private List<AVCodecParameters> addTrack(List<Integer> streams, int type, String mime) {
        streams.add(mVideoStreams.size() + mAudioStreams.size());
        List<AVCodecParameters> pars = new ArrayList<>();
        for (AVFormatContext context : mContexts) {
            AVStream stream = avformat_new_stream(context, null).time_base(MICRO_SECOND);
            pars.add(stream.codecpar().codec_type(type).codec_id(
                    MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? AV_CODEC_ID_HEVC
                    : MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? AV_CODEC_ID_H264 : AV_CODEC_ID_AAC));
        }
        return pars;
    }

    @Override
    public int addVideoTrack(String mime, int width, int height) {
        for (AVCodecParameters par : addTrack(mVideoStreams, AVMEDIA_TYPE_VIDEO, mime))
            par.width(width).height(height);
        return mVideoStreams.size() - 1;
    }

    @Override
    public int addAudioTrack(String mime, int samplerate, int channels, byte[] extradata) {
        for (AVCodecParameters par : addTrack(mAudioStreams, AVMEDIA_TYPE_AUDIO, mime)) {
            av_channel_layout_default(par.sample_rate(samplerate).ch_layout(), channels);
            par.extradata(new BytePointer(av_mallocz(extradata.length + AV_INPUT_BUFFER_PADDING_SIZE)).put(extradata))
                    .extradata_size(extradata.length);
        }
        return mAudioStreams.size() - 1;
    }

    @Override
    public synchronized int open() {
        for (int i = 0; i < mContexts.size(); i++) {
            AVFormatContext context = mContexts.get(i);
            int ret = 0;
            if ((context.oformat().flags() & AVFMT_NOFILE) == 0) {
                AVIOContext pb = new AVIOContext(null);
                ret = avio_open2(pb, context.url(), AVIO_FLAG_WRITE, null, mOptions.get(i));
                context.pb(pb);
            }
            if (ret >= 0)
                ret = avformat_write_header(context, mOptions.get(i));
            if (ret < 0) {
                close();
                return ret;
            }
            mHeaderCount++;
        }
        return 0;
    }

    @Override
    public synchronized int write(int streamType, int trackIndex, byte[] data, int size, long pts, boolean isKeyFrame) {
        if (mHeaderCount == 0)
            return E_PI_INVALID_CALL;
        int      stream = (streamType == 1 ? mVideoStreams : mAudioStreams).get(trackIndex);
        AVPacket packet = av_packet_alloc();
        av_new_packet(packet, size);
        packet.data().put(data, 0, size);
        packet.stream_index(stream);
        packet.flags(isKeyFrame ? AV_PKT_FLAG_KEY : 0);
        int ret = 0;
        for (AVFormatContext context : mContexts) {
            packet.pts(av_rescale_q(pts, MICRO_SECOND, context.streams(stream).time_base()));
            packet.dts(packet.pts());
            ret = av_write_frame(context, packet);
            if (ret < 0)
                break;
            mSendBytes += size;
        }
        av_packet_free(packet);
        return ret;
    }

    @Override
    public synchronized long getSendBytes() {
        return mSendBytes;
    }

    @Override
    public synchronized void close() {
        for (int i = 0; i < mContexts.size(); i++) {
            AVFormatContext context = mContexts.get(i);
            if (i < mHeaderCount)
                av_write_trailer(context);
            if (context.pb() != null)
                avio_closep(context.pb());
            avformat_free_context(context);
            av_dict_free(mOptions.get(i));
        }
        mContexts.clear();
        mOptions.clear();
        mHeaderCount = 0;
    }
}
