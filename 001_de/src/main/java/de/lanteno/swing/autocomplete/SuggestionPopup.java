package de.lanteno.swing.autocomplete;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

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

/**
 * A poor man's drop down component based on java swing standard components.
 * 
 * 
 */
class SuggestionPopup {
    /**
     * Suggestions are displayed in a heavyweight window
     */
    private JWindow popup;

    /**
     * This is the suggestion list model and provides access to the individual items
     */
    ArrayListModel<String> model;

    /**
     * The suggestions are displayed in a list
     */
    JList list;

    /**
     * This is the client text field providing UI to which we are attaching
     */
    JTextField field;

    /**
     * The suggestion source consumes text and returns a list of suggestions
     */
    private final SuggestionProvider suggester;

    /**
     * We don't want to overwrite what users are typing in
     */
    String committedText;

    /**
     * This is used to help avoid confusion between intentional item selection navigation with arrow
     * keys and unintentional focus traversal.
     */
    boolean navigating = false;

    /**
     * Keep track of our focus requests because we dont want to select all text if we intentionally
     * gain focus back after e.g. pressing down.
     */
    boolean requestingFocus = false;

    /**
     * Throws NullPointerException for a null field or suggester. A JXTextField also gets a
     * down-arrow button that lists all suggestions.
     */
    SuggestionPopup(final JTextField field, final SuggestionProvider suggester) {
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(suggester);

        this.field = field;
        this.suggester = suggester;

        model = new ArrayListModel<>();

        // initialize the current committedText,
        // which is the user-data we are not allowed to overwrite
        committedText = field.getText();

        // Listen to autocomplete updates
        field.addFocusListener(new FocusHandler(this, field));
        field.getDocument().addDocumentListener(new DocumentChangeHandler(this, field));
        field.addKeyListener(new KeyNavigationHandler(this));
        field.addActionListener(new ListActionHandler(this));

        if (field instanceof JXTextField) {
            final JButton label = new JButton(SwingResources.getIcon(IconName.ANGLE_DOWN.onHoverStart(), Size.NATURAL, ThemeConstants.LIGHT_GRAY));
            StyleClasses.addStyleClasses(label, StyleClass.NAKED);
            label.addActionListener((e) -> {
                // The button ends navigation and asks for all items, whatever has been typed.
                navigating = false;
                updateSuggestions(true);
            });
            label.setCursor(Cursor.getDefaultCursor());
            // Not focusable, so clicking it does not take focus from the field and trigger the
            // permanent focus loss that hides the popup.
            label.setFocusable(false);
            ((JXTextField) field).addBuddy(label, BuddySupport.Position.RIGHT);
        }
    }

    /**
     * Any action that needs to drop the popup should work through this method
     */
    final void hidePopup() {
        // Typed text is put back first, so any text shown while navigating is dropped. This also
        // works before the window has been created.
        restoreText();
        if (popup != null) {
            popup.setVisible(false);
        }
    }


    /**
     * Grab the selected item, enter it into the field, and then hide popup
     */
    final void confirmSelection() {
        // cancel intentional scrolling
        navigating = false;

        // put the selected item directly right into the text field
        final Object s = list.getSelectedValue();
        // With nothing selected, the popup stays open and the text is unchanged.
        if (s != null) {
            final String selected = s.toString();

            // setText below runs the document handler because navigating is already false, and
            // that handler reopens the suggestions. hidePopup runs last so the popup ends hidden,
            // and committedText already matches so restoreText changes nothing.
            Autocomplete.log.debug("confirming selection {}", selected);

            // update values
            field.setText(selected);

            // keep track of it as the new user-selected data
            committedText = selected;

            // hide
            hidePopup();
        }
    }

    /**
     * Only differing text is written back, so an unchanged field fires no document event.
     * Objects.equal also handles null.
     */
    final void restoreText() {
        navigating = false;
        if (!Objects.equal(field.getText(), committedText)) {
            navigating = true;
            field.setText(committedText);
            navigating = false;
        }
    }

    /**
     * anyInput marks an explicit request. The JList is rebuilt on every call, so its listeners are
     * attached to the new list only.
     */
    final void updateSuggestions(boolean anyInput) {
        // prepare data for the list
        Autocomplete.log.debug("update suggestions, explicit={}", anyInput);
        model.clear();
        model.addAllElements(suggester.suggest(field, anyInput));
        Autocomplete.log.debug(model.getSize() + " active suggestions");

        // render the suggestions into a list where the user can potentially traverse and select
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionHandler(this));
        list.addKeyListener(new PopupKeyAdapter(this));
        list.addMouseListener(new PopupMouseAdapter(this));

        // Only create the window once
        if (popup == null) {
            // This is the parent window
            final Window owner = SwingUtilities.getWindowAncestor(field);
            // Created on the first update only, owned by whatever window holds the field at that
            // time. That window may be null.
            popup = new JWindow(owner);
            popup.setBackground(UIManager.getColor("control"));

            // Respond to parent's window positioning changes
            field.addAncestorListener(new AncestorMoveListener(this));
        }

        layoutPopup();

        // getLocationOnScreen throws IllegalComponentStateException unless the field is showing,
        // so positioning waits for a showing window.
        if (SwingUtilities.getWindowAncestor(field) != null && SwingUtilities.getWindowAncestor(field).isShowing()) {
            positionPopup();
        }

        // show decoration with suggestions
        popup.doLayout();
        popup.pack();

        // Only show when there are suggestions for typed text or an explicit request
        boolean visible = model.getSize() > 0
                && (
                !Strings.isNullOrEmpty(field.getText()) || anyInput);
        Autocomplete.log.debug("setting visible {}", visible);
        // Hidden when there are no suggestions. With an empty field only an explicit request shows
        // it, so clearing the field hides the popup even though every item matches.
        popup.setVisible(visible);

        // Keep consistent
        try {
            // The flag tells FocusHandler this focus gain is its own, so the text is not selected.
            // The finally block resets it even if the request throws.
            requestingFocus = true;
            field.requestFocus();
        } finally {
            requestingFocus = false;
        }
    }

    /**
     * Place the popup directly below the field
     */
    final void positionPopup() {
        // A field that is not showing is not on screen, so the popup keeps its old position.
        if (field.isShowing()) {
            final Point p = field.getLocationOnScreen();
            popup.setLocation(p.x, p.y + field.getHeight());
        }
    }

    /**
     * Fill the popup's content pane with the suggestion list
     */
    public void layoutPopup() {
        // Called after every update because the list is replaced each time. Up to four items sit
        // directly in the pane, and five or more get a scroll pane. The list width follows the
        // field width so the popup lines up with it.
        final Container contentPane = popup.getContentPane();
        contentPane.removeAll();

        if (model.getSize() < 5) {
            // Place list directly into content pane
            contentPane.add(list);

            // make sure that the popup has consistent width
            ComponentUtils.setPreferredWidth(list, field.getWidth());
            contentPane.add(list);
        }
        else {
            final JScrollPane sp = new JScrollPane(list);

            // make sure that the popup has consistent width
            ComponentUtils.setPreferredWidth(list, field.getWidth());
            contentPane.add(sp);
        }
    }
}
