/*
 * Keeps a selection of Channel2 values as an immutable list held in an AtomicReference.
 * getChannels returns a snapshot that later edits never alter. Each edit copies the current list,
 * changes the copy and stores a new immutable list.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ChannelSet {

  private AtomicReference<ImmutableList<Channel2>> channelList = new AtomicReference<>();

  public ChannelSet() {
    this.channelList.set(ImmutableList.of());
  }

  public ImmutableList<Channel2> getChannels() {
    return this.channelList.get();
  }

  /**
   * Appends even when the channel is already present, so duplicates can occur.
   */
  public void add(Channel2 toAdd) {
    List<Channel2> list = new ArrayList<>(this.channelList.get());
    list.add(toAdd);
    this.channelList.set(ImmutableList.copyOf(list));
  }

  public void remove(Channel2 toRemove) {
    List<Channel2> list = new ArrayList<>(this.channelList.get());
    // Removes only the first occurrence; an absent channel leaves the list unchanged.
    list.remove(toRemove);
    this.channelList.set(ImmutableList.copyOf(list));
  }

  public boolean includesColor() {
    ImmutableList<Channel2> channels = this.channelList.get();
    // An empty selection counts as including colour, so by default the colour channels are
    // computed.
    return channels.isEmpty() || channels.contains(Channel2.R) || channels.contains(Channel2.G)
        || channels.contains(Channel2.B);
  }
}
