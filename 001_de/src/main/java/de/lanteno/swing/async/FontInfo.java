package de.lanteno.swing.async;

import java.awt.Font;

/**
 * Family, name and point size of the font the user interface is based on, as reported by
 * {@link DpiScaler}.
 */
public final class FontInfo {

    public final String family;
    public final String name;
    public final int size;

    public FontInfo(Font font, int size) {
        this.family = font.getFamily();
        this.name = font.getName();
        this.size = size;
    }

    @Override
    public String toString() {
        return name + " " + size + "pt";
    }
}
