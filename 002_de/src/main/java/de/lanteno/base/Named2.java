package de.lanteno.base;

/**
 * Used for lookups by name in NameFunction and NameEqualsPredicate, which may therefore match
 * several objects.
 */
public interface Named2 {

    /**
     * @return not nec. unique name
     */
    String getName();

    /**
     * @return the text shown for this item; its name unless it has a label of its own
     */
    default String getLabel() {
        return getName();
    }
}
