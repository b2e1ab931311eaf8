/*
 * Muxes H.264 frames and AAC audio into an MPEG transport stream written to the given
 * OutputStream. The constructor immediately writes one PAT and one PMT, then keeps a reusable
 * TransportPacket and continuity counter per elementary PID. Each video call emits its frame at
 * once as one PES split over as many packets as needed. Audio calls wrap each frame in an ADTS
 * header and buffer it, emitting a single PES once enough time has accumulated or on close(),
 * which flushes audio before closing the output.
 */
package com.calrirel.camon.hls;

import com.calrirel.camon.common.WrappedOutputStream;
import com.calrirel.camon.media.ByteArrayInputBitStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class TransportStream implements Closeable {
    private final String TAG = getClass().getSimpleName();

    private final int VIDEO_STREAM_PID = 256;
    private final int AUDIO_STREAM_PID = VIDEO_STREAM_PID+1;
    private final int VIDEO_STREAM_ID = 0xE0;
    private final int AUDIO_STREAM_ID = 0xC0;
    /**
     * Microseconds of audio collected before a PES is emitted.
     */
    private final int AUDIO_FRAME_TIME = 120000;
    /**
     * The PCR is stamped this many microseconds earlier than the video PTS.
     */
    private final int PCR_PTS_DELAY = 1000000;

    private final OutputStream mOutputStream;
    private final byte[] mAudioADTS;
    private final byte[] mVideoAUD;
    private final byte[] mVideoCfg;
    private final TransportPacket mVideoTS;
    private final TransportPacket mAudioTS;
    private final WrappedOutputStream mAudioBuffer;
    private int mPATCnt;
    private int mPMTCnt;
    private int mVideoCC;
    private int mAudioCC;
    private long mAudioStartTime = -1;

    public TransportStream(OutputStream stream, byte[] video_sps, byte[] video_pps, byte[] audio_esmd) throws IOException {
        mOutputStream = stream;
        TransportPacket pat = new TransportPacket(0);

        pat.putProgramSpecificInformation();
        pat.putProgramAssociationTable();
        // Program 1 maps to PID 0x1001, where the PMT packet below is sent.
        pat.putProgram(1, 0x1001);
        pat.fill();
        pat.setContinuityCounter(++mPATCnt);
        mOutputStream.write(pat.toByteArray());

        TransportPacket pmt = new TransportPacket(0x1001);
        pmt.putProgramSpecificInformation();
        // The video PID also carries the PCR; 0x1B is H.264 and 0x0F is AAC in ADTS.
        pmt.putProgramMapTable(1, VIDEO_STREAM_PID);
        pmt.putStream(0x1B, VIDEO_STREAM_PID);
        if(audio_esmd != null) pmt.putStream(0x0F, AUDIO_STREAM_PID);
        pmt.fill();
        pmt.setContinuityCounter(++mPMTCnt);
        mOutputStream.write(pmt.toByteArray());


        // Prepended to every frame; the SPS and PPS copy below is added only on IDR frames.
        mVideoAUD = new byte[] { 0x0, 0x0, 0x0, 0x1, 0x9, 0x30 };
        mVideoCfg = new byte[video_sps.length + video_pps.length];
        System.arraycopy(video_sps, 0, mVideoCfg, 0, video_sps.length);
        System.arraycopy(video_pps, 0, mVideoCfg, video_sps.length, video_pps.length);
        mVideoTS = new TransportPacket(VIDEO_STREAM_PID);

        if(audio_esmd != null) {
            ByteArrayInputBitStream esmdbis = new ByteArrayInputBitStream(audio_esmd);
            // Parses AudioSpecificConfig: a 5-bit object type (only 2 is accepted), a 4-bit
            // frequency index and a 4-bit channel configuration.
            int object = esmdbis.read(5);
            if(object != 2)
                throw new IOException("Unhandled audio object type: " + object);
            int freq = esmdbis.read(4);
            if(freq == 15)
                throw new IOException("Frequency index 15 is forbidden");
            int chan = esmdbis.read(4);

            // Fixed ADTS header bytes. The profile, frequency and channel fields are ORed in
            // below, and the 13-bit frame length is patched per frame.
            mAudioADTS = new byte[] { (byte) 0xFF, (byte) 0xF1, 0x00, 0x00, 0x00, 0x1F, (byte) 0xFC };
            mAudioADTS[2] |= (object-1 << 6) & 0xC0;
            mAudioADTS[2] |= (freq << 2) & 0x3C;
            mAudioADTS[2] |= (chan >> 2) & 0x1;
            mAudioADTS[3] |= (chan << 6) & 0xC0;

            mAudioTS = new TransportPacket(AUDIO_STREAM_PID);
            mAudioBuffer = new WrappedOutputStream();
        }
        else {
            mAudioADTS = null;
            mAudioTS = null;
            mAudioBuffer = null;
        }
    }

    @Override
    public void close() throws IOException {
        flushAudio();
        mOutputStream.close();
    }

    public void putVideoFrame(byte[] s, int o, int l, long time_us) throws IOException {
        // Assumes a 4-byte start code and reads the NAL header after it. Type 5 is an IDR slice
        // and 1 a non-IDR slice; anything else, including too-short input, throws.
        int nalType = (s.length > o+4)? s[o+4] & 0x1F: -1;

        if(nalType == 5) {
            // The packet is fresh or left reset by the previous frame, so remaining is 184 here.
            // The PCR adaptation field (8) and the PES header (14) are subtracted. Example: with
            // 30 config bytes and a 100-byte frame, 184-22-6-30-100 = 26 stuffing bytes, and the
            // whole frame fits in one packet.
            int padding = mVideoTS.getRemaining() - 8 - 6 - 8 - mVideoAUD.length - mVideoCfg.length - l;
            mVideoTS.reset();
            // IDR packets always carry the PCR, with zero stuffing when the frame overflows the
            // packet.
            mVideoTS.putAdaptationField(time_us-PCR_PTS_DELAY, Math.max(padding, 0));
            mVideoTS.putPES(VIDEO_STREAM_ID, time_us, mVideoAUD.length + mVideoCfg.length + l);
            mVideoTS.putPayload(mVideoAUD, 0, mVideoAUD.length);
            mVideoTS.putPayload(mVideoCfg, 0, mVideoCfg.length);
        }
        else if(nalType == 1) {
            int padding = mVideoTS.getRemaining() - 6 - 8 - mVideoAUD.length - l;
            mVideoTS.reset();
            if(padding > 0) mVideoTS.putAdaptationField(padding);
            mVideoTS.putPES(VIDEO_STREAM_ID, time_us, mVideoAUD.length + l);
            mVideoTS.putPayload(mVideoAUD, 0, mVideoAUD.length);
        }
        else throw new IOException("Unhandled NAL type: " + nalType);

        // Each pass fills one packet exactly. When the rest of the frame is shorter than the room,
        // stuffing is inserted first so the payload ends at byte 188.
        for(int nb=l; nb>0;) {
            final int pad_length = mVideoTS.getRemaining() - nb;
            if(pad_length > 0) mVideoTS.putAdaptationField(pad_length);

            final int wr_length = mVideoTS.getRemaining();
            mVideoTS.putPayload(s, o, wr_length);
            // Pre-increment makes each PID start at 1; the setter wraps it mod 16.
            mVideoTS.setContinuityCounter(++mVideoCC);
            mOutputStream.write(mVideoTS.toByteArray());

            o += wr_length;
            nb -= wr_length;

            if(mVideoTS.getRemaining() != 0)
                throw new IOException("Malformed packet");
     
            // Later packets of the same PES are continuations, so the start flag that reset set is
            // cleared.
            mVideoTS.reset();
            mVideoTS.setPayloadStart(false);
        }
    }

    public void putAudioBuffer(byte[] s, int o, int l, long time_us) throws IOException {
        if(mAudioTS == null) return;

        int adts_length = mAudioADTS.length + l;
        // The frame length includes the 7-byte header and is split into 2, 8 and 3 bits. For
        // example, 200 payload bytes give 207, so byte 4 is 25 and the top three bits of byte 5
        // are 111.
        mAudioADTS[3] &= 0xFC; mAudioADTS[3] |= (adts_length >> 11) & 0x03;
        mAudioADTS[4] &= 0x00; mAudioADTS[4] |= (adts_length >> 3) & 0xFF;
        mAudioADTS[5] &= 0x1F; mAudioADTS[5] |= (adts_length << 5) & 0xE0;

        mAudioBuffer.write(mAudioADTS);
        mAudioBuffer.write(s, o, l);
        // -1 marks an empty buffer. The flushed PES carries the time of its first buffered frame
        // as PTS.
        if(mAudioStartTime == -1) { mAudioStartTime = time_us; }
        // The frame that reaches the threshold is already buffered, so it goes into the flushed
        // PES.
        if(time_us - mAudioStartTime >= AUDIO_FRAME_TIME) {
            flushAudio();
            mAudioStartTime = -1;
        }
    }

    private void flushAudio() throws IOException {
        if(mAudioBuffer == null) return;
        final int total_nb = mAudioBuffer.length();
        // Same layout as a non-IDR video packet: a 14-byte PES header and no PCR on this PID.
        final int padding = mAudioTS.getRemaining() - 8 - 6 - total_nb;
        mAudioTS.reset();

        if(padding > 0)
            mAudioTS.putAdaptationField(padding);
        mAudioTS.putPES(AUDIO_STREAM_ID, mAudioStartTime, total_nb);
        // With an empty buffer the loop does not run and no packet is written.
        for(int nb = 0; total_nb - nb > 0;) {
            final int pad_length = mAudioTS.getRemaining() - total_nb + nb;
            if(pad_length > 0) mAudioTS.putAdaptationField(pad_length);

            int wr_length = mAudioTS.getRemaining();
            mAudioTS.putPayload(mAudioBuffer.array(), nb, wr_length);
            mAudioTS.setContinuityCounter(++mAudioCC);
            mOutputStream.write(mAudioTS.toByteArray());

            nb += wr_length;
            if(mAudioTS.getRemaining() != 0)
                throw new IOException("Malformed packet");

            mAudioTS.reset();
            mAudioTS.setPayloadStart(false);
        }
        // Empties the buffer so the next PES starts with the next ADTS frame.
        mAudioBuffer.reset();
    }
}
