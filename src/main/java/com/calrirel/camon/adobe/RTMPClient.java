/*
 * Implements the client side of an RTMP or RTMPS session for publishing live H.264 video and AAC
 * audio to a media server over a TCP or TLS socket. The constructor connects, runs the handshake
 * and then starts a background thread that reassembles incoming chunks into messages, answers
 * protocol control messages and passes command results to a StreamCallback. Callers then send
 * commands (connect, createStream, publish and the rest) and FLV-wrapped media, which the
 * synchronized send path splits into chunks. Byte counters shared by both threads drive
 * acknowledgements and a drop-frames bandwidth check, and a main-looper Handler closes the socket
 * when a write blocks too long.
 */
package com.calrirel.camon.adobe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calrirel.camon.common.WrappedOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Hashtable;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RTMPClient implements Closeable {
    private static final byte RTMP_VERSION = 0x03;
    private static final int RTMP_DEFAULT_PORT = 1935;

    /**
     * Extra bytes added whenever the per-thread FLV buffer is grown, so that slightly larger later
     * frames reuse the same array.
     */
    private static final int BUFFER_EXTRA_SIZE = 512;

    /**
     * Initial chunk size for both directions, kept until the server sends Set Chunk Size; it is
     * also the largest initial capacity of a reassembly buffer.
     */
    private static final int RTMP_DEFAULT_CHUNK_SIZE = 128;

    /**
     * Timeouts in milliseconds: connect and read bound socket setup and the handshake, while write
     * is enforced by TimeoutHandler rather than by the socket.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final int WRITE_TIMEOUT = 5000;

    /**
     * Receives server commands and user control events from the receive thread, and onClose once
     * when that thread ends.
     */
    public interface StreamCallback {
        void onCommand(RTMPClient instance, String name, int transactionId, String code, String level, String description);
        void onClose();
    }

    private final String TAG = getClass().getSimpleName();

    private final Socket mSocket;
    private final InetAddress mHostAddress;
    private final BufferedInputStream mInputStream;
    private final OutputStream mOutputStream;
    private final StreamCallback mCallback;

    private final Random mRandom;
    /**
     * Messages being reassembled, keyed by chunk stream id; the entry for a chunk stream is the
     * template that later compressed headers on that chunk stream build on.
     */
    private final Hashtable<Integer, RTMPMessage> mMessages;
    /**
     * Per-thread scratch buffer for FLV tags; each sendVideo or sendAudio method builds the tag
     * and reads it back on the calling thread, so concurrent senders never share an array.
     */
    private final ThreadLocal<byte[]> mFlvBuffer;
    /**
     * Reused staging buffer for one outgoing chunk; it is only touched inside the synchronized
     * send, which keeps chunk assembly from mixing between threads.
     */
    private final WrappedOutputStream mMessageStream;
    /**
     * Posts to the main looper, so a socket close can fire while a sender thread is blocked in
     * write.
     */
    private final TimeoutHandler mTimeoutHandler;

    private volatile String mUserAgent;
    /**
     * Acknowledgement window announced by the server; 0 until received, which disables sending
     * acknowledgements.
     */
    private volatile int mServerWindowSize;
    private volatile int mClientWindowSize;
    /**
     * Total bytes read from the socket and the count reported in the last Acknowledgement; their
     * difference decides when the next one is sent.
     */
    private volatile int mReadBytes;
    private volatile int mAckReadBytes;
    /**
     * Total bytes written and the last count the server acknowledged; their difference is compared
     * with mClientWindowSize to drop frames.
     */
    private volatile int mSentBytes;
    private volatile int mAckSentBytes;
    /**
     * Chunk sizes for reading and writing; the server one changes on Set Chunk Size, and both
     * start at 128.
     */
    private volatile int mServerChunkSize;
    private volatile int mClientChunkSize;

    /**
     * Opens the connection and completes the handshake before returning, so a constructed client
     * is ready for connect(); an unsupported scheme, failed connect, failed hostname check or
     * failed handshake throws IOException.
     */
    public RTMPClient(URI uri, StreamCallback callback) throws IOException {
        mCallback = callback;

        mRandom = new Random();
        mMessages = new Hashtable<>();
        mFlvBuffer = new ThreadLocal<>();
        mMessageStream = new WrappedOutputStream();
        mTimeoutHandler = new TimeoutHandler(Looper.getMainLooper());

        String protocol = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = RTMP_DEFAULT_PORT;
        }

        // initialize the socket to connect to the host according to connection protocol
        switch (protocol) {
            case "rtmp":
                mSocket = new Socket();
                mSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                break;
            case "rtmps":
                // For rtmps, getSession runs the TLS handshake if it has not happened, and the
                // peer certificate is then matched against the host from the URI with the platform
                // default verifier.
                mSocket = SSLSocketFactory.getDefault().createSocket();
                mSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession session = ((SSLSocket) mSocket).getSession();
                if (!hostnameVerifier.verify(host, session)) {
                    mSocket.close();
                    throw new SSLHandshakeException("Expected " + host + ", found " + session.getPeerPrincipal());
                }
                break;
            default:
                throw new IOException("unsupported protocol: " + protocol);
        }

        // disable the Nagle algorithm
        mSocket.setTcpNoDelay(true);

        // initialize the input/output stream and host address of the socket
        mInputStream = new BufferedInputStream(mSocket.getInputStream());
        mOutputStream = mSocket.getOutputStream();
        mHostAddress = mSocket.getInetAddress();

        // Both directions start at the default chunk size until Set Chunk Size changes the server
        // side.
        mServerChunkSize = RTMP_DEFAULT_CHUNK_SIZE;
        mClientChunkSize = RTMP_DEFAULT_CHUNK_SIZE;

        // start the protocol handshake; a failed one closes the socket
        try {
            // The handshake runs on the constructing thread with the 5 second read timeout; the
            // receive thread starts only after it succeeds, so no chunk reading overlaps it.
            doHandshake();
        } catch (IOException e) {
            mSocket.close();
            throw e;
        }

        // start to receive message from the server
        new Thread(this::doReceive).start();
    }

    @Override
    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "unexpected exception while closing the socket", e);
        }
    }

    public InetAddress getInetAddress() {
        return mHostAddress;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Performs the plain RTMP handshake: C0 (version 3) and C1 (1536 bytes), then S0 and S1, then
     * C2 built from S1, then S2, which is read into s1 and not checked.
     */
    private void doHandshake() throws IOException {
        byte[] c0 = new byte[1];
        byte[] s0 = new byte[1];
        byte[] c1 = new byte[1536];
        byte[] s1 = new byte[1536];

        // Bounds each handshake read to 5 seconds; doReceive later removes this limit.
        mSocket.setSoTimeout(READ_TIMEOUT);

        // send C0 and C1
        c0[0] = RTMP_VERSION;
        write(c0);
        // C1 carries the low 32 bits of the current millisecond clock big-endian in bytes 0 to 3,
        // four zero bytes, and random bytes in the rest.
        long time = System.currentTimeMillis();
        mRandom.nextBytes(c1);
        c1[0] = (byte) (time >> 24);
        c1[1] = (byte) (time >> 16);
        c1[2] = (byte) (time >> 8);
        c1[3] = (byte) (time >> 0);
        c1[4] = 0;
        c1[5] = 0;
        c1[6] = 0;
        c1[7] = 0;
        write(c1);

        // receive S0 and S1
        read(s0, 1);
        read(s1, 1536);

        // send C2 (S1 with the current time)
        time = System.currentTimeMillis();
        // C2 echoes S1 but overwrites bytes 4 to 7 with the current time, again as the low 32 bits
        // big-endian.
        s1[4] = (byte) (time >> 24);
        s1[5] = (byte) (time >> 16);
        s1[6] = (byte) (time >> 8);
        s1[7] = (byte) (time >> 0);
        write(s1);

        // receive S2
        read(s1, 1536);
    }

    /**
     * Body of the receive thread: reads chunks until the socket fails or the thread is
     * interrupted, sending an Acknowledgement whenever enough unacknowledged bytes have arrived,
     * then reports onClose and closes the socket.
     */
    private void doReceive() {
        Log.d(TAG, "start handling " + mSocket.toString());

        try {
            // Removes the handshake read timeout so the thread can wait indefinitely for server
            // messages; it ends only when the socket closes or fails.
            mSocket.setSoTimeout(0);

            // Acknowledges once more than a quarter of the server window is unacknowledged; for a
            // window of 2500000, an Acknowledgement goes out after 625001 bytes beyond the last
            // one.
            while (!Thread.currentThread().isInterrupted()) {
                // get the next rtmp message from received chunks
                nextChunk();

                // send acknowledgment to the server when a quarter of the window size is reached
                if (mServerWindowSize > 0 && mReadBytes - mAckReadBytes > mServerWindowSize / 4)
                    acknowledgement();
            }
        } catch (SocketException | SocketTimeoutException e) {
            // Closing the socket from close() or from TimeoutHandler lands here as a
            // SocketException, as does end of stream from read().
            Log.v(TAG, "socket closed");
        } catch (Exception e) {
            Log.e(TAG, "unexpected exception while handling " + mSocket, e);
        } finally {
            Log.d(TAG, "stop handling " + mSocket);

            // notify and close the socket
            if (mCallback != null)
                mCallback.onClose();
            close();
        }
    }

    /**
     * Reads one chunk: the basic header, the message header in one of four formats, and up to one
     * server chunk of payload, then parses the message once its payload is complete.
     */
    private void nextChunk() throws IOException {
        // get the next chunk from the stream
        byte basic = read();
        // The top two bits of the first byte are the header format and the low six bits the chunk
        // stream id; ids 0 and 1 mean the id continues in one or two more bytes.
        int format = (basic & 0xff) >> 6, streamID = basic & 0x3f;
        switch (streamID) {
            // One extra byte holds the id minus 64, so a byte of 10 gives chunk stream 74.
            case 0: streamID = (read() & 0xff) + 64; break;
            // Two extra bytes hold the id minus 64 with the low byte first, so bytes 0x10, 0x01
            // give 0x0110 + 64 = 336.
            case 1: streamID = ((read() & 0xff) + ((read() & 0xff) << 8)) + 64; break;
        }

        RTMPMessage message;
        byte[] header;
        int delta, length, typeID, messageStreamID;
        switch (format) {
            case 0:
                // Format 0 is the full 11-byte header: 24-bit timestamp, 24-bit length, type, and
                // a little-endian 32-bit message stream id; it always starts a new message for
                // this chunk stream.
                header = new byte[11];
                read(header, header.length);
                delta = ((header[0x00] & 0xff) << 16) + ((header[0x01] & 0xff) << 8) + (header[0x02] & 0xff);
                length = ((header[0x03] & 0xff) << 16) + ((header[0x04] & 0xff) << 8) + (header[0x05] & 0xff);
                typeID = header[0x06];
                messageStreamID = ((header[0x0a] & 0xff) << 24) + ((header[0x09] & 0xff) << 16) + ((header[0x08] & 0xff) << 8) + (header[0x07] & 0xff);
                // A 24-bit field of 0xffffff means the real value follows as a 4-byte big-endian
                // extended timestamp.
                if (delta == 0xffffff) {
                    header = new byte[4];
                    read(header, header.length);
                    delta = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
                }
                // create and put the rtmp message in the queue
                mMessages.put(streamID, message = new RTMPMessage(messageStreamID, typeID, delta, length));
                break;
            // Format 1 omits the message stream id and gives a timestamp delta, so the new message
            // takes the stream id from the previous message and adds the delta to its time.
            case 1:
                header = new byte[7];
                read(header, header.length);
                delta = ((header[0x00] & 0xff) << 16) + ((header[0x01] & 0xff) << 8) + (header[0x02] & 0xff);
                length = ((header[0x03] & 0xff) << 16) + ((header[0x04] & 0xff) << 8) + (header[0x05] & 0xff);
                typeID = header[0x06];
                if (delta == 0xffffff) {
                    header = new byte[4];
                    read(header, header.length);
                    delta = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
                }
                // get the corresponding rtmp message from the queue
                message = mMessages.get(streamID);
                // A compressed header needs an earlier message on the same chunk stream to build
                // on; without one the stream cannot be decoded and the receive loop ends.
                if (message == null) throw new IOException("type 1 header does not apply");
                // create and put the rtmp message in the queue
                mMessages.put(streamID, message = new RTMPMessage(message.streamID(), typeID, message.time() + delta, delta, length));
                break;
            // Format 2 gives only a timestamp delta; type and length are copied from the previous
            // message on this chunk stream.
            case 2:
                header = new byte[3];
                read(header, header.length);
                delta = ((header[0] & 0xff) << 16) + ((header[1] & 0xff) << 8) + (header[2] & 0xff);
                if (delta == 0xffffff) {
                    header = new byte[4];
                    read(header, header.length);
                    delta = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
                }
                // get the corresponding rtmp message from the queue
                message = mMessages.get(streamID);
                if (message == null) throw new IOException("type 2 header does not apply");
                // create and put the rtmp message in the queue
                mMessages.put(streamID, message = new RTMPMessage(message.streamID(), message.typeID(), message.time() + delta, delta, message.length()));
                break;
            // Format 3 has no message header: it continues the current message if its payload is
            // incomplete, and otherwise starts a new message with the same header values.
            case 3:
                // get the corresponding rtmp message from the queue
                message = mMessages.get(streamID);
                if (message == null) throw new IOException("type 3 header does not apply");
                // create and put the rtmp message in the queue
                if (message.size() == message.length()) {
                    if (message.delta() > 0) {
                        mMessages.put(streamID, message = new RTMPMessage(message.streamID(), message.typeID(), message.time() + message.delta(), message.delta(), message.length()));
                    } else {
                        mMessages.put(streamID, message = new RTMPMessage(message.streamID(), message.typeID(), message.time() + message.time(), message.time(), message.length()));
                    }
                }
                break;
            default:
                throw new IOException("unexpected format type: " + format);
        }

        // fill the chunk payload
        if (message.size() < message.length()) {
            // Each chunk carries at most the server chunk size of payload; a 300-byte message with
            // a 128-byte chunk size arrives as 128, 128 and 44 bytes over three chunks.
            int size = Math.min((message.length() - message.size()), mServerChunkSize);
            byte[] data = new byte[size];
            read(data, data.length);
            message.write(data);
        }

        // A message is parsed only once all length bytes are collected; a zero-length message is
        // parsed at once.
        if (message.size() == message.length()) {
            parseMessage(message);
        }
    }

    /**
     * Dispatches a complete message by its RTMP type id to the protocol control handlers (types 1
     * to 6) or the AMF0 command handler (0x14); other types, including media, are logged and
     * ignored.
     */
    private void parseMessage(RTMPMessage message) throws IOException {
        byte[] payload = message.toByteArray();

        switch (message.typeID()) {
            case 0x01:
                handleSetChunkSize(payload);
                break;
            case 0x02:
                handleAbortMessage(payload);
                break;
            case 0x03:
                handleAcknowledgement(payload);
                break;
            case 0x04:
                handleUserControlMessage(payload);
                break;
            case 0x05:
                handleWindowAcknowledgementSize(payload);
                break;
            case 0x06:
                handleSetPeerBandwidth(payload);
                break;
            case 0x14:
                handleCommandMessage(payload);
                break;
            default:
                Log.w(TAG, "unhandled command message type " + message.typeID());
                break;
        }
    }

    /**
     * Applies the server's new chunk size to all later reads in nextChunk; the top bit is masked
     * off, and a value below 1 throws and ends the receive loop.
     */
    private void handleSetChunkSize(byte[] payload) throws IOException {
        int chunkSize = ((payload[0] & 0x7f) << 24) + ((payload[1] & 0xff) << 16) + ((payload[2] & 0xff) << 8) + (payload[3] & 0xff);
        if (chunkSize < 1) throw new IOException("invalid chunk size: " + chunkSize);
        mServerChunkSize = chunkSize;

        Log.d(TAG, "< Set Chunk Size (" + mServerChunkSize + ")");
    }

    /**
     * Drops the partly received message on the given chunk stream, so the next chunk there must
     * begin with a format 0 header.
     */
    private void handleAbortMessage(byte[] payload) throws IOException {
        int streamID = ((payload[0] & 0xff) << 24) + ((payload[1] & 0xff) << 16) + ((payload[2] & 0xff) << 8) + (payload[3] & 0xff);

        Log.d(TAG, "< Abort Message (" + streamID + ")");

        if (mMessages.remove(streamID) == null)
            Log.w(TAG, "  the message is not in the queue");
    }

    /**
     * Records how many bytes the server reports receiving; sendVideoData and sendAudioData
     * subtract it from mSentBytes to measure unacknowledged data.
     */
    private void handleAcknowledgement(byte[] payload) throws IOException {
        mAckSentBytes = ((payload[0] & 0xff) << 24) + ((payload[1] & 0xff) << 16) + ((payload[2] & 0xff) << 8) + (payload[3] & 0xff);

        Log.d(TAG, "< Acknowledgement (" + mAckSentBytes + ")");
    }

    /**
     * Setting this to a nonzero value enables the acknowledgement check in doReceive.
     */
    private void handleWindowAcknowledgementSize(byte[] payload) throws IOException {
        mServerWindowSize = ((payload[0] & 0xff) << 24) + ((payload[1] & 0xff) << 16) + ((payload[2] & 0xff) << 8) + (payload[3] & 0xff);

        Log.d(TAG, "< Window Acknowledgement Size (" + mServerWindowSize + ")");
    }

    /**
     * Reads the window size (top bit masked) and the limit type byte; the limit type is only
     * logged.
     */
    private void handleSetPeerBandwidth(byte[] payload) throws IOException {
        int windowSize = ((payload[0] & 0x7f) << 24) + ((payload[1] & 0xff) << 16) + ((payload[2] & 0xff) << 8) + (payload[3] & 0xff);
        int limitType = payload[4];

        Log.d(TAG, "< Set Peer Bandwidth (" + windowSize + ", " + limitType + ")");

        // set the windows size and send a window acknowledgement size message
        mClientWindowSize = windowSize;
        // Announces the server's window size back as our Window Acknowledgement Size before the
        // local limit is changed.
        windowAcknowledgementSize();
        // The drop-frames limit is then set to twice the announced window, so 5000000 lets up to
        // 10000000 unacknowledged bytes go out before frames are dropped.
        mClientWindowSize = windowSize << 1;
    }

    /**
     * Reads the 16-bit big-endian event type; event 0 is reported to the callback as StreamBegin
     * with the stream id in the transactionId slot, and event 6 is answered with a PingResponse.
     */
    private void handleUserControlMessage(byte[] payload) throws IOException {
        int eventType = ((payload[0] & 0xff) << 8) + (payload[1] & 0xff);

        switch (eventType) {
            case 0:
                int streamId = ((payload[2] & 0x7f) << 24) + ((payload[3] & 0xff) << 16) + ((payload[4] & 0xff) << 8) + (payload[5] & 0xff);
                Log.d(TAG, "< StreamBegin (" + streamId + ")");
                if (mCallback != null) {
                    mCallback.onCommand(this, "StreamBegin", streamId, null, null, null);
                }
                break;
            case 6:
                int serverTime = ((payload[2] & 0x7f) << 24) + ((payload[3] & 0xff) << 16) + ((payload[4] & 0xff) << 8) + (payload[5] & 0xff);
                Log.d(TAG, "< PingRequest (" + serverTime + ")");
                // Echoes the server's 4-byte timestamp back with event 7; the top bit was masked
                // when reading it.
                pingResponse(serverTime);
                break;
            default:
                Log.w(TAG, "unhandled event type " + eventType);
                break;
        }
    }

    /**
     * Decodes an AMF0 command as a command name string, a transaction id number, an optional
     * command object and an optional response value, then stores fmsVer and reports code, level
     * and description to the callback.
     */
    private void handleCommandMessage(byte[] payload) throws IOException {
        Hashtable<String, Object> info = new Hashtable<>();
        Hashtable<String, Object> status = new Hashtable<>();
        AMF0Reader reader = new AMF0Reader(payload);

        // get the command name and transaction id
        byte marker;
        // A command that does not start with a string name and a numeric transaction id is
        // rejected, which ends the receive loop.
        if (!reader.isString(marker = reader.nextMarker())) throw new IOException("unsupported AMF0 command");
        String command = reader.nextString();
        if (!reader.isNumber(marker = reader.nextMarker())) throw new IOException("unsupported AMF0 command");
        // AMF0 numbers are doubles; the transaction id is truncated to int here, as are all
        // numeric properties below.
        int transactionId = (int) reader.nextNumber();
        Log.d(TAG, "< Command Message (" + command + ", " + transactionId +")");

        // get the command object
        marker = reader.nextMarker();
        // Only number and string properties of the command object are kept in info; any other
        // property type aborts the whole command with an IOException.
        if (reader.hasNext(marker)) {
            if (reader.isNull(marker)) {
                Log.v(TAG, "    Command Object : null");
            } else if (reader.isUndefined(marker)) {
                Log.v(TAG, "    Command Object : undefined");
            } else if (reader.isObject(marker)) {
                Log.v(TAG, "    Command Object :");
                reader.beginObject();
                // Keys are read until nextKey returns an empty string, after which endObject is
                // called.
                for (String key; !(key = reader.nextKey()).isEmpty(); ) {
                    marker = reader.nextMarker();
                    if (reader.isNumber(marker)) {
                        int value = (int) reader.nextNumber();
                        info.put(key, value);
                        Log.v(TAG, "      " + key + " = " + value);
                    } else if (reader.isString(marker)) {
                        String value = reader.nextString();
                        info.put(key, value);
                        Log.v(TAG, "      " + key + " = " + value);
                    } else {
                        throw new IOException("unsupported AMF0 command");
                    }
                }
                reader.endObject();
            } else {
                throw new IOException("unsupported AMF0 command");
            }
        }

        // get the response
        marker = reader.nextMarker();
        // The response may be null, undefined, a boolean, a number or an object; booleans and
        // numbers are stored under the keys boolean and number, which the callback fallback below
        // relies on.
        if (reader.hasNext(marker)) {
            if (reader.isNull(marker)) {
                Log.v(TAG, "    Response : null");
            } else if (reader.isUndefined(marker)) {
                Log.v(TAG, "    Response : undefined");
            } else if (reader.isBoolean(marker)) {
                boolean value = reader.nextBoolean();
                status.put("boolean", value);
                Log.v(TAG, "    Response : " + value);
            } else if (reader.isNumber(marker)) {
                int value = (int) reader.nextNumber();
                status.put("number", value);
                Log.v(TAG, "    Response : " + value);
            } else if (reader.isObject(marker)) {
                Log.v(TAG, "    Response :");
                reader.beginObject();
                for (String key; !(key = reader.nextKey()).isEmpty(); ) {
                    marker = reader.nextMarker();
                    if (reader.isNumber(marker)) {
                        int value = (int) reader.nextNumber();
                        status.put(key, value);
                        Log.v(TAG, "      " + key + " = " + value);
                    } else if (reader.isString(marker)) {
                        String value = reader.nextString();
                        status.put(key, value);
                        Log.v(TAG, "      " + key + " = " + value);
                    } else if (reader.isBoolean(marker)) {
                        boolean value = reader.nextBoolean();
                        status.put(key, value);
                        Log.v(TAG, "      " + key + " = " + value);
                    } else if (reader.isArray(marker)) {
                        // Array entries are stored flat in status next to the object's own keys,
                        // so an entry with the same key overwrites an earlier value.
                        reader.beginArray();
                        for (String itemKey; !(itemKey = reader.nextKey()).isEmpty(); ) {
                            marker = reader.nextMarker();
                            if (reader.isNumber(marker)) {
                                int value = (int) reader.nextNumber();
                                status.put(itemKey, value);
                                Log.v(TAG, "      " + itemKey + " = " + value);
                            } else if (reader.isString(marker)) {
                                String value = reader.nextString();
                                status.put(itemKey, value);
                                Log.v(TAG, "      " + itemKey + " = " + value);
                            } else {
                                throw new IOException("unsupported AMF0 command");
                            }
                        }
                        reader.endArray();
                    } else {
                        throw new IOException("unsupported AMF0 command");
                    }
                }
                reader.endObject();
            } else {
                throw new IOException("unsupported AMF0 command");
            }
        }

        // The fmsVer property of the command object, when present, becomes the value returned by
        // getUserAgent.
        if (info.containsKey("fmsVer")) {
            mUserAgent = info.get("fmsVer").toString();
        }

        if (mCallback != null) {
            // The reported code is the response object's code property, else a plain numeric
            // response, else a plain boolean; a response number of 1 with no code property is
            // reported as "1".
            Object code = status.get("code");
            if (code == null) code = status.get("number");
            if (code == null) code = status.get("boolean");
            Object level = status.get("level");
            Object description = status.get("description");
            mCallback.onCommand(this, command, transactionId,
                    code != null ? code.toString() : null,
                    level != null ? level.toString() : null,
                    description != null ? description.toString() : null);
        }

    }

    /**
     * Sends type 5 on chunk stream 2, message stream 0, with the current mClientWindowSize as a
     * big-endian 32-bit value.
     */
    private void windowAcknowledgementSize() throws IOException {
        byte[] payload = new byte[4];
        payload[0] = (byte) (mClientWindowSize >> 24);
        payload[1] = (byte) (mClientWindowSize >> 16);
        payload[2] = (byte) (mClientWindowSize >> 8);
        payload[3] = (byte) (mClientWindowSize >> 0);
        send(0, 2, 0, 0x05, payload);

        Log.d(TAG, "> Window Acknowledgement Size (" + mClientWindowSize + ")");
    }

    /**
     * Sends type 3 with the current read count and records that count as acknowledged, so the next
     * threshold in doReceive starts from here.
     */
    private void acknowledgement() throws IOException {
        byte[] payload = new byte[4];
        payload[0] = (byte) (mReadBytes >> 24);
        payload[1] = (byte) (mReadBytes >> 16);
        payload[2] = (byte) (mReadBytes >> 8);
        payload[3] = (byte) (mReadBytes >> 0);
        send(0, 2, 0, 0x03, payload);

        mAckReadBytes = mReadBytes;
        Log.d(TAG, "> Acknowledgement (" + mReadBytes + ")");
    }

    /**
     * The payload is the 16-bit event type 7 followed by the server's timestamp, sent as a user
     * control message (type 4).
     */
    private void pingResponse(int time) throws IOException {
        byte[] payload = new byte[6];
        payload[0] = 0;
        payload[1] = 7;
        payload[2] = (byte) (time >> 24);
        payload[3] = (byte) (time >> 16);
        payload[4] = (byte) (time >> 8);
        payload[5] = (byte) (time >> 0);
        send(0, 2, 0, 0x04, payload);

        Log.d(TAG, "> PingResponse (" + time + ")");
    }

    private String getAppName(URI uri) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (uri.getRawQuery() == null) {
            return path;
        }
        return path + "?" + uri.getRawQuery();
    }

    /**
     * Sends the AMF0 connect command with transaction id 1 on chunk stream 3 using a full header;
     * the server's reply arrives on the receive thread through onCommand.
     */
    public void connect(URI uri) throws IOException {
        String app = getAppName(uri);
        if (app == null) {
            throw new IOException("unspecified app name");
        }
        AMF0 msg = new AMF0();
        msg.putString("connect");
        msg.putNumber(1d);
        // tcUrl is the full URI as given, query included, while app keeps only the path and query.
        msg.startObject().
                putKey("app").putString(app).
                putKey("type").putString("nonprivate").
                putKey("flashVer").putString("FMLE/3.0 (compatible; FMSc/1.0)").
                putKey("swfUrl").putNull().
                putKey("tcUrl").putString(uri.toString()).
                endObject();
        send(0, 3, 0, 0x14, msg.array());

        Log.d(TAG, "> connect (" + app + ")");
    }

    /**
     * Sends releaseStream with the caller's transaction id, a null command object and the stream
     * name.
     */
    public void releaseStream(int transactionId, String stream) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("releaseStream");
        msg.putNumber(transactionId);
        msg.putNull();
        msg.putString(stream);
        // This send form writes a 7-byte header without a message stream id, so the receiver
        // reuses the one from the previous message on chunk stream 3.
        send(0, 3, 0x14, msg.array());

        Log.d(TAG, "> releaseStream (" + stream + ")");
    }

    public void FCPublish(int transactionId, String stream) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("FCPublish");
        msg.putNumber(transactionId);
        msg.putNull();
        msg.putString(stream);
        send(0, 3, 0x14, msg.array());

        Log.d(TAG, "> FCPublish (" + stream + ")");
    }

    public void createStream(int transactionId) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("createStream");
        msg.putNumber(transactionId);
        msg.putNull();
        send(0, 3, 0x14, msg.array());

        Log.d(TAG, "> createStream ()");
    }

    /**
     * Sends publish in live mode on the message stream id returned by createStream; the full
     * header carries that id explicitly.
     */
    public void publish(String stream, int streamID) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("publish");
        // the transaction id for a publish command is always zero
        msg.putNumber(0d);
        msg.putNull();
        msg.putString(stream);
        msg.putString("live");
        send(0, 3, streamID, 0x14, msg.array());

        Log.d(TAG, "> publish (" + stream + ", " + streamID + ")");
    }

    public void FCUnpublish(int transactionId, String stream) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("FCUnpublish");
        msg.putNumber(transactionId);
        msg.putNull();
        msg.putString(stream);
        send(0, 3, 0x14, msg.array());

        Log.d(TAG, "> FCUnpublish (" + stream + ")");
    }

    /**
     * Sends deleteStream with the stream id as an AMF0 number, using the compressed header like
     * the other non-publish commands.
     */
    public void deleteStream(int streamID) throws IOException {
        AMF0 msg = new AMF0();
        msg.putString("deleteStream");
        // the transaction id for a deleteStream command is always zero
        msg.putNumber(0d);
        msg.putNull();
        msg.putNumber(streamID);
        send(0, 3, 0x14, msg.array());

        Log.d(TAG, "> deleteStream (" + streamID + ")");
    }

    /**
     * Sends the AVC sequence header built from sps and pps as a video message (type 9); it should
     * precede the first frame sent with sendVideoData.
     */
    public void sendVideoHeader(long time, int channelID, int streamID, byte[] sps, int sps_length, byte[] pps, int pps_length) throws IOException {
        int length = getFlvVideoHeader(sps, sps_length, pps, pps_length);
        send(time, channelID, streamID, 0x09, mFlvBuffer.get(), length);
    }

    /**
     * Drops the frame when unacknowledged sent bytes exceed mClientWindowSize; the check is off
     * while that window is 0, that is until Set Peer Bandwidth arrives.
     */
    public void sendVideoData(long time, int channelID, int streamID, byte[] data, int length) throws IOException {
        // if bandwidth limit is exceeded
        if ((mClientWindowSize > 0) && (mSentBytes - mAckSentBytes > mClientWindowSize)) {
            Log.w(TAG, "bandwidth limit exceeded, frame dropped ");
            return;
        }
        // Converts the NAL unit into an FLV video tag in the per-thread buffer and returns its
        // length, or 0 for a null or non-frame unit, which is then skipped.
        length = getFlvVideo(data, length);
        if (length > 0)  // a NAL unit that is not a frame is not sent
            send(time, channelID, streamID, 0x09, mFlvBuffer.get(), length);
    }

    /**
     * Same as the overload above but uses the compressed header, so the message stream id of the
     * previous message on this chunk stream is reused.
     */
    public void sendVideoData(long time, int channelID, byte[] data, int length) throws IOException {
        // if bandwidth limit is exceeded
        if ((mClientWindowSize > 0) && (mSentBytes - mAckSentBytes > mClientWindowSize)) {
            Log.w(TAG, "bandwidth limit exceeded, frame dropped ");
            return;
        }
        length = getFlvVideo(data, length);
        if (length > 0)
            send(time, channelID, 0x09, mFlvBuffer.get(), length);
    }

    /**
     * Builds the FLV AVC sequence header: 5 tag header bytes, then an
     * AVCDecoderConfigurationRecord with one SPS and one PPS, each preceded by a 16-bit big-endian
     * length.
     */
    private int getFlvVideoHeader(byte[] sps, int sps_length, byte[] pps, int pps_length) {
        if (sps == null || pps == null) {
            return 0;
        }
        byte[] data = mFlvBuffer.get();
        // The fixed overhead is 16 bytes, so a 10-byte SPS and a 4-byte PPS need 30 bytes.
        int size = sps_length + pps_length + 16;
        if ((data == null) || (data.length < size)) {
            mFlvBuffer.set(data = new byte[size + BUFFER_EXTRA_SIZE]);
        }
        int i = 0;
        data[i++] = 0x17;  // 1:Iframe  7:AVC
        data[i++] = 0x00;  // AVC sequence header
        data[i++] = 0x00;  // fill in 0
        data[i++] = 0x00;  // fill in 0
        data[i++] = 0x00;  // fill in 0
        // AVCDecoderConfigurationRecord
        data[i++] = 0x01;
        // Profile, profile compatibility and level are copied from SPS bytes 1 to 3, so sps must
        // begin with its NAL header byte and carry no start code.
        data[i++] = sps[1];
        data[i++] = sps[2];
        data[i++] = sps[3];
        data[i++] = (byte) 0xff;  // 6:Reserved 111111 2:lengthSizeMinusOne 11 lengthSizeMinusOne = 3
        // sps
        data[i++] = (byte) 0xe1;  // 3:Reserved 111 5:numOfSequenceParameterSets 00001
        data[i++] = (byte) (sps_length >> 8);
        data[i++] = (byte) (sps_length);
        System.arraycopy(sps, 0, data, i, sps_length);
        i += sps_length;
        // pps
        data[i++] = 0x01;
        data[i++] = (byte) (pps_length >> 8);
        data[i++] = (byte) (pps_length);
        System.arraycopy(pps, 0, data, i, pps_length);
        // Returns the same size computed above, which is the exact number of bytes written.
        return sps_length + pps_length + 16;
    }

    /**
     * Turns one NAL unit that carries a 4-byte prefix into an FLV video tag: 5 tag header bytes,
     * the NAL length as 4 big-endian bytes, then the NAL bytes, matching the 4-byte length size
     * announced in the sequence header.
     */
    private int getFlvVideo(byte[] data, int length) {
        if (data == null) {
            return 0;
        }
        // The NAL type is read after the 4-byte prefix; only types 5 and 1 are sent, and every
        // other type returns 0.
        int type = data[4] & 0x1f;
        if (type != 0x01 && type != 0x05) {
            return 0; // not a frame
        }
        // Removing the prefix, an input length of 1004 gives a NAL length of 1000 and a tag of
        // 1009 bytes.
        length -= 4;
        byte[] buffer = mFlvBuffer.get();
        int size = length + 9;
        if ((buffer == null) || (buffer.length < size)) {
            mFlvBuffer.set(buffer = new byte[size + BUFFER_EXTRA_SIZE]);
        }
        int i = 0;
        // Type 5 is marked as a key frame (0x17) and type 1 as an inter frame (0x27).
        buffer[i++] = (byte) (type == 0x05 ? 0x17 : 0x27);
        // Packet type 1 marks coded frame data, as opposed to the 0 used in the sequence header.
        buffer[i++] = 0x01;
        buffer[i++] = 0x00;  // compositeTime
        buffer[i++] = 0x00;  // compositeTime
        buffer[i++] = 0x00;  // compositeTime
        buffer[i++] = (byte) (length >> 24);
        buffer[i++] = (byte) (length >> 16);
        buffer[i++] = (byte) (length >> 8);
        buffer[i++] = (byte) (length);
        System.arraycopy(data, 4, buffer, i, length);
        return size;
    }

    /**
     * Sends the audio configuration as an audio message (type 8); the whole data array is used and
     * the length argument is replaced by the computed one.
     */
    public void sendAudioHeader(long time, int channelID, int streamID, byte[] data, int length) throws IOException {
        length = getFlvAudioHeader(data);
        send(time, channelID, streamID, 0x08, mFlvBuffer.get(), length);
    }

    /**
     * Applies the same bandwidth drop check as the video methods, then wraps length bytes of data
     * in a 2-byte audio tag header.
     */
    public void sendAudioData(long time, int channelID, int streamID, byte[] data, int length) throws IOException {
        // if bandwidth limit is exceeded
        if ((mClientWindowSize > 0) && (mSentBytes - mAckSentBytes > mClientWindowSize)) {
            Log.w(TAG, "bandwidth limit exceeded, frame dropped ");
            return;
        }
        length = getFlvAudio(data, length);
        send(time, channelID, streamID, 0x08, mFlvBuffer.get(), length);
    }

    public void sendAudioData(long time, int channelID, byte[] data, int length) throws IOException {
        // if bandwidth limit is exceeded
        if ((mClientWindowSize > 0) && (mSentBytes - mAckSentBytes > mClientWindowSize)) {
            Log.w(TAG, "bandwidth limit exceeded, frame dropped ");
            return;
        }
        length = getFlvAudio(data, length);
        send(time, channelID, 0x08, mFlvBuffer.get(), length);
    }

    /**
     * Prefixes the whole data array with the 2-byte audio tag header; the second byte is 0 for
     * this configuration packet.
     */
    private int getFlvAudioHeader(byte[] data) {
        if (data == null) {
            return 0;
        }
        byte[] buffer = mFlvBuffer.get();
        int size = data.length + 2;
        if ((buffer == null) || (buffer.length < size)) {
            mFlvBuffer.set(buffer = new byte[size + BUFFER_EXTRA_SIZE]);
        }
        buffer[0] = (byte) 0xaf;
        buffer[1] = 0x00;
        System.arraycopy(data, 0, buffer, 2, data.length);
        return size;
    }

    /**
     * Prefixes length bytes of data with the audio tag header whose second byte is 1, giving a tag
     * of length + 2 bytes.
     */
    private int getFlvAudio(byte[] data, int length) {
        if (data == null) {
            return 0;
        }
        byte[] buffer = mFlvBuffer.get();
        int size = length + 2;
        if ((buffer == null) || (buffer.length < size)) {
            mFlvBuffer.set(buffer = new byte[size + BUFFER_EXTRA_SIZE]);
        }
        buffer[0] = (byte) 0xaf;
        buffer[1] = 0x01;
        System.arraycopy(data, 0, buffer, 2, length);
        return size;
    }

    /**
     * Sends a whole array as one message with a format 0 header.
     */
    private void send(long time, int channelID, int streamID, int type, byte[] data) throws IOException {
        send(time, channelID, streamID, type, data, data.length);
    }

    /**
     * Builds a format 0 chunk header: basic header with the chunk stream id in the low six bits,
     * then an 11-byte message header; null data sends nothing.
     */
    private void send(long time, int channelID, int streamID, int type, byte[] data, int length) throws IOException {
        if (data == null) {
            return;
        }

        byte[] basic = new byte[1];
        // Only chunk stream ids 0 to 63 fit here; higher bits are cut off by the mask.
        basic[0] = (byte) (channelID & 0x3f);

        byte[] header = new byte[11];
        // Only the low 24 bits of time are written, with no extended timestamp field.
        header[0x00] = (byte) (time >> 16);
        header[0x01] = (byte) (time >> 8);
        header[0x02] = (byte) (time >> 0);
        header[0x03] = (byte) (length >> 16);
        header[0x04] = (byte) (length >> 8);
        header[0x05] = (byte) (length >> 0);
        header[0x06] = (byte) type;
        // The message stream id is written little-endian, unlike the big-endian timestamp and
        // length.
        header[0x07] = (byte) streamID;
        header[0x08] = (byte) (streamID >> 8);
        header[0x09] = (byte) (streamID >> 16);
        header[0x0a] = (byte) (streamID >> 24);
        send(basic, header, data, length);
    }

    private void send(long time, int channelID, int type, byte[] data) throws IOException {
        send(time, channelID, type, data, data.length);
    }

    /**
     * Builds a format 1 chunk header (0x40 in the basic header) with a 7-byte message header that
     * omits the message stream id.
     */
    private void send(long time, int channelID, int type, byte[] data, int length) throws IOException {
        if (data == null) {
            return;
        }

        byte[] basic = new byte[1];
        basic[0] = (byte) ((channelID & 0x3f) + 0x40);

        byte[] header = new byte[7];
        header[0x00] = (byte) (time >> 16);
        header[0x01] = (byte) (time >> 8);
        header[0x02] = (byte) (time >> 0);
        header[0x03] = (byte) (length >> 16);
        header[0x04] = (byte) (length >> 8);
        header[0x05] = (byte) (length >> 0);
        header[0x06] = (byte) type;
        send(basic, header, data, length);
    }

    /**
     * Writes one message as chunks: the first chunk carries the given basic and message headers,
     * and each later chunk only a basic header marked format 3; synchronized so chunks of
     * concurrent messages never interleave.
     */
    private synchronized void send(byte[] basic, byte[] header, byte[] data, int length) throws IOException {
        int size = 0;

        if (data == null) {
            return;
        }

        // With a 128-byte chunk size, a 300-byte message is written as chunks of 128, 128 and 44
        // payload bytes, in three separate writes.
        int chunk = Math.min(length, mClientChunkSize);

        mMessageStream.reset();
        mMessageStream.write(basic);
        mMessageStream.write(header);
        mMessageStream.write(data, size, chunk);

        size += chunk;
        length -= chunk;

        write(mMessageStream.array(), mMessageStream.length());

        // Setting the top two bits turns the basic header into format 3 for the continuation
        // chunks; this changes the caller's basic array.
        basic[0] |= 0xc0;

        while (length > 0) {
            chunk = Math.min(length, mClientChunkSize);

            mMessageStream.reset();
            mMessageStream.write(basic);
            mMessageStream.write(data, size, chunk);

            size += chunk;
            length -= chunk;

            write(mMessageStream.array(), mMessageStream.length());
        }
    }

    /**
     * Each write arms a 5 second timeout on the main looper before the possibly blocking call and
     * cancels it afterwards; if the timeout fires first, TimeoutHandler closes the socket and the
     * blocked write fails.
     */
    private synchronized void write(byte[] data) throws IOException {
        mTimeoutHandler.sendEmptyMessageDelayed(0, WRITE_TIMEOUT);
        mOutputStream.write(data);
        // Counts every byte sent, handshake included, for the bandwidth check against
        // mAckSentBytes.
        mSentBytes += data.length;
        mTimeoutHandler.removeMessages(0);
    }

    private synchronized void write(byte[] data, int length) throws IOException {
        mTimeoutHandler.sendEmptyMessageDelayed(0, WRITE_TIMEOUT);
        mOutputStream.write(data, 0, length);
        mSentBytes += length;
        mTimeoutHandler.removeMessages(0);
    }

    /**
     * Reads one byte and counts it; end of stream becomes a SocketException so doReceive treats it
     * like a closed socket.
     */
    private byte read() throws IOException {
        int value = mInputStream.read();

        if (value == -1) {
            throw new SocketException("socket closed by peer");
        }

        mReadBytes++;

        return (byte) value;
    }

    /**
     * Reads whatever the stream returns in one call and adds the returned count to mReadBytes.
     */
    private int read(byte[] data) throws IOException {
        int byteRead = mReadBytes;

        int count = mInputStream.read(data);

        mReadBytes = byteRead + count;

        return count;
    }

    /**
     * Blocks until exactly length bytes are read, looping over short reads, and counts them once
     * at the end; end of stream throws SocketException.
     */
    private int read(byte[] data, int length) throws IOException {
        int byteRead = mReadBytes;

        int count, size;

        for (count = 0; count < length; count += size) {
            size = mInputStream.read(data, count, length - count);
            if (size == -1) {
                throw new SocketException("socket closed by peer");
            }
        }

        mReadBytes = byteRead + count;

        return count;
    }

    /**
     * One incoming message being reassembled: header values fixed at creation and a payload buffer
     * that grows chunk by chunk until size() equals length().
     */
    private static class RTMPMessage {
        private final int mStreamID;
        private final int mTypeID;
        private final int mTime;
        private final int mDelta;
        private final int mLength;
        private final ByteArrayOutputStream mPayload;

        public RTMPMessage(int streamID, int typeID, int time, int delta, int length) {
            mStreamID = streamID;
            mTypeID   = typeID;
            mTime     = time;
            mDelta    = delta;
            mLength   = length;

            // The initial capacity is capped at the default chunk size and floored at 0; the
            // buffer grows as more chunks arrive.
            mPayload  = new ByteArrayOutputStream(Math.max(0, Math.min(length, RTMP_DEFAULT_CHUNK_SIZE)));
        }

        /**
         * Used for format 0 headers, where the time is absolute and the delta is 0.
         */
        public RTMPMessage(int streamID, int typeID, int time, int length) {
            this(streamID, typeID, time, 0, length);
        }

        public void write(byte[] data) throws IOException {
            mPayload.write(data);
        }

        public byte[] toByteArray() {
            return mPayload.toByteArray();
        }

        public int streamID() {
            return mStreamID;
        }

        public int typeID() {
            return mTypeID;
        }

        public int time() {
            return mTime;
        }

        public int delta() {
            return mDelta;
        }

        public int length() {
            return mLength;
        }

        public int size() {
            return mPayload.size();
        }
    }

    /**
     * Closes the socket when a write timeout message is delivered on the main looper; the write
     * methods remove the message after a write completes in time.
     */
    private class TimeoutHandler extends Handler {
        public TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close the socket", e);
            }
        }
    }

}
