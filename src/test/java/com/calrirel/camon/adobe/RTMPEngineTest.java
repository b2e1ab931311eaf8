/*
 * Tests the RTMP client's Adobe challenge login against a server thread in the same process. That
 * server speaks just enough RTMP: the handshake, chunk reassembly, and replies to connect,
 * createStream and publish. It refuses a connect without auth and then one without a response,
 * sending a challenge the second time. It accepts only a response built from user cam, password
 * secret and its fixed salt, challenge and opaque values. Each command name and media type it
 * reassembles goes into a shared list that the test compares afterwards. The test publishes once
 * with the right password, then checks that a wrong or empty password throws IOException and
 * leaves the engine unconnected.
 */
package com.calrirel.camon.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RTMPEngineTest {

    /**
     * An RTMP server that publishes only for user "cam" with password "secret", asking for them
     * with Adobe's challenge; it records the commands and media it receives.
     */
    private static class ChallengingServer extends Thread {
        /**
         * Port 0 picks a free port, which the test reads to build its URI. Closing this socket in
         * tearDown ends the server's use of it.
         */
        final ServerSocket socket = new ServerSocket(0);
        /**
         * The server thread fills this list and the test thread reads it, so it must tolerate
         * access from both threads.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        ChallengingServer() throws IOException {
            // As a daemon, a server thread still blocked in accept cannot keep the JVM running
            // after the tests.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // An IOException from one client ends only that connection, and the loop goes back
                // to accept the next.
                while (true) {
                    try (Socket client = socket.accept()) {
                        serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
                    } catch (IOException e) {
                        // the client left
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }

        private void serve(DataInputStream in, OutputStream out) throws Exception {
            // Handshake: reads the version byte and the 1536-byte C1, answers version 3 with
            // zeroed S1 and S2, then reads C2. No contents are checked.
            in.readFully(new byte[1 + 1536]);
            out.write(3);
            out.write(new byte[1536]);
            out.write(new byte[1536]);
            in.readFully(new byte[1536]);
            // State is kept per chunk stream id. The basic header's low six bits give ids 0 to 63,
            // so arrays of 64 cover every one-byte id.
            int[] length = new int[64], type = new int[64];
            byte[][] message = new byte[64][];
            int[] filled = new int[64];
            while (true) {
                // The top two bits give the header format. Format 0 carries the full 11-byte
                // header, 1 drops the 4-byte stream id for 7 bytes, 2 keeps only the 3-byte
                // timestamp delta, and 3 has no header.
                int basic = in.readUnsignedByte(), format = basic >> 6, csid = basic & 0x3f;
                if (format <= 1) {
                    byte[] header = new byte[format == 0 ? 11 : 7];
                    in.readFully(header);
                    // Bytes 3 to 5 of both long header forms hold the 24-bit big-endian message
                    // length, and byte 6 holds the message type; for example, 00 01 2C gives 300.
                    length[csid] = ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                    type[csid] = header[6];
                    message[csid] = new byte[length[csid]];
                    filled[csid] = 0;
                } else if (format == 2) {
                    // Format 2 reuses the previous length and type of this chunk stream, so only
                    // the timestamp is skipped and a new message begins.
                    in.readFully(new byte[3]);
                    message[csid] = new byte[length[csid]];
                    filled[csid] = 0;
                }
                // A chunk carries at most 128 bytes, so a 300-byte message arrives as 128, 128 and
                // 44. Format 3 chunks keep filling from where the last chunk stopped.
                int chunk = Math.min(128, length[csid] - filled[csid]);
                in.readFully(message[csid], filled[csid], chunk);
                filled[csid] += chunk;
                if (filled[csid] == length[csid])
                    handle(type[csid], message[csid], out);
            }
        }

        /**
         * Type 0x14 is an AMF0 command. Any other type is recorded as media with its number, which
         * is how the video header appears as "media 9".
         */
        private void handle(int type, byte[] payload, OutputStream out) throws IOException {
            if (type != 0x14) {
                received.add("media " + type);
                return;
            }
            AMF0Reader reader = new AMF0Reader(payload);
            // Each AMF0 value starts with a marker byte, which is read and dropped before the
            // command name and before the transaction number.
            reader.nextMarker();
            String command = reader.nextString();
            reader.nextMarker();
            int transaction = (int) reader.nextNumber();
            received.add(command);
            switch (command) {
                case "connect":
                    reader.nextMarker();
                    String app = "";
                    // Reads the connect object's properties until the empty key that ends it. Only
                    // string values are read, and only the one under app is kept.
                    for (String key; !(key = reader.nextKey()).isEmpty(); ) {
                        byte marker = reader.nextMarker();
                        String value = reader.isString(marker) ? reader.nextString() : null;
                        if (key.equals("app"))
                            app = value;
                    }
                    // A null answer accepts with _result and NetConnection.Connect.Success.
                    // Otherwise the reply is _error with Connect.Rejected, and the reason goes in
                    // the description, which is where the client finds the challenge.
                    String answer = answer(app);
                    reply(out, new AMF0().putString(answer == null ? "_result" : "_error").putNumber(transaction).putNull()
                            .startObject().putKey("level").putString(answer == null ? "status" : "error")
                            .putKey("code").putString(answer == null ? "NetConnection.Connect.Success" : "NetConnection.Connect.Rejected")
                            .putKey("description").putString(answer == null ? "Connection succeeded." : answer).endObject());
                    break;
                case "createStream":
                    // Every createStream gets stream id 1.
                    reply(out, new AMF0().putString("_result").putNumber(transaction).putNull().putNumber(1));
                    break;
                case "publish":
                    reply(out, new AMF0().putString("onStatus").putNumber(0).putNull().startObject()
                            .putKey("level").putString("status").putKey("code").putString("NetStream.Publish.Start")
                            .putKey("description").putString("Start publishing").endObject());
                    break;
            }
        }

        /** Null when the application may connect, else the reason it may not. */
        private static String answer(String app) {
            // There are three stages. An app without authmod=adobe is asked for Adobe auth; one
            // with authmod but no response gets the user, salt, challenge and opaque; one with a
            // response has it checked.
            if (!app.contains("authmod=adobe"))
                return "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ";
            if (!app.contains("response="))
                return "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=cam&salt=SALT&challenge=CHAL&opaque=OPAQUE";
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The expected response is built in two steps. First comes base64 of MD5 over
                // user, salt and password. Then comes base64 of MD5 over that value, the opaque
                // value and the client's own challenge, which is read from the app string with
                // RTMPEngine.parameter.
                String salted = Base64.encodeToString(md5.digest("camSALTsecret".getBytes()), Base64.NO_WRAP);
                String client = RTMPEngine.parameter(app, "challenge");
                String expected = Base64.encodeToString(md5.digest((salted + "OPAQUE" + client).getBytes()), Base64.NO_WRAP);
                return app.contains("user=cam") && expected.equals(RTMPEngine.parameter(app, "response"))
                        ? null : "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed";
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** One command message, in chunks of 128 bytes on chunk stream 3. */
        private static void reply(OutputStream out, AMF0 amf0) throws IOException {
            byte[] payload = amf0.array();
            // A format 0 header on chunk stream 3, with a zero timestamp, the 24-bit payload
            // length, type 0x14 and message stream id 0.
            out.write(new byte[] {3, 0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, 0x14, 0, 0, 0, 0});
            for (int offset = 0; offset < payload.length; offset += 128) {
                // 0xc3 is a format 3 header for chunk stream 3, so each following piece of up to
                // 128 bytes continues the same message.
                if (offset > 0)
                    out.write(0xc3);
                out.write(payload, offset, Math.min(128, payload.length - offset));
            }
            out.flush();
        }
    }

    private ChallengingServer server;

    @After
    public void tearDown() throws IOException {
        // The server field is set inside the test, so this relies on the test having created it.
        server.socket.close();
    }

    @Test
    public void theCredentialsAnswerTheServersChallengeAndTheStreamIsPublished() throws Exception {
        server = new ChallengingServer();
        URI uri = new URI("rtmp://127.0.0.1:" + server.socket.getLocalPort() + "/live");

        RTMPEngine engine = new RTMPEngine(uri);
        // The expected commands are two refused connects, the third connect that answers the
        // challenge, the publish commands, one type 9 media message for the video header, and the
        // unpublish commands sent by close.
        engine.connect(uri, "key", "cam", "secret");
        assertTrue(engine.isConnected());
        engine.sendVideoHeader(0, new byte[] {0x67, 0x42, 0, 0x1e}, 4, new byte[] {0x68, 1}, 2);
        engine.close();
        // The server records on its own thread, so this pause lets it read the commands sent at
        // close before the list is compared.
        Thread.sleep(200);
        assertEquals(List.of("connect", "connect", "connect", "releaseStream", "FCPublish", "createStream", "publish",
                "media 9", "FCUnpublish", "deleteStream"), server.received);

        for (String password : new String[] {"wrong", ""}) {
            RTMPEngine refused = new RTMPEngine(uri);
            try {
                // An empty password is paired with an empty user. In both cases connect must throw
                // IOException and leave the engine unconnected.
                refused.connect(uri, "key", password.isEmpty() ? "" : "cam", password);
                fail("published with password '" + password + "'");
            } catch (IOException e) {
                assertFalse(refused.isConnected());
            }
            refused.close();
        }
    }
}
