/*
 * Tests Image.fromURL and getCircleImage against a loopback HTTP server that serves one 96 x 64
 * PNG. The load helper waits at most five seconds for the callback, so a callback that never comes
 * fails the test with a timeout instead of hanging it. A path the server has no context for must
 * give a null bitmap. The loaded photo is then cut into a 48 x 48 circle.
 */
package com.calrirel.camon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    private static Bitmap load(String url) throws Exception {
        CompletableFuture<Bitmap> loaded = new CompletableFuture<>();
        Image.fromURL(url, 2000, loaded::complete);
        return loaded.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theAccountPhotoLoadsInTheBackgroundAndBecomesACircleOfTheGivenSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black RGB image is enough, since only the decoded size is checked.
        ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Bitmap photo = load(base + "/photo.png");
            assertEquals(96, photo.getWidth());
            assertEquals(64, photo.getHeight());
            // No context matches this path, so the server answers 404 and the callback must
            // receive null.
            assertNull("a missing photo gives none", load(base + "/missing.png"));

            // The result is square at the last size given, whatever the source's 96 x 64 shape.
            Bitmap circle = Image.getCircleImage(photo, 2, 48);
            assertEquals(48, circle.getWidth());
            assertEquals(48, circle.getHeight());
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it bound.
            server.stop(0);
        }
    }
}
