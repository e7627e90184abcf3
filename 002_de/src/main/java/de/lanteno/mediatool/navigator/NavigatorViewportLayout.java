/*
 * Viewport layout that replaces one axis of the superclass preferred size with the size of the
 * viewport's parent, so the view follows that parent on that axis only.
 */
package de.lanteno.mediatool.navigator;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.ViewportLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatorViewportLayout extends ViewportLayout {

  private static Logger log = LoggerFactory.getLogger(NavigatorViewportLayout.class);
  private ViewportMode mode;

  public NavigatorViewportLayout(ViewportMode mode) {
    this.mode = mode;
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Dimension dim = super.preferredLayoutSize(parent);
    Container parentParent = parent.getParent();
    if (parentParent != null) {
      Dimension vpSize = parentParent.getSize();
      log.trace("comparing view port size {} to parent size {}", dim, vpSize);
      // WIDTH copies the parent width and HEIGHT the parent height; the other axis keeps the
      // superclass value, and without a parent the superclass size is returned unchanged.
      switch(mode) {
      case WIDTH:
        dim.width = vpSize.width;
        break;
      case HEIGHT:
        dim.height = vpSize.height;
        break;
      default:
        break;
      }
    }
    return dim;
  }
}
