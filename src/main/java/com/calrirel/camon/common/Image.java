package com.calrirel.camon.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image helpers: account photos and frame brightness.
 */
public final class Image {

    private static final String TAG = Image.class.getSimpleName();

    public interface Callback {
        void onImage(Bitmap image);
    }

    private Image() {
    }

    /**
     * Returns the centre square of the image scaled into a circle of the given size, ringed by a
     * white border of the given width.
     */
    public static Bitmap getCircleImage(Bitmap image, int border, int size) {
        int side = Math.min(image.getWidth(), image.getHeight());
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(image.getWidth() - side) / 2f, -(image.getHeight() - side) / 2f);
        matrix.postScale((float) size / side, (float) size / side);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - border, paint);
        return output;
    }

    /**
     * Loads the image at the URL on a background thread and hands it to the callback there; the
     * callback gets null when the image cannot be read within the timeout.
     */
    public static void fromURL(String url, int timeout, Callback callback) {
        new Thread(() -> {
            Bitmap image = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                try (InputStream input = connection.getInputStream()) {
                    image = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot load the image " + url, e);
            }
            callback.onImage(image);
        }, "Image.fromURL").start();
    }

    /**
     * True when the mean luma of the NV21 frame (its first two thirds) is below the threshold
     * (0-255).
     */
    public static boolean isNV21ImageDark(byte[] nv21, int threshold) {
        int lumaSize = nv21.length * 2 / 3;
        if (lumaSize == 0)
            return false;
        long sum = 0;
        for (int i = 0; i < lumaSize; i++)
            sum += nv21[i] & 0xff;
        return sum / lumaSize < threshold;
    }
}
