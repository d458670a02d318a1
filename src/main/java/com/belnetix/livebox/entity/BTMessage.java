/*
 * Frames messages as a 12-byte header plus UTF-8 JSON content. Byte 0 is the start key, byte 1 the
 * protocol version, bytes 2–3 the content length, byte 4 the type, bytes 5–6 the CRC and bytes
 * 7–11 reserved. convertToBTMessage parses such an array into an object whose content is a
 * JSONObject. convertToByteArray writes one from the current fields and content.
 */
package com.belnetix.livebox.entity;

import com.belnetix.livebox.utils.Utils;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class BTMessage implements Comparable{
    private final String TAG = BTMessage.class.getSimpleName();

    public static final int PACKET_HEADER_LEN = 12;
    public static final int PACKET_RESERVE_LEN = 5;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public  static final byte SERVER_VERSION = 0x01;

    public static  final byte START_KEY = 0x11;

    public  byte protocolVersion;


    public byte type;

    public byte[] contentLen = new byte[2];

    public byte[] crc = new byte[2];



    public byte[] reserve = new  byte[5];



    public Object content;

    /**
     * Always START_KEY; it is written as byte 0 and shown by toString.
     */
    private byte startKey = START_KEY;


    public BTMessage() {
        protocolVersion = SERVER_VERSION;
    }

    public BTMessage(byte protocolVersion, byte type, Object content) {
        this.protocolVersion = protocolVersion;
        this.type = type;
        this.content = content;
    }

    public static BTMessage convertToBTMessage(byte[] array) {
        // Null when there are not even enough bytes for the full header.
        if (array == null || array.length < PACKET_HEADER_LEN) {
            return null;
        }

        // Two-byte big-endian length of the content in bytes.
        int len = Utils.bytesToInt(array, 2, 2);
        // Rejects a declared length larger than the bytes after the header. Extra trailing bytes
        // are ignored. Example: with a 20-byte array, len 8 is accepted and len 9 returns null.
        if (len > array.length - PACKET_HEADER_LEN) {
            return null;
        }

        BTMessage btMessage = new BTMessage();


        btMessage.protocolVersion = array[1];

        btMessage.contentLen[0] = array[2];
        btMessage.contentLen[1] = array[3];

        btMessage.type = array[4];

        btMessage.crc[0] = array[5];
        btMessage.crc[1] = array[6];

        // Decodes exactly len bytes starting right after the header.
        String str = new String(array, PACKET_HEADER_LEN, len, UTF_8);

        try {
            JSONObject jsonObject = new JSONObject(str);

            btMessage.content = jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();

            // Content that is not a JSON object makes the whole parse return null, not a message
            // with raw text.
            btMessage = null;
        }

        return btMessage;
    }

    @Override
    public String toString() {
        return "BTMessage{" +
                "startKey=" + Utils.bytesToHexString(new byte[]{startKey}) +
                ", protocolVersion=" + Utils.bytesToHexString(new byte[]{protocolVersion}) +
                ", contentLen=" + Utils.bytesToHexString(contentLen) +
                ", type=" + Utils.bytesToHexString(new byte[]{type}) +
                ", crc=" + Utils.bytesToHexString(crc) +
                ", reserve=" + Utils.bytesToHexString(reserve) +
                ", content=" + content +
                '}';
    }

    /**
     * The CRC and reserved bytes are written as zero. contentLen is set from the bytes of content,
     * which must be non-null.
     */
    public byte[] convertToByteArray() {

        // The payload is content.toString(), so content may be a JSONObject or any object whose
        // toString is the wire text.
        byte[] bytes = content.toString().getBytes(UTF_8);
        int len = bytes.length +  PACKET_HEADER_LEN;
        byte[] array = new byte[len];

        array[0] = startKey;

        array[1] = protocolVersion;
        // Big-endian split of the byte count: 300 bytes gives 0x01, 0x2C. Only the low 16 bits are
        // kept.
        contentLen[0] = (byte) ((bytes.length >> 8) & 0xff);
        contentLen[1] = (byte) (bytes.length & 0xff);
        array[2] = contentLen[0];
        array[3] = contentLen[1];

        array[4] = type;

        array[5] = 0;
        array[6] = 0;

        for(int i = 0; i < PACKET_RESERVE_LEN; i ++) {
            array[i + 7] = 0;
        }

        for(int i = 0; i < bytes.length; i ++) {
            array[i + PACKET_HEADER_LEN] = bytes[i];
        }

        return array;
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
