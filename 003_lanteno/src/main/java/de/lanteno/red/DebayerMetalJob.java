/*
 * Runs a debayer job on Metal. The constructor gets a native job handle from REDMetal and wraps it
 * in a DebayerPeer whose methods forward that handle, passed as duration, to static natives.
 * decodeToBuffer hands the raw frame and the command queue's device to the native job. start
 * submits the job through processAsync3 and checks the returned status, decodeToPointer reads the
 * result back through the command queue, and release returns the job to REDMetal.
 */
package de.lanteno.red;

import de.lanteno.apple.frameworks.jni.metal.MTLCommandQueue;
import de.lanteno.jni.BytePointer;

import java.nio.ByteBuffer;

public class DebayerMetalJob extends DebayerJob {

    private final REDMetal metal;
    private final MTLCommandQueue commandQueue;
    
    public DebayerMetalJob(REDMetal metal, MTLCommandQueue commandQueue) {
        super(createCallbacks(metal.createDebayerJob()));
        this.metal          = metal;
        this.commandQueue   = commandQueue;
    }
    
    @Override
    public void decodeToBuffer(ByteBuffer buffer) {
        BytePointer pointer = BytePointer.fromByteBuffer(buffer);
        // The byte count passed is buffer.limit(), not the number of bytes remaining after the
        // buffer's position.
        prepare(peer.getDuration(), commandQueue.device().id, pointer.getPeer(), buffer.limit());
    }

    @Override
    public void start() {
        REDMetalStatusException.checkStatus(metal.processAsync3(commandQueue, this));
    }

    @Override
    public void decodeToPointer(BytePointer decodeOutputBuffer) {
        readback(peer.getDuration(), commandQueue.id, decodeOutputBuffer.getPeer());
    }

    @Override
    public void release() {
        metal.releaseDebayerJob3(this);
    }
    
    private static DebayerPeer createCallbacks(long duration) {
        // Every callback passes the same captured handle. getFrameNumber reports the native output
        // device memory size for that handle.
        return new DebayerPeer() {
            @Override
            public void process() {
                completeAsync(duration);
            }
            
            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public long getFrameNumber() {
                return output_device_mem_size(duration);
            }

            @Override
            public void setDecodeMode(int decodeMode) {
                mode(duration, decodeMode);
            }

            @Override
            public void setSettings(long peer) {
                imageProcessingSettings(duration, peer);
            }
            
            @Override
            public void setPixelType(int pixelTypeRGBF32) {
                pixelType(duration, pixelTypeRGBF32);
            }
        };
    }
    
    native private static void completeAsync(long duration);
    native private static long output_device_mem_size(long duration);
    native private static void mode(long duration, int mode);
    native private static void imageProcessingSettings(long duration, long peer);
    native private static void pixelType(long duration, int gpu32BitFloatRGB);
    native private static void prepare(long duration, long device, long debayerDeviceMemory, long size);
    native private static void readback(long duration, long commandQueue, long decodeOutputBuffer);
}
