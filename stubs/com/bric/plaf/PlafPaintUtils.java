/*
 * Stand-in for com.bric.plaf.PlafPaintUtils, a library no package registry serves. Only the
 * member the program calls: vertical gradients, kept per key, height and offset.
 */
package com.bric.plaf;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlafPaintUtils {

    private static final Map<String, Paint> GRADIENTS = new ConcurrentHashMap<>();

    private PlafPaintUtils() {
    }

    /**
     * A gradient from top (y) to bottom (y + height) through the colors at the fractions. Paints
     * of the same key, height and y are made once.
     */
    public static Paint getVerticalGradient(String key, int height, int y, float[] fractions, Color[] colors) {
        return GRADIENTS.computeIfAbsent(key + ' ' + height + ' ' + y, k -> height <= 0
                ? colors[0]
                : new LinearGradientPaint(0, y, 0, y + height, fractions, colors));
    }
}
