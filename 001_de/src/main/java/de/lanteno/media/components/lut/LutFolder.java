/*
 * A node of a LUT folder tree that holds a title, its backing folder, LUT items and child folders.
 * Both lists are copy-on-write and are re-sorted by title with a locale collator after every add,
 * so readers iterating them see a consistent, ordered snapshot.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Folder;

import java.text.Collator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Represents a folder within the lut directory.
 */
public class LutFolder {

  /**
   * Uses the default locale's collation, so ordering follows the JVM locale rather than raw
   * character codes.
   */
  private static Collator COLLATOR = Collator.getInstance();

  private String title;
  private Folder directory;
  private final List<LutItem> items = new CopyOnWriteArrayList<>();
  private final List<LutFolder> subfolders = new CopyOnWriteArrayList<>();

  LutFolder() {}

  public static LutFolder create(Folder directory) {
    LutFolder result = new LutFolder();
    result.setDirectory(directory);
    result.setTitle(directory.getName());
    return result;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Folder getDirectory() {
    return directory;
  }

  public void setDirectory(Folder directory) {
    this.directory = directory;
  }

  @Nonnull
  public List<LutItem> getItems() {
    return items;
  }

  public void addItem(LutItem item) {
    this.items.add(item);
    items.sort((o1, o2) -> COLLATOR.compare(o1.getTitle(), o2.getTitle()));
  }

  @Nonnull
  public List<LutFolder> getSubfolders() {
    return subfolders;
  }

  public void addSubfolder(LutFolder folder) {
    this.subfolders.add(folder);
    subfolders.sort((o1, o2) -> COLLATOR.compare(o1.getTitle(), o2.getTitle()));
  }

  public void clear() {
    subfolders.clear();
    items.clear();
  }

  @Override
  public String toString() {
    return "LutFolder{" + "title='" + title + '\'' + '}';
  }
}
