/*
 * Runs a debayer job through OpenCL. The constructor gets a native job handle from REDCL and wraps
 * it in a DebayerPeer that forwards the handle, passed as duration, to static natives.
 * decodeToBuffer copies the raw frame into a device buffer and allocates the output device buffer,
 * registering both with the native job. start submits the job through processAsync2 and checks its
 * status, decodeToPointer copies the output back to host memory, and release frees both device
 * buffers and the job. The two cl_mem fields carry state from decodeToBuffer to decodeToPointer
 * and release.
 */
package de.lanteno.red;

import de.lanteno.jni.BytePointer;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.media.av.opencl.jni.cl_mem;
import de.lanteno.media.av.opencl.jni.cl_mem_flags;

import java.nio.ByteBuffer;

public class DebayerOpenCLJob extends DebayerJob {

    private final REDCL             redCL;
    private final cl_context        context;
    private final cl_command_queue  commandQueue;
    // The device buffers of the current frame, kept for readback and release.
    private cl_mem                  clBuffer;
    private cl_mem                  clOutput;
    
    public DebayerOpenCLJob(REDCL redCL, cl_context context, cl_command_queue commandQueue) {
        super(createCallbacks(redCL.createDebayerJob()));
        
        this.redCL          = redCL;
        this.context        = context;
        this.commandQueue   = commandQueue;
    }

    @Override
    public void decodeToBuffer(ByteBuffer buffer) {
        BytePointer pointer = BytePointer.fromByteBuffer(buffer);
        raw_host_mem(peer.getDuration(), pointer.getPeer());
        // The output size is requested from the native job after the host pointer is set, and it
        // sizes the output device buffer below.
        long resultFrameSize = ResultFrameSize(peer.getDuration());

        // upload the raw frame to device memory
        clBuffer = CL.createBuffer(context, buffer.limit(), cl_mem_flags.CL_MEM_READ_ONLY);
        raw_device_mem(peer.getDuration(), clBuffer.getPeer());
        // The input buffer is sized by buffer.limit(), so a frame with a limit of 1,048,576 gets a
        // 1,048,576-byte read-only buffer. The write is blocking and is followed by finish, so the
        // whole raw frame is on the device before the output buffer is set up and before start can
        // run the job.
        CL.enqueueWriteBuffer(commandQueue, clBuffer, true /* blocking */, 0 /* offset */, buffer);
        CL.finish(commandQueue);

        // device buffer receiving the debayered frame
        clOutput = CL.createBuffer(context, resultFrameSize, cl_mem_flags.CL_MEM_READ_WRITE);
        output_device_mem(peer.getDuration(), clOutput.getPeer());
        // The size stored here is what getFrameNumber later returns, so it sets how many bytes
        // decodeToPointer reads back.
        output_device_mem_size(peer.getDuration(), resultFrameSize);
    }

    @Override
    public void start() {
        REDCLStatusException.checkStatus(redCL.processAsync2(context, commandQueue, this));
    }

    @Override
    public void decodeToPointer(BytePointer decodeOutputBuffer) {
        // Reads back exactly the registered output size by viewing decodeOutputBuffer as a
        // ByteBuffer of that length, so the destination must hold at least that many bytes. The
        // blocking read plus finish means the data is in host memory when this returns.
        CL.enqueueReadBuffer(commandQueue, clOutput, true /* blocking */, 0, decodeOutputBuffer.asByteBuffer(peer.getFrameNumber()));
        CL.finish(commandQueue);
    }

    @Override
    public void release() {
        // Both device buffers are released before the native job itself.
        CL.releaseMemObject(clOutput);
        CL.releaseMemObject(clBuffer);
        redCL.releaseDebayerJob2(this);
    }
    
    private static DebayerPeer createCallbacks(long duration) {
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
                return output_device_mem_size0(duration);
            }

            @Override
            public void setDecodeMode(int mode) {
                mode(duration, mode);
            }

            @Override
            public void setSettings(long imageProcessingSettings) {
                imageProcessingSettings(duration, imageProcessingSettings);
            }

            @Override
            public void setPixelType(int pixelTypeRGBF32) {
                pixelType(duration, pixelTypeRGBF32);
            }
        };
    }
    
    native private static void completeAsync(long duration);
    native private static long output_device_mem_size0(long duration);
    native private static void mode(long duration, int mode);
    native private static void imageProcessingSettings(long duration, long imageProcessingSettings);
    native private static void pixelType(long duration, int gpu32BitFloatRGB);
    native private static long ResultFrameSize(long duration);
    native private static void raw_host_mem(long duration, long raw);
    native private static void raw_device_mem(long duration, long debayerDeviceMemory);
    native private static long raw_device_mem(long duration);
    native private static void output_device_mem_size(long duration, long frameSize);
    native private static void output_device_mem(long duration, long output);
    native private static long output_device_mem(long duration);
}
