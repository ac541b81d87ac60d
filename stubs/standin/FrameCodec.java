// Stands in for the game's real-time server: the framing of its TCP stream. A frame is 4
// lowercase base-36 digits, header = strategy << 17 | payloadLength, then the payload. Strategy 0
// is plain UTF-8 JSON; 1 and 2 are each one complete zlib stream (RFC 1950) per message, deflated
// with zlib's strategy of that number (1 = FILTERED, 2 = HUFFMAN_ONLY).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

final class FrameCodec {

	static final int HEADER_LENGTH = 4;
	static final int MAX_PAYLOAD = 0x1FFFF;
	static final int MAX_STRATEGY = 2;

	private FrameCodec() {
	}

	static byte[] encode(JSONObject message, int strategy) throws IOException {
		byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
		byte[] payload = strategy == 0 ? json : deflate(json, strategy);
		// The app reads lengths up to 0x1FFFE; larger messages do not fit the header.
		if (payload.length >= MAX_PAYLOAD) {
			throw new IOException("Message too big to frame: " + payload.length + " bytes");
		}
		String header = Integer.toString((strategy << 17) | payload.length, 36);
		byte[] frame = new byte[HEADER_LENGTH + payload.length];
		Arrays.fill(frame, 0, HEADER_LENGTH, (byte) '0');
		byte[] digits = header.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(digits, 0, frame, HEADER_LENGTH - digits.length, digits.length);
		System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
		return frame;
	}

	static byte[] deflate(byte[] data, int strategy) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
		try {
			deflater.setStrategy(strategy == 1 ? Deflater.FILTERED : Deflater.HUFFMAN_ONLY);
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	static byte[] inflate(byte[] data, int offset, int length) throws IOException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data, offset, length);
			ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4 + 64);
			byte[] buffer = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Truncated zlib stream");
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Bad zlib stream: " + e.getMessage(), e);
		} finally {
			inflater.end();
		}
	}

	/** One decoded frame: its strategy and its message (null when the payload is not a JSON object). */
	static final class Frame {
		final int strategy;
		final JSONObject message;

		Frame(int strategy, JSONObject message) {
			this.strategy = strategy;
			this.message = message;
		}
	}

	/**
	 * Collects stream bytes and cuts them into frames, however the bytes were split into packets.
	 * Not thread-safe: one reader per connection, used by its reading thread.
	 */
	static final class Reader {
		private byte[] buffer = new byte[8192];
		private int size;

		void feed(byte[] data, int offset, int length) {
			if (size + length > buffer.length) {
				buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + length));
			}
			System.arraycopy(data, offset, buffer, size, length);
			size += length;
		}

		/**
		 * Returns the next complete frame, or null if more bytes are needed. A bad header or an
		 * unknown strategy throws: the stream cannot be resynchronised after it.
		 */
		Frame next() throws IOException {
			if (size < HEADER_LENGTH) {
				return null;
			}
			int header = 0;
			for (int i = 0; i < HEADER_LENGTH; i++) {
				int digit = Character.digit((char) buffer[i], 36);
				if (digit < 0) {
					throw new IOException("Bad frame header: " + new String(buffer, 0, HEADER_LENGTH, StandardCharsets.ISO_8859_1));
				}
				header = header * 36 + digit;
			}
			int strategy = header >> 17;
			int length = header & MAX_PAYLOAD;
			if (strategy > MAX_STRATEGY) {
				throw new IOException("Unknown compression strategy " + strategy);
			}
			if (size - HEADER_LENGTH < length) {
				return null;
			}
			byte[] payload = strategy == 0 ? Arrays.copyOfRange(buffer, HEADER_LENGTH, HEADER_LENGTH + length) : inflate(buffer, HEADER_LENGTH, length);
			int consumed = HEADER_LENGTH + length;
			System.arraycopy(buffer, consumed, buffer, 0, size - consumed);
			size -= consumed;

			JSONObject message;
			try {
				message = new JSONObject(new String(payload, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				message = null;
			}
			return new Frame(strategy, message);
		}
	}
}
