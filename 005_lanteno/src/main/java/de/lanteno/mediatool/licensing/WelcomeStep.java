/*
 * First page of the license dialog. It shows a headline, intro text, an EULA checkbox with a link,
 * an activate button, a validation panel, an optional help link and a hidden offline button. The
 * content is built once and added again to the owner's main panel each time the page is shown;
 * each show also hides the offline button until a keyboard shortcut reveals it. The activate
 * button requests TokenActivationState. For that move, canExit posts a warning and returns true
 * while the EULA box is unticked. On return from TokenActivationState, the errors in its response
 * are shown.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.awt.Desktop;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeStep<C extends LicenseDialog<C>> extends BaseLicenseForm<C> {

    public static final String STEP_NAME = WelcomeStep.class.getSimpleName();

    private static final Logger logger = LoggerFactory.getLogger(WelcomeStep.class);

    /**
     * An empty or missing value means no help button is built.
     */
    private final String helpUrl;

    /**
     * Guards buildContent so that widgets, key bindings and listeners are created only once per
     * page instance.
     */
    private boolean built = false;

    private JPanel content;

    /**
     * Package-visible so that ShowOfflineAction can make it visible.
     */
    JButton offlineButton;

    private JButton activateButton;

    private JCheckBox eulaCheckBox;

    private ValidationMessage eulaValidation;

    WelcomeStep(String nextState,
                Supplier<License> licenseSupplier,
                DataStore licenseClient) {
        super(STEP_NAME, nextState, licenseSupplier, licenseClient);
        helpUrl = Resources.findString("de.lanteno.mediatool.userGuide.welcomeDialog");
        // The left dialog button leads to LicenseActivationState.
        addTransition(LicenseDialog.leftButtonTransition, LicenseActivationState.stateName);
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> event) {
        C owner = context.getComponent();
        // Clears messages left by the previous page before any response errors are shown.
        owner.clearMessage();
        owner.setGlassPaneVisible(false);
        // Only a return from TokenActivationState carries a response whose errors are shown here.
        if (event instanceof TokenActivationState) {
            showResponseErrors(((TokenActivationState<?>) event).getResponse());
        }
    }

    @Override
    public boolean needsRepaint(StateMachine<C> context) {
        // prepareContent(true) returns the main panel this page fills; the content itself is
        // created on the first call only.
        JPanel mainPanel = context.getComponent().prepareContent(true);
        if (!built) {
            buildContent(context);
        }
        // Hidden on every show, so the shortcut must be pressed again each time the page appears.
        offlineButton.setVisible(false);
        mainPanel.add(content, "span, pushy, ay top");
        // Makes Enter in the dialog trigger the activate button.
        SwingUtilities.getRootPane(context.getComponent()).setDefaultButton(activateButton);
        return true;
    }

    private void buildContent(StateMachine<C> context) {
        if (built) return;
        built = true;
        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut works
        // wherever focus sits in the dialog. The Meta variant covers the Command key on macOS.
        InputMap inputMap = context.getComponent().getRootPane().getInputMap(
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
                "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
                "showOffline");

        context.getComponent().getRootPane().getActionMap().put("showOffline",
                new ShowOfflineAction(this));

        // MigLayout insets run top, left, bottom, right: 30 at the top, the row gap at both sides
        // and 32 at the bottom, all DPI-scaled.
        content = new JPanel(new MigLayout(LayoutConstants.createLayout().insets(
                DpiScaler.scale(30) + "", String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP)), DpiScaler.scale(32) + "",
                String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP))).alignY("top")
                .fillY(), LayoutConstants.createRowsSpec(11)));

        JLabel jellifishHeader = new JLabel("<html>"
                + Resources.getText("WelcomeDialog.JellyfishMain.Headline")
                + "</html>");
        jellifishHeader.setFont(ButtonFonts.HEADLINE);
        content.add(jellifishHeader, "skip 3, span 6, ay top, growx, gapbottom "
                + LicenseDialog.largeGap);

        JLabel jellifishText = new JLabel(
                UI.toWrappedHtml(Resources.getText("WelcomeDialog.JellyfishMain.Text"),
                        LayoutConstants.spanWidth(7)));

        content.add(jellifishText, "newline, skip 3, span, gapbottom "
                + LicenseDialog.largeGap);

        String[] eulaParts = Resources.formatText("LicenseDialog.RegisterForm.Eula", "{link}").split("\\{link}");
        JPanel eulaPanel = new JPanel(new MigLayout("insets 0, gap 0"));
        eulaCheckBox = new JCheckBox(eulaParts[0]);
        eulaCheckBox.setName("acceptEula");
        eulaPanel.add(eulaCheckBox);
        eulaPanel.add(LinkPanels.createLink(Resources.getText("LicenseDialog.RegisterForm.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl()), "gapleft 0");
        // If the placeholder is at the end or absent, split yields a single part and no trailing
        // label is added.
        if (eulaParts.length > 1) {
            eulaPanel.add(new JLabel(eulaParts[1]), "gapleft 0");
        }

        // canExit posts its warning on this result.
        eulaValidation = new ValidationMessage(eulaCheckBox, null);
        content.add(eulaPanel, "newline, skip 3, span, gapbottom "
                + LicenseDialog.smallGap);

        this.activateButton = new JButton(
                Resources.getText("WelcomeDialog.Buttons.Activate"));
        StyleClasses.addStyleClasses(this.activateButton,
                StyleClass.CI_BUTTON, StyleClass.EMPHASIZED,
                StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        // Only requests the transition; the EULA check happens in canExit.
        this.activateButton.addActionListener(e -> context.transitionTo(TokenActivationState.stateName));

        content.add(this.activateButton, "newline, span, skip 3, span, split, gapx 0, gapbottom "
                + LicenseDialog.smallGap);

        // The panel is bound to this same list, so whatever canExit clears or sets on
        // these results is what the panel displays.
        validatedFields.addAll(eulaValidation, generalError);
        ValidationPanel panel = new ValidationContextFactory().createModule()
                .setUpdating((ObservableValue) new SimpleBooleanProperty(false))
                .setMessages(validatedFields)
                .create();
        content.add(panel, "newline, skip 3, span, gapbottom "
                + LicenseDialog.smallGap);

        // The help button is skipped when no help URL is set, and the offline button's placement
        // below depends on this flag.
        boolean hasHelpUrl = !Strings.isNullOrEmpty(helpUrl);
        if (hasHelpUrl) {
            JButton helpButton = new JButton(
                    Resources.getText("WelcomeDialog.JellyfishMain.Help.Text"),
                    SwingResources.getIcon(IconName.QUESTION_CIRCLE.onHoverStart(),
                            Size.REGULAR, Theme.SURFACE_COLOR));
            StyleClasses.addStyleClasses(helpButton, StyleClass.NAKED,
                    StyleClass.BUTTON_NO_INSETS);
            helpButton.addActionListener(e -> {
                try {
                    // A malformed URL or a platform without browse support only logs a warning.
                    Desktop.getDesktop().browse(new URI(helpUrl));
                } catch (Exception e1) {
                    logger.warn("Could not parse and open link {}", helpUrl);
                }
            });
            content.add(helpButton, "newline, skip 3, span, split");
        }

        offlineButton = new JButton(
                Resources.getText("WelcomeDialog.Main.Actions.Offline"),
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(),
                        Size.REGULAR, Theme.SURFACE_COLOR));
        StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED,
                StyleClass.BUTTON_NO_INSETS);
        offlineButton.setVisible(false);
        offlineButton.addActionListener(
                e -> context.transitionTo(LegacyLicensePage.NAME));
        // With a help button, the offline button joins its split row 15 scaled pixels to the
        // right; without one, it starts its own row.
        content.add(offlineButton, hasHelpUrl ? "gapleft " + DpiScaler.scale(15)
                : "newline, skip 3, span");

        built = true;
    }

    @Override
    public boolean canExit(StateMachine<C> context, State<C> event) {
        // Only the move to TokenActivationState is checked; every other event returns false.
        if (!event.getName().equals(TokenActivationState.stateName)) {
            return false;
        }
        // Clears all shown results first, so an earlier warning disappears once the box is ticked.
        validatedFields.forEach(ValidationMessage::clear);
        if (!eulaCheckBox.isSelected()) {
            // While the EULA is not accepted, this warns, moves focus to the checkbox and returns
            // true.
            eulaValidation.warn(Resources.getText("LicenseDialog.RegisterForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }
        return false;
    }

}
