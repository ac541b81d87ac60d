/*
 * Hands compression, decompression and setup to native code in the zlibCompressor library, which
 * the static block loads; the constructor runs initCompressor before other calls.
 */
package com.calranor.dance.JustDance.network;

public class MSVZlibCompressor implements MSVMessageCompressor,MSVMessageDecompressor {
    MSVZlibCompressor() {
        initCompressor();
    }

    public native void initCompressor();
    @Override
    public native byte[] compressMessage(int strategy,String message);
    @Override
    public native byte[] decompressMessage(int strategy,byte[] message,int offset,int length);

    static {
        System.loadLibrary("zlibCompressor");
    }
}
