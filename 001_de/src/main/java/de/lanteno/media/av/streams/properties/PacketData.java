package de.lanteno.media.av.streams.properties;

import java.nio.ByteBuffer;

/**
 * Setup data an audio encoder hands on with its stream (Windows Media audio needs all of it): the
 * extradata with its size, the block alignment and the bit rate.
 */
public interface PacketData {

    int getExtraDataSize();

    ByteBuffer getExtraData();

    int getBlockAlign();

    int getBitRate();
}
