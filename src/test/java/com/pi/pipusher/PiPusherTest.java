/*
 * Robolectric tests that run PiPusher end to end. A shadowed microphone yields one fixed byte at
 * real-time pace, and MediaCodec is shadowed. Output is read back with FFmpeg through bytedeco,
 * and packets are grouped by codec. The tests cover MP4 recording, pause and resume,
 * cleanResource, bitrate changes, send-speed judgement, RTMP reconnection, refused calls and start
 * failures.
 */
package com.pi.pipusher;

import static com.pi.pipusher.IPusher.*;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.Assert.*;

import android.media.*;
import android.os.Bundle;
import android.view.Surface;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class PiPusherTest {
    /**
     * Every microphone byte; a packet ending in it came from microphone data, while the silence
     * written during a pause starts with 0.
     */
    private static final byte   PATTERN       = 0x35;
    /**
     * 44100 Hz × 2 channels × 2 bytes = 176400, matching the audio track in addTracks; it paces
     * the microphone and bounds the measured speed.
     */
    private static final int    BYTES_PER_SEC = 44100 * 2 * 2;
    /**
     * readPackets listens on this address and the pusher connects to it.
     */
    private static final String RTMP_URL      = "rtmp://127.0.0.1:19350/live/test";
    @Rule
    public TemporaryFolder      folder        = new TemporaryFolder();
    private final PiPusher      pusher        = new PiPusher();
    /**
     * Thread-safe lists, since listener calls can come from the pusher's threads while the test
     * thread reads them.
     */
    private final List<String>  surfaces      = new CopyOnWriteArrayList<>();
    private final List<Integer> errors        = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the error codes, in arrival order.
     */
    private final IPusherStateListerner listener = (state, errCode, msg) -> errors.add(errCode);
    private String              mp4;

    @Before
    public void setUp() {
        // a microphone delivering PATTERN at real-time pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeps as long as real audio would take: 4096 bytes gives 4096000 / 176400 =
                    // 23 ms. An interrupt yields 0 bytes.
                    Thread.sleep(size * 1000L / BYTES_PER_SEC);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, PATTERN);
                return size;
            }
        });
        // Inside the temporary folder, which the rule removes after each test.
        mp4 = folder.getRoot() + "/out.mp4";
        // Registered before any start, so start reports every surface to it.
        pusher.setEncodeVideoListerner((name, surface) -> surfaces.add(name));
    }

    /**
     * The bitrates here (400000 and 64000) are the ones the speed assertions add up.
     */
    private void addTracks() {
        assertEquals(0, pusher.addVideoTrackInfo(ENCODER_ID_H264, 320, 240, 25, 400000));
        assertEquals(0, pusher.addAudioTrackInfo(AUDIO_SOURCE_ID_MIC, ENCODER_ID_AAC, 44100, 2, 16, 64000));
    }

    /**
     * A blockDuration of 1000 asks for a fragmented file; 0 asks for a plain one.
     */
    private void startMp4(int blockDuration) {
        addTracks();
        assertEquals(0, pusher.addOutputFile(OUTPUT_TYPE_MP4, mp4, blockDuration));
        assertEquals(0, pusher.start(listener));
    }

    /** Packets by their stream's codec id, read with FFmpeg; a network url is listened on. */
    private static Map<Integer, List<byte[]>> readPackets(String url, int maxPackets) {
        // The listen option only takes effect for a network url.
        AVFormatContext context = new AVFormatContext(null);
        AVDictionary options = new AVDictionary(null);
        av_dict_set(options, "listen", "1", 0);
        assertEquals(0, avformat_open_input(context, url, null, options));
        Map<Integer, List<byte[]>> packets = new HashMap<>();
        // Every stream starts with an empty list, so a stream without packets gives size 0 rather
        // than null.
        for (int i = 0; i < context.nb_streams(); i++)
            packets.put(context.streams(i).codecpar().codec_id(), new ArrayList<>());
        AVPacket packet = av_packet_alloc();
        // Stops after maxPackets or at the end or an error. For RTMP, closing after 20 packets
        // drops the connection, which the reconnect test relies on.
        for (int n = 0; n < maxPackets && av_read_frame(context, packet) >= 0; n++) {
            byte[] data = new byte[packet.size()];
            // Copied out because av_packet_unref releases the packet's data.
            packet.data().get(data);
            packets.computeIfAbsent(context.streams(packet.stream_index()).codecpar().codec_id(), k -> new ArrayList<>()).add(data);
            av_packet_unref(packet);
        }
        avformat_close_input(context);
        return packets;
    }

    /**
     * Last byte of the last packet; the list must not be empty.
     */
    private static byte lastByte(List<byte[]> packets) {
        byte[] last = packets.get(packets.size() - 1);
        return last[last.length - 1];
    }

    @Test
    public void recordsTracksToMp4() throws Exception {
        // fragmented, so the video track shows though the stand-in video encoder yields no frames
        startMp4(1000);
        // Surfaces are announced inside start, so the list is complete as soon as it returns.
        assertEquals(Arrays.asList("video 0"), surfaces);
        Thread.sleep(1000);
        assertEquals(0, pusher.stop());

        Map<Integer, List<byte[]>> packets = readPackets(mp4, 100000);
        assertEquals(0, packets.get(AV_CODEC_ID_H264).size());
        assertTrue(packets.get(AV_CODEC_ID_AAC).size() > 10);
        // The last audio packet still holds microphone bytes, so audio was written until stop.
        assertEquals(PATTERN, lastByte(packets.get(AV_CODEC_ID_AAC)));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void pauseSendsSilenceAndNoEmptyKeyFrame() throws Exception {
        startMp4(1000);
        assertEquals(0, pusher.pause());
        // Long enough for the paused audio to write more than 50 silence packets.
        Thread.sleep(2600);
        assertEquals(0, pusher.resume());
        Thread.sleep(300);
        assertEquals(0, pusher.stop());

        Map<Integer, List<byte[]>> packets = readPackets(mp4, 100000);
        // the stand-in video encoder yields no key frame, so none is resent
        assertEquals(0, packets.get(AV_CODEC_ID_H264).size());
        List<byte[]> audio = packets.get(AV_CODEC_ID_AAC);
        // Counts the packets whose first byte is 0, which are silence written while paused.
        assertTrue(audio.stream().filter(p -> p[0] == 0).count() > 50);
        assertEquals(PATTERN, lastByte(audio));
    }

    @Test
    public void cleanResourceReopensOnResume() throws Exception {
        startMp4(1000);
        // asked for before the pause, so no key frame is resent before the encoder is closed
        assertEquals(0, pusher.cleanResource());
        assertEquals(0, pusher.pause());
        Thread.sleep(1200);
        assertEquals(0, pusher.resume());
        Thread.sleep(500);
        assertEquals(0, pusher.stop());

        // The second surface shows that the video encoder was reopened on resume under the same
        // name.
        assertEquals(Arrays.asList("video 0", "video 0"), surfaces);
        assertEquals(PATTERN, lastByte(readPackets(mp4, 100000).get(AV_CODEC_ID_AAC)));
    }

    @Test
    public void setParametersChangesVideoBitrate() {
        startMp4(0);
        Bundle params = new Bundle();
        params.putInt(PARAMETER_KEY_VIDEO_BITRATE, 2000000);
        pusher.setParameters(params);
        NetQualityInfo info = new NetQualityInfo();
        pusher.getJudgeSendSpeed(info);
        // Only the video rate changes: (2000000 + 64000) / 8 = 258000.
        assertEquals((2000000 + 64000) / 8, info.needSendSpeed);
        assertEquals(0, pusher.stop());
    }

    @Test
    public void sendSpeedIsReportedAndJudged() throws Exception {
        startMp4(0);
        // Lets the first one-second speed window close, so the speed is no longer 0.
        Thread.sleep(1500);
        NetQualityInfo info = new NetQualityInfo();
        assertTrue(pusher.getJudgeSendSpeed(info));
        assertEquals((400000 + 64000) / 8, info.needSendSpeed);
        // the stand-in codec passes PCM through
        assertTrue(info.curSendSpeed > BYTES_PER_SEC / 2 && info.curSendSpeed < BYTES_PER_SEC * 2);
        // Matches because this call falls in the same one-second window and reuses the cached
        // speed.
        assertEquals(info.curSendSpeed * 100 / info.needSendSpeed, pusher.getNetQualityJudge());
        assertEquals(0, pusher.stop());
    }

    @Test
    public void reconnectServerAfterWriteFailure() throws Exception {
        ExecutorService server = Executors.newSingleThreadExecutor();
        // The server listens in the background, so start is retried until the connection succeeds.
        Future<Map<Integer, List<byte[]>>> first = server.submit(() -> readPackets(RTMP_URL, 20));
        addTracks();
        assertEquals(0, pusher.addOutput(OUTPUT_TYPE_RTMP, RTMP_URL, 3000));
        // Retried for up to 5 s, as each attempt fails and cleans up until the listener is up.
        for (int i = 0; i < 50 && pusher.start(listener) < 0; i++) // until the server listens
            Thread.sleep(100);
        assertEquals(20, first.get(10, TimeUnit.SECONDS).get(AV_CODEC_ID_AAC).size());
        // the server has closed, so the audio writes fail
        for (int i = 0; i < 50 && !errors.contains(-3006); i++)
            Thread.sleep(100);
        // The write failure is only reported; the pusher stays started, so reconnectServer is
        // accepted below.
        assertTrue(errors.contains(-3006));

        Future<Map<Integer, List<byte[]>>> second = server.submit(() -> readPackets(RTMP_URL, 20));
        // Retried until the second listener accepts, since a failed reconnect keeps the old
        // writer.
        for (int i = 0; i < 50 && pusher.reconnectServer() < 0; i++)
            Thread.sleep(100);
        assertEquals(20, second.get(10, TimeUnit.SECONDS).get(AV_CODEC_ID_AAC).size());
        assertEquals(0, pusher.stop());
        server.shutdown();
    }

    @Test
    public void callsInTheWrongStateOrWithUnknownIdsAreRefused() {
        assertEquals(-5001, pusher.addVideoTrackInfo("vp8", 320, 240, 25, 400000));
        assertEquals(-5001, pusher.addAudioTrackInfo("line-in", ENCODER_ID_AAC, 44100, 2, 16, 64000));
        // 44000 is missing from the AAC table.
        assertEquals(-5001, pusher.addAudioTrackInfo(AUDIO_SOURCE_ID_MIC, ENCODER_ID_AAC, 44000, 2, 16, 64000));
        assertEquals(-5001, pusher.addOutput(OUTPUT_TYPE_MP4, mp4, 0));
        assertEquals(-5001, pusher.addOutputFile(OUTPUT_TYPE_RTMP, mp4, 0));
        assertEquals(-5001, pusher.addOutput("udp", mp4, 0));
        assertEquals(0, pusher.addOutputFile(OUTPUT_TYPE_MP4, mp4, 0));
        // An output exists but no track does.
        assertEquals(-5001, pusher.start(listener));
        assertEquals(-5001, pusher.pause());
        assertEquals(-5001, pusher.reconnectServer());
        assertEquals(-5001, pusher.getNetQualityJudge());

        addTracks();
        assertEquals(0, pusher.start(listener));
        // A second start and a new track are both refused while running.
        assertEquals(-5001, pusher.start(listener));
        assertEquals(-5001, pusher.addVideoTrackInfo(ENCODER_ID_H265, 320, 240, 25, 400000));
        assertEquals(0, pusher.stop());
        assertEquals(-5001, pusher.stop());
    }

    /**
     * Registers an encoder for this MIME type whose configure throws, so opening that encoder
     * fails.
     */
    private static void failToOpen(String mime) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("refused");
            }
        }));
    }

    @Test
    public void startFailuresAreReportedAndReturned() {
        addTracks();
        // The folder doesn't exist, so the writer's open fails once both encoders open.
        assertEquals(0, pusher.addOutputFile(OUTPUT_TYPE_MP4, folder.getRoot() + "/missing/out.mp4", 0));
        failToOpen(MediaFormat.MIMETYPE_VIDEO_AVC);
        assertEquals(-12003, pusher.start(listener));
        ShadowMediaCodec.clearCodecs();
        failToOpen(MediaFormat.MIMETYPE_AUDIO_AAC);
        assertEquals(-12001, pusher.start(listener));
        ShadowMediaCodec.clearCodecs();
        // Every earlier failed start cleaned up, so this start reaches the writer.
        int ret = pusher.start(listener);
        assertTrue(ret < 0 && ret != -5001);
        // One code per failed start, in order; a video failure stops before the audio opens.
        assertEquals(Arrays.asList(-12003, -12001, ret), errors);
        // No start succeeded, so there is nothing to stop.
        assertEquals(-5001, pusher.stop());
    }
}
