/*
 * Assembles one 188-byte MPEG transport stream packet in the inherited byte buffer. Fields are
 * appended in stream order through write(), and header bits are patched directly in buf. The
 * constructor lays down the 4-byte header. Callers then append either an adaptation field, a PES
 * header and payload, or a PSI section built from a table call followed by entry calls. reset()
 * rewinds to just after the header, so one instance can be reused for successive packets of the
 * same PID.
 */
package com.calrirel.camon.hls;

import com.calrirel.camon.common.CRC32Mpeg2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TransportPacket extends ByteArrayOutputStream {
    private final String TAG = getClass().getSimpleName();

    private static final int TS_PACKET_SIZE = 188;
    private final int payload_offset;
    private int psi_data_offset;
    private int psi_length_offset;
    private int psi_section_length;
    private int crc_offset;
    
    public TransportPacket(int pid) {
        super(TS_PACKET_SIZE);
        
        //transport header
        write(0x47);
        // 0x40 sets payload_unit_start; only the low 13 bits of pid are kept, 5 in this byte and 8
        // in the next.
        write(0x40 | (pid >> 8 & 0x1F));
        write(pid & 0xFF);
        // Adaptation field control starts as payload only, with continuity counter 0.
        write(0x10);

        // Always 4; reset() rewinds to here so the header survives reuse.
        payload_offset = count;
    }

    public void setPayloadStart(boolean psf) {
        if(psf) { buf[1] |= 0x40; }
        else { buf[1] &= 0xBF; }
    }

    public void setContinuityCounter(int cc) {
        buf[3] &= 0xF0;
        // Only the low 4 bits are kept, so callers can pass an ever-growing counter and it wraps
        // at 16.
        buf[3] |= (cc & 0xF);
    }

    public void fill() {
        while(count < TS_PACKET_SIZE) write(0xFF);
    }

    @Override
    public void reset() {
        count = payload_offset;
        psi_data_offset = 0;
        psi_length_offset = 0;
        crc_offset = 0;
        psi_section_length = 0;

        // Each reused packet starts a new unit and carries payload only; callers clear the start
        // flag themselves for continuation packets.
        buf[1] |= 0x40;
        buf[3] &= 0xCF;
        buf[3] |= 0x10;
    }

    public int getRemaining() {
        return TS_PACKET_SIZE - count;
    }

    /**
     * Writes length+8 bytes: the length byte, a flags byte marking random access and PCR present,
     * six PCR bytes, and length stuffing bytes. Callers subtract 8 for this reason.
     */
    public void putAdaptationField(long pcr_pts_us, int length) {
        buf[3] &= 0xCF;
        buf[3] |= 0x30;

        length += 7;
        write(length & 0xFF);
        write(0x50);

        // PCR base ticks at 90 kHz (33 bits) and the extension at 27 MHz modulo 300. For example,
        // 1 s gives base 90000 and extension 0.
        long pcr_pts = pcr_pts_us * 9 / 100 % (1L << 33);
        long pcr_pts_ext = pcr_pts_us * 27 % 300;
        write((byte)((pcr_pts >> 25) & 0xFF));
        write((byte)((pcr_pts >> 17) & 0xFF));
        write((byte)((pcr_pts >> 9) & 0xFF));
        write((byte)((pcr_pts >> 1) & 0xFF));
        // The last base bit goes on top, then six reserved one bits, then the ninth bit of the
        // extension.
        write((byte)(0x7E | (pcr_pts << 7 & 0x80) | (pcr_pts_ext >> 8 & 0x1)));
        write((byte)(pcr_pts_ext & 0xFF));

        for(int i=0; i<length-7; i++) write(0xFF);
    }

    /**
     * Writes exactly length bytes with no PCR. For 3 it writes 2, a zero flags byte and one 0xFF;
     * for 1 it writes only a zero length byte.
     */
    public void putAdaptationField(int length) throws IOException {
        buf[3] &= 0xCF;
        buf[3] |= 0x30;

        length--;
        write(length & 0xFF);
        if(length > 0) {
            write(0);
            for(int i=0; i<length-1; i++) write(0xFF);
        }
    }

    /**
     * Always writes 14 bytes, 6 fixed and 8 after the length field, which is why PES_packet_length
     * is 8+length and callers subtract 6 and 8.
     */
    public void putPES(int pes_sid, long pts_us, int length) {
        write(0);
        write(0);
        write(1);
        write(pes_sid & 0xFF);
        write((8+length) >> 8 & 0xFF);
        write((8+length) & 0xFF);

        write(0x80);
        write(0x80);
        write(5);

        long pts = pts_us * 9 / 100 % (1L << 33);
        // After the 0010 prefix, the PTS is split into 3, 15 and 15 bits, each group followed by a
        // marker bit.
        write((byte)(0x20 | (pts >> 29) & 0xE | 1));
        write((byte)((pts >> 22) & 0xFF));
        write((byte)((pts >> 14) & 0xFE | 1));
        write((byte)((pts >> 7) & 0xFF));
        write((byte)((pts << 1) & 0xFE | 1) );
    }

    public void putPayload(byte[] s, int o, int l) {
        write(s, o, l);
    }

    public void putProgramSpecificInformation() {
        write(0);
        // The zero pointer_field comes first; the CRC range is measured from the table_id that
        // follows it.
        psi_data_offset = count;
    }

    public void putProgramAssociationTable() {
        //table_id
        write(0);
        //section_length
        psi_section_length = 9;
        // Section length counts the 5 bytes after it plus the 4-byte CRC; entry methods grow it
        // and patch these two bytes in place.
        psi_length_offset = count;
        write(0xB0 | ((psi_section_length >> 8) & 0xF));
        write(psi_section_length & 0xFF);
        //transport_stream_id
        write(0);
        write(1);
        //version_number
        write(0xC1);
        //section_number
        write(0);
        //last_section_number
        write(0);
        // The CRC is written now so the section is complete even without entries; crc_offset lets
        // the next entry overwrite it.
        crc_offset = count;
        putCRC();
    }

    /**
     * Must follow putProgramAssociationTable. It grows section_length by the 4-byte entry, rewinds
     * over the old CRC, appends the entry and recomputes the CRC.
     */
    public void putProgram(int program_number, int pid) {
        psi_section_length += 4;
        buf[psi_length_offset] &= 0xF0;
        buf[psi_length_offset] |= ((psi_section_length >> 8) & 0xF);
        buf[psi_length_offset+1] = (byte)(psi_section_length & 0xFF);
        count = crc_offset;

        //program_number
        write(program_number >> 8 & 0xFF);
        write(program_number & 0xFF);
        //program_map_PID
        write(0xE0 | (pid >> 8 & 0x1F));
        write(pid & 0xFF);

        crc_offset = count;
        putCRC();
    }

    public void putProgramMapTable(int program_number, int pid) {
        //table_id
        write(0x2);
        //section_length
        psi_section_length = 13;
        // 13 covers the 9 bytes through program_info_length plus the CRC.
        psi_length_offset = count;
        write(0xB0 | ((psi_section_length >> 8) & 0xF));
        write(psi_section_length & 0xFF);
        //program_number
        write(program_number >> 8 & 0xFF);
        write(program_number & 0xFF);
        //version_number
        write(0xC1);
        //section_number
        write(0);
        //last_section_number
        write(0);
        //PCR_PID
        write(0xE0 | (pid >> 8 & 0x1F));
        write(pid & 0xFF);
        //program_info_length
        write(0xF0);
        write(0);

        crc_offset = count;
        putCRC();
    }

    /**
     * Must follow putProgramMapTable; uses the same rewind-and-recompute scheme as putProgram,
     * with a 5-byte entry.
     */
    public void putStream(int type, int pid) {
        psi_section_length += 5;
        buf[psi_length_offset] &= 0xF0;
        buf[psi_length_offset] |= ((psi_section_length >> 8) & 0xF);
        buf[psi_length_offset+1] = (byte)(psi_section_length & 0xFF);
        count = crc_offset;

        //stream_type
        write(type & 0xFF);
        //elementary_PID
        write(0xE0 | (pid >> 8 & 0x1F));
        write(pid & 0xFF);
        //ES_info_length
        write(0xF0);
        write(0);

        crc_offset = count;
        putCRC();
    }

    private void putCRC() {
        // The CRC covers table_id and the two length bytes, plus the section minus its CRC. With
        // one program the PAT section length is 13, so 12 bytes are covered.
        int crc = CRC32Mpeg2.Compute(buf, psi_data_offset, psi_section_length + 3 - 4);
        write((crc >> 24) & 0xFF);
        write((crc >> 16) & 0xFF);
        write((crc >> 8) & 0xFF);
        write(crc & 0xFF);
    }
}
