/*
 * Holds a device make, model and orientation value, each nullable, created through the nested
 * Builder since the constructor is package-private. equals and hashCode compare and hash all three
 * fields null-safely, so instances with equal values are interchangeable as map keys.
 */
package de.lanteno.media.av.metadata2;

public class TiffData {
    private final String make;
    private final String model;
    private final Long orientation;

    TiffData(String make, String model, Long orientation) {
        this.make = make;
        this.model = model;
        this.orientation = orientation;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public Long getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "Tiff{" +
                "make='" + make + '\'' +
                ", model='" + model + '\'' +
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        TiffData other = (TiffData) o;

        if (make != null ? !make.equals(other.make) : other.make != null) return false;
        if (model != null ? !model.equals(other.model) : other.model != null) return false;
        // Long.equals compares values, so two separately boxed equal orientations match.
        if (orientation != null ? !orientation.equals(other.orientation) : other.orientation != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // 31-based combination of the three field hashes; with all fields null the hash is 0.
        int result = make != null ? make.hashCode() : 0;
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
        return result;
    }

    public static class Builder {
        private String make;
        private String model;
        private Long orientation;

        /**
         * Always returns a new object, even when no setter was called, with every field then null.
         */
        public TiffData build() {
            return new TiffData(make, model, orientation);
        }

        public Builder setMake(String make) {
            this.make = make;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setOrientation(Long orientation) {
            this.orientation = orientation;
            return this;
        }
    }
}
