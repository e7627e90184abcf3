package de.lanteno.apple.fcpxml;

import de.lanteno.apple.clip.FcpxVersionSpec;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Version;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Root of an fcpxml document model: import options, format and asset resources, and events. All
 * four keep insertion order, and the codec writes them in that order. Clips added to the project
 * itself, as a document without library and events holds them, go into an event of their own and
 * make the project flat.
 */
public class Project {

  private final Version version;

  private final Set<SettingEntry> importOptions = Sets.newLinkedHashSet();
  private final List<VideoFormat> formats = Lists.newArrayList();
  private final List<MediaSource> assets = Lists.newArrayList();
  private final List<SequenceGroup> events = Lists.newArrayList();
  private SequenceGroup flatEvent;
  private boolean copyAssets;

  /**
   * Only version 1.5 is accepted; any other major or minor throws IllegalArgumentException.
   * Duplicate setting entries collapse in the linked set, and the first one keeps its position.
   */
  public Project(int major, int minor, SettingEntry... settingEntries) {
    Preconditions.checkArgument(major == 1, "Only version 1.5 supported, major was " + major+"."+minor);
    Preconditions.checkArgument(minor == 5, "Only version 1.5 supported, minor was " + major+"."+minor);
    this.version = new Version(major, minor, 0);
    this.importOptions.addAll(Arrays.asList(settingEntries));
  }

  /**
   * The version spec names one of the supported document versions. Duplicate setting entries
   * collapse in the linked set, and the first one keeps its position.
   */
  public Project(FcpxVersionSpec versionSpec, SettingEntry... settingEntries) {
    this.version = versionSpec.getVersion();
    this.importOptions.addAll(Arrays.asList(settingEntries));
  }

  public void addFormat(VideoFormat format) {
    this.formats.add(format);
  }

  public void addAsset(MediaSource asset) {
    this.assets.add(asset);
  }

  public SequenceGroup createEvent(String name) {
    SequenceGroup event = new SequenceGroup(this, name);
    this.addEvent(event);
    return event;
  }

  public void addEvent(SequenceGroup event) {
    this.events.add(event);
  }


  public Version getVersion() {
    return version;
  }

  /**
   * Returns a copy, so callers cannot change the stored options. The format, asset and event lists
   * below are returned live.
   */
  public Set<SettingEntry> getImportOptions() {
    return Sets.newLinkedHashSet(importOptions);
  }

  public List<VideoFormat> getFormats() {
    return formats;
  }

  public List<MediaSource> getAssets() {
    return assets;
  }

  public List<SequenceGroup> getEvents() {
    return events;
  }

  public boolean isFlat() {
    return flatEvent != null;
  }

  public void setCopyAssets(boolean copyAssets) {
    this.copyAssets = copyAssets;
  }

  /**
   * The event of that name, created first when the project has none.
   */
  public SequenceGroup getEvent(String name) {
    return events.stream().filter(e -> name.equals(e.getName())).findFirst().orElseGet(() -> createEvent(name));
  }

  public void addClip(Clip clip) {
    if (flatEvent == null) {
      flatEvent = createEvent(generateEventName());
    }
    flatEvent.addClip(clip);
  }

  /**
   * "Event 1", "Event 2" and so on, the first name no event of this project has.
   */
  public String generateEventName() {
    int n = events.size() + 1;
    while (true) {
      String name = "Event " + n;
      if (events.stream().noneMatch(e -> name.equals(e.getName()))) {
        return name;
      }
      n++;
    }
  }

  /**
   * Returns the first "r<n>" with n counting from 1 that no format or asset uses as its id.
   * Example: with r1 and r3 taken, this returns r2. Event names are not checked.
   */
  public String generateResourceName() {
    Set<String> names = Sets.newHashSet(Iterables.transform(this.collectResources(), new Function<Identifiable, String>() {
      @Override
      public String apply(Identifiable input) {
        return input.getId();
      }
    }));
    int cnt = 1;
    String name;
    do {
      name = "r" + cnt++;
    } while (names.contains(name));
    return name;
  }

  private Collection<Identifiable> collectResources() {
    Set<Identifiable> resources = Sets.newLinkedHashSet();
    resources.addAll(formats);
    resources.addAll(assets);
    return resources;
  }
}
