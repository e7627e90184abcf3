/*
 * Wraps one application descriptor as an EditingApplication that the lookup services return,
 * compare and sort. Identity is the display name: equals and hashCode use getName only. List
 * operations such as retainAll therefore match entries from different queries by name. isDefault
 * is package-visible and set by the lookup after construction. projectsFor copies its current
 * value into the OpenWithOperation it creates, so it must be set before that call.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDescriptor;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.util.List;
import java.util.Objects;

public class OpenWithApp implements EditingApplication {

    private static final String ADOBE_PREFIX = "com.adobe";
    private static final String PREMIERE_MARKER = "PremierePro";
    /**
     * Never null, because the constructor rejects null with NullPointerException.
     */
    final ApplicationDescriptor application;
    boolean isDefault = false;

    public OpenWithApp(ApplicationDescriptor application) {
        Preconditions.checkNotNull(application);
        this.application = application;
    }

    @Override
    public EditingAppType getType() {
        // Without an identifier there is nothing to classify, so no type is reported.
        if (application == null || application.getIdentifier() == null) {
            return null;
        }
        // One type needs both the prefix and the marker somewhere in the identifier. The other two
        // need an exact match, so an identifier with any extra suffix yields null.
        String bundle = application.getIdentifier();
        // quick and dirty detection of the app type
        if (bundle.startsWith(ADOBE_PREFIX) && bundle.contains(PREMIERE_MARKER)) {
            return EditingAppType.ADOBE_PREMIERE_PRO;
        } else if (bundle.equals("com.apple.FinalCutPro")) {
            return EditingAppType.FINAL_CUT_PRO;
        } else if (bundle.equals("com.apple.FinalCut")) {
            return EditingAppType.FCPX;
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return this.application.getDisplayName();
    }

    @Override
    public String getId() {
        // The id reported here is the descriptor's version, not its bundle identifier.
        return this.application.getVersion();
    }

    @Override
    public EditingProject projectFor(RegularFile item) {
        return projectsFor(Lists.newArrayList(item));
    }

    @Override
    public EditingProject projectsFor(Iterable<RegularFile> items) {
        Preconditions.checkNotNull(items);
        // Applies the same filter as the lookup: null items and names without an extension are
        // dropped.
        List<RegularFile> itemsCopy = Lists.newArrayList(items);
        itemsCopy.removeIf(p -> Objects.isNull(p) || FileUtils.getExtension(p.getName()) == null);

        // The operation receives the filtered copy and a snapshot of isDefault taken now.
        return new OpenWithOperation(this.application, itemsCopy, isDefault);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OpenWithApp openWithApp = (OpenWithApp) o;
        // Only display names are compared, so two different descriptors with the same display name
        // are equal.
        if (!getName().equals(openWithApp.getName())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping hash-based collections
        // consistent with equals.
        return Objects.hashCode(getName());
    }
}
