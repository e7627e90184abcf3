/*
 * Drives a suggestion popup under a text field. Typing or the buddy button asks the
 * SuggestionProvider for entries, which are shown in a JList inside a JWindow that is created on
 * first use. The listeners registered in the constructor share the package fields. committedText
 * is the text that cancel restores, suppressUpdate stops the document listener from reacting to
 * text set by code, and requestingFocus blocks select-all on focus gain.
 */
package de.lanteno.swing.text;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SuggestionListModel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.prompt.BuddySupport;

class SuggestionPopup {

  JTextField textField;
  SuggestionListModel<String> suggestions;

  private JWindow popup;
  private final SuggestionProvider provider;
  JList list;
  /**
   * Updated by TextChangeListener on each edit that is not suppressed, and by confirmSelection.
   */
  String committedText;
  boolean suppressUpdate = false;
  boolean requestingFocus = false;

  SuggestionPopup(JTextField textField, SuggestionProvider provider) {
    Preconditions.checkNotNull(textField);
    Preconditions.checkNotNull(provider);
    this.textField = textField;
    this.provider = provider;
    suggestions = new SuggestionListModel<>();
    committedText = this.textField.getText();
    textField.addFocusListener(new FocusSelectAdapter(this, textField));
    textField.getDocument().addDocumentListener(new TextChangeListener(this, textField));
    textField.addKeyListener(new PopupKeyListener(this));
    textField.addActionListener(new PopupEnterListener(this));

    if (textField instanceof JXTextField) {
      JButton button = new JButton(SwingResources.getIcon(IconName.ANGLE_DOWN.key(), IconSize.NATURAL, Theme.SURFACE_COLOR));
      StyleClassUtils.addStyleClasses(button, StyleClass.NAKED);
      // An explicit update shows the popup even for empty text. The button is not focusable, so
      // clicking it does not take focus from the field and set off FocusSelectAdapter's cancel.
      button.addActionListener(e -> {
        suppressUpdate = false;
        updateSuggestions(true);
      });
      button.setCursor(Cursor.getDefaultCursor());
      button.setFocusable(false);
      ((JXTextField) textField).addBuddy(button, BuddySupport.Position.RIGHT);
    }
  }

  final void cancel() {
    restoreText();
    if (popup != null) {
      popup.setVisible(false);
    }
  }

  final void confirmSelection() {
    suppressUpdate = false;
    Object selected = list.getSelectedValue();
    if (selected != null) {

      String selectedText = selected.toString();
      SuggestionSupport.LOG.debug("confirming selection {}", selectedText);
      // suppressUpdate is false here, so this setText reaches TextChangeListener, which records
      // the text and refreshes the suggestions. The cancel call afterwards hides the popup again.
      textField.setText(selectedText);
      committedText = selectedText;
      cancel();
    }
  }

  final void restoreText() {
    suppressUpdate = false;
    // only restore the cached text if the intermediate selection differs
    if (!Objects.equal(textField.getText(), committedText)) {
      // Guarding setText keeps TextChangeListener from treating the restored text as new input.
      suppressUpdate = true;
      textField.setText(committedText);
      suppressUpdate = false;
    }
  }

  final void updateSuggestions(boolean explicit) {
    SuggestionSupport.LOG.debug("update suggestions, explicit={}", explicit);
    suggestions.clear();
    Iterable<String> suggestions = provider.suggest(textField, explicit);
    this.suggestions.addAll(suggestions);
    SuggestionSupport.LOG.debug(this.suggestions.getSize() + " active suggestions");

    // Each update builds a new JList with its own listeners over the shared model, so layoutPopup
    // has to run afterwards to put this list into the window.
    list = new JList<>(this.suggestions);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new PopupSelectionListener(this));
    list.addKeyListener(new PopupListKeyListener(this));
    list.addMouseListener(new PopupMouseListener(this));

    // The window and its ancestor listener are created once and reused for later updates.
    if (popup == null) {
      Window parent = SwingUtilities.getWindowAncestor(textField);
      popup = new JWindow(parent);
      popup.setBackground(UIManager.getColor("control"));
      textField.addAncestorListener(new PopupAncestorListener(this));
    }
    layoutPopup();
    if (SwingUtilities.getWindowAncestor(textField) != null
        && SwingUtilities.getWindowAncestor(textField).isShowing()) {
      positionPopup();
    }

    popup.doLayout();
    popup.pack();

    // show popup if there are suggestions and text was entered or the request was explicit
    boolean showPopup = this.suggestions.getSize() > 0
        && (!Strings.isNullOrEmpty(textField.getText()) || explicit);
    SuggestionSupport.LOG.debug("setting visible {}", showPopup);
    popup.setVisible(showPopup);

    try {
      // The flag is set around the call, so FocusSelectAdapter skips select-all for any focus gain
      // it sees while the flag is set.
      requestingFocus = true;
      textField.requestFocus();
    } finally {
      requestingFocus = false;
    }
  }

  final void positionPopup() {
    if (!textField.isShowing()) {
      return;
    }
    Point p = textField.getLocationOnScreen();
    popup.setLocation(p.x, p.y + textField.getHeight());
  }

  public void layoutPopup() {
    Container cp = popup.getContentPane();
    cp.removeAll();
    // Fewer than five suggestions go straight into the window, and five or more are wrapped in a
    // scroll pane. In both cases the list takes the field's width.
    if (suggestions.getSize() < 5) {
      cp.add(list);
      ComponentUtils.setPreferredWidth(list, textField.getWidth());
      cp.add(list);
    } else {
      JScrollPane scrollPane = new JScrollPane(list);
      ComponentUtils.setPreferredWidth(list, textField.getWidth());
      cp.add(scrollPane);
    }
  }
}
