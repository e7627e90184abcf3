/*
 * Records frame sizes grouped by rotation angle normalized into [0,360) and answers questions
 * about them. It can tell whether there is one distinct size and whether all angles share an axis.
 * It also gives the bounding size under an orientation mode. Frames are added with addFrame first;
 * every query calls checkNotEmpty and throws IllegalStateException while nothing is recorded.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.stream.MediaStream;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ResolutionSelection {
    /**
     * Each set holds the distinct sizes seen at that normalized angle, so duplicates collapse by
     * ImageSize equality.
     */
    private final Map<Float, Set<ImageSize>> sizesByAngle = Maps.newHashMap();


    public boolean addFrame(@Nonnull MediaStream frame) {
        return recordSize(frame.getRotation(), frame.getSize());
    }

    /**
     * The return value reports whether the size is present after insertion, so a duplicate frame
     * also yields true.
     */
    private boolean recordSize(float rotationFactor, @Nonnull ImageSize size) {
        float normalizedAngle = normalizeAngle(rotationFactor);
        sizesByAngle.putIfAbsent(normalizedAngle, Sets.<ImageSize>newHashSet());
        sizesByAngle.compute(normalizedAngle, (r, sizesPerRotation) -> {
            assert sizesPerRotation != null;
            sizesPerRotation.add(size);
            return sizesPerRotation;
        });
        return sizesByAngle.getOrDefault(normalizedAngle, Set.of()).contains(size);
    }


    public final void checkNotEmpty() {
        Preconditions.checkState(!sizesByAngle.isEmpty(), "Resolution selection cannot be empty");
    }

    public final boolean hasSingleSize() {
        checkNotEmpty();
        // Distinctness spans all angles: 1920x1080 at 0 and at 90 counts once, so the result is
        // true despite differing rotations.
        return sizesByAngle.values().stream().flatMap(Collection::stream).distinct().count() == 1;
    }

    public final boolean hasSingleRotation() {
        checkNotEmpty();
        return sizesByAngle.keySet().size() == 1;
    }

    public final boolean isAxisConsistent() {
        checkNotEmpty();
        // Every pair of angles, each angle with itself included, must sum to a multiple of 180:
        // {90,270} gives 180, 360 and 540, so true; {0,90} gives 90, so false; a lone 45 gives 90,
        // so false.
        return sizesByAngle.keySet().stream().allMatch(a1 ->
                sizesByAngle.keySet().stream().allMatch(a2 ->
                        (a1 + a2) % 180f == 0));
    }

    public final ImageSize resolveKeepOrientation() {
        checkNotEmpty();
        return resolve(OrientationMode.KEEP_ORIENTATION);
    }

    /**
     * Rotates every recorded size under the mode, then takes the widest width and tallest height
     * separately. Under AUTOMATIC, 1920x1080 at 0 plus 1280x720 at 90 become 1920x1080 and
     * 720x1280, giving 1920x1280.
     */
    public final ImageSize resolve(@Nonnull OrientationMode rotationPolicy) {
        checkNotEmpty();
        // resolve the real sizes after rotate
        Set<ImageSize> resolved = sizesByAngle.entrySet().stream().flatMap(e ->
                e.getValue().stream().map(s -> resolveFor(rotationPolicy, e.getKey(), s))).collect(Collectors.toSet());
        // The map is non-empty and every set holds at least one size, so the zero fallback is not
        // reached.
        int w = resolved.stream().map(ImageSizes::getWidth).max(Integer::compare).orElse(0);
        int h = resolved.stream().map(ImageSizes::getHeight).max(Integer::compare).orElse(0);
        return ImageSize.of(w, h);
    }

    private static ImageSize resolveFor(OrientationMode orientationMode, float rotationForFrame, ImageSize sizeForFrame) {
        // AUTOMATIC uses each frame's own recorded angle; any other mode applies its fixed angle
        // to every frame.
        if (OrientationMode.AUTOMATIC.equals(orientationMode)) {
            return applyRotation(rotationForFrame, sizeForFrame);
        } else {
            return applyRotation(orientationMode.getAngle(), sizeForFrame);
        }
    }

    private static ImageSize applyRotation(float rotation, ImageSize size) {
        // Only exactly 90 or 270 swap dimensions; other angles such as 45 or 180 keep the size.
        if (rotation == 90 || rotation == 270) {
            return swapDimensions(size);
        } else {
            return size;
        }
    }

    private static ImageSize swapDimensions(ImageSize sz) {
        return ImageSize.of(sz.getHeight(), sz.getWidth());
    }

    /**
     * Maps any angle into [0,360): -90 becomes -90 - 360*floor(-0.25) = 270, and 450 becomes 90.
     */
    private static float normalizeAngle(float angle) {
        return (float) (angle - 360 * Math.floor(angle / 360));
    }

}
