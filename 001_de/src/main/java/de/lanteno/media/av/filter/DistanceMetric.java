package de.lanteno.media.av.filter;

/**
 * Encapsulates metrics to compute the distance between two {@link Signature2}s.
 *
 */
public abstract class DistanceMetric {
   
    /**
     * Shared instances; the metrics hold no state, so one instance serves all calls.
     */
    public static DistanceMetric manhattan = new ManhattanMetric();
    public static DistanceMetric cumulative = new CumulativeMetric();
    public static DistanceMetric chiSquare = new ChiSquareMetric();
    
    abstract double computeDistance(Signature2 one, Signature2 two);
}
