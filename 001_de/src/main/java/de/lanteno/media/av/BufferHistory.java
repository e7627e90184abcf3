/*
 * Records a trace of named events for a media buffer and every buffer copied from it. The copy
 * constructor shares the source's event list and copy counter, so the whole family writes to one
 * log in order of arrival. The log is a CopyOnWriteArrayList so that several threads can append to
 * it. Each entry carries the id of the copy that wrote it.
 */
package de.lanteno.media.av;

import com.google.common.collect.Maps;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.FilterElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class BufferHistory {

	/**
	 * 0 for a history created from scratch; each copy takes the next value of the shared counter.
	 */
	public final int id;
	
	private MediaType mediaType;
	private long pts;
	private List<MarkerAction> events = new CopyOnWriteArrayList<>();
	private AtomicInteger copyCounter;
	
	
	public BufferHistory(MediaType mediaType, long pts) {
		this.mediaType = mediaType;
		this.pts = pts;
		this.events = new CopyOnWriteArrayList<MarkerAction>();
		this.id = 0;
		this.copyCounter = new AtomicInteger();
		
		addEvent("CREATE");
	}
	
	/**
	 * Shares the event list and counter instead of cloning them. Copying a root twice gives ids 1
	 * and 2. Copying copy 1 then gives id 3, because the counter is the same object.
	 */
	public BufferHistory(BufferHistory bufferHistory) {
		this.mediaType = bufferHistory.mediaType;
		this.pts = bufferHistory.pts;
		this.events = bufferHistory.events;
		this.id = bufferHistory.copyCounter.incrementAndGet();
		this.copyCounter = bufferHistory.copyCounter;
		
		addEvent("COPY_" + bufferHistory.id);
	}
	
	/**
	 * Attributes keep insertion order: id, then the current filter or else the current pipeline
	 * element, then the caller's attributes (which may overwrite those), and the thread name last
	 * so it cannot be overwritten. A null attrs map throws NullPointerException in putAll.
	 */
	public void addEvent(String name, Map<String, String> attrs) {
		
		Map<String, String> markerAttrs = Maps.newLinkedHashMap();
		
		markerAttrs.put("id", "" + id);
		
		Filter previousElement = FilterElement.getCurrentFilter();
		
		if(previousElement != null) {
			markerAttrs.put("filter ", previousElement.getClass().getSimpleName());
		} else {
			AVElement current = AVElement.current();

			if(current != null) {
				markerAttrs.put("element",  current.getClass().getSimpleName());
			}
		}
		
		markerAttrs.putAll(attrs);
		markerAttrs.put("thread", Thread.currentThread().getName());
		
		events.add(new MarkerAction(name, markerAttrs));
	}
	
	public void addEvent(String name) {
		addEvent(name, Maps.newHashMap());
	}
	
	/**
	 * Header uses this history's type and pts, followed by every event of the shared log, one per
	 * line.
	 */
	@Override
	public String toString() {
		
		return LineSeparators.lineSeparator() + "---------" + LineSeparators.lineSeparator() +
				"Buffer history [" +
					"mediaType: " + mediaType +
					", pts: " + pts +
				"]" +
				LineSeparators.lineSeparator() + 
				 events.stream().map(MarkerAction::toString).collect(Collectors.joining(LineSeparators.lineSeparator()))
				+ LineSeparators.lineSeparator() + "---------" + LineSeparators.lineSeparator();
	}
	
	
}
