/*
 * Sums the absolute value differences of two aligned signatures, so an index present in only one
 * of them counts with its full value.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Pair;

class ManhattanMetric extends DistanceMetric {

        @Override
        double computeDistance(Signature2 one, Signature2 two) {
            Pair<Signature2, Signature2> aligned = Signature2.align(one, two);
            double distance = 0;
            for (int i = 0; i < aligned.first.entries.length; i++) {
                distance += Math.abs(aligned.first.entries[i].value - aligned.second.entries[i].value);
            }
            return distance;
        }
    }
