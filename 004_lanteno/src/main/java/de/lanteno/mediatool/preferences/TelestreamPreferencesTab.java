/*
 * Settings dialog for one external server integration, bound to a server model drawn from the
 * settings context. The server form binds host, port and the accept and reject filter patterns to
 * model properties, and a second form binds a job-name prefix; the empty form adds nothing. On OK
 * a valid model is sent to the connector asynchronously. A returned server is stored and the
 * dialog accepted. An empty result or a thrown error shows a message and leaves the dialog open.
 */
package de.lanteno.mediatool.preferences;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;

import java.awt.Color;
import java.awt.Window;

import org.jdesktop.swingx.JXTextField;

final class TelestreamPreferencesTab extends AbstractSettingsDialog<TelestreamServer> {

    TelestreamPreferencesTab(Window window, SettingsContext settings, Color bgColor) {
        // The settings context supplies the service object that this dialog edits.
        super(window, Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Title"), settings, settings.getTelestreamService(),
                "telestream", bgColor);
        setOkButtonText(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.OK"));
    }

    @Override
    void buildServerForm(FormBuilder formBuilder) {

        // Each field is bound to the matching model property; onOk reads only the model, never the
        // fields.
        JXTextField hostTextField = new JXTextField();
        hostTextField.setPrompt(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerAddress.Placeholder"));
        Bindings2.bind(hostTextField, getModel().hostProperty());

        JXTextField portTextField = new JXTextField();
        // The port prompt comes from the model, not from a resource string.
        portTextField.setPrompt(getModel().getPortPrompt());
        Bindings2.bind(portTextField, getModel().portProperty());

        JXTextField inTextField = new JXTextField();
        inTextField.setPrompt(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter.FilterPattern.Placeholder"));
        Bindings2.bind(inTextField, getModel().acceptPatternProperty());

        JXTextField outTextField = new JXTextField();
        // The reject field reuses the accept field's placeholder text.
        outTextField.setPrompt(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter.FilterPattern.Placeholder"));
        Bindings2.bind(outTextField, getModel().rejectPatternProperty());

        // Address and port are grouped under the server-details section, and the accept and reject
        // patterns under the workflow-filter section.
        formBuilder
            .section("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerDetails")
                .field("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerAddress", hostTextField, FieldAlignment.L)
                .field("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.ServerPort", portTextField, FieldAlignment.M)
               .section("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.WorkflowFilter")
                   .field("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Accept", inTextField, FieldAlignment.L)
                   .field("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Reject", outTextField, FieldAlignment.L)
            .end();
    }

    @Override
    void buildJobNameForm(FormBuilder formBuilder) {

        JXTextField jobNameTextField = new JXTextField();
        jobNameTextField.setPrompt(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.JobNamePrefix.Placeholder"));
        Bindings2.bind(jobNameTextField, getModel().jobNamePrefixProperty());

        formBuilder
            .field("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.JobNamePrefix", jobNameTextField, FieldAlignment.L);
    }

    @Override
    void buildEmptyForm(FormBuilder formBuilder) {
        //nothing
    }

    @Override
    protected void onOk() {
        // An invalid model returns here with OK still enabled and no message from this method.
        if (!getModel().isValid()) {
            return;
        }
        // OK is disabled while connecting so a second click cannot start another attempt; every
        // outcome below enables it again.
        setOkEnabled(false);
        getConnector()
            .connect(getModel())
            .thenAccept(optionalServer -> {
                if (optionalServer.isPresent()) {
                    TelestreamServer s = optionalServer.get();
                    // The connected server is stored on the connector before the dialog is
                    // accepted.
                    getConnector().setServer(s);
                    ExportOptions.LOG.debug("Connected to {}:{}", s.getHost(), s.getPort());

                    setOkEnabled(true);

                    // Accepting is reached only after a server was returned and stored.
                    super.accept();

                } else {
                    // An empty result means no server was obtained; the dialog stays open for the
                    // user to correct the values.
                    showError(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Error"));
                    setOkEnabled(true);
                }
            })
            .exceptionally(throwable -> {
                // Catches failures from connect and from the success handler above; the error is
                // logged and shown, and OK is enabled again.
                ExportOptions.LOG.error("Error initializing Telestream connection", throwable);
                showError(Resources.getString("PreferencesDialog.Tabs.Integrations.Telestream.Dialog.Error"));
                setOkEnabled(true);
                return null;
        });

    }
}
