package de.lanteno.mediatool;

import de.lanteno.license.License;
import de.lanteno.license.LicenseFlag;

/**
 * Each constant names one flag bit via getBitIndex, and the indexes must stay unique. Indexes 5 to
 * 7 are unassigned, and F31 sits at 39, beyond the width of a 32-bit int.
 */
public enum LicenseType implements LicenseFlag {
    
    /**
     * Time-unlimited license.
     */
    TIME_UNLIMITED(0),
    
    /**
     * Time-limited license.
     */
    TIME_LIMITED(1),
    
    /**
     * Trial license.
     */
    TRIAL(2),

    BETA(3),

    /**
     * Subscription license (the newer version's subscription pages). That version numbers it 3,
     * which is BETA here; it takes the first unassigned index.
     */
    SUBSCRIPTION(4),
    F0(8), F1(9),
    F2(10), F3(11),
    F4(12), F5(13),
    F6(14), F7(15),

    F8(16), F9(17),
    F10(18), F11(19),
    F12(20), F13(21),
    F14(22), F15(23),
    F16(24), F17(25),

    F18(26), F19(27),
    F20(28), F21(29),
    F22(30), F23(31),
    F24(32), F25(33),
    F26(34), F27(35),

    F28(36), F29(37),
    F30(38), F31(39),
    F35(43);
    
    private int value;

    private LicenseType(int bitIndex) {
        this.value = bitIndex;
    }

    @Override
    public int getBitIndex() {
        return value;
    }

    /**
     * Flags are checked in order, so when several are set the first of TIME_UNLIMITED,
     * TIME_LIMITED, TRIAL and BETA wins. F flags are never returned. A license with none of the
     * four yields null.
     */
    public static LicenseType fromChecker(License license) {
        if (license.hasFlag(TIME_UNLIMITED)) {
            return TIME_UNLIMITED;
        } else if (license.hasFlag(TIME_LIMITED)) {
            return TIME_LIMITED;
        } else if (license.hasFlag(TRIAL)) {
            return TRIAL;
        } else if (license.hasFlag(BETA)) {
            return BETA;
        }
        return null;
    }
}
