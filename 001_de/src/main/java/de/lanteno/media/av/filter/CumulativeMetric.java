/*
 * Aligns both signatures, keeps a running sum of their value differences from left to right, and
 * weights that sum by the index gap to the next entry; the result is the area between the two
 * cumulative curves.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Pair;

class CumulativeMetric extends DistanceMetric {

        @Override
        double computeDistance(Signature2 one, Signature2 two) {
            Pair<Signature2, Signature2> aligned = Signature2.align(one, two);
            double distance = 0;
            SignatureEntry[] e1 = aligned.first.entries;
            SignatureEntry[] e2 = aligned.second.entries;
            double sum = 0;
            // The last entry has no following gap, so one entry or none gives 0.
            for (int i = 0; i < e1.length - 1; i++) {
                sum += e1[i].value - e2[i].value;
                distance += Math.abs(sum) * (e1[i + 1].index - e1[i].index);
            }
            return distance;
        }
    }
