package de.lanteno.media.components.metadata;

/**
 * Fluent builder for MetadataOptions. Each setter stores one flag and returns this, so calls can
 * be chained. build passes the builder itself, and MetadataOptions reads the flags from it.
 */
public class ExportOptionsBuilder {
    /**
     * Defaults: the first, second and eighteenth to twenty-second flags start false. The third to
     * seventeenth start true.
     */
    boolean firstFlag = false;
    boolean secondFlag = false;
    boolean thirdFlag = true;
    boolean fourthFlag = true;
    boolean fifthFlag = true;
    boolean sixthFlag = true;
    boolean seventhFlag = true;
    boolean eighthFlag = true;
    boolean ninthFlag = true;
    boolean tenthFlag = true;
    boolean eleventhFlag = true;
    boolean twelfthFlag = true;
    boolean thirteenthFlag = true;
    boolean fourteenthFlag = true;
    boolean fifteenthFlag = true;
    boolean sixteenthFlag = true;
    boolean seventeenthFlag = true;
    boolean eighteenthFlag = false;
    boolean nineteenthFlag = false;
    boolean twentiethFlag = false;
    boolean twentyFirstFlag = false;
    boolean twentySecondFlag = false;

    /**
     * Setters may be called in any order. A later setAll overwrites every flag set before it, and
     * single setters called after setAll override it again.
     */
    public ExportOptionsBuilder setSecondFlag(boolean value) {
        this.secondFlag = value;

        return this;
    }

    public ExportOptionsBuilder setFirstFlag(boolean value) {
        this.firstFlag = value;

        return this;
    }

    public ExportOptionsBuilder setThirdFlag(boolean value) {
        this.thirdFlag = value;

        return this;
    }

    public ExportOptionsBuilder setFourthFlag(boolean value) {
        this.fourthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setFifthFlag(boolean value) {
        this.fifthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setSixthFlag(boolean value) {
        this.sixthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setSeventhFlag(boolean value) {
        this.seventhFlag = value;

        return this;
    }

    public ExportOptionsBuilder setEighthFlag(boolean value) {
        this.eighthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setNinthFlag(boolean value) {
        this.ninthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setTenthFlag(boolean value) {
        this.tenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setEleventhFlag(boolean value) {
        this.eleventhFlag = value;

        return this;
    }

    public ExportOptionsBuilder setTwelfthFlag(boolean value) {
        this.twelfthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setThirteenthFlag(boolean value) {
        this.thirteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setFourteenthFlag(boolean value) {
        this.fourteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setFifteenthFlag(boolean value) {
        this.fifteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setSixteenthFlag(boolean value) {
        this.sixteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setSeventeenthFlag(boolean value) {
        this.seventeenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setEighteenthFlag(boolean value) {
        this.eighteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setNineteenthFlag(boolean value) {
        this.nineteenthFlag = value;

        return this;
    }

    public ExportOptionsBuilder setTwentiethFlag(boolean value) {
        this.twentiethFlag = value;

        return this;
    }

    public ExportOptionsBuilder setTwentyFirstFlag(boolean value) {
        this.twentyFirstFlag = value;

        return this;
    }

    public ExportOptionsBuilder setTwentySecondFlag(boolean value) {
        this.twentySecondFlag = value;

        return this;
    }

    /**
     * Sets all twenty-two flags to one value. For example, setAll(false).setThirdFlag(true) leaves
     * only the third flag true.
     */
    public ExportOptionsBuilder setAll(boolean value) {
        this.secondFlag = value;
        this.firstFlag = value;
        this.thirdFlag = value;
        this.fourthFlag = value;
        this.fifthFlag = value;
        this.sixthFlag = value;
        this.seventhFlag = value;
        this.eighthFlag = value;
        this.ninthFlag = value;
        this.tenthFlag = value;
        this.eleventhFlag = value;
        this.twelfthFlag = value;
        this.thirteenthFlag = value;
        this.fourteenthFlag = value;
        this.fifteenthFlag = value;
        this.sixteenthFlag = value;
        this.seventeenthFlag = value;
        this.eighteenthFlag = value;
        this.nineteenthFlag = value;
        this.twentiethFlag = value;
        this.twentyFirstFlag = value;
        this.twentySecondFlag = value;

        return this;
    }

    /**
     * Each call creates a new MetadataOptions from the builder's current state. Nothing here
     * resets the flags, so the builder can be reused.
     */
    public MetadataOptions build() {
        return new MetadataOptions(this);
    }
}
