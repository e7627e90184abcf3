/*
 * Labels each supported video level with a display string and an integer level value, and maps an
 * integer back to its level. getName gives the constant name (e.g. "L3_1"), while getDescription
 * and toString give the label ("3.1").
 */
package de.lanteno.media.av.codec2;

import de.lanteno.media.av.Labeled;

public enum VideoLevel implements Labeled {

    L1(30, "1"),
    L2(60, "2"),
    L2_1(63, "2.1"),
    L3(90, "3"),
    L3_1(93, "3.1"),
    L4(120, "4"),
    L4_1(123, "4.1"),
    L5(150, "5"),
    L5_1(153, "5.1"),
    L5_2(156, "5.2"),
    L6(180, "6"),
    L6_1(183, "6.1"),
    L6_2(186, "6.2");

    /**
     * All thirteen values are distinct, so a value maps to at most one constant.
     */
    private final int levelValue;
    private final String label;

    VideoLevel(int levelValue, String label) {
        this.levelValue = levelValue;
        this.label = label;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDescription() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Scans the constants in declaration order: 93 yields L3_1, while a value not listed, such as
     * 31, falls through and yields null.
     */
    public static VideoLevel fromLevelValue(int levelValue) {
        for (VideoLevel level : values()) {
            if (level.levelValue == levelValue) {
                return level;
            }
        }
        return null; // Return null if no matching level is found
    }


}
