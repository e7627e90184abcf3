/*
 * Lists the aspect-ratio choices for a transcode preset. resolve turns a choice into a concrete
 * ratio: LIKE_SOURCE passes the source ratio through, and PHYSICAL and CUSTOM give null.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.AspectRatio;

public enum AspectRatioOption {
    PHYSICAL(null),
	LIKE_SOURCE(null),
	A_16_9(AspectRatio.WIDESCREEN_16_9),
	A_4_3(AspectRatio.STANDARD_4_3),
	CUSTOM(null);

	private AspectRatio ratio;

	AspectRatioOption(AspectRatio aspectRatio) {
		ratio = aspectRatio;
	}

	public AspectRatio resolve(AspectRatio sourceAspectRatio) {
        if (this == LIKE_SOURCE) {
            return sourceAspectRatio;
        } else if (this == CUSTOM) {
            return null;
        } else {
            return ratio;
        }
    }
}
