package com.calrirel.camon.media;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ScreenPictureTest {

    @Test
    public void screenPicturesBecomeNV21FramesWithTheirColours() {
        // 2 x 2 pixels in rows padded to 12 bytes: red, white / black, blue
        byte[] rgba = {
                (byte) 255, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 9, 9, 9, 9,
                0, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, 9, 9, 9, 9};
        byte[] nv21 = new byte[6];
        ScreenCamera.rgbaToNV21(ByteBuffer.wrap(rgba), 12, 4, 2, 2, nv21);
        // luma 82, 235, 16, 41; then V and U of the red top left pixel
        assertArrayEquals(new byte[] {82, (byte) 235, 16, 41, (byte) 240, 90}, nv21);
    }
}
