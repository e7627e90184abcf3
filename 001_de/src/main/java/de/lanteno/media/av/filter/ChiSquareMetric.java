/*
 * Chi-square distance between two signatures: after aligning them on one shared index set, it sums
 * (a − b)² / (a + b) over every entry and halves the result.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Pair;

class ChiSquareMetric extends DistanceMetric {

        @Override
        double computeDistance(Signature2 one, Signature2 two) {
            Pair<Signature2, Signature2> aligned = Signature2.align(one, two);
            double distance = 0;
            for (int i = 0; i < aligned.first.entries.length; i++) {
                double numerator = aligned.first.entries[i].value - aligned.second.entries[i].value;
                distance += (numerator * numerator) / (aligned.first.entries[i].value + aligned.second.entries[i].value);
            }
            distance /= 2;
            return distance;
        }
    }
