package com.calranor.dance.JustDance.network;

/**
 * Only the bytes from start up to start + length are data. Anything else up to capacity must be
 * ignored.
 */
public interface MSVMessageDecompressor {
	/**
	 * Decompresses <b>message</b>, of size <b>length</b>.
	 *
	 * @param capacity	size of the byte[]
	 * @param message 	the message with a size of at least <b>length</b>
	 * @param start		where valid bytes actually start in message
	 * @param length   	the length of the data in the message buffer
	 * @return 			the decompressed bytes
	 */
	public abstract byte[] decompressMessage(int capacity, byte[] message, int start, int length);
}
