/*
 * Represents one channel's histogram as a sparse list of index/value entries and compares two such
 * lists. Constructors skip zero bins and assign indices in ascending order: below-range bin i gets
 * −i, regular bins count up from 0, and above-range bins continue after the regular range. align
 * merges two entry lists onto one index set, and every DistanceMetric works on that result.
 * normalize rescales the values.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Pair;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Signature2 {

    private final Channel channel;
    /**
     * The constructors produce these sorted by index, which the merge in align relies on.
     */
    final SignatureEntry[] entries;
    /**
     * Every array constructor sets this from the length of the below-range array.
     */
    private final int numBins;


    Signature2(SignatureEntry[] entries, Channel channel, int numBins) {
        this.entries = entries;
        this.channel = channel;
        this.numBins = numBins;
    }

    Signature2(double[][] bins, Channel channel) {
        this(bins, channel, bins[1].length);
    }

    public int getNumBins() {
        return numBins;
    }

    private Signature2(double[][] bins, Channel channel, int numBins) {
        this.numBins = numBins;
        this.channel = channel;
        List<SignatureEntry> target = new LinkedList<SignatureEntry>();

        // Below-range bins are walked backwards so their indices come out ascending; for example,
        // 3 below bins give −2, −1 and 0.
        for (int i = bins[1].length - 1; i >= 0; i--) {
            if (bins[1][i] != 0) {
                target.add(new SignatureEntry(-i, bins[1][i]));
            }
        }
        for (int i = 0; i < bins[0].length; i++) {
            if (bins[0][i] != 0) {
                target.add(new SignatureEntry(i, bins[0][i]));
            }
        }
        for (int i = 0; i < bins[2].length; i++) {
            if (bins[2][i] != 0) {
                // Above-range bins follow the regular range directly; with 4 regular bins, the
                // first above bin gets index 4.
                target.add(new SignatureEntry(i + bins[0].length, bins[2][i]));
            }
        }
        entries = target.toArray(new SignatureEntry[target.size()]);
    }

    Signature2(int[][] bins, Channel channel) {
        this.numBins = bins[1].length;
        this.channel = channel;
        List<SignatureEntry> target = new LinkedList<SignatureEntry>();

        for (int i = bins[1].length - 1; i >= 0; i--) {
            if (bins[1][i] != 0) {
                target.add(new SignatureEntry(-i, bins[1][i]));
            }
        }
        for (int i = 0; i < bins[0].length; i++) {
            if (bins[0][i] != 0) {
                target.add(new SignatureEntry(i, bins[0][i]));
            }
        }
        for (int i = 0; i < bins[2].length; i++) {
            if (bins[2][i] != 0) {
                target.add(new SignatureEntry(i + bins[0].length, bins[2][i]));
            }
        }
        entries = target.toArray(new SignatureEntry[target.size()]);
    }

    /**
     * Uses the same layout as the other array constructors, but divides each count by total; for
     * example, 30 of 120 becomes 0.25.
     */
    Signature2(int[][] bins, Channel channel, int total) {
        this.numBins = bins[1].length;
        this.channel = channel;
        List<SignatureEntry> target = new LinkedList<SignatureEntry>();

        for (int i = bins[1].length - 1; i >= 0; i--) {
            if (bins[1][i] != 0) {
                target.add(new SignatureEntry(-i, (double) bins[1][i] / total));
            }
        }
        for (int i = 0; i < bins[0].length; i++) {
            if (bins[0][i] != 0) {
                target.add(new SignatureEntry(i, (double) bins[0][i] / total));
            }
        }
        for (int i = 0; i < bins[2].length; i++) {
            if (bins[2][i] != 0) {
                target.add(new SignatureEntry(i + bins[0].length, (double) bins[2][i] / total));
            }
        }
        entries = target.toArray(new SignatureEntry[target.size()]);
    }

    /**
     * Divides by the total truncated to int, and only when that truncated total is above 1. Values
     * 3 and 4 become 3/7 and 4/7. A total of 2.9 is divided by 2. A total below 2 returns this
     * unchanged.
     */
    public Signature2 normalize() {
        double total = 0;
        for (SignatureEntry e : entries) {
            total += e.value;
        }
        if ((int) total > 1) {
            SignatureEntry[] normalized = new SignatureEntry[entries.length];
            for (int i = 0; i < entries.length; i++) {
                normalized[i] = new SignatureEntry(entries[i].index, entries[i].value / (int) total);
            }
            return new Signature2(normalized, channel, numBins);
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return "Signature{" +
                "channel=" + channel +
                ", entries=" + Arrays.toString(entries) +
                ", numBins=" + numBins +
                '}';
    }
    
    public double distance(Signature2 two, DistanceMetric distanceMetric) {
        return distanceMetric.computeDistance(this, two);
    }

    /**
     * Returns both signatures with an entry at every index that either of them has, filling missing
     * entries with zero values.
     */
    public static Pair<Signature2, Signature2> align(Signature2 one, Signature2 two) {
        // Merges like merge sort: each step takes the smaller index and gives the other side a
        // zero entry at that index, while equal indices are paired.
        int i = 0;
        int j = 0;
        int k = 0;

        SignatureEntry[] oneAligned = new SignatureEntry[one.entries.length + two.entries.length];
        SignatureEntry[] twoAligned = new SignatureEntry[one.entries.length + two.entries.length];

        while (i < one.entries.length || j < two.entries.length) {
            // An exhausted side gets a MAX_VALUE sentinel, so the comparisons below take from the
            // other side.
            SignatureEntry e1 = i >= one.entries.length ? new SignatureEntry(Integer.MAX_VALUE, 0) : one.entries[i];
            SignatureEntry e2 = j >= two.entries.length ? new SignatureEntry(Integer.MAX_VALUE, 0) : two.entries[j];

            if (e1.index < e2.index || j == two.entries.length) {
                oneAligned[k] = e1;
                twoAligned[k] = new SignatureEntry(e1.index, 0);
                i++;
                k++;
            } else if (e1.index > e2.index || i == one.entries.length) {
                oneAligned[k] = new SignatureEntry(e2.index, 0);
                twoAligned[k] = e2;
                j++;
                k++;
            } else {
                oneAligned[k] = e1;
                twoAligned[k] = e2;
                i++;
                j++;
                k++;
            }
        }
        // Example: indices {1, 3} and {3, 5} give {1, 3, 5} on both sides, with zeros at 5 and at
        // 1 respectively; each result keeps its own channel and numBins.
        return Pair.of(new Signature2(Arrays.copyOfRange(oneAligned, 0, k), one.channel, one.numBins), new Signature2(Arrays.copyOfRange(twoAligned, 0, k), two.channel, two.numBins));
    }
}
