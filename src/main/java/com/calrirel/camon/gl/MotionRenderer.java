package com.calrirel.camon.gl;

import java.nio.ByteBuffer;

/**
 * The difference between each frame and the one before, over a 512 x 512 grid that holds the
 * frame's pixels from its corner (a frame larger than the grid scaled down to fit), as RGBA
 * pixels: alpha marks a pixel whose luma changed strongly, blue one that changed weakly; the
 * grid beyond the frame never changes. It is computed on the CPU, so it gives the same result
 * wherever it runs.
 */
public class MotionRenderer {

    public static final int SIZE = 512;
    private static final int STRONG_CHANGE = 32; // luma levels
    private static final int WEAK_CHANGE = 12;

    private final int[] mColumns = new int[SIZE];
    private final int[] mRows = new int[SIZE];
    private final byte[] mPrevious = new byte[SIZE * SIZE];
    private final byte[] mResult = new byte[SIZE * SIZE * 4];
    private boolean mHasPrevious;

    /** Frames of the given size: each grid pixel samples the frame pixel at its position, or -1. */
    public MotionRenderer(int width, int height) {
        int scale = Math.max(SIZE, Math.max(width, height));
        for (int i = 0; i < SIZE; i++) {
            int pixel = i * scale / SIZE;
            mColumns[i] = pixel < width ? pixel : -1;
            mRows[i] = pixel < height ? pixel * width : -1;
        }
    }

    /** Compares the luma of the NV21 frame with the previous one; the first frame changes nothing. */
    public void detect(byte[] nv21) {
        for (int y = 0, i = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++, i++) {
                int luma = mRows[y] < 0 || mColumns[x] < 0 ? 0 : nv21[mRows[y] + mColumns[x]] & 0xff;
                int change = mHasPrevious ? Math.abs(luma - (mPrevious[i] & 0xff)) : 0;
                mPrevious[i] = (byte) luma;
                mResult[i * 4 + 2] = (byte) (change > WEAK_CHANGE ? 255 : 0);
                mResult[i * 4 + 3] = (byte) (change > STRONG_CHANGE ? 255 : 0);
            }
        }
        mHasPrevious = true;
    }

    /** Copies the last difference into the buffer (512 * 512 * 4 bytes from its start). */
    public void getPixels(ByteBuffer pixels) {
        pixels.clear();
        pixels.put(mResult);
        pixels.clear();
    }

    /** The next frame starts a new comparison. */
    public void release() {
        mHasPrevious = false;
    }
}
