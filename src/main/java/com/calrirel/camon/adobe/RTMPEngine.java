package com.calrirel.camon.adobe;

import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes one live stream to an RTMP server through RTMPClient: the constructor opens the
 * connection, connect() publishes the stream (answering the server's authentication challenge
 * with the credentials), and the send methods carry the FLV media. Media times are the frames'
 * microsecond time stamps; the server gets milliseconds from the start of the stream.
 */
public class RTMPEngine implements Closeable {

    private final String TAG = getClass().getSimpleName();

    private static final int CHANNEL_AUDIO = 4;
    private static final int CHANNEL_VIDEO = 6;
    private static final int ANSWER_TIMEOUT = 5000; // ms

    private static final int TRANSACTION_CONNECT = 1;
    private static final int TRANSACTION_RELEASE_STREAM = 2;
    private static final int TRANSACTION_FC_PUBLISH = 3;
    private static final int TRANSACTION_CREATE_STREAM = 4;
    private static final int TRANSACTION_FC_UNPUBLISH = 5;

    /** A command the server sent. */
    private static class Answer {
        final String name;
        final int transactionId;
        final String code;
        final String description;

        Answer(String name, int transactionId, String code, String description) {
            this.name = name;
            this.transactionId = transactionId;
            this.code = code;
            this.description = description;
        }
    }

    private final BlockingQueue<Answer> mAnswers = new LinkedBlockingQueue<>();
    private volatile Listener mListener;
    private RTMPClient mClient;
    private String mStreamName;
    private int mStreamId;
    private volatile boolean mConnected;
    private long mStartTime = -1;

    /** Opens the connection to the server of the URI (rtmp or rtmps). */
    public RTMPEngine(URI uri) throws IOException {
        mClient = open(uri);
    }

    /** A new connection; only its own commands reach the answers from now on. */
    private RTMPClient open(URI uri) throws IOException {
        Listener listener = new Listener();
        mListener = listener;
        mAnswers.clear();
        return new RTMPClient(uri, listener);
    }

    /**
     * Connects to the application of the URI and publishes the stream, waiting for each of the
     * server's answers. A server that asks for credentials gets them (Adobe's challenge and
     * response).
     */
    public void connect(URI uri, String streamName, String username, String password) throws IOException {
        mStreamName = streamName;
        Answer answer = connectApplication(uri);
        if (isAuthenticationRequest(answer)) {
            if (username == null || username.isEmpty())
                throw new IOException("the server asks for credentials: " + answer.description);
            // the server tells the salt and the challenge once it knows the user
            answer = reconnect(uri, "authmod=adobe&user=" + username);
            String salt = parameter(answer.description, "salt");
            String challenge = parameter(answer.description, "challenge");
            String opaque = parameter(answer.description, "opaque");
            if (salt == null || challenge == null)
                throw new IOException("authentication refused: " + answer.description);
            String clientChallenge = String.format(Locale.ROOT, "%08x", new Random().nextInt());
            String response = getAuthenticationResponse(username, password, salt,
                    opaque != null ? opaque : challenge, clientChallenge);
            answer = reconnect(uri, "authmod=adobe&user=" + username + "&challenge=" + clientChallenge
                    + "&response=" + response + (opaque != null ? "&opaque=" + opaque : ""));
        }
        if (!"_result".equals(answer.name))
            throw new IOException("connection refused: " + answer.code + " " + answer.description);

        mClient.releaseStream(TRANSACTION_RELEASE_STREAM, streamName);
        mClient.FCPublish(TRANSACTION_FC_PUBLISH, streamName);
        mClient.createStream(TRANSACTION_CREATE_STREAM);
        answer = await("_result", TRANSACTION_CREATE_STREAM);
        try {
            mStreamId = Integer.parseInt(answer.code);
        } catch (NumberFormatException e) {
            throw new IOException("no stream created: " + answer.code);
        }

        mClient.publish(streamName, mStreamId);
        answer = await("onStatus", -1);
        if (!"NetStream.Publish.Start".equals(answer.code))
            throw new IOException("publishing refused: " + answer.code + " " + answer.description);
        mConnected = true;
    }

    private Answer connectApplication(URI uri) throws IOException {
        mClient.connect(uri);
        return await(null, TRANSACTION_CONNECT);
    }

    /** Connects again with the query added to the application. */
    private Answer reconnect(URI uri, String query) throws IOException {
        mClient.close();
        try {
            uri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), query, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        mClient = open(uri);
        return connectApplication(uri);
    }

    private static boolean isAuthenticationRequest(Answer answer) {
        return "_error".equals(answer.name) && answer.description != null
                && answer.description.contains("authmod=adobe");
    }

    /** The value of a key=value parameter in the server's description, or null. */
    static String parameter(String description, String key) {
        if (description == null)
            return null;
        for (String part : description.split("[?&\\s]")) {
            if (part.startsWith(key + "="))
                return part.substring(key.length() + 1);
        }
        return null;
    }

    /**
     * base64(md5(base64(md5(user + salt + password)) + opaque + client challenge)): the server
     * checks it against the password it keeps.
     */
    static String getAuthenticationResponse(String user, String password, String salt, String opaque, String clientChallenge) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String salted = Base64.encodeToString(md5.digest((user + salt + password).getBytes()), Base64.NO_WRAP);
            return Base64.encodeToString(md5.digest((salted + opaque + clientChallenge).getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next answer to the transaction (transactionId -1: any), or an _error to it; throws when
     * the server says nothing in time or closes the connection.
     */
    private Answer await(String name, int transactionId) throws IOException {
        try {
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
            while (true) {
                Answer answer = mAnswers.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (answer == null)
                    throw new IOException("no answer from the server");
                if ("close".equals(answer.name))
                    throw new IOException("connection closed by the server");
                boolean sameTransaction = transactionId < 0 || answer.transactionId == transactionId;
                if (sameTransaction && (name == null || name.equals(answer.name) || "_error".equals(answer.name)))
                    return answer;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private class Listener implements RTMPClient.StreamCallback {
        @Override
        public void onCommand(RTMPClient instance, String name, int transactionId, String code, String level, String description) {
            if (this == mListener)
                mAnswers.add(new Answer(name, transactionId, code, description));
        }

        @Override
        public void onClose() {
            if (this == mListener) {
                mConnected = false;
                mAnswers.add(new Answer("close", -1, null, null));
            }
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Stops publishing and closes the connection. */
    @Override
    public void close() {
        if (mConnected) {
            try {
                mClient.FCUnpublish(TRANSACTION_FC_UNPUBLISH, mStreamName);
                mClient.deleteStream(mStreamId);
            } catch (IOException e) {
                Log.w(TAG, "cannot unpublish the stream", e);
            }
        }
        mConnected = false;
        mClient.close();
    }

    public InetAddress getInetAddress() {
        return mClient.getInetAddress();
    }

    public String getUserAgent() {
        return mClient.getUserAgent();
    }

    /** Milliseconds since the first media time stamp; the headers go at the given time (0). */
    private synchronized long streamTime(long timestamp) {
        if (mStartTime < 0)
            mStartTime = timestamp;
        return Math.max(0, (timestamp - mStartTime) / 1000);
    }

    public void sendVideoHeader(long time, byte[] sps, int spsLength, byte[] pps, int ppsLength) {
        send(() -> mClient.sendVideoHeader(time, CHANNEL_VIDEO, mStreamId, sps, spsLength, pps, ppsLength));
    }

    public void sendVideoData(long timestamp, byte[] data, int length) {
        send(() -> mClient.sendVideoData(streamTime(timestamp), CHANNEL_VIDEO, mStreamId, data, length));
    }

    public void sendAudioHeader(long time, byte[] config, int length) {
        send(() -> mClient.sendAudioHeader(time, CHANNEL_AUDIO, mStreamId, config, length));
    }

    public void sendAudioData(long timestamp, byte[] data, int length) {
        send(() -> mClient.sendAudioData(streamTime(timestamp), CHANNEL_AUDIO, mStreamId, data, length));
    }

    private interface Message {
        void send() throws IOException;
    }

    /** A message that cannot be written ends the connection: isConnected() then tells it. */
    private void send(Message message) {
        try {
            message.send();
        } catch (IOException e) {
            Log.e(TAG, "cannot send to the server", e);
            mConnected = false;
            mClient.close();
        }
    }
}
