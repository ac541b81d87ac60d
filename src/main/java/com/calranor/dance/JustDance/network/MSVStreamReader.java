/*
 * Frames JSON messages for a byte stream and splits incoming bytes back into messages. Each frame
 * starts with four ASCII base-36 digits. Their integer packs a compression strategy in bits 17 to
 * 19 and a payload length in the low 17 bits, and the payload follows. Strategies are indexes into
 * parallel compressor and decompressor lists, with this reader at index 0 passing text through as
 * UTF-8. addDataToBuffer accumulates bytes, getMessage removes one complete frame per call, and
 * the strategy of the last header decoded becomes the one makeReadableMessage uses.
 */
package com.calranor.dance.JustDance.network;

import com.calranor.dance.JustDance.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class responsible for reading a stream of bytes and transforming it into a series of
 * JSON messages.  Also transforms JSON messages into a readable stream.  Supports pluggable
 * compressors and decompressors for the messages.
 */
public class MSVStreamReader implements MSVMessageCompressor,MSVMessageDecompressor {
    // The length of content appended to the beginning of a compressed message
    private static final int CONTENT_LENGTH_BYTES = 4;
    // Buffer for holding incoming data.
    private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(8192);
    // Stream for reading the bytes that represent the length of the upcoming message
    private ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(CONTENT_LENGTH_BYTES);

    /**
     * The same index in both lists names one strategy, and that index is the number written into
     * frame headers, so the order of registration decides each strategy's number.
     */
    private ArrayList<MSVMessageCompressor> compressors = new ArrayList<MSVMessageCompressor>();
    private ArrayList<MSVMessageDecompressor> decompressors = new ArrayList<MSVMessageDecompressor>();
    /**
     * -1 until a strategy is chosen. After that it is set by each incoming header with a
     * registered strategy, or by the first makeReadableMessage call to the highest registered
     * index.
     */
    private int compressionStrategy = -1;

    public MSVStreamReader() {
        // Makes this reader strategy 0, so the lists are never empty when makeReadableMessage
        // picks size()-1.
        this.addCompressionCapabilities(this,this); // Bootstrap in no compression capabilities.
    }

    /**
     * Returns the index of the new pair, which is its strategy number; the first pair added after
     * construction gets 1.
     */
    public int addCompressionCapabilities(MSVMessageCompressor aCompressor,MSVMessageDecompressor aDecompressor) {
        compressors.add(aCompressor);
        decompressors.add(aDecompressor);

        return (compressors.size()-1);
    }

    /**
     * Frames may span several calls, or several may arrive in one call; getMessage separates them.
     */
    public void addDataToBuffer(byte[] data) {
        dataBuffer.write(data, 0, data.length);
    }

    /**
     * Returns the next complete JSON message and removes its frame, or returns null. Nothing is
     * consumed when fewer than four bytes or less than a whole payload are buffered, or when the
     * header is not base-36 or names an unregistered strategy. A payload that fails to parse as
     * JSON is consumed and also yields null. Call repeatedly to drain several buffered frames.
     */
    public JSONObject getMessage() {
        JSONObject message = null;

        if (dataBuffer.size() < CONTENT_LENGTH_BYTES) {
            message = null; // Not enough data to get length headers from
        }
        else {
            headerBytes.reset();
            headerBytes.write(dataBuffer.toByteArray(), 0, CONTENT_LENGTH_BYTES);
            int header;
            try {
                // Example: "000z" parses to 35, meaning strategy 0 and a 35-byte payload; "2t7o"
                // parses to 131172 = (1 << 17) + 100, meaning strategy 1 and 100 bytes.
                header = Integer.parseInt(new String(headerBytes.toByteArray(),"UTF-8"), 36);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            // Three bits allow strategies 0 to 7, and 17 bits allow lengths up to 131071.
            int msgCompressionStrategy = (header & 0xE0000) >> 17;
            int msgLen = header & 0x01FFFF;
            if (msgCompressionStrategy >= decompressors.size()) {
                // We were not set up for this compression scheme and cannot decode the message.
                Log.e("NET", "getMessage() detected an unknown decompressor: "+Integer.toString(msgCompressionStrategy));
                message = null;
            } else {
                // Adopts the incoming strategy for later outgoing messages, even when the payload
                // has not fully arrived yet.
                compressionStrategy = msgCompressionStrategy;
                MSVMessageDecompressor decompressor = decompressors.get(msgCompressionStrategy);
                if (msgLen > dataBuffer.size()-CONTENT_LENGTH_BYTES) {
                    message = null; // NOt enough data in buffer to use a whole message so hold off for now
                } else {
                    JSONObject messageJSON = null;

                    try {
                        // The decompressor reads msgLen bytes starting just past the four header
                        // bytes.
                        byte[] uncompressedMessage = decompressor.decompressMessage(msgCompressionStrategy, dataBuffer.toByteArray(), CONTENT_LENGTH_BYTES, msgLen);
                        // Decodes with the platform default charset, not the UTF-8 used for the
                        // header.
                        String stringMessage = new String(uncompressedMessage);
                        messageJSON = new JSONObject(stringMessage);
                    } catch (JSONException e) {
                        Log.i("RIO", "OH NOES!");
                    }
                    message = messageJSON;
                    byte[] oldBuffer;
                    int lengthOfRemainingData;

                    // Shifts the unread tail to the front: with 50 bytes buffered and msgLen 30,
                    // bytes 34 to 49 become the new 16-byte buffer.
                    oldBuffer = dataBuffer.toByteArray();
                    lengthOfRemainingData = dataBuffer.size();
                    dataBuffer.reset();
                    dataBuffer.write(oldBuffer, CONTENT_LENGTH_BYTES + msgLen, lengthOfRemainingData - CONTENT_LENGTH_BYTES - msgLen);
                }
            }
        }

        return message;
    }

    /**
     * Encodes one frame with the current strategy. If none is set yet, it picks the highest
     * registered index and keeps that as the strategy. Returns an empty array once the compressed
     * payload reaches 0x1FFFF (131071) bytes.
     */
    public byte[] makeReadableMessage(JSONObject json) {
        byte[] finalMessage;

        int strategy = compressionStrategy;
        if (-1 == strategy) {
            compressionStrategy = strategy = compressors.size()-1; // No strategy negotiated yet, so use the highest capability set
        }
        String messageString = json.toString();
        MSVMessageCompressor compressor = compressors.get(strategy);

        byte[] messageCompressed = null;
        // Calls on the same compressor object from different threads run one at a time.
        synchronized (compressor) {
            messageCompressed = compressor.compressMessage(strategy,messageString);
        }
        if (messageCompressed.length >= 0x01FFFF) {
            Log.e("RIO", "Message is too big to send: " + messageString);
            finalMessage = new byte[0];
        } else {
            // Example: strategy 0 with a 35-byte payload gives 35, written as "z".
            int header = (strategy << 17) | messageCompressed.length;
            String headerStr = Integer.toString(header, 36);
            // Left-pads with '0' to exactly four digits. The largest reachable value, (7 << 17) |
            // 0x1FFFE = 1048574, still fits in four base-36 digits, whose maximum is 1679615.
            String header0pad = "0000".substring(0, CONTENT_LENGTH_BYTES - headerStr.length()) + headerStr;
            ByteArrayOutputStream finalMessageStream = new ByteArrayOutputStream(messageCompressed.length + CONTENT_LENGTH_BYTES);
            try {
                finalMessageStream.write(header0pad.getBytes("UTF-8"), 0, CONTENT_LENGTH_BYTES);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new byte[0];
            }
            finalMessageStream.write(messageCompressed, 0, messageCompressed.length);
            finalMessage = finalMessageStream.toByteArray();
        }
        return finalMessage;
    }

    /**
     * Returns a copy of the bytes not yet consumed as messages.
     */
    public byte[] getBuffer() {
        return dataBuffer.toByteArray();
    }

    @Override
    public byte[] decompressMessage(int strategy,byte[] message,int offset, int length) {
        Log.e("MSVStreamReader", "decompressMessage: OH NOES!");
        return new byte[0];
    }

    @Override
    public byte[] compressMessage(int strategy, String message) {
        byte[] messageCompressed = null;
        try {
            messageCompressed = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            messageCompressed = new byte[0];
        }
        return messageCompressed;
    }

}
