/*
 * Makes a deep copy of a packet, putting every plane into a new av_malloc buffer so the copy
 * shares no memory with the source. onStream has to run first, because the copy is labelled with
 * the stream given there. Frame, audio and packet info are carried over when they are present, and
 * the copied buffers are freed with av_free when the copy is released.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.Packet;
import de.lanteno.media.av.PacketBuilder;
import de.lanteno.media.av.filter.AbstractFilter;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.info.AudioPacketInfo;
import de.lanteno.media.av.info.PacketInfo;
import de.lanteno.media.av.info.StreamDescriptor;
import de.lanteno.media.av.info.VideoFrameInfo;

import java.nio.ByteBuffer;

public class PacketCopyFilter extends AbstractFilter {

    private StreamDescriptor stream;

    @Override
    public DecodeResult onStream(StreamDescriptor stream) {
        // Stored for copyPacket; until this runs, the field is null.
        this.stream = stream;
        return DecodeResult.of(DecodeMode.APPLY);
    }

    @Override
    public Packet copyPacket(Packet packet) {
        ByteBuffer[] copies;
        PacketBuilder builder = PacketBuilder.from(packet);
        builder.timestamp(packet.timestamp());
        builder.duration(packet.duration());

        //
        // Replace the stream with the one passed to onStream.
        builder.put(StreamDescriptor.class, stream);
        VideoFrameInfo vsi = packet.find(VideoFrameInfo.class);
        if (vsi != null) {
            builder.put(VideoFrameInfo.class, vsi);
        }
        AudioPacketInfo aui = packet.find(AudioPacketInfo.class);
        if (aui != null) {
            builder.put(AudioPacketInfo.class, aui);
        }

        PacketInfo dto = packet.find(PacketInfo.class);
        if (dto != null) {
            builder.put(PacketInfo.class, dto);
        }
        ByteBuffer[] packetPlanes = packet.planes();
        copies = new ByteBuffer[packetPlanes.length];

        for (int idx = 0; idx < packetPlanes.length; idx++) {
            ByteBuffer plane = packetPlanes[idx];
            // Each copy is allocated at the source's limit; put reads from the source's current
            // position to its limit and moves that position forward.
            ByteBuffer copy = AVUtilLib.av_malloc(plane.limit())
                    .asByteBuffer(plane.limit());
            copy.put(plane);
            // After flip the copy reads from 0 up to the number of bytes written.
            copy.flip();
            copies[idx] = copy;
        }
        builder.planes(copies);
        // The callback captures the copy array and frees each buffer through its native address.
        builder.onRelease(() -> {
            for (ByteBuffer copy : copies) {
                AVUtilLib.av_free(Pointer.fromByteBuffer(copy));
            }
        });
        return builder.build();
    }
}
