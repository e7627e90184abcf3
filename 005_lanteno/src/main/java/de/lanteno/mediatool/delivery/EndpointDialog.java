/*
 * Lets the user pick an endpoint type, edit that type's connection settings, and test a connection
 * before confirming. A combo box bound to SelectionModel chooses the type, and each selection
 * replaces the shown form with one that ComponentFactory builds for that type. The connection test
 * takes the current form's request, opens a progress dialog, disables the test button and hands
 * off to ConnectionTestTask, which re-enables the button. The dialog's value is the current form's
 * request, or null when no form is shown.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.collect.Maps;

import de.lanteno.media.components.transfer.EndpointDefaults;
import de.lanteno.media.components.transfer.EndpointRequest;
import de.lanteno.media.components.transfer.TransferConnection;
import de.lanteno.media.components.transfer.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.FxBindings;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.DialogFeature;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointDialog extends StandardDialog {

	static final Logger log = LoggerFactory.getLogger(EndpointDialog.class);
    private SelectionModel settings;
    private ComponentFactory engine;
    /**
     * The only form in the content panel; it is replaced on each type change and stays null until
     * a type is selected.
     */
    private PresenterPanel currentForm;
    private Window owner;

    @Inject
    public EndpointDialog(final Window owner, final String title, SelectionModel settings, ComponentFactory engine) {
        super(owner, title, DialogFeature.OK_BUTTON, DialogFeature.CANCEL_BUTTON);
        this.owner = owner;
        this.settings = settings;
        this.engine = engine;
        JButton connectionTest = new JButton(Resources.getText("EndpointDialog.Buttons.ConnectionTest"));
        // With no form shown the click does nothing. A form that returns no request gets the
        // failure message at once, without any connection attempt.
        connectionTest.addActionListener(e -> {
            if(currentForm == null) {
                return;
            }
            EndpointRequest c = currentForm.getContext();
            if(c == null) {
				OptionDialog.showMessageTitled(this, Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed"),
						Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"),
						2);
            } else {
            	final TransferConnection connection = c.addParams(Maps.newHashMap());
				ProgressDialog progress = new ProgressDialog(owner, Resources.getText("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Title"));
				progress.setMessage(Resources.formatText("Actions.Ellipsify", Resources.formatText("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Label", c.getDisplayName())));
				// Cancelling disconnects the test connection; ConnectionTestTask then finds the
				// progress dialog cancelled and shows no message.
				progress.setCancelAction(() -> {
					try {
						connection.disconnect();
					} catch (TransferException e1) {
						log.debug("Failed to disconnect from {} when canceling connection test", c.getDisplayName(), e1);
					}
				});
				progress.open();
				// The button stays disabled until ConnectionTestTask.done re-enables it, so a
				// second test cannot be started while one is running.
				connectionTest.setEnabled(false);
				ConnectionTestTask connect = new ConnectionTestTask(this, connection, progress, connectionTest, c);
				connect.execute();
            }
        });
        addButton(connectionTest, ButtonPosition.LEFT);
    }

    @Override
    protected void layoutContent(Container wrapperPanel) {
        wrapperPanel.setLayout(new MigLayout(Layouts.dialogConstraints(), Layouts.columns(8)));
        CC cc = new CC().span().grow();
        CC labelCc = UI.labelConstraints().span(2);
        JLabel typeLabel = UI.createLabel(Resources.getText("EndpointDialog.Labels.Type"));
        wrapperPanel.add(typeLabel, labelCc);
        JComboBox<EndpointDefaults> engines = new JComboBox<>(new ListComboBoxModel<>());
        FxBindings.bindItems(engines, settings.getItems());
        FxBindings.bind(engines, settings.selectedProperty());
        ComboBoxes.setLabelProvider(engines, tm -> {
            return tm != null ? Resources.getText("TransferEngineFactory.Type." + tm.getId())
                    : null;
        } );
        ComboBoxes.applyDefaults(engines);

        wrapperPanel.add(engines, "span");
        // The listener swaps forms on every later selection; the check below shows a form for any
        // type that is already selected when the dialog is laid out.
        settings.selectedProperty().addListener((o, v, t) -> showEngineForm(t, wrapperPanel));
        EndpointDefaults type = settings.selectedProperty().get();
        if(type != null) {
            showEngineForm(type, wrapperPanel);
        }
    }

	/**
	 * Returns null when no form is shown, that is, before a type has been selected.
	 */
	protected EndpointRequest getConnection() {
		return currentForm == null ? null : currentForm.getContext();
	}

	private void showEngineForm(EndpointDefaults t,Container wrapperPanel) {
        // Removing the previous form first keeps a single form in the panel.
        if(currentForm != null) {
            wrapperPanel.remove(currentForm);
        }
        PresenterPanel form = (PresenterPanel) engine.createView(t).context(settings.getContext()).build();
        currentForm = form;
        wrapperPanel.add(form, new CC().span());
        wrapperPanel.revalidate();
        // Packing is deferred so it runs after revalidate has been processed. The window is then
        // re-centred on the owner, since the new form's size may differ.
        SwingUtilities.invokeLater(() -> {
            UI.packWindow(wrapperPanel);
            setLocationRelativeTo(owner);
        });
    }

    @Override
    protected Object getValue() {
		return getConnection();
	}

}
