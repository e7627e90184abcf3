/*
 * Holds one level of a LUT tree, with LUTs and child folders that are re-sorted by title after
 * every insertion. Both lists are copy-on-write, so a reader iterating getLuts or getSubfolders
 * sees a snapshot while another thread adds entries.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Folder;

import jakarta.annotation.Nonnull;

import java.text.Collator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LutFolder {
    /**
     * Shared by all instances; the Collator is taken once for the default locale, so order follows
     * that locale's rules, not raw character codes.
     */
    private static Collator collator = Collator.getInstance();
    private final List<Lut> luts = new CopyOnWriteArrayList<>();
    private final List<LutFolder> subfolders = new CopyOnWriteArrayList<>();
    private String title;
    private Folder source;

    LutFolder() {
    }

    public static LutFolder create(final Folder folder) {
        final LutFolder lutFolder = new LutFolder();
        lutFolder.setSource(folder);
        lutFolder.setTitle(folder.getName());
        return lutFolder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Folder getSource() {
        return source;
    }

    public void setSource(final Folder source) {
        this.source = source;
    }

    @Nonnull
    public List<Lut> getLuts() {
        return luts;
    }

    public void addLut(final Lut lut) {
        luts.add(lut);
        // The whole list is sorted again on each add, so insertion order is never kept and adding
        // n LUTs one by one costs n sorts.
        luts.sort((lut1, lut2) -> collator.compare(lut1.getTitle(), lut2.getTitle()));
    }

    @Nonnull
    public List<LutFolder> getSubfolders() {
        return subfolders;
    }

    public void addSubfolder(final LutFolder subfolder) {
        subfolders.add(subfolder);
        subfolders.sort((folder1, folder2) -> collator.compare(folder1.getTitle(), folder2.getTitle()));
    }

    /**
     * Empties both lists but keeps the title and source folder.
     */
    public void clear() {
        subfolders.clear();
        luts.clear();
    }

    @Override
    public String toString() {
        return "LutFolder{" +
                "title='" + title + '\'' +
                '}';
    }
}
