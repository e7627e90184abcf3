/*
 * Wraps an Objective-C blit encoder as an opaque native peer. It records buffer-to-texture copies,
 * buffer-to-buffer copies and resource synchronization into the command buffer that produced it
 * through MTLCommandBuffer.blitCommandEncoder. Copies take an MTLSize extent and an MTLOrigin
 * destination corner. Metal requires endEncoding before that command buffer is committed.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

/**
 * Each NSUInteger alias on an int parameter names the C type that the native binding converts the
 * Java int into; offsets, row and image strides and sizes are byte counts.
 */
@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLBlitCommandEncoder extends NSObject {

    /*
    -(void)copyFromBuffer:(id<MTLBuffer>)sourceBuffer
         sourceOffset:(NSUInteger)sourceOffset
    sourceBytesPerRow:(NSUInteger)sourceBytesPerRow
  sourceBytesPerImage:(NSUInteger)sourceBytesPerImage
           sourceSize:(MTLSize)sourceSize
            toTexture:(id<MTLTexture>)destinationTexture
     destinationSlice:(NSUInteger)destinationSlice
     destinationLevel:(NSUInteger)destinationLevel
    destinationOrigin:(MTLOrigin)destinationOrigin;
     */
    public native void copyFromBuffer_sourceOffset_sourceBytesPerRow_sourceBytesPerImage_sourceSize_toTexture_destinationSlice_destinationLevel_destinationOrigin(MTLBuffer sourceBuffer, @NativeAlias(name = "NSUInteger") int sourceOffset, @NativeAlias(name = "NSUInteger") int sourceBytesPerRow, @NativeAlias(name = "NSUInteger") int sourceBytesPerImage, MTLSize sourceSize, MTLTexture destinationTexture, @NativeAlias(name = "NSUInteger") int destinationSlice, @NativeAlias(name = "NSUInteger") int destinationLevel, MTLOrigin destinationOrigin);

    /*
     - (void)copyFromBuffer:(id <MTLBuffer>)sourceBuffer sourceOffset:(NSUInteger)sourceOffset toBuffer:(id <MTLBuffer>)destinationBuffer destinationOffset:(NSUInteger)destinationOffset size:(NSUInteger)size;
     */
    public native void copyFromBuffer_sourceOffset_toBuffer_destinationOffset_size(MTLBuffer sourceBuffer, @NativeAlias(name = "NSUInteger") int sourceOffset, MTLBuffer destinationBuffer, @NativeAlias(name = "NSUInteger") int destinationOffset, @NativeAlias(name = "NSUInteger") int size);

    /*
     - (void)synchronizeResource:(id <MTLResource>)resource;
     */
    public native void synchronizeResource(MTLBuffer resource);

    /**
     * Closes the encoder; after this no further copy or synchronize call may be recorded on it,
     * and the owning command buffer can be committed.
     */
    public native void endEncoding();

    /**
     * Takes the address of the native object as peer; the flag is passed unchanged to NSObject.
     */
    protected MTLBlitCommandEncoder(final long peer, final boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

}
