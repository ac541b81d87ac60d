/*
 * Wraps native compress and decompress methods from the zlibCompressor library, which is loaded
 * when the class initializes; the constructor calls initCompressor so that each instance is set up
 * before use.
 */
package com.calranor.mobilerio.network;

public class MSVZlibCompressor implements MSVMessageCompressor, MSVMessageDecompressor {

	MSVZlibCompressor() {
		initCompressor();
	}

	static {
		System.loadLibrary("zlibCompressor");
	}

    /*****************************************************************
     * Utility Functions
     */

	public native void initCompressor();
	public native String decompressMessage(int decompressionStrategy, byte[] compressedBuffer, int start, int length);
	public native byte[] compressMessage(int compressionStrategy, String messageString);
}
