/*
 * Lets the user enter a server address, username, password and client name in a modal dialog built
 * on IntegrationDialog. The fields edit the FrameIoSettings object that
 * IntegrationManager.loadFrameIoSettings returned when the dialog was constructed, and each is
 * linked to a settings property through Bindings2.textBinding. On OK the settings go to
 * saveFrameIoSettings. A present result is stored and the dialog confirmed; an empty result or an
 * exception shows an error and re-enables OK. Both mapping hooks add nothing, so the form holds
 * the connection rows plus the inherited path-mapping area.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.WidthSize;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JPasswordField;

import org.jdesktop.swingx.JXTextField;

final class ArchiwareDialog extends IntegrationDialog<FrameIoSettings> {

    /**
     * The settings object loaded here is the one the fields edit and the one onOk passes to
     * saveFrameIoSettings; "archiware" is the image name for the logo label.
     */
    ArchiwareDialog(Window owner, IntegrationManager state, Color background) {
        super(
                owner,
                Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.Title"),
                state,
                state.loadFrameIoSettings(),
                "archiware",
                background
        );

        setOkText(Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.OK"));
    }

    @Override
    void addConnectionFields(FormBuilder builder) {
        JXTextField url = new JXTextField();
        url.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ServerAddress.Placeholder"));
        Bindings2.textBinding(url, getConfig().serverAddressProperty());

        JXTextField username = new JXTextField();
        Bindings2.textBinding(username, getConfig().usernameProperty());

        JPasswordField password = new JPasswordField();
        Bindings2.textBinding(password, getConfig().passwordProperty());

        JXTextField clientName = new JXTextField();
        clientName.setPrompt(Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ClientName.Placeholder"));
        Bindings2.textBinding(clientName, getConfig().clientNameProperty());

        // These rows come first in the form; IntegrationDialog adds the job-settings section after
        // this call returns, so the trailing separator divides the two.
        builder
                .section("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ServerDetails")
                .row("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ServerAddress", url, WidthSize.L)
                .addSeparator()
                .section("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ClientDetails")
                .row("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.Username", username, WidthSize.M)
                .row("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.Password", password, WidthSize.M)
                .row("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.ClientName", clientName, WidthSize.M)
                .addSeparator();
    }

    @Override
    void addBeforeMappings(FormBuilder builder) {
        // no additional fields
    }

    @Override
    void addAfterMappings(FormBuilder builder) {
        // no additional fields
    }

    @Override
    protected void onOk() {
        // The base class already enables OK only while the validity binding is true; this check
        // also stops a save when that binding is false.
        if (!getConfig().isValid()) {
            return;
        }

        // Disabled so a second click cannot start another save while this one runs; every branch
        // below enables it again.
        setOkEnabled(false);
        getState().saveFrameIoSettings(getConfig()).thenAccept(configOptional -> {
            if (configOptional.isPresent()) {
                FrameIoSettings config = configOptional.get();
                // The value stored is the one returned by the save, not the config the fields
                // edited.
                getState().storeFrameIoSettings(config);
                IntegrationsPanel.log.debug("Connected as {}", config.getUsername());
                setOkEnabled(true);
                confirm();
            } else {
                setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.Error"));
                setOkEnabled(true);
            }
        }).exceptionally(throwable -> {
            IntegrationsPanel.log.error("Error initializing Archiware connection", throwable);
            setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.Archiware.Dialog.Error"));
            setOkEnabled(true);
            return null;
        });
    }
}
