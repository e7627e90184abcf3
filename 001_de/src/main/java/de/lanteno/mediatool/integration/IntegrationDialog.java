/*
 * Base for modal dialogs that edit a MappedSettings subclass: a logo label on top, then a compact
 * two-column form that subclasses fill through three hooks. buildContent calls
 * addConnectionFields, opens a job-settings section, calls addBeforeMappings, adds the
 * path-mapping text area, a separator, then calls addAfterMappings before finishing the form. The
 * text area is bound to the settings' text property, so MappedSettings re-parses the mappings when
 * that text changes. OK enablement follows the settings' validity binding, which must already be
 * set when the config is passed in.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.ButtonEnablement;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextArea;

abstract class IntegrationDialog<T extends MappedSettings> extends ButtonDialog<Void> {

    private final IntegrationManager state;
    private final T config;
    private final JLabel titleLabel;

    IntegrationDialog(Window owner, String title, IntegrationManager state, T config, String cssName, Color background) {
        super(
                owner,
                title,
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE
        );
        this.state = state;
        this.config = config;
        // cssName is handed to createLabel, which loads it as an image resource name.
        this.titleLabel = IntegrationsPanel.createLabel(cssName, background, SwingConstants.CENTER);

        // Reads the binding once, now; a subclass of MappedSettings must have called
        // setValidBinding before this config reaches the constructor.
        setButtonStates(new ButtonEnablement(config.getValidBinding(), null));
    }

    IntegrationManager getState() {
        return state;
    }

    T getConfig() {
        return config;
    }

    @Override
    protected void buildContent(Container container) {
        container.setLayout(new MigLayout(LayoutConstants.createDefaultLayout(), LayoutConstants.createRowsSpec(8)));

        titleLabel.setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(30), 0, DpiScaler.scale(30), 0));
        container.add(titleLabel, "span, growx");

        JPanel formPanel = new JPanel();
        final FormBuilder form = FormBuilder
                .create()
                .layoutStyle(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .withFactory(Resources.getFactory())
                .setCompact(true)
                .into(formPanel);

        addConnectionFields(form);

        JXTextArea textArea = new JXTextArea();
        textArea.setLineWrap(true);
        textArea.setRows(4);
        // The placeholder is formatted with a comma, the separator MappedSettings splits each
        // mapping line on.
        textArea.setPrompt(Resources.formatText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.PathMapping.Placeholder", ","));
        Bindings2.textBinding(textArea, config.textProperty());

        form.section("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.JobSettings");
        addBeforeMappings(form);

        form.row("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.PathMappings", textArea, WidthSize.L);

        form.addSeparator();
        addAfterMappings(form);

        // Called after every hook has added its rows.
        form.finish();

        container.add(formPanel , "newline, span, gaptop " + DpiScaler.scale(20) + ", gapbottom " + DpiScaler.scale(20));
    }

    /**
     * Rows added here appear directly below the logo, before the job-settings section.
     */
    abstract void addConnectionFields(FormBuilder formBuilder);

    /**
     * Rows added here go inside the job-settings section, above the path-mapping row.
     */
    abstract void addBeforeMappings(FormBuilder formBuilder);

    /**
     * Rows added here follow the separator below the path mappings.
     */
    abstract void addAfterMappings(FormBuilder formBuilder);
}
