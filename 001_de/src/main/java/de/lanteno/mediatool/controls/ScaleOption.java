/*
 * Fixed set of zoom choices for the player's size combo box, each with a display label and a whole
 * percent. FIT and CUSTOM carry percent 0 and are told apart from presets only by identity, as no
 * equals is defined. fromFactor maps a view scale to a preset or to CUSTOM, and values() fixes the
 * order the combo lists them in.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

public class ScaleOption {
    /**
     * Percent 0 means these two have no fixed factor; the combo handles them through the view's
     * fit scale and current scale.
     */
    static final ScaleOption FIT = new ScaleOption(Resources.getText("Player.SizeControl.Fit"), 0);
    static final ScaleOption CUSTOM = new ScaleOption(Resources.getText("Player.SizeControl.Custom"), 0);
    static final ScaleOption PERCENT_25 = new ScaleOption("25%", 25);
    static final ScaleOption PERCENT_50 = new ScaleOption("50%", 50);
    static final ScaleOption PERCENT_75 = new ScaleOption("75%", 75);
    static final ScaleOption PERCENT_100 = new ScaleOption("100%", 100);
    static final ScaleOption PERCENT_200 = new ScaleOption("200%", 200);
    static final ScaleOption PERCENT_400 = new ScaleOption("400%", 400);
    static final ScaleOption PERCENT_800 = new ScaleOption("800%", 800);

    private final String label;
    private final int percent;

    private ScaleOption(String label, int percent) {
        this.label = label;
        this.percent = percent;
    }

    public static ScaleOption[] values() {
        return new ScaleOption[]{
                FIT,
                PERCENT_25,
                PERCENT_50,
                PERCENT_75,
                PERCENT_100,
                PERCENT_200,
                PERCENT_400,
                PERCENT_800,
                CUSTOM
        };
    }

    /**
     * Skips FIT at index 0 and converts each later option's percent to a factor, e.g. 25 becomes
     * 0.25f.
     */
    public static float[] scaleFactors() {
        float[] array = new float[values().length - 1];
        ScaleOption[] values = values();
        for (int i = 0; i < array.length; i++) {
            ScaleOption value = values[i + 1];
            array[i] = (float) value.getPercent() / 100f;
        }
        return array;
    }

    /**
     * Rounds to whole percent first: 0.499f rounds to 50 and gives PERCENT_50, while 1.5f gives
     * 150, which matches no option, so CUSTOM.
     */
    static ScaleOption fromFactor(float factor) {
        int percent = Math.round(factor * 100f);
        for (ScaleOption op : values()) {
            if (op.getPercent() == percent) {
                return op;
            }
        }
        return CUSTOM;
    }

    int getPercent() {
        return percent;
    }

    float getFactor() {
        return (float) getPercent() / 100f;
    }

    @Override
    public String toString() {
        return label;
    }
}
