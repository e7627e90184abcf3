/*
 * Maps four threading levels to stable int values and derives a thread count from the processor
 * count.
 */
package de.lanteno.mediatool.browse;

import java.util.Arrays;

public enum ThreadingLevel {
    SINGLE_THREADED(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3)
    ;

    private final int value;

    ThreadingLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ThreadingLevel fromValue(int val) {
        // An unknown value throws IllegalArgumentException.
        return Arrays.stream(ThreadingLevel.values()).filter(t -> t.value == val).findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid value " + val));
    }

    public int getThreadCount() {
        if (getValue() == SINGLE_THREADED.getValue()) {
            return 1;
        }
        // Halves the processor count once for each step below HIGH, never going below 1. With 8
        // processors, HIGH gives 8, MEDIUM 4 and LOW 2; with 2 processors, LOW gives 0.5, which is
        // raised to 1.
        return (int) Math.max(1, Runtime.getRuntime().availableProcessors() / (Math.pow(2, ThreadingLevel.HIGH.getValue() - this.getValue())));
    }
}
