package com.dortefen.wmda.net.codec;

import com.dortefen.wmda.net.socket.error.DecodingException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class StringCodec {
    /**
     * Shared and mutable: changing it alters how every later decodeUtf8 call treats malformed or
     * unmappable bytes.
     */
    public static CodingErrorAction reportAction = CodingErrorAction.REPORT;

    /**
     * Converts the String to ASCII bytes
     *
     * @param str the String to be converted
     * @return ASCII codepage representation of the String
     */
    public static byte[] toAsciiBytes(String str) {
        try {
            return str.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            // should never occur
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the String to UTF8 bytes
     *
     * @param str the String to be converted
     * @return UTF8 codepage representation of the String
     */
    public static byte[] toUtf8Bytes(String str) {
        try {
            return str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            // should never occur
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a subportion of an array to an ASCII encoded String
     *
     * @param buf the source bytes
     * @param offset index of the first byte
     * @param length number of bytes
     * @return ASCII codepage representation of the String
     */
    public static String fromAsciiBytes(byte[] buf, int offset, int length) {
        try {
            return new String(buf, offset, length, "ASCII");
        } catch (UnsupportedEncodingException e) {
            // should never occur
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the buffer as UTF8 and restores its position; invalid input fails with code 1007.
     */
    public static String decodeUtf8(ByteBuffer buf) throws DecodingException {
        // A new decoder is made on each call because a CharsetDecoder keeps state and is not meant
        // for concurrent use.
        CharsetDecoder decoder = Charset.forName("UTF8").newDecoder();
        decoder.onMalformedInput(reportAction);
        decoder.onUnmappableCharacter(reportAction);
        try {
            ((Buffer) buf).mark();
            String s = decoder.decode(buf).toString();
            ((Buffer) buf).reset();
            return s;
        } catch (CharacterCodingException e) {
            // Bytes that are not valid UTF-8 surface as a DecodingException carrying 1007, not as
            // a CharacterCodingException.
            throw new DecodingException(1007, e);
        }
    }
}
