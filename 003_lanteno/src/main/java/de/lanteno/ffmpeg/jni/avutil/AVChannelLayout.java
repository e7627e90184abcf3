/*
 * Java view of a native channel layout struct, with conversion to and from the media layer's
 * MediaFormat. toAudioChannelLayout reads the order and, for the native order, the channel bitmask
 * to produce a MediaFormat. fromAudioChannelLayout fills this struct from a ChannelLayout2 or a
 * ChannelLayoutSet through native init calls, and FfmpegException.checkError checks their error
 * codes. SIZEOF is still read in the static initializer even though @NativeAutoLoad is disabled.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeAutoLoad;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.NativeSymbol;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.av.MediaFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTarget(name = "libavutil/channel_layout.h")
@NativeAutoLoad(enabled = false)
public class AVChannelLayout extends Struct<AVChannelLayout> {
    private static final Logger logger = LoggerFactory.getLogger(AVChannelLayout.class);

    public static final long SIZEOF;

    protected AVChannelLayout(long ptr) {
        super(ptr);
    }

    @NativeOnly
    private static native long SIZEOF();

    public native AVChannelOrder order();

    public native void order(AVChannelOrder order);

    public native int nb_channels();

    public native void nb_channels(int nb_channels);

    /**
     * Maps to the nested u.mask member of the native struct. The setter passes the long as a
     * uint64_t, so a mask with bit 63 set appears negative in Java.
     */
    @NativeSymbol(value = "u.mask")
    public native long mask();

    @NativeSymbol(value = "u.mask")
    public native void mask(@NativeAlias(name = "uint64_t") long mask);


    /**
     * With the native order, the mask picks a format through MediaFormat.fromId. Every other
     * order, including unspecified and custom, yields a discrete set sized by nb_channels; for
     * example, a custom 3-channel layout becomes ofDiscrete(3).
     */
    public MediaFormat toAudioChannelLayout() {
        MediaFormat result_ = null;

        final AVChannelOrder ord = this.order();

        if (logger.isDebugEnabled()) {
            logger.debug("toAudioChannelLayout order: [{}], nb_channels: [{}]", ord, this.nb_channels());
        }

        switch (ord) {
            case AV_CHANNEL_ORDER_NATIVE: {
                final long mask = this.mask();
                result_ = MediaFormat.fromId(mask);
                break;
            }
            default: {
                // Only the channel count is known for non-native orders.
                result_ = ChannelLayoutSet.ofDiscrete(nb_channels());
                break;
            }
        }

        return result_;
    }

    /**
     * Writes into this existing struct rather than returning a new one. A null chLayout throws
     * NullPointerException, and an unsupported subtype throws IllegalArgumentException.
     */
    public void fromAudioChannelLayout(final MediaFormat chLayout) {

        Preconditions.checkNotNull(chLayout);

        // ChannelLayout2 is tested first and is always initialized from its mask, with no
        // zero-mask fallback.
        if (chLayout instanceof de.lanteno.media.av.ChannelLayout2 cl) {
            logger.debug("fromAudioChannelLayout [{}]", chLayout);
            FfmpegException.checkError(ChannelLayout.av_channel_layout_from_mask(this.ptr, cl.getChannelMask()));
        } else if (chLayout instanceof ChannelLayoutSet cl) {
            final long mask = cl.getMask();
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "fromAudioChannelLayout name: [{}], bitmask: [{}], numChannels: [{}]",
                        chLayout.getName(),
                        cl.getMask(),
                        cl.trackCount()
                );
            }
            // A zero mask names no speaker positions, so a custom layout with trackCount()
            // channels is initialized instead. For example, a 6-track set with mask 0 takes this
            // branch, while any non-zero mask is passed to from_mask as it is.
            if (mask == 0) {
                FfmpegException.checkError(ChannelLayout.av_channel_layout_custom_init(this.ptr, cl.trackCount()));
            } else {
                FfmpegException.checkError(ChannelLayout.av_channel_layout_from_mask(this.ptr, mask));
            }
        } else {
            throw new IllegalArgumentException("Unsupported channel layout " + chLayout);
        }
    }

    static {
        SIZEOF = SIZEOF();
    }
}
