/*
 * A sample rate setting that holds either a fixed value or the shared LIKE_SOURCE instance, marked
 * by -1, which defers to the source's rate.
 */
package de.lanteno.media.components.options;

import de.lanteno.media.components.i18n.Localizer;

public class SampleRateOption {

    private final int value;

    public static final SampleRateOption LIKE_SOURCE = new SampleRateOption(-1);

    public SampleRateOption(int value) {
        this.value = value;
    }

    public int resolve(int fallback) {
        // The check is by identity, so only the LIKE_SOURCE instance falls back. A separately
        // built new SampleRateOption(-1) equals it but resolves to -1, and LIKE_SOURCE itself
        // returns -1 when fallback is 0 or below.
        if (LIKE_SOURCE == this && fallback > 0) {
            return fallback;
        }
        return this.value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.value;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SampleRateOption other = (SampleRateOption) obj;
        if (this.value != other.value)
            return false;
        return true;
    }

    @Override
    public String toString() {
        if (this == LIKE_SOURCE)
            return Localizer.translate("SampleRateOption_LIKE_SOURCE");
        return String.valueOf(this.value);
    }
}
