/*
 * Accumulates the items of one copy run together with the hash algorithm used and the start and
 * end times, and summarizes them as totals. Items are appended through addItem. Both start and end
 * times must be set before elapsedMillis or summarize is called.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.Lists;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.storage.hash.HashAlgorithm;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

public class CopyResult {

    private final HashAlgorithm algorithm;
    /**
     * getItems returns this list itself rather than a copy.
     */
    private List<CopiedItem> items;
    private Instant startTime;
    private Instant endTime;

    public CopyResult(HashAlgorithm algorithm) {
        this.items = Lists.newArrayList();
        this.algorithm = algorithm;
    }

    public HashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void addItem(CopiedItem item) {
        this.items.add(item);
    }

    public List<CopiedItem> getItems() {
        return items;
    }

    Instant getStartTime() {
        return startTime;
    }

    void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    Instant getEndTime() {
        return endTime;
    }

    void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public long elapsedMillis() {
        return ChronoUnit.MILLIS.between(startTime, endTime);
    }

    public long totalBytes() {
        return items.stream().mapToLong(CopiedItem::getSize).sum();
    }

    private long totalCopyTime() {
        // Negative copy times are left out, and the result is -1 if none remain; for example,
        // times 200, -1 and 300 give 500.
        final List<CopiedItem> copied = items.stream().filter(item -> item.copyTimeMillis >= 0).collect(Collectors.toList());
        return copied.isEmpty() ? -1 : copied.stream().mapToLong(CopiedItem::getCopyTimeMillis).sum();
    }

    private long totalHashTime() {
        // Only positive hash times count, and a zero sum becomes -1; for example, items all at 0
        // give -1, while 0 and 150 give 150.
        final long sum = items.stream().mapToLong(CopiedItem::getHashTimeMillis).filter(hashTimeMillis -> hashTimeMillis > 0).sum();
        return sum > 0 ? sum : -1;
    }

    public String summarize() {
        return "CopyResult{" +
                "total time elapsed=" + Timecode.format(TimeBase.MILLIS, elapsedMillis()) +
                ", total bytes transferred=" + totalBytes() +
                ", total time spent copying=" + Timecode.format(TimeBase.MILLIS, totalCopyTime()) +
                ", total time spent hashing=" + Timecode.format(TimeBase.MILLIS, totalHashTime()) +
                '}';
    }
}
