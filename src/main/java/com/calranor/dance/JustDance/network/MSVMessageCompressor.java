package com.calranor.dance.JustDance.network;

/**
 * Implementations are registered on MSVStreamReader together with a decompressor; one object may
 * serve as both.
 */
public interface MSVMessageCompressor {
	/**
	 * Compresses <b>message</b>, of size <b>messageLength</b>.
	 *
	 * @param messageLength the size of the message
	 * @param message the message to compress
	 * @return the compressed bytes
	 */
	public abstract byte[] compressMessage(int messageLength, String message);
}
