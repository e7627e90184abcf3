package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.app.config.PreferenceStore;
import de.lanteno.app.license.License;
import de.lanteno.base.CacheRecord;
import de.lanteno.mediatool.DialogButtons;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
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

/**
 * First licensing page: headline, EULA checkbox, activate button and validation panel, plus an
 * offline-activation button that stays hidden until a keyboard shortcut reveals it.
 */
public class WelcomeStep<C extends LicenseDialogBase<C>> extends ValidatingFormState<C> {

    public static final String STEP_NAME = WelcomeStep.class.getSimpleName();

    private static final Logger logger = LoggerFactory.getLogger(WelcomeStep.class);

    private final String helpUrl;

    private boolean built = false;

    private JPanel content;

    /**
     * Package-private so ShowOfflineAction can make it visible.
     */
    JButton offlineButton;

    private JButton activateButton;

    private JCheckBox eulaCheckBox;

    private ValidationResult eulaValidation;

    WelcomeStep(String nextState,
                Supplier<License> licenseSupplier,
                PreferenceStore licenseClient) {
        super(STEP_NAME, nextState, licenseSupplier, licenseClient);
        // An empty or missing value means no help button is built.
        helpUrl = Resources.formatText("de.lanteno.mediatool.userGuide.welcomeDialog");
        addTransition(DialogButtons.BACK, LicenseActivationState.NAME);
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> event) {
        C owner = context.getOwner();
        owner.clearMessages();
        owner.setBusy(false);
        // When coming back from token activation, that state's response is handled here.
        if (event instanceof TokenActivationState) {
            handleResponse(((TokenActivationState) event).getResponse());
        }
    }

    @Override
    public boolean show(StateMachine<C> context) {
        JPanel mainPanel = context.getOwner().getMainPanel(true);
        // Content is built once and re-added to the main panel every time the page is shown.
        if (!built) {
            buildContent(context);
        }
        // Hidden again on every show, so a shortcut reveal lasts only until the page is left.
        offlineButton.setVisible(false);
        mainPanel.add(content, "span, pushy, ay top");
        SwingUtilities.getRootPane(context.getOwner()).setDefaultButton(activateButton);
        return true;
    }

    private void buildContent(StateMachine<C> context) {
        if (built) return;
        built = true;
        // Ctrl+Alt+O and Meta+Alt+O both map to the same action, so the shortcut covers both
        // modifier conventions. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it fire wherever focus is
        // inside the dialog.
        InputMap inputMap = context.getOwner().getRootComponent().getInputMap(
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
                "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
                "showOffline");

        context.getOwner().getRootComponent().getActionMap().put("showOffline",
                new ShowOfflineAction(this));

        content = new JPanel(new MigLayout(Layouts.layoutConstraints().insets(
                DpiScaler.scale(30) + "", String.valueOf(Layouts.INSET), DpiScaler.scale(32) + "",
                String.valueOf(Layouts.INSET)).alignY("top")
                .fillY(), Layouts.columnConstraints(11)));

        JLabel jellifishHeader = new JLabel("<html>"
                + Resources.getText("WelcomeDialog.JellyfishMain.Headline")
                + "</html>");
        jellifishHeader.setFont(ButtonFonts.HEADLINE);
        content.add(jellifishHeader, "skip 3, span 6, ay top, growx, gapbottom "
                + LicenseDialogBase.SECTION_GAP);

        JLabel jellifishText = new JLabel(
                UI.wrapHtml(Resources.getText("WelcomeDialog.JellyfishMain.Text"),
                        Layouts.textWidth(7)));

        content.add(jellifishText, "newline, skip 3, span, gapbottom "
                + LicenseDialogBase.SECTION_GAP);

        CacheRecord cachePanel = context.getOwner().createEulaPanel();

        JPanel eulaPanel = (JPanel) cachePanel.first;
        eulaCheckBox = (JCheckBox) cachePanel.second;

        // Has no related component, so only the summary line shows this warning.
        eulaValidation = new ValidationResult(eulaCheckBox, null);
        content.add(eulaPanel, "newline, skip 3, span, gapbottom "
                + LicenseDialogBase.GAP);

        this.activateButton = new JButton(
                Resources.getText("WelcomeDialog.Buttons.Activate"));
        StyleClassUtils.addStyleClasses(this.activateButton,
                StyleClass.CI_BUTTON, StyleClass.EMPHASIZED,
                StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        this.activateButton.addActionListener(e -> context.transitionTo(TokenActivationState.stateName));

        content.add(this.activateButton, "newline, span, skip 3, span, split, gapx 0, gapbottom "
                + LicenseDialogBase.GAP);

        ValidationPanelFactory panelFactory = new ValidationPanelFactory();
        // The panel is bound to this same list, so whatever blocksTransition clears or sets on
        // these results is what the panel displays.
        fields.addAll(new ValidationResult[]{eulaValidation, defaultField});
        ValidationPanel panel = panelFactory.newBuilder()
                .setUpdating(new SimpleBooleanProperty(false))
                .setResults(fields)
                .build();
        content.add(panel, "newline, skip 3, span, gapbottom "
                + LicenseDialogBase.GAP);

        boolean hasHelpUrl = !Strings.isNullOrEmpty(helpUrl);
        if (hasHelpUrl) {
            JButton helpButton = new JButton(
                    Resources.getText("WelcomeDialog.JellyfishMain.Help.Text"),
                    SwingResources.getIcon(IconName.QUESTION_CIRCLE.key(),
                            IconSize.REGULAR, Theme.SURFACE_COLOR));
            StyleClassUtils.addStyleClasses(helpButton, StyleClass.NAKED,
                    StyleClass.BUTTON_NO_INSETS);
            helpButton.addActionListener(e -> {
                try {
                    // Failures from URI parsing and from opening the browser are only logged, so
                    // the dialog stays usable.
                    Desktop.getDesktop().browse(new URI(helpUrl));
                } catch (Exception e1) {
                    logger.warn("Could not parse and open link {}", helpUrl);
                }
            });
            content.add(helpButton, "newline, skip 3, span, split");
        }

        offlineButton = new JButton(
                Resources.getText("WelcomeDialog.Main.Actions.Offline"),
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.key(),
                        IconSize.REGULAR, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(offlineButton, StyleClass.NAKED,
                StyleClass.BUTTON_NO_INSETS);
        offlineButton.setVisible(false);
        offlineButton.addActionListener(
                e -> context.transitionTo(OfflineActivationFormState.simpleName));
        // With a help button, this button shares its row, offset to the right; without one, it
        // starts its own row.
        content.add(offlineButton, hasHelpUrl ? "gapleft " + DpiScaler.scale(15)
                : "newline, skip 3, span");

        built = true;
    }

    @Override
    public boolean blocksTransition(StateMachine<C> context, State<C> event) {
        // Only the move to token activation is checked against the EULA.
        if (!event.getName().equals(TokenActivationState.stateName)) {
            return false;
        }
        // Cleared first so an earlier warning disappears once the box is ticked.
        fields.forEach(ValidationResult::clear);
        if (!eulaCheckBox.isSelected()) {
            // A warning, not an error, but it still blocks the transition.
            eulaValidation.warn(Resources.getText("LicenseDialog.RegisterForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }
        return false;
    }

}
