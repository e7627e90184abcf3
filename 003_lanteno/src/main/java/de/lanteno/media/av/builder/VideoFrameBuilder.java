/*
 * Fills a single VideoFrame in place. The constructor hands a fresh frame to the generic base
 * builder as its target, and each setter writes straight into that target's fields. copyInto adds
 * the key-frame flag, frame type, pts and duration to whatever the base copies. A frame that is
 * never given times keeps pts INVALID and duration MAX_TIME.
 */
package de.lanteno.media.av.builder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.FrameType;
import de.lanteno.media.av.time.RationalTime;

import java.util.Arrays;

public class VideoFrameBuilder extends PictureBuilderBase<VideoFrameBuilder, VideoFrameBuilder.VideoFrame, Frame> {

    public VideoFrameBuilder() {
        super(new VideoFrame());
    }

    @Override
    public VideoFrameBuilder copyFrom(Frame source) {
        // Narrows the base result to this builder type so calls can be chained.
        return (VideoFrameBuilder) super.copyFrom(source);
    }

    @Override
    protected Frame copyInto(Frame source, VideoFrame target) {
        // Base fields are copied first; the four frame-specific values are then read from the
        // source without the setter checks.
        super.copyInto(source, target);
        target.keyFrame = source.isKeyFrame();
        target.frameType = source.getFrameType();
        target.pts = source.getPts();
        target.duration = source.getDuration();
        return target;
    }

    public VideoFrameBuilder setKeyFrame(boolean keyFrame) {
        this.target.keyFrame = keyFrame;
        return this;
    }

    public VideoFrameBuilder setFrameType(FrameType frameType) {
        this.target.frameType = frameType;
        return this;
    }

    public VideoFrameBuilder setPts(RationalTime pts) {
        checkNotNull(pts, "pts is null");
        // INVALID is allowed for an unknown pts; a valid pts must be finite or
        // IllegalArgumentException is thrown.
        checkArgument(!pts.isValid() || pts.isFinite(), "pts is infinity");
        target.pts = pts;
        return this;
    }

    public VideoFrameBuilder setDuration(RationalTime duration) {
        checkNotNull(duration, "duration is null");
        // Same rule as the stream duration: INVALID, MAX_TIME, or a finite non-negative time.
        checkArgument(
                !duration.isValid() ||
                        duration.isMaxTime() ||
                        (duration.isFinite() && !duration.isBefore(RationalTime.ZERO)),
                "duration %s is invalid",
                duration);
        target.duration = duration;
        return this;
    }

    @Override
    protected void validate() {
        super.validate();
    }

    public static class VideoFrame extends PictureImpl implements Frame {

        /**
         * Package-private so the builder in the same package can assign these fields directly.
         */
        boolean keyFrame;
        FrameType frameType;
        RationalTime pts = RationalTime.INVALID;
        /**
         * MAX_TIME is the default duration, and setDuration accepts it as well.
         */
        RationalTime duration = RationalTime.MAX_TIME;

        @Override
        public boolean isKeyFrame() {
            return keyFrame;
        }

        @Override
        public FrameType getFrameType() {
            return frameType;
        }

        @Override
        public RationalTime getPts() {
            return pts;
        }

        @Override
        public RationalTime getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("VideoFrame [isKeyFrame=");
            builder.append(keyFrame);
            builder.append(", ");
            // The frame type and the pixel format appear only when they are non-null; the strides
            // come from the array held by PictureImpl.
            if (frameType != null) {
                builder.append("type=");
                builder.append(frameType);
                builder.append(", ");
            }
            builder.append("w=");
            builder.append(getWidth());
            builder.append(", h=");
            builder.append(getHeight());
            builder.append(", displayW=");
            builder.append(getDisplayWidth());
            builder.append(", displayH=");
            builder.append(getDisplayHeight());
            builder.append(", cleanAperture=");
            builder.append(getCrop());
            builder.append(", pts=");
            builder.append(getPts());
            builder.append(", duration=");
            builder.append(getDuration());
            builder.append(", ");
            if (getPixelFormat() != null) {
                builder.append("pixelFormat=");
                builder.append(getPixelFormat());
            }
            builder.append(", stride=").append(Arrays.toString(strides)).append("]");
            return builder.toString();
        }
    }

}
