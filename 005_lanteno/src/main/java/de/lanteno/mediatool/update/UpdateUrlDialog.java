/*
 * Lets the user pick or type the update feed URL in an editable combo box that offers three preset
 * addresses. In each preset, {os} is replaced by the running platform's short name. The selected
 * or typed text is the dialog's result. The OS name is resolved in the constructor, so on a
 * platform other than Windows, macOS or Linux the constructor throws
 * UnsupportedOperationException.
 */
package de.lanteno.mediatool.update;

import de.lanteno.platform.Platform;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.TextPrompts;
import de.lanteno.swing.TypedComboBoxModel;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.scaling.ScaleUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateUrlDialog extends UpdateBaseDialog {

    /**
     * Only the {os} token is substituted; other placeholders such as {-beta} stay in the text
     * literally.
     */
    private static final String[] URLS = {"https://updates.vendor.example/release/app-{os}.rss",
                                            "https://staging.vendor.example/release/app-{os}.rss",
                                            "http://localhost:8080/release/kyno{-beta}-{os}.rss"};

    private final TypedComboBoxModel<String> urlCombo;

    public UpdateUrlDialog(Window parent, String selectedUrl) {

        super(parent, "Change update url", Dialog.ModalityType.APPLICATION_MODAL, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON);

        int w = getDefaultWidth();
        setMinimumSize(new Dimension(w, ScaleUtils.scale(150)));
        setSize(w, ScaleUtils.scale(150));

        // On Windows the first preset becomes ".../release/app-win.rss".
        this.urlCombo = new TypedComboBoxModel<>(Arrays.stream(URLS).
                map(u -> u.replace("{os}", currentOsName())).
                collect(Collectors.toList()));
        this.urlCombo.setSelectedItem(selectedUrl);
    }

    @Override
    protected void addContent(JPanel content) {

        JLabel headline = new JLabel("Change update url");
        headline.setFont(ButtonFonts.headlineFont);
        content.add(headline, "span, growx, gapbottom " + ScaleUtils.scale(5));

        JComboBox urlSelectionCombo = new JComboBox<String>(this.urlCombo);
        // Editable so that any URL, not only a preset, can be entered; the prompt text is shown
        // while the field is empty.
        urlSelectionCombo.setEditable(true);
        TextPrompts.install(urlSelectionCombo, "Leave empty for default URL");
        content.add(urlSelectionCombo,
                "span, growx, pushy, ay top");
    }

    @Override
    protected Object getResult() {
        return getSelectedUrl();
    }

    protected String getSelectedUrl() {
        // Returns whatever the shared model holds as selected, which is also the object getResult
        // hands back.
        return this.urlCombo.getSelectedItem();
    }

    /**
     * Checks Windows, then macOS, then Linux, returning "win", "osx" or "linux" for the first that
     * matches.
     */
    private String currentOsName() {

        if (Platform.isWindows()) {
            return "win";
        }
        else if (Platform.isMac()) {
            return "osx";
        }
        else if (Platform.isLinux()) {
            return "linux";
        }

        throw new UnsupportedOperationException("Unknown OS");
    }
}
