/*
 * Builds the transfer tab of the preferences dialog. Its endpoint list is backed by the
 * EndpointRegistry: the add, remove, edit and duplicate actions change the registry and then
 * reload the list model from it. A block for one protocol type appears only when AppStore enables
 * that type, and its fields read and write DataStore keys directly. A closing panel holds the web
 * hook URL and the sidecar file options, each control saving to the store as it changes.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.mediatool.FormPanel;
import de.lanteno.mediatool.LayoutDensity;
import de.lanteno.mediatool.PermissionUtils;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.autocomplete.TextComponents;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXTextField;

public class TransferPreferencesPanel extends FormPanel {
	/**
	 * Source of truth for endpoints; the list model is only a copy reloaded after each change.
	 */
	private EndpointRegistry endpoints;

	private UploadDialogFactory dialogFactory;

	public TransferPreferencesPanel(final Window window, EndpointRegistry endpoints, SwingApplication application, DataStore store, AppStore appStore) {
		super(LayoutDensity.REGULAR);

		this.endpoints = endpoints;
		// The dialog factory comes from the application's injector rather than being passed in.
		dialogFactory = application.getInjector().getInstance(UploadDialogFactory.class);

		add(UI.createFieldLabel(Resources.getText("PreferencesDialog.Tabs.Transfer.Labels.RegisteredEndpoints")), createCC(true));

		List<Endpoint> endpointList = endpoints.getEndpoints();
		// Wraps the registry's list once; every action below refreshes it with setAllElements.
		final ArrayListModel<Endpoint> model = new ArrayListModel<>(endpointList);
		final JXList list = new JXList(model);
		list.setCellRenderer(new EndpointCellRenderer());

		add(new JScrollPane(list), createTallCC());

		JButton addButton = new JButton(Resources.getText("PreferencesDialog.Tabs.Transfer.Buttons.Add"));
		add(addButton, createFlexFullCC().split());
		JButton removeButton = new JButton(Resources.getText("PreferencesDialog.Tabs.Transfer.Buttons.Remove"));
		add(removeButton);
		JButton editButton = new JButton(Resources.getText("PreferencesDialog.Tabs.Transfer.Buttons.Edit"));
		add(editButton);
		JButton duplicateButton = new JButton(Resources.getText("PreferencesDialog.Tabs.Transfer.Buttons.Duplicate"));
		add(duplicateButton, "wrap");

		final JComponent[] actionButtons = {removeButton, editButton, duplicateButton};

		// The list starts with no selection, so the actions that need one begin disabled.
		ComponentUtils.setEnabledAll(false, actionButtons);

		// Remove, edit and duplicate are enabled only while at least one row is selected.
		list.addListSelectionListener(event -> {
			if (list.isSelectionEmpty()) {
				ComponentUtils.setEnabledAll(false, actionButtons);
			} else {
				ComponentUtils.setEnabledAll(true, actionButtons);
			}
		});

		addButton.addActionListener(event -> {
			Endpoint endpoint = (Endpoint) dialogFactory.createBuilder().setOwner(window).setTitle(Resources.getText("EndpointDialog.Titles.NewEndpoint")).get().showForResult();

			// A null result from the dialog leaves the registry and list unchanged.
			if (endpoint != null) {
				endpoints.addEndpoint(endpoint);
				model.setAllElements(endpoints.getEndpoints());
				list.setSelectedValue(endpoint, true);
			}
		});

		removeButton.addActionListener(event -> {
			// 0 is YES_OPTION, so answering No or closing the dialog returns without removing
			// anything.
			if (0 != JOptionPane.showConfirmDialog(window, Resources.getText("PreferencesDialog.Tabs.Transfer.RemoveDialog.Labels.Description"),
					Resources.getText("PreferencesDialog.Tabs.Transfer.RemoveDialog.Title"),
					JOptionPane.YES_NO_OPTION)) {
				return;
			}

			// The model is not refreshed until after the loop, so each selected index still points
			// at the endpoint the user chose.
			for (int index : list.getSelectedIndices()) {
				endpoints.removeEndpoint((Endpoint)list.getModel().getElementAt(index));
			}

			model.setAllElements(endpoints.getEndpoints());
		});

		// Shared by the Edit button and double click; it ignores its event, so the null passed by
		// DoubleClickAdapter is fine.
		ActionListener editListener = event -> {
			Endpoint endpoint = (Endpoint)list.getSelectedValue();
			Endpoint newEndpoint = (Endpoint) dialogFactory.createBuilder().setOwner(window).setTitle(Resources.getText("EndpointDialog.Titles.EditEndpoint")).setDelivery(endpoint).get().showForResult();

			if (newEndpoint != null) {
				// The old endpoint is swapped for the dialog's result, and the new one is selected
				// after the reload.
				endpoints.replaceEndpoint(endpoint, newEndpoint);
				model.setAllElements(endpoints.getEndpoints());
				list.setSelectedValue(newEndpoint, true);
			}
		};

		list.addMouseListener(new DoubleClickAdapter(editListener));
		editButton.addActionListener(editListener);

		duplicateButton.addActionListener(event -> {
			// Selects the row after the original; for example, duplicating row 2 selects row 3.
			int index = list.getSelectedIndex();
			endpoints.duplicateEndpoint(index);
			model.setAllElements(endpoints.getEndpoints());
			list.setSelectedIndex(index + 1);
		});

		// This whole settings block exists only when the app store enables this protocol type.
		if (appStore.isEnabled(ProtocolType.ASPERA)) {
			// Gaps are computed from LayoutConstants sums and passed as MigLayout strings.
			add(new JLabel(Resources.getText("PreferencesDialog.Tabs.Transfer.Aspera.Labels.Settings")), new CC().newline(String.valueOf(LayoutConstants.PANEL_GAP + LayoutConstants.GAP_Y + 5)).wrap(String.valueOf(LayoutConstants.GAP_Y + 1)).span());
			add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));

			add(UI.createFieldLabel(Resources.getText("PreferencesDialog.Tabs.Transfer.Aspera.Labels.InstallationPath")), createCC());
			JXTextField installationPathField = new JXTextField(Resources.getText("EndpointForm.TextFields.DefaultText"));
			// The field is filled from the store, and edits go back to the same key through the
			// bound listener.
			installationPathField.setText(store.getString("asperaInstallationPath"));

			TextComponents.bindActionListener(installationPathField, event -> store.putString("asperaInstallationPath", installationPathField.getText()), 300);
			PermissionUtils.applyPermission(installationPathField, "asperaInstallationPath", store);

			add(installationPathField, "span 4, growx");
			JButton selectPathButton = new JButton(Resources.getText("PreferencesDialog.Tabs.Transfer.Aspera.Buttons.SelectInstallationPath"));
			// The path of the chosen folder replaces the field text; cancelling the chooser
			// changes nothing.
			selectPathButton.addActionListener(event -> new FileChooser().parent(window).show().ifPresent(folder -> installationPathField.setText(folder.getPath())));
			PermissionUtils.applyPermission(selectPathButton, "asperaInstallationPath", store);

			add(selectPathButton, "wrap");

			add(UI.createFieldLabel(Resources.getText("PreferencesDialog.Tabs.Transfer.Aspera.Labels.ManagementPort")), createCC());
			IntTextField managementPortField = new IntTextField(10, 0, 65535);
			managementPortField.setPrompt(Resources.getText("EndpointForm.TextFields.DefaultText"));
			// A stored -1 means no port, and the field is then left empty so its prompt shows.
			int managementPort = store.getInt("asperaManagementPort");
			if (managementPort != -1) {
				managementPortField.setValue(managementPort);
			}

			// On each value change the field is normalised first; an empty field stores -1, which
			// the load above turns back into a blank field.
			managementPortField.addPropertyChangeListener("value", event -> {
				managementPortField.onFocusLost();
				store.putInt("asperaManagementPort", !managementPortField.getText().isEmpty() ? managementPortField.getValue() : -1);
			});
			PermissionUtils.applyPermission(managementPortField, "asperaManagementPort", store);

			add(managementPortField, "span 2, wrap");
		}

		JPanel miscPanel = new JPanel();

		JTextField webHookField = new JTextField();
		String webHookUrl = store.getString("slackWebHookUrl");
		// Only a non-empty stored URL is copied into the field.
		if (!Strings.isNullOrEmpty(webHookUrl)) {
			webHookField.setText(webHookUrl);
		}

		TextComponents.bindActionListener(webHookField, event -> store.putString("slackWebHookUrl", webHookField.getText()), 300);
		PermissionUtils.applyPermission(webHookField, "slackWebHookUrl", store);

		JCheckBox includeExtensionBox = new JCheckBox(Resources.getText("PreferencesDialog.Tabs.Transfer.SidecarFiles.IncludeOriginalExtension"));
		includeExtensionBox.setSelected(store.getBoolean("includeOriginalExtensionInSidecarFilename"));
		// The checkbox writes its state to the store on each toggle.
		includeExtensionBox.addActionListener(event -> store.putBoolean("includeOriginalExtensionInSidecarFilename", includeExtensionBox.isSelected()));

		// The extension is limited to these two choices; the stored value becomes the initial
		// selection.
		JComboBox<String> extensionBox = new JComboBox<>(new SelectableListModel<>("lpmd", "xml"));
		extensionBox.setSelectedItem(store.getString("sidecarFileExtension"));
		extensionBox.addActionListener(event -> store.putString("sidecarFileExtension", (String)extensionBox.getSelectedItem()));

		// The extra settings are laid out in their own panel as two legend groups, then added to
		// this panel as one spanning row.
		FormBuilder.create()
				.style(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
				.factory(Resources.getFactory())
				.container(miscPanel)
				.legend("PreferencesDialog.Tabs.Transfer.SlackNotification.Legend")
					.field("PreferencesDialog.Tabs.Transfer.SlackNotification.Labels.WebHookURL", webHookField, WidthSize.FULL)
				.endGroup()
				.legend("PreferencesDialog.Tabs.Transfer.SidecarFiles.Legend")
					.checkBoxes(includeExtensionBox)
					.field("PreferencesDialog.Tabs.Transfer.SidecarFiles.Extension", extensionBox)
				.endGroup()
				.build();

		add(miscPanel, "span, wrap");
	}
}
