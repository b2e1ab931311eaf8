/*
 * Parses a SOAP envelope string once, in the constructor, and keeps the text unchanged for
 * toString and length. The recursive parser walks every element while building a slash-joined path
 * of element names. It records the name and namespace of the element directly under the Body, and
 * passes each trimmed text run and each element's attributes to protected hooks that subclasses
 * override to read their own paths. The base text hook fills the Action and WS-Security
 * UsernameToken fields, which isAuthorized checks against a SHA-1 digest, a time window and a
 * nonce map shared by every instance.
 */
package com.calrirel.camon.network.onvif;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.google.api.client.util.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapMessage
{
    protected final String TAG = this.getClass().getSimpleName();

    private final String mMessage;

    /**
     * Set from each child of /Envelope/Body in turn, so with several children the last one wins;
     * both stay null when the Body has no child element.
     */
    protected String mNameSpace;
    protected String mName;
    protected String mAction;

    /**
     * Filled only from text under /Envelope/Header/Security/UsernameToken; a repeated element
     * overwrites the earlier value, and a blank element leaves the field null.
     */
    private String mUsername;
    private String mPassword;
    private String mNonce;
    private String mCreated;

    private MessageDigest mMessageDigest;

    // A digest is taken once, within TOKEN_LIFETIME of its Created time: an older token or a nonce
    // that another message has used is a replay. The nonces of live tokens are kept here.
    private static final long TOKEN_LIFETIME = 5 * 60 * 1000;
    private static final Map<String, SoapMessage> sNonces = new HashMap<>();
    /**
     * Set in isAuthorized once the digest matches, before this message is stored in sNonces,
     * because pruning compares each stored message's value with the current time.
     */
    private long mCreatedTime;

    /**
     * Parsing runs here, so subclass hooks execute before the subclass's own field initializers; a
     * subclass field written by a hook must have no initializer, or the initializer would reset it
     * after super returns.
     */
    public SoapMessage(String message) throws XmlPullParserException, IOException {
        mMessage = message;
        parse();
    }

    public String getNamespace() {
        return mNameSpace;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mMessage;
    }

    public int length() {
        return mMessage.length();
    }

    /**
     * Returns true without looking at the message when either expected credential is null.
     * Otherwise all four token fields must be present and the username must match; then the
     * digest, the time window and the nonce are checked in that order, and the first failure
     * returns false.
     */
    public boolean isAuthorized(String username, String password) {
        if (username != null && password != null) {
            if (mUsername != null && mPassword != null && mNonce != null && mCreated != null) {
                if (username.equals(mUsername)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // The digest input is the decoded nonce bytes, then the Created text, then
                        // the password; a different order gives a different SHA-1 and so a
                        // different Base64 string.
                        baos.write(Base64.decode(mNonce, Base64.NO_WRAP));
                        baos.write(mCreated.getBytes());
                        baos.write(password.getBytes());

                        String pwd = getSHA1(baos.toByteArray());

                        // A null digest means SHA-1 could not be obtained, and it is refused like
                        // a mismatch.
                        if (pwd == null || !pwd.equals(mPassword))
                            return false;

                        long now = System.currentTimeMillis();
                        mCreatedTime = DateTime.parseRfc3339(mCreated).getValue();
                        // The difference is absolute, so tokens dated ahead are refused too: with
                        // TOKEN_LIFETIME at 300000 ms, Created 12:00:00Z checked at 12:04:59Z
                        // gives 299000 and passes, while at 12:05:01Z it gives 301000 and fails.
                        if (Math.abs(now - mCreatedTime) > TOKEN_LIFETIME)
                            return false;

                        // Pruning, lookup and insert share one lock on the static map, so two
                        // messages carrying the same nonce can't both find it absent.
                        synchronized (sNonces) {
                            // Drops each stored message whose Created time lies more than
                            // TOKEN_LIFETIME from now, so a nonce becomes usable again once its
                            // earlier holder has expired.
                            for (Iterator<SoapMessage> i = sNonces.values().iterator(); i.hasNext(); ) {
                                if (Math.abs(now - i.next().mCreatedTime) > TOKEN_LIFETIME)
                                    i.remove();
                            }
                            SoapMessage first = sNonces.get(mNonce);
                            if (first == null)
                                sNonces.put(mNonce, this);
                            // A second call on the same message still returns true because the
                            // stored entry is this instance; a different message with the same
                            // nonce gets false.
                            return first == null || first == this;
                        }
                    }
                    catch (IOException | IllegalArgumentException ex) {
                        // a nonce or a Created time that can't be read is refused
                        Log.e(TAG, "unexpected exception while parsing authorization tokens", ex);
                    }
                }
            }
        }
        else return true;

        return false;
    }

    /**
     * Each top-level event after the document start must be an element; require throws otherwise
     * and construction fails.
     */
    private void parse() throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(mMessage.getBytes()), null);

        while(parser.next() != XmlPullParser.END_DOCUMENT) {
            parser.require(XmlPullParser.START_TAG, null, null);
            parse("", parser);
        }
    }

    /**
     * Entered with the parser on an element's start tag; it consumes events up to that element's
     * matching end tag. Paths use names as getName gives them, and the hook cases are written
     * without prefixes, for example /Envelope/Header/Security/UsernameToken/Nonce.
     */
    private void parse(String path, XmlPullParser parser) throws XmlPullParserException, IOException {
        path += "/" + parser.getName();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if (path.equals("/Envelope/Body")) {
                    mNameSpace = parser.getNamespace();
                    mName = parser.getName();
                }

                Hashtable<String, String> attributes = new Hashtable<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));

                // The attribute hook sees the child's path with the parser still on the child's
                // start tag; the recursive call then receives the parent path, which it extends
                // with the child's name.
                parse(path + "/" + parser.getName(), attributes, parser);
                parse(path, parser);
            }
            else if(parser.getEventType() == XmlPullParser.TEXT) {
                // Text is reported against the enclosing element's path, and text split by child
                // elements reaches the hook once per non-blank piece.
                String text = parser.getText();
                text = text.trim();
                if(!text.isEmpty())
                    parse(path, text, parser);
            }
        }
    }

    protected void parse(String path, Hashtable<String, String> attributes, XmlPullParser parser) throws XmlPullParserException, IOException {}

    /**
     * An override that skips super leaves Action and the token fields null.
     */
    protected void parse(String path, String text, XmlPullParser parser) throws XmlPullParserException, IOException {
        switch (path) {
            case "/Envelope/Header/Action":
                mAction = text;
                break;

            case "/Envelope/Header/Security/UsernameToken/Username":
                mUsername = text;
                break;

            case "/Envelope/Header/Security/UsernameToken/Password":
                mPassword = text;
                break;

            case "/Envelope/Header/Security/UsernameToken/Nonce":
                mNonce = text;
                break;

            case "/Envelope/Header/Security/UsernameToken/Created":
                mCreated = text;
                break;
        }
    }

    /**
     * Returns true here; subclasses narrow it to the Body element they handle.
     */
    public boolean matches() {
        return true;
    }

    /**
     * Returns the unwrapped Base64 SHA-1 of data, or null when the algorithm is unavailable; the
     * digest object is created lazily and kept per message.
     */
    private String getSHA1(byte[] data) {
        if(mMessageDigest == null) {
            try {
                mMessageDigest = MessageDigest.getInstance("SHA-1");
            }
            catch (NoSuchAlgorithmException ex) {
                //shouldn't happen
                return null;
            }
        }

        mMessageDigest.update(data);
        byte[] hash = mMessageDigest.digest();
        mMessageDigest.reset();
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }
}
