/*
 * Holds the report text and the files that go into a feedback zip. The presenter fills it while
 * building a report and reads it back when zipping and uploading.
 */
package de.lanteno.mediatool.feedback;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class FeedbackAttachments {

    private StringBuilder text;
    private List<File> files = Lists.newArrayList();

    StringBuilder getText() {
        return text;
    }

    void setText(StringBuilder text) {
        this.text = text;
    }

    /**
     * Callers get a read-only view, so files can only be added through addFile or addFiles, which
     * drop nulls.
     */
    List<File> getFiles() {
        return Collections.unmodifiableList(files);
    }

    boolean addFile(File file) {
        return file != null && addFiles(Collections.singleton(file));
    }

    /**
     * Null entries are filtered out first. The result is false when nothing is left to add, for
     * example for a list holding only nulls.
     */
    boolean addFiles(Collection<File> files) {
        return this.files.addAll(files.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }

    boolean hasFiles() {
        return !files.isEmpty();
    }
}
