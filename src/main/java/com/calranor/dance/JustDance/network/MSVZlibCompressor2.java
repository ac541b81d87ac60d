/*
 * Routes compression, decompression and setup to native methods from the zlibCompressor library,
 * loaded at class initialization, with initCompressor run at construction.
 */
package com.calranor.dance.JustDance.network;

public class MSVZlibCompressor2 implements MSVMessageCompressor,MSVMessageDecompressor {
    MSVZlibCompressor2() {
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
