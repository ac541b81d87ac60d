/*
 * Wraps a second set of native compress and decompress methods from the zlibCompressor library,
 * loaded at class initialization; the constructor runs initCompressor before the instance is used.
 */
package com.calranor.mobilerio.network;

public class MSVZlibCompressor2 implements MSVMessageCompressor, MSVMessageDecompressor {

	MSVZlibCompressor2() {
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
