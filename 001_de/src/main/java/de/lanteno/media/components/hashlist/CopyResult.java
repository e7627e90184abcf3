/*
 * Collects CopyItems for one destination with start and end instants. HashListFiles.create reads
 * the items and both instants, and toSummaryString derives total bytes and total durations from
 * them.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.collect.Lists;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

public class CopyResult {
    private List<CopyItem> items = Lists.newArrayList();
    private Instant startTime;
    private Instant endTime;

    public void addItem(CopyItem item) {
        items.add(item);
    }

    /**
     * Returns the live list, so callers see and can change the items.
     */
    public List<CopyItem> getItems() {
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

    /**
     * Throws NullPointerException if either instant has not been set.
     */
    public long getDurationMillis() {
        return ChronoUnit.MILLIS.between(startTime, endTime);
    }

    public long getTotalBytes() {
        return items.stream().mapToLong(CopyItem::getBytes).sum();
    }

    /**
     * Items with negative copy time are skipped; if none remain the result is -1. For example,
     * copy times 200, -1 and 300 give 500, while only -1 values give -1.
     */
    private long sumCopyTime() {
        List<CopyItem> temp = items.stream().filter((item) -> item.copyMillis >= 0).collect(Collectors.toList());
        return temp.isEmpty() ? -1L : temp.stream().mapToLong(CopyItem::getCopyMillis).sum();
    }

    /**
     * Same rule as sumCopyTime, applied to hash times.
     */
    private long sumHashTime() {
        List<CopyItem> temp = items.stream().filter((item) -> item.hashMillis >= 0).collect(Collectors.toList());
        return temp.isEmpty() ? -1L : temp.stream().mapToLong(CopyItem::getHashMillis).sum();
    }

    public String toSummaryString() {
        return "CopyResult{total time elapsed=" + Timecode.ofTicks(TimeBase.MILLISECONDS, this.getDurationMillis()) + ", total bytes transferred=" + this.getTotalBytes() + ", total time spent copying=" + Timecode.ofTicks(TimeBase.MILLISECONDS, this.sumCopyTime()) + ", total time spent hashing=" + Timecode.ofTicks(TimeBase.MILLISECONDS, this.sumHashTime()) + '}';
    }
}
