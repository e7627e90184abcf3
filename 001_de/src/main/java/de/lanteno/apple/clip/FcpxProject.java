package de.lanteno.apple.clip;

import de.lanteno.base.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An FCPXML document: its version, import options, format and asset resources and events. Clips
 * added to the project itself, as a document without library and events holds them, go into an
 * event of their own and make the project flat.
 */
public class FcpxProject {

    private final FcpxVersionSpec versionSpec;
    private final Set<ImportOption> importOptions;
    private final List<FormatResource> formats = new ArrayList<>();
    private final List<AssetResource> assets = new ArrayList<>();
    private final List<EventGroup> events = new ArrayList<>();
    private EventGroup flatEvent;
    private boolean copyAssets;

    public FcpxProject(FcpxVersionSpec versionSpec, ImportOption... importOptions) {
        this.versionSpec = versionSpec;
        this.importOptions = new LinkedHashSet<>(Arrays.asList(importOptions));
    }

    public Version getVersion() {
        return versionSpec.getVersion();
    }

    public Set<ImportOption> getImportOptions() {
        return importOptions;
    }

    public boolean isFlat() {
        return flatEvent != null;
    }

    public List<FormatResource> getFormats() {
        return formats;
    }

    public void addFormat(FormatResource format) {
        formats.add(format);
    }

    public List<AssetResource> getAssets() {
        return assets;
    }

    public void addAsset(AssetResource asset) {
        assets.add(asset);
    }

    public List<EventGroup> getEvents() {
        return events;
    }

    public void addEvent(EventGroup event) {
        events.add(event);
    }

    public void setCopyAssets(boolean copyAssets) {
        this.copyAssets = copyAssets;
    }

    /**
     * The event of that name, added to the project first when it has none.
     */
    public EventGroup getEvent(String name) {
        return events.stream().filter(e -> name.equals(e.getName())).findFirst().orElseGet(() -> {
            EventGroup event = new EventGroup(this, name);
            events.add(event);
            return event;
        });
    }

    public void addClip(FcpxmlAssetClip clip) {
        if (flatEvent == null) {
            flatEvent = new EventGroup(this, generateEventName());
            events.add(flatEvent);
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
}
