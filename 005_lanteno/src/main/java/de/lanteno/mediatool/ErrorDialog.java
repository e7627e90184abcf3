/*
 * Dialog that shows a headline and the error's message in a scrollable text area, with an optional
 * report button.
 */
package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.MigLayouts;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.scaling.ScaleUtils;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class ErrorDialog extends StandardDialog<Void> {
  private final Throwable error;

  public ErrorDialog(Window parent, String title, Throwable error, Action report) {
    super(parent, title, DialogButton.OK_BUTTON);
    this.error = error;
    // With a report action, the dialog gets a left-hand button for it and OK is relabelled as
    // Close. Without one, only the plain OK button remains.
    if (report != null) {
      addButton(new JButton(report), ButtonPosition.LEFT);
      setOkButtonText(Resources.getMessage("Actions.Close"));
    }

  }

  @Override
  protected void buildContent(Container contentPane) {
    contentPane.setLayout(new MigLayout(MigLayouts.layoutConstraints().fill(), MigLayouts.columnConstraints(10)));

    JLabel text = new JLabel(Resources.getMessage("ErrorDialog.MainText"));
    text.setFont(ButtonFonts.HEADLINE);
    contentPane.add(text);

    // A null error shows the text n/a. An error whose message is null or empty adds no text area
    // at all, leaving only the headline.
    String detailText = error != null ? error.getMessage() : "n/a";
    if (!Strings.isNullOrEmpty(detailText)) {
      JScrollPane scrollTextPane = new JScrollPane(TextComponents.createTextArea(detailText, 0, 10, true, false));
      contentPane.add(scrollTextPane, "newline, gaptop " + ScaleUtils.scale(15) + ", span, grow, push");
    }

  }

}
