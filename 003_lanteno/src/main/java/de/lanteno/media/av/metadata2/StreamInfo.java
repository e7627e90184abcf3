/*
 * Describes a stream's name and integer dimensions, with -1 marking a dimension that was never
 * given. Instances come only from the Builder, whose build returns null instead of an object when
 * nothing at all was set.
 */
package de.lanteno.media.av.metadata2;

public class StreamInfo {
    /**
     * Start value of every numeric builder field; callers compare getters against it to tell a
     * missing value.
     */
    public static final int UNSET = -1;

    private final String name;
    private final int width;
    private final int height;
    private final int depth;
    private final int rotation;

    private StreamInfo(String name, int width, int height, int depth, int rotation) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public String getName() {
        return name;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getDepth() {
        return depth;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private int width = UNSET;
        private int height = UNSET;
        private int depth = UNSET;
        private int rotation = UNSET;
        private String name;

        /**
         * A value set explicitly to UNSET cannot be told from an unset one: a builder given only
         * setWidth(-1) builds null.
         */
        public StreamInfo build() {
            // Nothing was set, so there is no stream info
            if (width == UNSET && height == UNSET && depth == UNSET && rotation == UNSET && name == null)
                return null;
            // Any single set field is enough to get an object; the others keep UNSET or a null
            // name.
            return new StreamInfo(name, width, height, depth, rotation);
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }
    }
}
