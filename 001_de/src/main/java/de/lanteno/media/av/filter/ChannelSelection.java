/*
 * Holds the channels chosen for a histogram as an immutable list behind an atomic reference, so a
 * reader always gets a complete list. Each change copies the current list, edits the copy and
 * swaps it in. Adding a channel twice keeps both copies, and removing a channel drops only its
 * first occurrence.
 */
package de.lanteno.media.av.filter;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ChannelSelection {

    private AtomicReference<ImmutableList<Channel>> channels = new AtomicReference<>();
    
    public ChannelSelection() {
        channels.set(ImmutableList.of());
    }
    
    public ImmutableList<Channel> getChannels() {
        return channels.get();
    }

    public void addChannel(Channel channel) {
        List<Channel> list = new ArrayList<>(channels.get());
        list.add(channel);
        channels.set(ImmutableList.copyOf(list));
    }

    public void removeChannel(Channel channel) {
        List<Channel> list = new ArrayList<>(channels.get());
        list.remove(channel);
        channels.set(ImmutableList.copyOf(list));
    }
    
    /**
     * True for an empty selection or one holding R, G or B; a selection of only Y gives false.
     */
    public boolean isColorSelection() {
        ImmutableList<Channel> list = channels.get();
        return list.isEmpty() || list.contains(Channel.R) || list.contains(Channel.G) || list.contains(Channel.B);
    }
}
