package de.lanteno.media.components.index;

/**
 * A single search criterion used to find indexed items.
 */
public abstract class Criterion
{

    private boolean negated;

    /**
     * Serializes the criterion to a Solr query string.
     */
    public abstract String toQuery();

    /**
     * Sets whether this criterion is negated.
     */
    public Criterion negate(boolean value)
    {
        // This changes the instance itself and returns it, so a shared criterion is negated for
        // every holder.
        negated = value;
        return this;
    }

    @Override
    public final String toString()
    {
        String query = toQuery();
        return negated ? "NOT " + query : query;
    }
}
