/*
 * Declares an audio sink that hosts a filter chain, with a track predicate attribute and methods
 * to list, select by predicate, find and remove the tracks it holds.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.property.Configurable;
import de.lanteno.attribute.Attribute2;

public interface StreamFilterHost extends AudioSink, Configurable {

	Pipeline getFilterChain();

	Attribute2<Predicate<? super MediaTrack>> getPredicate();

	ImmutableList<MediaTrack> getStreams();

	ImmutableList<MediaTrack> selectStreams(Predicate<? super MediaTrack> predicate);

	MediaTrack findStream(Predicate<MediaTrack> predicate);

	void removeStreamEntry(MediaTrack stream);
}
