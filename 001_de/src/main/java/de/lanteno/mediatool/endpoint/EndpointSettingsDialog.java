/*
 * Edits one endpoint. The dialog content swaps in a protocol-specific ItemPanel whenever the
 * protocol selected in the UploadViewModel changes. A connection-test button on the left of the
 * button row builds a connection from the panel's current endpoint and runs a ConnectionTestTask.
 * The dialog's result is that panel's endpoint, or null if no panel was ever shown.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.collect.Maps;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointSettingsDialog extends ButtonDialog {
	/**
	 * The logger is static and package-visible because ConnectionTestTask logs through it.
	 */
	static final Logger log = LoggerFactory.getLogger(EndpointSettingsDialog.class);

	private UploadViewModel engineModel;
	private ItemViewFactory engineViewFactory;
	private ItemPanel engineView;
	private Window owner;
	
	@Inject
	public EndpointSettingsDialog(Window owner, String text, UploadViewModel engineModel, ItemViewFactory engineViewFactory) {
		super(owner, text, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
		this.owner = owner;
		this.engineModel = engineModel;
		this.engineViewFactory = engineViewFactory;
		JButton testButton = new JButton(Resources.getText("EndpointDialog.Buttons.ConnectionTest"));
		// Until a protocol has been chosen there is no panel, and the button does nothing.
		testButton.addActionListener(a -> {
			if (engineView == null) {
				return;
			}
			Endpoint engine = engineView.getDelivery();
			// When the panel yields no endpoint, the failure message appears at once and no
			// connection is attempted.
			if (engine == null) {
				JOptionPane.showMessageDialog(EndpointSettingsDialog.this, Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed"), Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			Connection connection = engine.createConnection(Maps.newHashMap());
			ProgressDialog progressMonitor = new ProgressDialog(owner, Resources.getText("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Title"));
			progressMonitor.setText(Resources.formatText("Actions.Ellipsify", Resources.formatText("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Label", engine.getUri())));
			// Cancelling disconnects here. ConnectionTestTask.done then returns early without
			// showing a message.
			progressMonitor.setCancelListener(() -> {
				try {
					connection.disconnect();
				} catch (TransferException e) {
					log.debug("Failed to disconnect from {} when canceling connection test", engine.getUri(), e);
				}
			});
			// The progress dialog is shown and the button disabled before the task starts;
			// ConnectionTestTask.done closes the dialog and re-enables the button.
			progressMonitor.show();
			testButton.setEnabled(false);
			new ConnectionTestTask(this, connection, progressMonitor, testButton, engine).execute();
		});
		addComponent(testButton, ButtonPosition.LEFT);
	}
	
	@Override
	protected void buildContent(Container t) {
		t.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

		CC cc;
		cc = new CC().span().grow();
		
		cc = UI.rightAlignConstraints().span(2);

		t.add(UI.createFieldLabel(Resources.getText("EndpointDialog.Labels.Type")), cc);
		final JComboBox<Protocol> engineBox = new JComboBox<>(new SelectableListModel<>());
		// The combo's items and its selection are both bound to engineModel.
		Bindings2.comboItemsBinding(engineBox, engineModel.getItems());
		Bindings2.comboSelectionBinding(engineBox, engineModel.selectedProperty());
		// Protocols are labelled by resource keys built from their names; a null entry gets no
		// label.
		ComboBoxSupport.setLabelFunction(engineBox, s -> s != null ? Resources.getText("TransferEngineFactory.Type." + s.getName()) : null);
		ComboBoxSupport.setDefaultPlaceholder(engineBox);
		t.add(engineBox, "span");
		// The listener fires only on later changes, so a selection that already exists is shown
		// directly below.
		engineModel.selectedProperty().addListener((observable, oldValue, newValue) -> showEngineView(newValue, t));
		Protocol initSel = engineModel.selectedProperty().get();
		if (initSel != null) {
			showEngineView(initSel, t);
		}
	}
	
	protected Endpoint currentEngine() {
		return engineView.getDelivery();
	}

	/**
	 * Replaces the current panel with a new one from the factory, seeded with engineModel's
	 * delivery, and adds it as the last row. Packing and re-centring on owner are deferred with
	 * invokeLater until after the current event.
	 */
	private void showEngineView(Protocol item, Container t) {
		if (engineView != null) {
			t.remove(engineView);
		}
		ItemPanel view = (ItemPanel) engineViewFactory.createPresenter(item).setDelivery(engineModel.getDelivery()).get();
		engineView = view;
		t.add(view, new CC().span());
		t.revalidate();
		SwingUtilities.invokeLater(() -> {
			UI.packWindow(t);
			setLocationRelativeTo(owner);
		});
	}

	@Override
	protected Object resultValue() {
		// resultValue returns null when no protocol panel was ever created, which also keeps
		// currentEngine from being called on a null view.
		return engineView != null ? currentEngine() : null;
	}
	
}
