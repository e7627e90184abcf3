/*
 * Expandable component whose expanded state can be set directly.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.browse.ExpandableComponent;

public interface NavigatorToggle extends ExpandableComponent {

  void setExpanded(boolean flag);
}
