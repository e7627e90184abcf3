/*
 * Shows a modal dialog with a logo, a headline and centred explanatory text, and on OK asks
 * IntegrationManager to connect. connectFrameIo yields a boolean future. True confirms and closes
 * the dialog; false or an exception leaves it open with an error message. OK stays disabled while
 * the attempt runs and is enabled again in every outcome.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

final class FrameIoDialog extends ButtonDialog<Void> {

    private final IntegrationManager state;
    /**
     * Used only for the logo label's opaque fill, so it matches the panel colour the caller passes
     * in.
     */
    private final Color background;

    FrameIoDialog(Window owner, IntegrationManager state, Color background) {
        super(
                owner,
                Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE
        );
        this.state = state;
        this.background = background;

        setOkText(Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.OK"));
    }

    @Override
    protected void buildContent(Container container) {
        // The second MigLayout argument is the column spec; the logo and title below skip the
        // first cell and span the next five.
        container.setLayout(new MigLayout(LayoutConstants.createDefaultLayout(), LayoutConstants.createRowsSpec(7)));
        // Uses the same shiftLevel call IntegrationsPanel applies to its rows, deriving the colour
        // from the container's current background.
        container.setBackground(ThemeConstants.shiftLevel(container.getBackground(), false));

        JLabel frameIoLabel = IntegrationsPanel.createLabel("frame.io", background, SwingConstants.CENTER);
        frameIoLabel.setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(30), 0, DpiScaler.scale(30), 0));
        container.add(frameIoLabel, "skip 1, span 5, growx");

        JLabel title = new JLabel(Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.Headline"));
        title.setFont(ThemeConstants.FONT_LARGE);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        container.add(title, "newline, skip 1, span 5, ay top, ax center, growx, gapbottom " + DpiScaler.scale(10));

        // HTML content lets the label wrap long text and centre every wrapped line, which
        // setHorizontalAlignment alone does not do for multi-line text.
        JLabel text = new JLabel("<html><p style=\"text-align:center;\">" + Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.Text") + "</p></html>");
        text.setHorizontalAlignment(SwingConstants.CENTER);
        // pushy gives this last row the remaining height, keeping the logo and headline at the
        // top; the bottom gap is DPI-scaled like the others.
        container.add(text, "newline, span, ay top, ax center, growx, pushy, gapbottom " + DpiScaler.scale(45));
    }

    @Override
    protected void onOk() {
        // Prevents a second connect attempt while the future is pending.
        setOkEnabled(false);
        state.connectFrameIo().thenAccept(result -> {
            if (result) {
                setOkEnabled(true);
                confirm();
            } else {
                setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.Error"));
                setOkEnabled(true);
            }
        }).exceptionally(throwable -> {
            IntegrationsPanel.log.error("Error initializing Frame.io connection", throwable);
            setMessage(Resources.getText("PreferencesDialog.Tabs.Integrations.FrameIo.Dialog.Error"));
            setOkEnabled(true);
            return null;
        });
    }
}
