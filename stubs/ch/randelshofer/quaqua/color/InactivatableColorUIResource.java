/*
 * Stand-in for ch.randelshofer.quaqua.color.InactivatableColorUIResource, a look-and-feel
 * library no package registry serves. A UI color with an active and an inactive value, or fully
 * transparent.
 */
package ch.randelshofer.quaqua.color;

import javax.swing.plaf.ColorUIResource;

public class InactivatableColorUIResource extends ColorUIResource {

    private final int inactiveRgb;
    private boolean active = true;
    private boolean transparent;

    public InactivatableColorUIResource(int activeRgb, int inactiveRgb) {
        super(activeRgb);
        this.inactiveRgb = inactiveRgb;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public int getRGB() {
        int rgb = active ? super.getRGB() : inactiveRgb;
        return transparent ? rgb & 0x00ffffff : rgb;
    }

    @Override
    public int getAlpha() {
        return (getRGB() >>> 24) & 0xff;
    }
}
