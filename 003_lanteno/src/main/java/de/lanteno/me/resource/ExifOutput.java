package de.lanteno.me.resource;

/**
 * JSON form of the EXIF capture settings of a picture.
 */
public record ExifOutput(String dateTimeOriginal,
                         Double fNumber,
                         Double exposureTime,
                         int[] photographicSensitivity,
                         Double focalLength,
                         String lenseModel) {
}
