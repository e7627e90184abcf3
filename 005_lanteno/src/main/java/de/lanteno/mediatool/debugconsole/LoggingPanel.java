/*
 * Settings panel for debug logging. A checkbox reflects and toggles the global protected mode.
 * Below it, each logger entry from the controller gets a label and a combo box of three levels. A
 * level chosen in a combo is passed straight to the controller, which sets it on the package
 * logger.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getMessage;

import ch.qos.logback.classic.Level;

import de.lanteno.base.Initializable;
import de.lanteno.mediatool.debugconsole.model.LoggerEntry;
import de.lanteno.settings.ProtectedMode;
import de.lanteno.swing.ArrayComboBoxModel;
import de.lanteno.swing.ComboBoxRenderers;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Builds its content in initialize, not in the constructor.
 */
public class LoggingPanel extends JPanel implements Initializable {
    private final LoggingController controller;
    /**
     * One constraint instance reused for every row label; each use calls newline on it.
     */
    private final CC labelConstraints = UI.cell().span(3);

    @Inject
    public LoggingPanel(LoggingController controller) {
        super(new MigLayout(de.lanteno.swing.Layouts.layout(true, true), de.lanteno.swing.Layouts.columns(10)));
        this.controller = controller;
    }

    @Override
    public void initialize() {
        // The box starts from the current protected mode. A change listener on a button fires on
        // many model changes, such as rollover and press, so setEnabled may run several times with
        // the same value.
        JCheckBox protectedCheckbox = new JCheckBox(getMessage("DebugConsole.Logging.Label.ProtectedMode"));
        protectedCheckbox.setSelected(ProtectedMode.isEnabled());
        protectedCheckbox.addChangeListener(event -> ProtectedMode.setEnabled(((JCheckBox) event.getSource()).isSelected()));
        // The checkbox skips three cells and ends its row.
        add(protectedCheckbox, UI.cell().skip(3).newline());

        // One row per entry, in the model's list order.
        controller.getModel().getEntries().forEach(this::addLoggerRow);
    }

    private void addLoggerRow(LoggerEntry entry) {
        JLabel label = UI.label(entry.getLabel());
        // Only these three levels are offered, whatever level the logger has now.
        Level[] levels = { Level.INFO, Level.DEBUG, Level.TRACE };
        JComboBox<Level> combo = new JComboBox<>(new ArrayComboBoxModel(levels));
        // A level is shown through a key built from its name: Level.DEBUG reads
        // "DebugConsole.Logging.ComboBox.DEBUG". Null shows as empty.
        ComboBoxRenderers.install(combo, level -> {
            if (level == null) {
                return "";
            }
            return getMessage("DebugConsole.Logging.ComboBox." + level.toString());
        });
        // Only SELECTED events apply a level, so the matching deselection event does nothing.
        combo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                controller.setLoggerLevel(entry, (Level) event.getItem());
            }
        });
        // Preselects the entry's current level if it is one of the three. This runs after the
        // listener is attached, so the match fires SELECTED and sets the same level again. A null
        // or other level finds no match and leaves the combo unchanged.
        for(int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).equals(entry.getLevel())) {
                combo.setSelectedItem(entry.getLevel());
                break;
            }
        }

        // The label starts a new row and the combo spans the rest of it.
        add(label, labelConstraints.newline());
        add(combo, "span");
    }
}
