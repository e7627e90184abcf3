/*
 * Informational dialog listing the names of files that cannot be transcoded, one per line in a
 * scrollable box between two explanatory messages.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.text.TextChangeDebouncer;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class UnsupportedFilesDialog extends BaseDialog<Void> {

  final List unsupportedItems;
  final TranscodingAction action;

  UnsupportedFilesDialog (TranscodingAction action, Window owner, String title, List unsupportedFiles)  {
    super (owner, title);
    this.action = action;
    this.unsupportedItems = unsupportedFiles;
  }

  @Override
  protected void layoutContent (Container panel) {

    panel.setLayout (new MigLayout ("fill"));
    panel.add
    (
        new JLabel (Resources.getString ("TranscodingAction.MessageDialogs.SomeFilesUnsupported.Message1")),
        "gapbottom 10, wrap"
        );

    // Names are produced lazily by applying Functions.nameFunction to each entry. The raw List
    // type is why the unchecked warning is suppressed.
    @SuppressWarnings("unchecked")
    Iterable<String> names = Iterables.transform (unsupportedItems, Functions.nameFunction ());
    // Joined with the platform line separator, so two files appear as two lines.
    String s = Joiner
        .on (LineSeparators.lineSeparator())
        .join (names);
    // The box is at least 350 wide and between 120 and 350 high, so a long list scrolls instead of
    // growing the dialog.
    panel.add
    (
        new JScrollPane (TextChangeDebouncer.debouncedInputBox (s)),
        "wmin 350, hmin 120, hmax 350, " +
        "gapbottom 10, " +
        "wrap");

    panel.add
    (
        new JLabel (Resources.getString ("TranscodingAction.MessageDialogs.SomeFilesUnsupported.Message2")),
        "wrap"
        );
  }
}
