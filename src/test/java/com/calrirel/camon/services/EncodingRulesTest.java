/*
 * Tests three static helpers of StreamService without a running service: an NV21 frame turned into
 * a JPEG, an H.264 byte stream split into frames, and gain applied to 16-bit samples. Each test
 * builds its input by hand and checks the output pixel by pixel or byte by byte.
 */
package com.calrirel.camon.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrirel.camon.media.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {

    @Test
    public void aSnapshotIsAJpegOfTheFramesPicture() throws Exception {
        // NV21 is a full-size luma plane followed by half as many interleaved chroma bytes: 640 *
        // 480 * 3 / 2 = 460800 bytes, 307200 of them luma.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            Arrays.fill(nv21, y * 640, y * 640 + 640, (byte) (y < 240 ? 30 : 220));
        // Chroma 128 is neutral, so the picture is grey: dark above, light below.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(StreamService.jpeg(nv21, 640, 480)));
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        // The low byte of getRGB is blue; the pixel on row 100 must be dark and the one on row 400
        // light.
        assertTrue((image.getRGB(320, 100) & 0xff) < 40);
        assertTrue((image.getRGB(320, 400) & 0xff) > 220);
    }

    @Test
    public void anEncoderOutputBecomesOneFramePerParameterSetAndSlice() {
        byte[] stream = {
                0, 0, 0, 1, 0x09, (byte) 0xf0,                  // access unit delimiter: left out
                0, 0, 0, 1, 0x67, 0x42, 0, 0x1e,                 // SPS
                0, 0, 1, 0x68, (byte) 0xce, 0x38,                // PPS after a 3-byte start code
                0, 0, 0, 1, 0x06, 0x05, 0x01,                    // SEI: left out
                0, 0, 0, 1, 0x65, (byte) 0x88, 0, 0x10,          // IDR slice, with zeros inside
                0, 0, 0, 1, 0x41, (byte) 0x9a};                  // non-IDR slice
        List<VideoFrame> frames = new ArrayList<>();
        // 42 is the timestamp, read back on the last frame.
        StreamService.splitNalUnits(stream, stream.length, 640, 480, 42, frames);

        // Six NAL units go in and four frames come out. The NAL type is the low 5 bits of the byte
        // after each start code, and the delimiter (0x09, type 9) and SEI (0x06, type 6) are
        // dropped.
        assertEquals(4, frames.size());
        assertTrue(frames.get(0).isConfig() && frames.get(1).isConfig());
        assertEquals("sps", frames.get(0).getKey());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}, frames.get(0).getData());
        // The PPS arrived after a 3-byte start code but comes out with a 4-byte one, so each frame
        // starts 0, 0, 0, 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38}, frames.get(1).getData());
        // The 0, 0 inside the IDR slice is not followed by 1, so it is not taken for a start code.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 0, 0x10}, frames.get(2).getData());
        assertFalse(frames.get(2).isConfig());
        assertTrue(frames.get(3).isH264());
        assertEquals(42, frames.get(3).getTimestamp());
        // Length 6 is the 4-byte start code plus the slice's 2 bytes.
        assertEquals(6, frames.get(3).getLength());
    }

    @Test
    public void gainScalesSamplesWithinTheirRangeAndMuteSilencesThem() {
        short[] samples = {1000, -1000, 20000, -20000};
        // Gain 2 over all 4 samples: 1000 and -1000 double, while 40000 and -40000 are clamped to
        // Short.MAX_VALUE and Short.MIN_VALUE.
        StreamService.applyGain(samples, 4, 2);
        assertArrayEquals(new short[] {2000, -2000, Short.MAX_VALUE, Short.MIN_VALUE}, samples);
        // With a count of 2 and gain 0 only the first two samples are zeroed; the clamped pair is
        // left as it was.
        StreamService.applyGain(samples, 2, 0);
        assertEquals(Arrays.toString(new short[] {0, 0, Short.MAX_VALUE, Short.MIN_VALUE}), Arrays.toString(samples));
    }
}
