/*
 * Builds one row of the integrations list: a logo on the left and, on the right, a status label
 * above an action button. Both are exposed so IntegrationsPanel can set the status text and attach
 * listeners or bindings. The button starts with an ellipsized connect caption and the status label
 * starts empty.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class IntegrationRow extends JPanel {
    private final JLabel statusLabel;
    private final JButton actionButton;

    IntegrationRow(String name, Color background) {
        // The first column keeps the logo at natural size while the second pushes and fills,
        // giving the status panel the remaining width; hmin sets a DPI-scaled minimum row height.
        super(new MigLayout(DpiScaler.insets(0, 30, 0, 30) + ", hmin " + DpiScaler.scale(85), "[][push,fill]"));

        setBackground(background);
        setOpaque(true);

        add(IntegrationsPanel.createLabel(name, background, SwingConstants.LEFT));

        JPanel panel = new JPanel(new MigLayout(DpiScaler.insets(18, 10, 18, 0) + ", fill"));
        panel.setBackground(background);

        statusLabel = new JLabel("");
        statusLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);

        panel.add(statusLabel, "ay top, ax right, gapright " + DpiScaler.scale(4));

        actionButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Connect")));
        // newline puts the button under the status label, aligned to the bottom right.
        panel.add(actionButton, "newline, pushx, pushy, ay bottom, ax right");

        add(panel, "push, grow, ax right");
    }

    JLabel getStatusLabel() {
        return statusLabel;
    }

    public JButton getActionButton() {
        return actionButton;
    }
}
