package de.lanteno.media.av.stream.packet;

import java.nio.ByteBuffer;

/**
 * One demuxed packet: the index of its stream, its bytes, its flags and its timestamp.
 */
public interface PacketData {

    int getStreamIndex();

    ByteBuffer getBuffer();

    int getFlags();

    int getTimestamp();
}
