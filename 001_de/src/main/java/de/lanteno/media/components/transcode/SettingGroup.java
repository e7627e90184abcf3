/*
 * Tree node that groups presets under a name. Constructing a group with a parent adds it to that
 * parent's child list, so creating a group is what attaches it to the tree. The getters return
 * copies of the child and property lists, so properties change only through the add and remove
 * methods. Groups compare by name.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import de.lanteno.base.NamePredicates;
import de.lanteno.base.Named2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SettingGroup implements Named2, Comparable {

	private SettingGroup parent;
	private String name;

	private List<SettingGroup> children;
	private List<Preset> properties;

	public SettingGroup(SettingGroup parent, String name) {
		this.children = new ArrayList<SettingGroup>();
		this.properties = new ArrayList<Preset>();
		this.parent = parent;
		this.name = name;

		// A null parent makes this group a root, and getPath stops there.
		if (parent != null)
			parent.children.add(this);
	}

	public SettingGroup getParent() {
		return parent;
	}

	public List<SettingGroup> getChildren() {
		return new ArrayList<SettingGroup>(children);
	}

	public List<Preset> getProperties() {
		return new ArrayList<Preset>(properties);
	}

	public Preset findProperty(String propertyName) {
		// Returns the first property with a matching name, or null when none matches;
		// indexOfProperty gives -1 in that case.
		return Iterables.<Preset>find(properties, NamePredicates.byName(propertyName), null);
	}

	public int indexOfProperty(String propertyName) {
		return Iterables.indexOf(properties, NamePredicates.byName(propertyName));
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Walks up the parent links and inserts each group at the front, so the path runs from the
	 * root down to this group; for b under root a it is [a, b].
	 */
	public List<SettingGroup> getPath() {
		List<SettingGroup> path = new LinkedList<SettingGroup>();

		SettingGroup child = this;
		do {
			path.add(0, child);
			child = child.getParent();
		} while (child != null);

		return path;
	}

	public void addProperty(int index, Preset setting) {
		Preconditions.checkNotNull(setting);
		properties.add(index, setting);
	}

	public void addProperties(Preset... settings) {
		Preconditions.checkNotNull(settings);
		for (Preset setting : settings) {
			properties.add(setting);
		}
	}

	public void removeProperty(Preset setting) {
		properties.remove(setting);
	}

	/**
	 * Removes the property with the highest index.
	 */
	void removeLastProperty() {
		// Throws IndexOutOfBoundsException when the list is empty.
		properties.remove(properties.size() - 1);
	}

	public String getQualifiedName() {
		// Joins the path with dots using each group's toString, which is its name, so b under a
		// gives "a.b".
		return Joiner.on(".").join(getPath());
	}

	public int compareByName(SettingGroup other) {
		Preconditions.checkNotNull(other);

		return name.compareTo(other.name);
	}

	/**
	 * Removes all properties.
	 */
	void clearProperties() {
		properties.clear();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Object o) {
		return compareByName((SettingGroup) o);
	}
}
