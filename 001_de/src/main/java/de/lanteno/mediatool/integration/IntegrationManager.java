/*
 * Backs the integrations preferences. It tracks the Frame.io OAuth connection in JavaFX properties
 * for the status text, button text and button state. It also loads, tests and stores two groups of
 * settings kept under the "archiware" and "vantage" config namespaces. Network work such as
 * fetching the user, authorizing, revoking and testing runs through AsyncTasks, while state
 * changes go through updateStatus, which requires the event dispatch thread. The constructor
 * checks the connection at once, so the object must be created on that thread.
 */
package de.lanteno.mediatool.integration;

import com.google.common.base.Strings;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.media.components.frameio.FrameIoClient;
import de.lanteno.media.components.frameio.FrameIoUserResource;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.oauth2.AuthorizationFlow;
import de.lanteno.media.components.oauth2.CodeReceiver;
import de.lanteno.media.components.oauth2.CodeReceiverBuilder;
import de.lanteno.media.components.oauth2.Credential;
import de.lanteno.media.components.telestream.VantageConnection;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.frameio.FrameIoEndpointProvider;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.AsyncTasks;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationManager {
    private static final Logger log = LoggerFactory.getLogger(IntegrationManager.class.getName());

    private final PasswordCipher passwordCipher;

    /**
     * Client whose OAuth state decides whether a user is fetched, and on which authorize and
     * revoke act.
     */
    private final FrameIoClient frameIoAccount;
    private final Archiver frameIoCredentials;

    private final DataStore archiwarePrefs;
    private final VantageService telestreamClient;

    private final DataStore vantagePrefs;

    /**
     * Read once in the constructor; later changes to the app store are not seen by this instance.
     */
    private final boolean frameIoEnabled;
    private final boolean archiwareEnabled;
    private final boolean vantageEnabled;

    /**
     * Starts as NOT_CONNECTED. refreshConnection, connectFrameIo and disconnectFrameIo change it,
     * then call updateStatus to refresh the texts.
     */
    private final ObjectProperty<ConnectionState> connectionState = new SimpleObjectProperty<>(ConnectionState.NOT_CONNECTED);
    private final StringProperty statusText = new SimpleStringProperty();
    private final StringProperty buttonText = new SimpleStringProperty();
    private final BooleanProperty buttonEnabled = new SimpleBooleanProperty(true);

    /**
     * Set from async callbacks and read by updateStatus for the connected-as text.
     */
    private final AtomicReference<FrameIoUserResource> currentUser = new AtomicReference<>();
    /**
     * One receiver instance is used by every authorization flow and by stopCodeReceiver.
     */
    private CodeReceiver authCallbackServer;

    @Inject
    public IntegrationManager(AppStore appStore, PasswordCipher passwordCipher, FrameIoEndpointProvider endpointProvider,
                              Archiver frameIoCredentials, VantageService telestreamClient,
                              CustomConfigLoader config) {

        this.passwordCipher = passwordCipher;
        this.frameIoEnabled = appStore.isEnabled(ProtocolType.FRAME_IO);
        this.archiwareEnabled= appStore.isEnabled(AddonFeature.ARCHIWARE_P5);
        this.vantageEnabled = appStore.isEnabled(AddonFeature.TELESTREAM_VANTAGE);
        this.frameIoCredentials = frameIoCredentials;
        this.archiwarePrefs = config.getSettings().namespace("archiware");
        this.telestreamClient = telestreamClient;
        this.vantagePrefs = config.getSettings().namespace("vantage");

        // OAuth2 callback receiver
        String html1 = null, html2 = null;
        // If the template cannot be read, both pages stay null and are still passed to the
        // builder.
        try {
            // load templates from resources
            String html = IOUtils.toString(Resources.openDataStream("oauth2/oauth2callback.html"), "UTF-8");
            // replaceFirst fills the first ${headline} and ${text} placeholders with the success
            // texts, and html2 does the same with the error texts.
            html1 = html.replaceFirst("\\$\\{headline}", Resources.getText("OAuth2.CallbackReceiver.Success.Headline"))
                    .replaceFirst("\\$\\{text}", Resources.getText("OAuth2.CallbackReceiver.Success.Text"));
            html2 = html.replaceFirst("\\$\\{headline}", Resources.getText("OAuth2.CallbackReceiver.Error.Headline"))
                    .replaceFirst("\\$\\{text}", Resources.getText("OAuth2.CallbackReceiver.Error.Text"));
        }
        catch (IOException e) {
            log.warn("Unable to load OAuth2 callback HTML template", e);
        }

        this.authCallbackServer = new CodeReceiverBuilder()
                .setHost(OAuthCallbackConfig.host)
                .setPort(OAuthCallbackConfig.port)
                .setCallbackPath(OAuthCallbackConfig.callbackPath)
                .setPages(html1, html2)
                .build();

        this.frameIoAccount = endpointProvider.getEndpoint().getClient();

        // updateStatus and refreshConnection both assert the event dispatch thread.
        updateStatus();
        refreshConnection();
        loadFrameIoSettings();
    }

    boolean isFrameIoEnabled() {
        return frameIoEnabled;
    }

    boolean isArchiwareEnabled() {
        return archiwareEnabled;
    }

    boolean isVantageEnabled() {
        return vantageEnabled;
    }

    void refreshConnection() {
        ThreadChecks.assertEventDispatchThread();

        // The button stays disabled until one of the callbacks below calls updateStatus, which
        // sets it back to true.
        this.buttonEnabled.setValue(false);
        // Both callbacks call updateStatus, which asserts the event dispatch thread, so they have
        // to be completed on that thread.
        AsyncTasks.runAsync(this::fetchCurrentUser).thenAccept(resource -> {

            if (resource.isPresent()) {
                log.debug("Connected as {}", resource.get().getEmail());
                this.currentUser.set(resource.get());
                this.connectionState.setValue(ConnectionState.CONNECTED);
                updateStatus();
            }
            else {
                this.currentUser.set(null);
                this.connectionState.setValue(ConnectionState.NOT_CONNECTED);
                updateStatus();
            }
        }).exceptionally(t -> {
            // This handler is attached after thenAccept, so it also handles exceptions thrown
            // inside that callback. Unknown hosts and connection failures count as OFFLINE;
            // anything else counts as ERROR.
            RestClient.logFailure(log, t);
            this.currentUser.set(null);

            if (RestClient.isHostUnknown(t) || RestClient.isConnectionFailure(t)) {
                this.connectionState.setValue(ConnectionState.OFFLINE);
                updateStatus();
            }
            else {
                this.connectionState.setValue(ConnectionState.ERROR);
                updateStatus();
            }
            // Returning null completes the chain normally.
            return null;
        });
    }

    /**
     * Runs the OAuth authorization off the calling thread and completes with true when a
     * credential was obtained. If authorization throws, the state updates below are skipped.
     */
    CompletableFuture<Boolean> connectFrameIo() {
        ThreadChecks.assertEventDispatchThread();

        // The callback server is shared by every flow, so a receiver still waiting from an earlier
        // attempt is stopped first.
        return AsyncTasks.runAsync(() -> {
            // stop any running code receiver
            this.authCallbackServer.stop();

            // start async auth
            return Optional.<Credential>ofNullable(this.createAuthFlow());

        }).thenApply(credential -> {
            // No credential resets the state to NOT_CONNECTED. In both cases a refresh is queued
            // with invokeLater, because refreshConnection asserts the event dispatch thread.
            if (!credential.isPresent()) {
                this.currentUser.set(null);
                this.connectionState.setValue(ConnectionState.NOT_CONNECTED);
                updateStatus();
            }

            // refresh all with new credential
            SwingUtilities.invokeLater(this::refreshConnection);

            return credential.isPresent();
        });
    }

    /**
     * Revokes the token in the background. On success the state becomes NOT_CONNECTED; on failure
     * refreshConnection asks the server again for the current state.
     */
    void disconnectFrameIo() {
        ThreadChecks.assertEventDispatchThread();

        // reset all states
        AsyncTasks.runAsync(() -> {
            this.frameIoAccount.getOAuth().revoke();
            return null;
        }).thenAccept($ -> {
            this.connectionState.setValue(ConnectionState.NOT_CONNECTED);
            updateStatus();
        }).exceptionally(t -> {

            // refresh all
            SwingUtilities.invokeLater(this::refreshConnection);
            return null;
        });
    }

    /**
     * Stops the shared callback server and only logs a failure, so callers do not need to handle
     * one.
     */
    void stopCodeReceiver() {
        try {
            this.authCallbackServer.stop();
        }
        catch (Exception e) {
            log.warn("Stopping code receiver failed", e);
        }
    }

    ObjectProperty<ConnectionState> connectionStateProperty() {
        return connectionState;
    }

    StringProperty statusTextProperty() {
        return statusText;
    }

    StringProperty buttonTextProperty() {
        return buttonText;
    }

    BooleanProperty buttonEnabledProperty() {
        return buttonEnabled;
    }

    /**
     * Only tests the connection with the address, username and password from the UI, and nothing
     * is stored here. The client name is not part of the test. On success the future completes
     * with the same settings object.
     */
    CompletableFuture<Optional<FrameIoSettings>> saveFrameIoSettings(FrameIoSettings fromUI) {

        return AsyncTasks.<Optional<FrameIoSettings>>runAsync(() -> {
            // test the connection with the given settings
            frameIoCredentials.testConnection(fromUI.getServerAddress(), fromUI.getUsername(), fromUI.getPassword());
            return Optional.of(fromUI);
        });
    }

    FrameIoSettings loadFrameIoSettings() {

        FrameIoSettings settings = new FrameIoSettings();

        // normalizePath sets the server address from the stored value.
        settings.normalizePath(archiwarePrefs.getString("serverAddress"));
        settings.setUsername(archiwarePrefs.getString("username"));
        String encryptedPassword = this.archiwarePrefs.getString("password");
        // A stored password is encrypted. An empty or missing entry gives a null password and
        // skips the decrypt call.
        settings.setPassword(Strings.isNullOrEmpty(encryptedPassword) ? null : this.passwordCipher.decrypt(encryptedPassword));
        settings.setClientName(this.archiwarePrefs.getString("clientName"));
        settings.setMappings(this.archiwarePrefs.getStringMap("pathMapping"));

        return settings;
    }

    void storeFrameIoSettings(FrameIoSettings settings) {
        // Empty values remove their key instead of storing an empty string. The password is
        // encrypted before storing, which matches the decrypt in loadFrameIoSettings.
        if (Strings.isNullOrEmpty(settings.getServerAddress())) {
            this.archiwarePrefs.remove("serverAddress");
        }
        else {
            this.archiwarePrefs.putString("serverAddress", settings.getServerAddress());
        }

        if (Strings.isNullOrEmpty(settings.getUsername())) {
            this.archiwarePrefs.remove("username");
        }
        else {
            this.archiwarePrefs.putString("username", settings.getUsername());
        }

        if (Strings.isNullOrEmpty(settings.getPassword())) {
            this.archiwarePrefs.remove("password");
        }
        else {
            this.archiwarePrefs.putString("password", this.passwordCipher.encrypt(settings.getPassword()));
        }

        if (Strings.isNullOrEmpty(settings.getClientName())) {
            this.archiwarePrefs.remove("clientName");
        }
        else {
            this.archiwarePrefs.putString("clientName", settings.getClientName());
        }

        // Path mappings are written on every store, with no empty check.
        this.archiwarePrefs.putStringMap("pathMapping", settings.getMappings());
    }

    /**
     * Asks the server only when OAuth reports a token. A null user from the server becomes empty,
     * the same as a missing token.
     */
    private Optional<FrameIoUserResource> fetchCurrentUser() {
        // check if there is a token
        if (this.frameIoAccount.getOAuth().isAuthorized()) {

            // request profile
            return Optional.ofNullable(this.frameIoAccount.getCurrentUser());
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Maps connectionState to texts and re-enables the button. CONNECTED shows the user's email,
     * or empty if none is set, with a disconnect label. OFFLINE shows a retry label and ERROR an
     * ellipsified retry label. Any other state shows no status and an ellipsified connect label.
     */
    private void updateStatus() {
        ThreadChecks.assertEventDispatchThread();

        // extract current state
        ConnectionState state = this.connectionState.get();

        this.buttonEnabled.setValue(true);
        if (state == ConnectionState.CONNECTED) {
            this.statusText.setValue(Resources.formatText("PreferencesDialog.Tabs.Integrations.Labels.ConnectedAs",
                    currentUser.get() != null ? currentUser.get().getEmail() : ""));
            this.buttonText.setValue(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Disconnect"));
        }
        else if (state == ConnectionState.OFFLINE) {
            this.statusText.setValue(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Offline"));
            this.buttonText.setValue(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Retry"));

        }
        else if (state == ConnectionState.ERROR) {
            this.statusText.setValue(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Error"));
            this.buttonText.setValue(Resources.formatText("Actions.Ellipsify",
                    Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Retry")));
        }
        else {
            this.statusText.setValue("");
            this.buttonText.setValue(Resources.formatText("Actions.Ellipsify",
                    Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.Connect")));
        }
    }

    /**
     * Synchronized, so concurrent calls run their flows one after another on the shared callback
     * server.
     */
    private synchronized Credential createAuthFlow() {
        AuthorizationFlow flow = new AuthorizationFlow(this.frameIoAccount.getOAuth(), this.authCallbackServer);
        return flow.authorize(true);
    }

    /**
     * Builds a connection from the UI values and copies the path mappings into it. The future
     * completes with the settings when connect returns true, otherwise with empty. Nothing is
     * stored.
     */
    CompletableFuture<Optional<TelestreamSettings>> testVantageConnection(TelestreamSettings fromUI) {

        return AsyncTasks.runAsync(() -> {

            // create a vantage connection from the settings
            final VantageConnection connection = new VantageConnection(
                    fromUI.getHost(), fromUI.getPort(), fromUI.getUsername(), fromUI.getPassword(), fromUI.getPrefix());
            connection.getPathMappings().putAll(fromUI.getMappings());

            return telestreamClient.connect(connection) ? Optional.of(fromUI) : Optional.empty();
        });
    }

    TelestreamSettings loadVantageSettings() {

        TelestreamSettings settings = new TelestreamSettings();

        // Keys pair up with storeVantageSettings: the username is kept under workflowAcceptFilter
        // and the password under workflowRejectFilter, so a store followed by a load returns the
        // same values.
        settings.setHost(vantagePrefs.getString("serverAddress"));
        settings.setPort(vantagePrefs.getString("serverPort"));
        settings.setUsername(vantagePrefs.getString("workflowAcceptFilter"));
        settings.setPassword(vantagePrefs.getString("workflowRejectFilter"));
        settings.setPrefix(vantagePrefs.getString("jobNamePrefix"));
        settings.setMappings(vantagePrefs.getStringMap("pathMapping"));

        return settings;
    }

    void storeVantageSettings(TelestreamSettings settings) {

        // Unlike storeFrameIoSettings, every value is written as it is, and empty values do not
        // remove their keys.
        vantagePrefs.putString("serverAddress", settings.getHost());
        vantagePrefs.putString("serverPort", settings.getPort());
        vantagePrefs.putString("workflowAcceptFilter", settings.getUsername());
        vantagePrefs.putString("workflowRejectFilter", settings.getPassword());
        vantagePrefs.putString("jobNamePrefix", settings.getPrefix());
        vantagePrefs.putStringMap("pathMapping", settings.getMappings());
    }
}
