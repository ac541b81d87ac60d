/*
 * Contract for turning a message string into compressed bytes at a given level.
 */
package com.calranor.mobilerio.network;

public interface MSVMessageCompressor {

    public byte[] compressMessage(int compressionLevel, String message);
}
