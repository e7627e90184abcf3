/*
 * Single-method contract for objects that supply their bytes as a ByteBuffer.
 */
package de.lanteno.ffmpeg.packet;

import java.nio.ByteBuffer;

public interface DataProvider {
    ByteBuffer getData();
}
