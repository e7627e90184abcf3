/*
 * Pixel width and height with an aspect ratio that may be null.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record Dimensions(int width, int height, @Nullable AspectRatio aspectRatio) {
}
