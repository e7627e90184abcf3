/*
 * Holds the module's values as plain bean state and lets ROME copy modules through copyFrom, which
 * takes another AppcastModule and replaces every field of this one.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.CopyFrom;
import com.rometools.rome.feed.module.ModuleImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AppcastModuleImpl extends ModuleImpl implements AppcastModule {

    private String releaseNotesLink;

    private String minimumSystemVersion;

    private AppcastEnclosure enclosure;

    private List<AppcastEnclosure> deltas;

    public AppcastModuleImpl() {
        super(AppcastModule.class, AppcastModule.URI);
    }

    @Override
    public String getReleaseNotesLink() {
        return releaseNotesLink;
    }

    @Override
    public void setReleaseNotesLink(String releaseNotesLink) {
        this.releaseNotesLink = releaseNotesLink;
    }

    @Override
    public String getMinimumSystemVersion() {
        return minimumSystemVersion;
    }

    @Override
    public void setMinimumSystemVersion(String minimumSystemVersion) {
        this.minimumSystemVersion = minimumSystemVersion;
    }

    @Override
    public AppcastEnclosure getEnclosure() {
        return enclosure;
    }

    @Override
    public void setEnclosure(AppcastEnclosure enclosure) {
        this.enclosure = enclosure;
    }

    @Override
    public List<AppcastEnclosure> getDeltas() {
        // Creates and keeps an empty list on first access, so callers, the generator among them,
        // never get null; after setDeltas(null) the next call starts a fresh list.
        return deltas == null ? (deltas = new ArrayList<>()) : deltas;
    }

    @Override
    public void setDeltas(List<AppcastEnclosure> deltas) {
        this.deltas = deltas;
    }

    @Override
    public Class<? extends CopyFrom> getInterface() {
        return AppcastModule.class;
    }

    @Override
    public void copyFrom(CopyFrom obj) {
        // Throws ClassCastException if obj is not an AppcastModule.
        AppcastModule copy = (AppcastModule) obj;
        setReleaseNotesLink(copy.getReleaseNotesLink());
        setMinimumSystemVersion(copy.getMinimumSystemVersion());
        // Enclosures go through the copy constructor, so later edits to the source's enclosure
        // objects do not show up in this module.
        setEnclosure(copy.getEnclosure() == null ? null : new AppcastEnclosure(copy.getEnclosure()));
        // A source with no deltas yields an empty list here, never null.
        setDeltas(copy.getDeltas().stream().map(AppcastEnclosure::new).collect(Collectors.toList()));
    }
}
