package de.lanteno.media.components.metadata;

/**
 * Immutable set of 22 flags. Instances come only from ExportOptionsBuilder, and createDefault
 * takes the builder's initial values.
 */
public class MetadataOptions {
    private final boolean optionOne;
    private final boolean optionTwo;
    private final boolean optionThree;
    private final boolean optionFour;
    private final boolean optionFive;
    private final boolean optionSix;
    private final boolean optionSeven;
    private final boolean optionEight;
    private final boolean optionNine;
    private final boolean optionTen;
    private final boolean optionEleven;
    private final boolean optionTwelve;
    private final boolean optionThirteen;
    private final boolean optionFourteen;
    private final boolean optionFifteen;
    private final boolean optionSixteen;
    private final boolean optionSeventeen;
    private final boolean optionEighteen;
    private final boolean optionNineteen;
    private final boolean optionTwenty;
    private final boolean optionTwentyOne;
    private final boolean optionTwentyTwo;

    /**
     * Package-private, so only the builder passes values in.
     */
    MetadataOptions(ExportOptionsBuilder builder) {
        this.optionOne = builder.firstFlag;
        this.optionTwo = builder.secondFlag;
        this.optionThree = builder.thirdFlag;
        this.optionFour = builder.fourthFlag;
        this.optionFive = builder.fifthFlag;
        this.optionSix = builder.sixthFlag;
        this.optionSeven = builder.seventhFlag;
        this.optionEight = builder.eighthFlag;
        this.optionNine = builder.ninthFlag;
        this.optionTen = builder.tenthFlag;
        this.optionEleven = builder.eleventhFlag;
        this.optionTwelve = builder.twelfthFlag;
        this.optionThirteen = builder.thirteenthFlag;
        this.optionFourteen = builder.fourteenthFlag;
        this.optionFifteen = builder.fifteenthFlag;
        this.optionSixteen = builder.sixteenthFlag;
        this.optionSeventeen = builder.seventeenthFlag;
        this.optionEighteen = builder.eighteenthFlag;
        this.optionNineteen = builder.nineteenthFlag;
        this.optionTwenty = builder.twentiethFlag;
        this.optionTwentyOne = builder.twentyFirstFlag;
        this.optionTwentyTwo = builder.twentySecondFlag;
    }

    /**
     * The first two results are crossed: optionTwo comes from firstFlag and optionOne, optionOne
     * from secondFlag and optionTwo. Example: optionOne true, optionTwo false, withFlags(true,
     * true) gives optionTwo true and optionOne false. Calling it twice restores options three to
     * seventeen, but in general not the first two. Options eighteen to twenty-two are copied
     * unchanged.
     */
    public MetadataOptions withFlags(boolean firstFlag, boolean secondFlag) {
        // the first two options are compared with the given flags, the next fifteen inverted, the rest kept
        return MetadataOptions
                        .builder()
                        .setSecondFlag(firstFlag == this.optionOne)
                        .setFirstFlag(secondFlag == this.optionTwo)
                        .setThirdFlag(!this.optionThree)
                        .setFourthFlag(!this.optionFour)
                        .setFifthFlag(!this.optionFive)
                        .setSixthFlag(!this.optionSix)
                        .setSeventhFlag(!this.optionSeven)
                        .setEighthFlag(!this.optionEight)
                        .setNinthFlag(!this.optionNine)
                        .setTenthFlag(!this.optionTen)
                        .setEleventhFlag(!this.optionEleven)
                        .setTwelfthFlag(!this.optionTwelve)
                        .setThirteenthFlag(!this.optionThirteen)
                        .setFourteenthFlag(!this.optionFourteen)
                        .setFifteenthFlag(!this.optionFifteen)
                        .setSixteenthFlag(!this.optionSixteen)
                        .setSeventeenthFlag(!this.optionSeventeen)
                        .setEighteenthFlag(this.optionEighteen)
                        .setNineteenthFlag(this.optionNineteen)
                        .setTwentiethFlag(this.optionTwenty)
                        .setTwentyFirstFlag(this.optionTwentyOne)
                        .setTwentySecondFlag(this.optionTwentyTwo)
                        .build();
    }

    boolean isOptionOne() {
        return this.optionOne;
    }

    public boolean isOptionTwo() {
        return this.optionTwo;
    }

    boolean isOptionThree() {
        return this.optionThree;
    }

    boolean isOptionFour() {
        return optionFour;
    }

    boolean isOptionFive() {
        return this.optionFive;
    }

    boolean isOptionSix() {
        return optionSix;
    }

    boolean isOptionSeven() {
        return optionSeven;
    }

    boolean isOptionEight() {
        return optionEight;
    }

    boolean isOptionNine() {
        return optionNine;
    }

    boolean isOptionTen() {
        return optionTen;
    }

    boolean isOptionEleven() {
        return optionEleven;
    }

    boolean isOptionTwelve() {
        return optionTwelve;
    }

    boolean isOptionThirteen() {
        return optionThirteen;
    }

    boolean isOptionFourteen() {
        return optionFourteen;
    }

    boolean isOptionFifteen() {
        return optionFifteen;
    }

    public boolean isOptionSixteen() {
        return this.optionSixteen;
    }

    public boolean isOptionSeventeen() {
        return this.optionSeventeen;
    }

    public boolean isOptionEighteen() {
        return this.optionEighteen;
    }

    public boolean isOptionNineteen() {
        return this.optionNineteen;
    }

    public boolean isOptionTwenty() {
        return this.optionTwenty;
    }

    public boolean isOptionTwentyOne() {
        return this.optionTwentyOne;
    }

    public boolean isOptionTwentyTwo() {
        return this.optionTwentyTwo;
    }

    public static MetadataOptions createDefault() {
        return builder().build();
    }

    public static ExportOptionsBuilder builder() {
        return new ExportOptionsBuilder();
    }
}
