package de.lanteno.media.components.options;

import de.lanteno.media.codec.AspectRatio;

/**
 * Predefined aspect ratio for video.
 *
 */
public enum AspectRatioOption {

    /**
     * Specifies to use dimensions of the video source as is.
     */
    PHYSICAL (null),
    
    /**
     * Specifies to use the same display aspect ratio of the source.
     */
    LIKE_SOURCE(null),

    /**
     * Specifies 16/9 display aspect ratio.
     */
    A_16_9(AspectRatio.RATIO_16_9),

    /**
     * Specifies 4/3 display aspect ratio.
     */
    A_4_3(AspectRatio.RATIO_4_3),

    /**
     * Specifies a custom display aspect ratio.
     */
    CUSTOM(null);

    /** 
     * The aspect ratio in case it is a predefined aspect ratio. 
     */
    private AspectRatio aspectRatio;

    private AspectRatioOption(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** 
     * Returns the aspect ratio this predefinition represents.
     * @param sourceDar source aspect ratio
     * @return aspect ratio or null in case of {@link #PHYSICAL} or {@link #CUSTOM} or {@link #LIKE_SOURCE} if source is null
     */
    public AspectRatio resolve(AspectRatio sourceDar) {
        // LIKE_SOURCE returns its argument, possibly null. CUSTOM returns null because its value
        // lives in the setting object. PHYSICAL returns its null field.
        if (this == LIKE_SOURCE) {
            return sourceDar;
        } else if (this == CUSTOM) {
            return null;
        } else {
            return aspectRatio;
        }
    }

}
