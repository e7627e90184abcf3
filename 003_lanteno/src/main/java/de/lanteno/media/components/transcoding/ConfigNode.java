/*
 * Tree of named nodes, each holding an ordered list of presets. A node joins its parent's children
 * when it is constructed. getLineage walks parent links up to the root, and getPath joins those
 * names with dots. The list getters hand out copies, so item changes go through the insert, add
 * and remove methods.
 */
package de.lanteno.media.components.transcoding;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.NamePredicates;
import de.lanteno.base.Nameable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfigNode implements Nameable, Comparable {

  private ConfigNode parent;
  private String name;
  private List<ConfigNode> children = new ArrayList<>();
  private List<Preset> items = new ArrayList<>();

  /**
   * A null parent makes a root. Otherwise the node is appended to the parent's children and is
   * never removed from them.
   */
  public ConfigNode(ConfigNode parent, String name) {
    this.parent = parent;
    this.name = name;
    if (parent != null) {
      parent.children.add(this);
    }
  }

  public ConfigNode getParent() {
    return parent;
  }

  public List<ConfigNode> getChildren() {
    return new ArrayList<>(children);
  }

  public List<Preset> getItems() {
    return new ArrayList<>(items);
  }

  /**
   * Returns the first preset whose name matches, or null. indexOfItem gives -1 when none matches.
   */
  public Preset findItem(String name) {
    return Iterables.find(items, NamePredicates.named(name), null);
  }

  public int indexOfItem(String name) {
    return Iterables.indexOf(items, NamePredicates.named(name));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Root first: for root a, child b and grandchild c, calling this on c gives [a, b, c], and
   * getPath gives a.b.c.
   */
  public List<ConfigNode> getLineage() {
    List<ConfigNode> res = new LinkedList<>();
    ConfigNode t = this;
    do {
      res.add(0, t);
      t = t.getParent();
    } while (t != null);
    return res;
  }

  /**
   * index must lie between 0 and the item count. Duplicates are allowed here and in addItems.
   */
  public void insertItem(int index, Preset preset) {
    checkNotNull(preset);
    items.add(index, preset);
  }

  public void addItems(Preset... preset) {
    checkNotNull(preset);
    for (Preset p : preset) {
      items.add(p);
    }
  }

  public void removeItem(Preset preset) {
    items.remove(preset);
  }

  /**
   * Throws IndexOutOfBoundsException when the list is empty.
   */
  void removeLastItem() {
    items.remove(items.size() - 1);
  }

  public String getPath() {
    return Joiner.on(".").join(getLineage());
  }

  public int compareByName(ConfigNode o) {
    checkNotNull(o);
    return name.compareTo(o.name);
  }

  /**
   * Casts its argument, so comparing with anything but a ConfigNode throws ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    return compareByName((ConfigNode)o);
  }

  void clearItems() {
    items.clear();
  }

}
