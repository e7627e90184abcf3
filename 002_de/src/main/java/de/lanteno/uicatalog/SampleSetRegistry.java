/*
 * Ordered list of SampleSet classes. The order sets the tab order, and the browser maps a tab
 * index back to a class by its position in the list.
 */
package de.lanteno.uicatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleSetRegistry {

    public static SampleSetRegistry of(Class<? extends SampleSet>... sampleSets) {
        return new SampleSetRegistry(Arrays.asList(sampleSets));
    }

    private final List<Class<? extends SampleSet>> sampleSets = new ArrayList<>();

    public SampleSetRegistry() {
    }

    /**
     * The given classes are copied into this registry's own list.
     */
    public SampleSetRegistry(List<Class<? extends SampleSet>> sampleSets) {
        this.sampleSets.addAll(sampleSets);
    }

    public List<Class<? extends SampleSet>> getSampleSets() {
        return sampleSets;
    }
}
