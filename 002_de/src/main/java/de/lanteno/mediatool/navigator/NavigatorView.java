/*
 * Contract of the navigator panel: access to its selection, expanding and selecting an object,
 * checking whether a provider path may be selected, and asking whether a tree path is expanded.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.Panel;
import de.lanteno.swing2.Selection;
import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.content.FsPath;

import java.awt.Dimension;

import javax.swing.tree.TreePath;

/**
 * Navigator is the implementation bound through DefaultImplementation.
 */
@DefaultImplementation(Navigator.class)
public interface NavigatorView extends Panel {

  /**
   * Keys for stored navigator settings; CopyConfirmationListener writes
   * requireCopyMoveConfirmationKey. Interface fields are implicitly public static final, so the
   * differing modifiers here change nothing.
   */
  static final String selectOnDeviceConnectKey = "navigator.selectOnDeviceConnect";
  String requireCopyMoveConfirmationKey = "requireCopyMoveConfirmation";
  static final String drillDownPathsKey = "navigator.drillDownPaths";
  static final String expandedPathsKey = "navigator.expandedPaths";
  public static final String lastSelectionKey = "navigator.lastSelection";
  static final Dimension preferredSize = new Dimension(200, 590);

  Selection<Object> getSelection();

  void expandAndSelect(Object obj, boolean expand, boolean select);

  boolean isSelectable(FileSystemProvider fileSystemProvider, FsPath path);

  boolean isPathExpanded(TreePath path);

}
