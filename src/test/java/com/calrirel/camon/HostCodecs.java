/*
 * Registers host encoders with Robolectric's MediaCodec shadow and a synthetic microphone with its
 * AudioRecord shadow, so recording code runs without device codecs. Video frames are copied into
 * one reused JCodec picture and encoded one at a time. Audio PCM is piped through an ffmpeg child
 * process, and its ADTS output is cut back into raw frames.
 */
package com.calrirel.camon;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Host stand-ins for the device's encoders and microphone: MediaCodec's H.264 encoder is JCodec
 * (pure Java) on semi-planar frames, its AAC encoder is the host's ffmpeg, and the microphone
 * plays a tone in real time.
 */
public final class HostCodecs {

    private HostCodecs() {
    }

    public static void install() {
        // The input buffer holds one 1280×720 semi-planar frame of 1,382,400 bytes, and each
        // output gets 1 MiB.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1 << 20, new H264()));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, new Aac()));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long mSample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A 440 Hz sine at amplitude 8000; mSample carries the phase across reads, so the
                // tone does not jump between buffers.
                for (int i = 0; i < sizeInShorts; i++, mSample++)
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSample / 44100));
                try {
                    // Paces reads like a real microphone: 4410 samples sleep for 100 ms.
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /** One Annex B access unit for each NV12 frame; SPS and PPS come with the key frames. */
    private static class H264 implements ShadowMediaCodec.CodecConfig.Codec {
        private H264Encoder mEncoder;
        private Picture mPicture;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mEncoder = H264Encoder.createH264Encoder();
            // Each configure creates a fresh encoder, and the picture takes the configured size
            // and is reused for every frame.
            mPicture = Picture.create(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] y = mPicture.getPlaneData(0), u = mPicture.getPlaneData(1), v = mPicture.getPlaneData(2);
            // Each 0..255 byte is shifted to the -128..127 range that the JCodec planes store.
            for (int i = 0; i < y.length; i++)
                y[i] = (byte) ((in.get() & 0xff) - 128);
            // The input chroma is interleaved U then V; at 640×480 that is 307200 luma bytes and
            // 76800 pairs, so 460800 bytes are read in all.
            for (int i = 0; i < u.length; i++) {
                u[i] = (byte) ((in.get() & 0xff) - 128);
                v[i] = (byte) ((in.get() & 0xff) - 128);
            }
            out.put(mEncoder.encodeFrame(mPicture, ByteBuffer.allocate(y.length * 3)).getData());
        }
    }

    /**
     * The host's ffmpeg encodes the 44100 Hz mono PCM to ADTS; each output is the next whole raw
     * AAC frame, or nothing while ffmpeg has none ready.
     */
    private static class Aac implements ShadowMediaCodec.CodecConfig.Codec {
        private Process mFfmpeg;
        private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Reconfiguring kills the earlier ffmpeg and drops its buffered output, so output from
            // the two runs never mixes.
            if (mFfmpeg != null)
                mFfmpeg.destroyForcibly();
            mPending.reset();
            try {
                // Reads mono 16-bit little-endian PCM at 44100 Hz on stdin and writes 64 kbit/s
                // AAC as ADTS on stdout, flushing each packet.
                mFfmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "s16le", "-ar", "44100", "-ac", "1",
                        "-i", "pipe:0", "-c:a", "aac", "-b:a", "64k", "-f", "adts", "-flush_packets", "1", "pipe:1")
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (IOException e) {
                throw new IllegalStateException("ffmpeg is needed for AAC", e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(mFfmpeg::destroyForcibly));
        }

        @Override
        public synchronized void process(ByteBuffer in, ByteBuffer out) {
            try {
                OutputStream pcm = mFfmpeg.getOutputStream();
                byte[] samples = new byte[in.remaining()];
                in.get(samples);
                pcm.write(samples);
                pcm.flush();
                InputStream adts = mFfmpeg.getInputStream();
                byte[] buffer = new byte[8192];
                // Only bytes ffmpeg has already written are read, so the call never blocks; early
                // calls may find nothing.
                while (adts.available() > 0)
                    mPending.write(buffer, 0, adts.read(buffer));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] pending = mPending.toByteArray();
            if (pending.length < 7)
                return;
            // The lowest bit of byte 1 is protection_absent: when set there is no CRC and the
            // header is 7 bytes, otherwise it is 9.
            int headerLength = (pending[1] & 1) == 1 ? 7 : 9;
            // The 13-bit frame length, which includes the header, spans bytes 3 to 5; bytes 0x00,
            // 0x2E and 0x3F give 0 + 368 + 1 = 369.
            int frameLength = ((pending[3] & 3) << 11) | ((pending[4] & 0xff) << 3) | ((pending[5] & 0xff) >> 5);
            if (pending.length < frameLength)
                return;
            // Only the raw AAC payload is emitted, one frame per call; anything after it stays
            // pending for the next call.
            out.put(pending, headerLength, frameLength - headerLength);
            mPending.reset();
            mPending.write(pending, frameLength, pending.length - frameLength);
        }
    }
}
