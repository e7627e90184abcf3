/*
 * Keeps a log of lifecycle events for a media buffer and its copies. Each entry is tagged with the
 * copy's id, the current filter or else pipeline element, and the thread name. The copy
 * constructor shares the original's entry list and id counter, so one history prints the events of
 * a whole buffer family in recording order.
 */
package de.lanteno.media.codec;

import com.google.common.collect.Maps;

import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.FilterElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static de.lanteno.base.LineSeparators.lineSeparator;

public class BufferHistory {
    public final int id;

    private MediaType mediaType;
    private long pts;
    private List<HistoryEntry> entries = new CopyOnWriteArrayList<>();
    private AtomicInteger idCounter;

    public BufferHistory(MediaType mediaType, long pts) {
        this.mediaType = mediaType;
        this.pts = pts;
        entries = new ArrayList<>();
        id = 0;
        idCounter = new AtomicInteger();
        record("CREATE");
    }

    /**
     * Ids come from the counter shared across the family: a root has id 0, its first copy gets 1,
     * and a copy of that copy gets 2.
     */
    public BufferHistory(BufferHistory other) {
        this.mediaType = other.mediaType;
        this.pts = other.pts;
        this.entries = other.entries;
        this.id = other.idCounter.incrementAndGet();
        this.idCounter = other.idCounter;
        record("COPY_" + other.id);
    }

    /**
     * Keys go into an insertion-ordered map: id, then filter or else element, then the caller's
     * attributes, which may replace those keys, and last the thread name, which overrides any
     * caller value for thread.
     */
    public void record(String event, Map<String, String> attributes) {
        Map<String, String> attr = Maps.newLinkedHashMap();
        attr.put("id", "" + id);
        Filter currentFilter = FilterElement.getCurrentFilter();

        if (currentFilter != null) {
            attr.put("filter ", currentFilter.getClass().getSimpleName());
        } else {
            AbstractAVElement current = AbstractAVElement.getCurrent();

            if (current != null) {
                attr.put("element", current.getClass().getSimpleName());
            }
        }

        attr.putAll(attributes);
        attr.put("thread", Thread.currentThread().getName());

        entries.add(new HistoryEntry(event, attr));
    }

    public void record(String event) {
        record(event, Maps.newHashMap());
    }

    /**
     * Frames the entries between dashed lines, one entry per line.
     */
    @Override
    public String toString() {

        return lineSeparator() +
                "---------" + lineSeparator() +
                "Buffer history " + "[mediaType: " + mediaType + ", pts: " + pts + "]" + lineSeparator() +
                entries.stream().map(HistoryEntry::toString).collect(Collectors.joining(lineSeparator())) +
                lineSeparator() + "---------" + lineSeparator();
    }
}
