/*
 * Edits and checks one integration's connection settings inside the generic IntegrationDialog. The
 * constructor loads the saved settings from the IntegrationManager and hands them to the base
 * class as the config, together with a fixed identifier string and a color. The form hooks bind
 * text fields to that config's properties, so edits change the config object directly. Nothing is
 * stored on OK until a connection test with the edited config returns settings; only then are
 * those settings stored and the dialog confirmed.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.WidthSize;

import java.awt.Color;
import java.awt.Window;

import org.jdesktop.swingx.JXTextField;

final class TelestreamPreferencesTab extends IntegrationDialog<TelestreamSettings> {
  TelestreamPreferencesTab(Window owner, IntegrationManager state, Color color) {
    super(owner,
      Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Title"),
      state,
      state.loadVantageSettings(),
      "telestream",
      color);
    setOkText(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.OK"));
  }

  @Override
  void addConnectionFields(FormBuilder builder) {
    final JXTextField serverField = new JXTextField();
    serverField.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerAddress.Placeholder"));
    // Each field is bound to a config property, so onOk sees the edited values without copying
    // them out of the fields.
    Bindings2.textBinding(serverField, getConfig().hostProperty());

    final JXTextField portField = new JXTextField();
    // The config's default port is shown as hint text while the port field is empty.
    portField.setPrompt(getConfig().getDefaultPort());
    Bindings2.textBinding(portField, getConfig().portProperty());

    // The two workflow filter fields edit the config's username and password properties, and both
    // use the same filter pattern placeholder.
    final JXTextField acceptField = new JXTextField();
    acceptField.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter.FilterPattern.Placeholder"));
    Bindings2.textBinding(acceptField, getConfig().usernameProperty());

    final JXTextField rejectField = new JXTextField();
    rejectField.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter.FilterPattern.Placeholder"));
    Bindings2.textBinding(rejectField, getConfig().passwordProperty());

    // Builds two sections, server details then workflow filter; build() is called once all four
    // rows are added.
    builder
      .addSection("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerDetails")
      .addRow("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerAddress", serverField, WidthSize.L)
      .addRow("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerPort", portField, WidthSize.M)
      .addSection("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter")
      .addRow("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Accept", acceptField, WidthSize.L)
      .addRow("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Reject", rejectField, WidthSize.L)
      .build();
  }

  @Override
  void addBeforeMappings(FormBuilder builder) {
    final JXTextField jobnamePrefixField = new JXTextField();
    jobnamePrefixField.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.JobNamePrefix.Placeholder"));
    Bindings2.textBinding(jobnamePrefixField, getConfig().prefixProperty());

    builder.addRow("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.JobNamePrefix", jobnamePrefixField, WidthSize.L);
  }

  @Override
  void addAfterMappings(FormBuilder builder) {
  }

  @Override
  protected void onOk() {
    // An invalid config leaves the dialog open, sends nothing and leaves the OK button as it was.
    if (!getConfig().isValid()) return;
    // OK is disabled while the test runs so it cannot be started twice; every outcome below
    // enables it again.
    setOkEnabled(false);
    // The test resolves to an optional of settings. Present settings are stored, logged and
    // confirmed; an empty result only shows the error message and keeps the dialog open.
    getState().testVantageConnection(getConfig()).thenAccept(settingsOpt -> {
      if (settingsOpt.isPresent()) {
        final TelestreamSettings settings = settingsOpt.get();
        getState().storeVantageSettings(settings);
        IntegrationsPanel.log.debug("Connected to {}:{}", settings.getHost(), settings.getPort());
        setOkEnabled(true);
        // confirm() comes after the store call, so the settings returned by the test are saved
        // before confirming.
        confirm();
      } else {
        setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Error"));
        setOkEnabled(true);
      }
    }).exceptionally(th -> {
      IntegrationsPanel.log.error("Error initializing Telestream connection", th);
      setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Error"));
      setOkEnabled(true);
      return null;
    });
  }
}
