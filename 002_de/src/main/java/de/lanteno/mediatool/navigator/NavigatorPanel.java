/*
 * Collapsible navigator panel whose expanded and highlighted states can be set.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.browse.CollapsibleComponent;

public interface NavigatorPanel extends CollapsibleComponent {

  void setExpanded(boolean flag);

  void setHighlighted(boolean flag);
}
