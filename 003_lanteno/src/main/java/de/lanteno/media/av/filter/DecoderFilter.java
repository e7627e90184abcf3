/*
 * Abstract decoder base that stores the allocator, pixel format and decode resolution given to its
 * constructor as attributes owned by the filter, plus a CPU thread count and a
 * hardware-acceleration switch. The SceneConfig getters hand out these attribute objects, so
 * settings change through them rather than through setters here. By default it offers only full
 * resolution and no pixel formats. Packets arriving through process, or through process2, which
 * FrameFilter forwards to process, go straight to decode.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.memory.Allocator;

import java.util.Collections;
import java.util.List;

public abstract class DecoderFilter extends BaseFilter implements SceneConfig {
    
    private final Attribute2<Allocator> allocator;
    private final Attribute2<PixelFormat> pixelFormat;
    private final Attribute2<DecodeResolution> decodeResolution;
    private final Attribute2<Integer> cpuThreadCount;
    private final Attribute2<Boolean> enableHardwareAcceleration;
    
    protected DecoderFilter(Allocator allocator, PixelFormat pixelFormat, DecodeResolution decodeResolution) {
        this.allocator = Attributes2.create("allocator", allocator, false, Allocator.class, this);
        this.pixelFormat = Attributes2.create("pixelFormat", pixelFormat, false, PixelFormat.class, this);
        this.decodeResolution = Attributes2.create("decodeResolution", decodeResolution, false, DecodeResolution.class, this);
        // The thread count defaults to -1 and hardware acceleration to true; neither is a
        // constructor parameter, so callers change them only through the attributes.
        this.cpuThreadCount = Attributes2.create("cpuThreadCount", -1, false, Integer.class, this);
        this.enableHardwareAcceleration = Attributes2.create("enableHardwareAcceleration", true, false, Boolean.class, this);
    }
    
    @Override
    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }
    
    @Override
    public Attribute2<PixelFormat> getPixelFormat() {
        return pixelFormat;
    }
    
    @Override
    public Attribute2<DecodeResolution> getDecodeResolution() {
        return decodeResolution;
    }
    
    public Attribute2<Integer> getCpuThreadCount() {
        return cpuThreadCount;
    }
    
    public Attribute2<Boolean> getEnableHardwareAcceleration() {
        return enableHardwareAcceleration;
    }
    
    @Override
    public List<DecodeResolution> getSupportedResolutions() {
        // A one-element list; a subclass that decodes at other resolutions overrides this.
        return Collections.singletonList(DecodeResolution.FULL);
    }
    
    @Override
    public List<PixelFormat> getSupportedPixelFormats() {
        return Collections.emptyList();
    }

    /**
     * Packets reach the decoder through process.
     */
    @Override
    public MediaBuffer process(MediaBuffer packet) {
        return decode(packet);
    }
}
