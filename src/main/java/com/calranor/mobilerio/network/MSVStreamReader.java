/*
 * Frames JSON messages in both directions as a four-character base-36 header followed by the
 * payload. Bits 17–19 of the header value pick a registered compressor and decompressor pair, and
 * the low 17 bits give the payload length. Incoming bytes accumulate in dataBuffer, and getMessage
 * removes at most one complete frame per call. The strategy of the last frame read is then used by
 * makeReadableMessage. The reader is itself strategy 0 and passes UTF-8 text through unchanged.
 */
package com.calranor.mobilerio.network;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.utility.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVStreamReader implements MSVMessageCompressor, MSVMessageDecompressor {
	private static final int CONTENT_LENGTH_BYTES = 4;

	private ByteArrayBuffer dataBuffer;
	private ByteArrayBuffer headerBytes;
	private ArrayList<MSVMessageCompressor> compressors;
	private ArrayList<MSVMessageDecompressor> decompressors;
	/**
	 * -1 until a frame header is read or a message is built; after that it is the index used for
	 * outgoing frames.
	 */
	private int compressionStrategy;

	public MSVStreamReader() {
		dataBuffer = new ByteArrayBuffer(0x2000); // 8KB
		headerBytes = new ByteArrayBuffer(CONTENT_LENGTH_BYTES);
		compressors = new ArrayList<MSVMessageCompressor>();
		decompressors = new ArrayList<MSVMessageDecompressor>();
		compressionStrategy = -1;

		addCompressionCapabilities(this, this);
	}

	/**
	 * Each pair shares one index in both lists, and that index goes into header bits 17–19, so
	 * only indices 0–7 can be addressed.
	 */
	public int addCompressionCapabilities(MSVMessageCompressor compressor, MSVMessageDecompressor decompressor) {
		compressors.add(compressor);
		decompressors.add(decompressor);
		// Return the compressionStrategy value, works as a handle to later send data using this compressor
		return compressors.size() - 1;
	}

	public void addDataToBuffer(byte[] data) {
		dataBuffer.append(data, 0, data.length);
	}

	/**
	 * Returns null when fewer than four bytes are buffered, the header does not parse, the
	 * strategy is unknown, the payload is incomplete, or the payload is not valid JSON; of these,
	 * only the last consumes the frame.
	 */
	public JSONObject getMessage() { // Returns null if no full message is available
		JSONObject function = null;

		// If more than the header Length
		if (dataBuffer.length() >= CONTENT_LENGTH_BYTES) {
			// Get the Header and Bitwise operators
			headerBytes.clear();
			headerBytes.append(dataBuffer.buffer(), 0, CONTENT_LENGTH_BYTES);


			int headerValue = 0;
			try {
				headerValue = Integer.parseInt(new String(headerBytes.buffer(), "UTF-8"), 36); // value in base 36
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return function;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return function;
			}

			// Example: header "5mck" parses to 262244; (262244 & (7 << 17)) >> 17 gives strategy
			// 2, and 262244 & 0x1FFFF gives length 100.
			int msgCompressionStrategy = (headerValue & (0x7 << 17)) >> 17;
			int msgLen = headerValue & 0x1FFFF;

			if (msgCompressionStrategy >= decompressors.size()) {
				Log.e("NET", "getMessage() detected an unknown decompressor: " + msgCompressionStrategy);
				return function;
			}

			// Set as soon as the header is read, even when the rest of the frame has not arrived
			// yet.
			compressionStrategy = msgCompressionStrategy;

			MSVMessageDecompressor decompressor = decompressors.get(msgCompressionStrategy);

			// Read message if complete
			if (msgLen <= (dataBuffer.length() - CONTENT_LENGTH_BYTES)) {
				try {
					String tmp = decompressor.decompressMessage(msgCompressionStrategy, dataBuffer.buffer(), CONTENT_LENGTH_BYTES, msgLen);
					function = new JSONObject(tmp);
				} catch (JSONException e) {
					Log.i(MSVApplication.APP_LOG_TAG, "OH NOES!");
				}

				// Keep only the data following this message in the buffer
				byte[] oldBuffer = dataBuffer.buffer();
				int oldBufferLength = dataBuffer.length();
				dataBuffer.clear();
				// Moves whatever follows the consumed frame to the front; for example, 110
				// buffered bytes holding a 100-byte payload leave 6.
				dataBuffer.append(oldBuffer, msgLen + CONTENT_LENGTH_BYTES, oldBufferLength - CONTENT_LENGTH_BYTES - msgLen);
			}
		}
		return function;
	}

	// Used to send messages to the server
	public byte[] makeReadableMessage(JSONObject data) {
		int strategy = compressionStrategy;
		// With nothing received yet, the last registered pair is used, which is index 2 in
		// MSVSocket's setup.
		if (strategy == -1) compressionStrategy = strategy = compressors.size() - 1;

		String messageString = data.toString();

		byte[] compressedMessageBuffer;
		MSVMessageCompressor compressor = compressors.get(strategy);
		// Calls on a shared compressor instance are serialized across sending threads.
		synchronized (compressor) {
			compressedMessageBuffer = compressor.compressMessage(strategy, messageString);
		}

		// Payloads of 0x1FFFF (131071) bytes or more do not fit the 17-bit length field, so an
		// empty array is returned instead.
		if (compressedMessageBuffer.length >= 0x1FFFF)
		{
			Log.e(MSVApplication.APP_LOG_TAG, "Message is too big to send: " + messageString);
			return new byte[0];
		}

		// Example: strategy 2 with 100 bytes gives 262244, written "5mck"; shorter results are
		// left-padded with '0', so strategy 0 with length 100 ("2s") becomes "002s".
		int headerValue = (strategy << 17) | compressedMessageBuffer.length;
		String messageHeader = Integer.toString(headerValue, 36); // Use base 36 (0-9 and a-z)
		String prefix = "0000";
		messageHeader = prefix.substring(0, CONTENT_LENGTH_BYTES - messageHeader.length()) + messageHeader;

		// Capacity equals header plus payload, so the backing array returned below holds exactly
		// this frame.
		ByteArrayBuffer sendBuffer = new ByteArrayBuffer(CONTENT_LENGTH_BYTES + compressedMessageBuffer.length);

		try {
			sendBuffer.append(messageHeader.getBytes("UTF-8"), 0, CONTENT_LENGTH_BYTES);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[0];
		}

		sendBuffer.append(compressedMessageBuffer, 0, compressedMessageBuffer.length);
		return sendBuffer.buffer();
	}

	public byte[] getBuffer() {
		return dataBuffer.buffer();
	}

    /*****************************************************************
     * Utility Functions
     */

	// Just returns the message without decompressing it
	@Override
	public String decompressMessage(int decompressionStrategy, byte[] compressedBuffer, int start, int length) {
		return new String(compressedBuffer, start, length);
	}

	// Just returns the message without compressing it
	@Override
	public byte[] compressMessage(int compressionStrategy, String messageString) {
		byte[] messageBuffer;
		try {
			messageBuffer = messageString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[0];
		}

		return messageBuffer;
	}
}
