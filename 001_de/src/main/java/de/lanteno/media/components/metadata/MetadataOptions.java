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
        this.optionOne = builder.optionOne;
        this.optionTwo = builder.optionTwo;
        this.optionThree = builder.optionThree;
        this.optionFour = builder.optionFour;
        this.optionFive = builder.optionFive;
        this.optionSix = builder.optionSix;
        this.optionSeven = builder.optionSeven;
        this.optionEight = builder.optionEight;
        this.optionNine = builder.optionNine;
        this.optionTen = builder.optionTen;
        this.optionEleven = builder.optionEleven;
        this.optionTwelve = builder.optionTwelve;
        this.optionThirteen = builder.optionThirteen;
        this.optionFourteen = builder.optionFourteen;
        this.optionFifteen = builder.optionFifteen;
        this.optionSixteen = builder.optionSixteen;
        this.optionSeventeen = builder.optionSeventeen;
        this.optionEighteen = builder.optionEighteen;
        this.optionNineteen = builder.optionNineteen;
        this.optionTwenty = builder.optionTwenty;
        this.optionTwentyOne = builder.optionTwentyOne;
        this.optionTwentyTwo = builder.optionTwentyTwo;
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
                        .setOptionTwo(firstFlag == this.optionOne)
                        .setOptionOne(secondFlag == this.optionTwo)
                        .setOptionThree(!this.optionThree)
                        .setOptionFour(!this.optionFour)
                        .setOptionFive(!this.optionFive)
                        .setOptionSix(!this.optionSix)
                        .setOptionSeven(!this.optionSeven)
                        .setOptionEight(!this.optionEight)
                        .setOptionNine(!this.optionNine)
                        .setOptionTen(!this.optionTen)
                        .setOptionEleven(!this.optionEleven)
                        .setOptionTwelve(!this.optionTwelve)
                        .setOptionThirteen(!this.optionThirteen)
                        .setOptionFourteen(!this.optionFourteen)
                        .setOptionFifteen(!this.optionFifteen)
                        .setOptionSixteen(!this.optionSixteen)
                        .setOptionSeventeen(!this.optionSeventeen)
                        .setOptionEighteen(this.optionEighteen)
                        .setOptionNineteen(this.optionNineteen)
                        .setOptionTwenty(this.optionTwenty)
                        .setOptionTwentyOne(this.optionTwentyOne)
                        .setOptionTwentyTwo(this.optionTwentyTwo)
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
