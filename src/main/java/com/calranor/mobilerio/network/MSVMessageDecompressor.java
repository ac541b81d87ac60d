/*
 * Rebuilds a message string from a byte slice, given its decompressed size.
 */
package com.calranor.mobilerio.network;

public interface MSVMessageDecompressor {

    public String decompressMessage(int decompressedSize, byte[] src, int srcOffset, int srcLength);

}
