/*
 * Builds a tree of named nodes, each holding an ordered list of TranscodingPreset entries. A node
 * joins the tree only through its constructor, which appends it to the parent's children. The list
 * getters return copies, so the node's own lists change only through the insert, add, remove and
 * clear methods. Paths are found by walking parent links up to the root, and nodes compare by name
 * alone.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Named2;
import de.lanteno.base.PredicateFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfigNode implements Named2, Comparable {
  private ConfigNode parent;
  private String name;
  private List<ConfigNode> children = new ArrayList<ConfigNode>();
  private List<TranscodingPreset> properties = new ArrayList<TranscodingPreset>();

  /**
   * A null parent makes this node a root. Otherwise the node appends itself to the parent's
   * children, with no check for duplicates, so two nodes built with the same parent and name both
   * appear.
   */
  public ConfigNode(ConfigNode parent, String name) {
    this.parent = parent;
    this.name = name;
    if (parent != null)
      parent.children.add(this);
  }

  public ConfigNode getParent() {
    return parent;
  }

  public List<ConfigNode> getChildren() {
    return new ArrayList<ConfigNode>(children);
  }

  public List<TranscodingPreset> getProperties() {
    return new ArrayList<TranscodingPreset>(properties);
  }

  public TranscodingPreset findProperty(String name) {
    // Returns the first property accepted by the nameEquals predicate, in list order, or null when
    // none is accepted.
    return Iterables.find(properties, PredicateFactory.<Named2>nameEquals(name), null);
  }

  @Override
  public String getName() {
    return name;
  }

  public List<ConfigNode> getPath() {
    List<ConfigNode> temp = new LinkedList<ConfigNode>();
    ConfigNode node = this;
    do {
      // Inserting each node at index 0 while climbing gives root-first order, e.g. root, a, b for
      // a node b under a under root.
      temp.add(0, node);
      node = node.getParent();
    } while (node != null);

    return temp;
  }

  public void insertProperty(int idx, TranscodingPreset property) {
    Preconditions.checkNotNull(property);
    // The index follows List.add rules, so it must lie between 0 and the current size.
    properties.add(idx, property);
  }

  public void addProperties(TranscodingPreset... properties) {
    Preconditions.checkNotNull(properties);
    for (TranscodingPreset p : properties) {
      this.properties.add(p);
    }
  }

  public void removeProperty(TranscodingPreset property) {
    properties.remove(property);
  }

  void removeLastProperty() {
    // Index size-1 is out of range on an empty list, so an empty list throws here.
    properties.remove(properties.size() - 1);
  }

  public String getPathString() {
    // Joiner calls toString on each node, which returns its name, so b under a under root gives
    // "root.a.b".
    return Joiner.on(".").join(getPath());
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public int compareTo(Object other) {
    // Any argument that is not a ConfigNode fails the cast with a ClassCastException.
    return this.compareByName((ConfigNode) other);
  }

  public int compareByName(ConfigNode other) {
    Preconditions.checkNotNull(other);
    return this.name.compareTo(other.name);
  }

  void clearProperties() {
    properties.clear();
  }

}
