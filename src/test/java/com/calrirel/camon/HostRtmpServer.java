/*
 * Starts an RTMP server for tests as a separate process. The server's configuration, log, pid file
 * and recordings all go in a fresh temporary directory. The constructor picks a port, writes the
 * configuration, launches the process and pauses for half a second. After that, url gives the
 * address clients publish to, and probe reports on one stream's recording. Close kills the process
 * and deletes the directory's files and then the directory.
 */
package com.calrirel.camon;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An RTMP server on loopback: Debian's nginx with its RTMP module, recording each stream published
 * to rtmp://127.0.0.1:port/live as name.flv, which ffprobe then describes.
 */
public final class HostRtmpServer implements AutoCloseable {

    public final int port;
    private final File mDirectory;
    private final Process mNginx;

    public HostRtmpServer() throws IOException, InterruptedException {
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // that the server process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mDirectory = Files.createTempDirectory("rtmp").toFile();
        File conf = new File(mDirectory, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\n"
                + "error_log " + mDirectory + "/error.log info;\npid " + mDirectory + "/nginx.pid;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live {\n"
                + "  live on; record all; record_path " + mDirectory + "; record_unique off; } } }\n")
                .getBytes(StandardCharsets.UTF_8));
        // The -p option makes the temporary directory the server's prefix, and the server's output
        // and errors are shown in the test's own output.
        mNginx = new ProcessBuilder("nginx", "-c", conf.getPath(), "-p", mDirectory.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        // Nothing checks that the server is listening; the fixed pause gives it time to bind
        // before a test connects.
        Thread.sleep(500);
    }

    public String url() {
        return "rtmp://127.0.0.1:" + port + "/live";
    }

    /** What ffprobe reads in the recording of the stream: "codec,type" per line. */
    public String probe(String name) throws IOException, InterruptedException {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type",
                "-of", "csv=p=0", new File(mDirectory, name + ".flv").getPath()).redirectErrorStream(true).start();
        // All output is read before waitFor so ffprobe cannot block on a full pipe. Because error
        // output is merged, an ffprobe error message comes back in place of the stream lines.
        String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        ffprobe.waitFor();
        return out;
    }

    @Override
    public void close() {
        mNginx.destroyForcibly();
        // Only the files directly in the directory are deleted; the directory itself is removed
        // after them.
        for (File file : mDirectory.listFiles())
            file.delete();
        mDirectory.delete();
    }
}
