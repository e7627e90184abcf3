/*
 * Builds the integrations preferences panel from an IntegrationManager, adding an IntegrationRow
 * for each integration the manager reports as enabled, in a fixed order. Each row's button opens a
 * dialog in a later event-queue task, and after showDialog returns the row reloads its settings
 * from the manager to refresh the status text. The archiware and telestream rows also start an
 * asynchronous check at construction when stored settings are valid, writing a connected or error
 * status when it completes. The frame.io row instead binds its button and status to manager
 * properties, and its click action depends on the current connection state.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;

import javax.inject.Inject;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationsPanel extends JPanel {

    /**
     * Package-visible because ArchiwareDialog and FrameIoDialog log through IntegrationsPanel.log.
     */
    final static Logger log = LoggerFactory.getLogger(IntegrationsPanel.class);

    private final IntegrationManager state;
    private final Color background;

    @Inject
    public IntegrationsPanel(IntegrationManager state) {
        super(new MigLayout(LayoutConstants.createPaddedLayout().gridGapY(String.valueOf(DpiScaler.scale(8))), LayoutConstants.createRowsSpec(10)));
        this.state = state;
        // One shifted colour is computed here and passed to every row, label and dialog so their
        // opaque backgrounds match.
        background = ThemeConstants.shiftLevel(getBackground(), false);

        // A row is added only for an enabled integration; with none enabled the panel stays empty.
        if (state.isFrameIoEnabled()) {
            add(createFrameIoRow(), "span, growx");
        }

        if (state.isArchiwareEnabled()) {
            add(createArchiwareRow(), "span, growx");
        }

        if (state.isVantageEnabled()) {
            add(createTelestreamRow(), "span, growx");
        }
    }

    /**
     * The label shows an image loaded by name, not text; being opaque, it paints the given
     * background around the icon.
     */
    static JLabel createLabel(String name, Color background, int horizontalAlignment) {
        JLabel label = new JLabel(Resources.loadImageIcon(name, true));
        StyleClasses.addStyleClasses(label, StyleClass.LABEL_NO_INSETS);
        label.setBackground(background);
        label.setOpaque(true);
        label.setHorizontalAlignment(horizontalAlignment);
        return label;
    }

    private JPanel createFrameIoRow() {
        IntegrationRow frameIo = new IntegrationRow("frame.io", background);

        // invokeLater runs the action in a later event-queue task, after the click event has
        // finished dispatching.
        frameIo.getActionButton().addActionListener(e -> SwingUtilities.invokeLater(() -> {
            // NOT_CONNECTED and ERROR open the connect dialog, CONNECTED disconnects, OFFLINE
            // refreshes, and any other state does nothing. stopCodeReceiver is called right after
            // showDialog returns, and no dialog result is checked first.
            if (state.connectionStateProperty().get() == ConnectionState.NOT_CONNECTED || state.connectionStateProperty().get() == ConnectionState.ERROR) {
                new FrameIoDialog(EventWindows.windowOf(e), state, background).showDialog();
                state.stopCodeReceiver();
            }
            else if (state.connectionStateProperty().get() == ConnectionState.CONNECTED) {
                state.disconnectFrameIo();
            }
            else if (state.connectionStateProperty().get() == ConnectionState.OFFLINE) {
                state.refreshConnection();
            }
        }));

        // Enablement, status text and caption all come from manager properties, so this row is
        // updated through these bindings rather than by setText calls.
        Bindings2.componentEnabledBinding(frameIo.getActionButton(), state.buttonEnabledProperty());
        Bindings2.labelBinding(frameIo.getStatusLabel(), state.statusTextProperty());
        Bindings2.buttonTextBinding(frameIo.getActionButton(), state.buttonTextProperty());

        return frameIo;
    }

    private JPanel createArchiwareRow() {
        IntegrationRow archiware = new IntegrationRow("archiware", background);

        archiware.getActionButton().addActionListener(e -> SwingUtilities.invokeLater(() -> {
            ArchiwareDialog archiwareDialog = new ArchiwareDialog(EventWindows.windowOf(e), state, background);

            archiwareDialog.showDialog();

            // Reloads from the manager after showDialog returns, with no check of whether the
            // dialog was confirmed, so the label reflects whatever the manager now holds.
            FrameIoSettings settings = state.loadFrameIoSettings();
            if (settings != null && settings.isValid()) {
                archiware.getStatusLabel().setText(Resources.formatText("PreferencesDialog.Tabs.Integrations.Labels.ConnectedAs", settings.getUsername()));
            } else {
                archiware.getStatusLabel().setText("");
            }
        }));

        // Stored settings that are valid are sent through saveFrameIoSettings again as a
        // connection check; the label stays empty until that future completes.
        FrameIoSettings frameIoSettings = state.loadFrameIoSettings();

        if (frameIoSettings != null && frameIoSettings.isValid()) {
            state.saveFrameIoSettings(frameIoSettings).thenAccept(settings -> {
                // An empty Optional or invalid result clears the label; only an exception shows
                // the connection-error text.
                FrameIoSettings resultingSettings = settings.orElse(null);
                if (resultingSettings != null && resultingSettings.isValid()) {
                    log.debug("Connected as {}", resultingSettings.getUsername());
                    archiware.getStatusLabel().setText(Resources.formatText("PreferencesDialog.Tabs.Integrations.Labels.ConnectedAs", resultingSettings.getUsername()));
                } else {
                    archiware.getStatusLabel().setText("");
                }
            }).exceptionally(throwable -> {
                archiware.getStatusLabel().setText(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.ConnectionError"));
                return null;
            });
        } else {
            archiware.getStatusLabel().setText("");
        }

        return archiware;
    }

    private IntegrationRow createTelestreamRow() {
        IntegrationRow telestream = new IntegrationRow("telestream", background);

        telestream.getActionButton().addActionListener(e -> SwingUtilities.invokeLater(() -> {
            TelestreamPreferencesTab dialog = new TelestreamPreferencesTab(EventWindows.windowOf(e), state, background);
            dialog.showDialog();

            // Re-reads the settings after showDialog returns, as the archiware row does, and no
            // dialog result is checked.
            TelestreamSettings settings = state.loadVantageSettings();
            if (settings != null && settings.isValid()) {
                // Host and port are joined by a colon; getPort falls back to its default, so host
                // "media01" with an empty port shows "media01:8676".
                telestream.getStatusLabel().setText(Resources.formatText("PreferencesDialog.Tabs.Integrations.Labels.ConnectedTo", settings.getHost() + ":" + settings.getPort()));
            } else {
                telestream.getStatusLabel().setText("");
            }
        }));

        TelestreamSettings telestreamSettings = state.loadVantageSettings();

        if (telestreamSettings != null && telestreamSettings.isValid()) {
            // Same pattern as the archiware row, but the check goes through testVantageConnection,
            // which also yields an Optional of settings.
            state.testVantageConnection(telestreamSettings).thenAccept(settings -> {
                TelestreamSettings resultingSettings = settings.orElse(null);
                if (resultingSettings != null && resultingSettings.isValid()) {
                    log.debug("Connected to {}:{}", resultingSettings.getHost(), resultingSettings.getPort());
                    telestream.getStatusLabel().setText(Resources.formatText("PreferencesDialog.Tabs.Integrations.Labels.ConnectedTo", resultingSettings.getHost() + ":" + resultingSettings.getPort()));
                } else {
                    telestream.getStatusLabel().setText("");
                }
            }).exceptionally(throwable -> {
                telestream.getStatusLabel().setText(Resources.getText("PreferencesDialog.Tabs.Integrations.Labels.ConnectionError"));
                return null;
            });
        } else {
            telestream.getStatusLabel().setText("");
        }

        return telestream;
    }
}
