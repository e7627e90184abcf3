/*
 * Holds a fixed set of photo capture values, any of which may be null, built through the nested
 * Builder because the constructor is package-private. Builder setters only record values and build
 * passes them straight to the constructor, so an unset field stays null in the result. equals,
 * hashCode and toString treat each field as nullable and handle the sensitivity array by content
 * rather than by reference, so two instances built from equal values are equal and hash alike.
 */
package de.lanteno.media.av.metadata2;

import java.util.Arrays;

public class ExifData {
    private final String dateTimeOriginal;
    private final Double fNumber;
    private final Double exposureTime;
    /**
     * Held by reference from the builder and returned as is by the getter, so changing the array
     * afterwards changes this object's equality and hash code.
     */
    private final int[] photographicSensitivity;
    private final Double focalLength;
    private final String lenseModel;

    public String getDateTimeOriginal() {
        return dateTimeOriginal;
    }

    public Double getFNumber() {
        return fNumber;
    }

    public Double getExposureTime() {
        return exposureTime;
    }

    public int[] getPhotographicSensitivity() {
        return photographicSensitivity;
    }

    public Double getFocalLength() {
        return focalLength;
    }

    public String getLenseModel() {
        return lenseModel;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the sensitivity values in brackets, or null when the array is
        // absent.
        return "Exif{" +
                "dateTimeOriginal='" + dateTimeOriginal + '\'' +
                ", fNumber=" + fNumber +
                ", exposureTime=" + exposureTime +
                ", photographicSensitivity=" + Arrays.toString(photographicSensitivity) +
                ", focalLength=" + focalLength +
                ", lenseModel='" + lenseModel + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals an ExifData.
        if (o == null || getClass() != o.getClass()) return false;

        ExifData other = (ExifData) o;

        if (dateTimeOriginal != null ? !dateTimeOriginal.equals(other.dateTimeOriginal) : other.dateTimeOriginal != null)
            return false;
        if (exposureTime != null ? !exposureTime.equals(other.exposureTime) : other.exposureTime != null) return false;
        if (fNumber != null ? !fNumber.equals(other.fNumber) : other.fNumber != null) return false;
        if (focalLength != null ? !focalLength.equals(other.focalLength) : other.focalLength != null) return false;
        if (lenseModel != null ? !lenseModel.equals(other.lenseModel) : other.lenseModel != null) return false;
        // Arrays.equals counts two null arrays as equal and compares non-null arrays element by
        // element.
        if (!Arrays.equals(photographicSensitivity, other.photographicSensitivity)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, 0 for null. With only fNumber
        // set to a value hashing to h, the result is h times 31 to the fourth power, h * 923521,
        // in int arithmetic that may wrap.
        int result = dateTimeOriginal != null ? dateTimeOriginal.hashCode() : 0;
        result = 31 * result + (fNumber != null ? fNumber.hashCode() : 0);
        result = 31 * result + (exposureTime != null ? exposureTime.hashCode() : 0);
        result = 31 * result + (photographicSensitivity != null ? Arrays.hashCode(photographicSensitivity) : 0);
        result = 31 * result + (focalLength != null ? focalLength.hashCode() : 0);
        result = 31 * result + (lenseModel != null ? lenseModel.hashCode() : 0);
        return result;
    }

    ExifData(String dateTimeOriginal, Double fNumber, Double exposureTime, int[] photographicSensitivity, Double focalLength, String lenseModel) {
        this.dateTimeOriginal = dateTimeOriginal;
        this.fNumber = fNumber;
        this.exposureTime = exposureTime;
        this.photographicSensitivity = photographicSensitivity;
        this.focalLength = focalLength;
        this.lenseModel = lenseModel;
    }

    /**
     * A builder can be reused; each build call makes a new ExifData from the current values,
     * sharing the same array reference.
     */
    public static class Builder {
        private String dateTimeOriginal;
        private Double fNumber;
        private Double exposureTime;
        private int[] photographicSensitivity;
        private Double focalLength;
        private String lenseModel;

        public Builder setDateTimeOriginal(String dateTimeOriginal) {
            this.dateTimeOriginal = dateTimeOriginal;
            return this;
        }

        public Builder setFNumber(Double fNumber) {
            this.fNumber = fNumber;
            return this;
        }

        public Builder setExposureTime(Double exposureTime) {
            this.exposureTime = exposureTime;
            return this;
        }

        public Builder setPhotographicSensitivity(int[] photographicSensitivity) {
            this.photographicSensitivity = photographicSensitivity;
            return this;
        }

        public Builder setFocalLength(Double focalLength) {
            this.focalLength = focalLength;
            return this;
        }

        public Builder setLenseModel(String lenseModel) {
            this.lenseModel = lenseModel;
            return this;
        }

        public ExifData build() {
            return new ExifData(dateTimeOriginal, fNumber, exposureTime, photographicSensitivity, focalLength, lenseModel);
        }
    }
}
