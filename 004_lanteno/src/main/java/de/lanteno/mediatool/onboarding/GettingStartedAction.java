/*
 * Menu action that opens the onboarding window, choosing what to do from a first-run flag and a
 * version string kept in the loader's settings store under one key. While the flag is set, each
 * trigger opens the window with no extra listener. Once setFirstRun(false) clears the flag, the
 * window opens only when no parsable version is stored, and it then carries a close listener that
 * holds this action. The injected tracker is handed to every window it creates.
 */
package de.lanteno.mediatool.onboarding;

import de.lanteno.base.Version;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GettingStartedAction extends BaseAction {
    private static final Logger LOG = LoggerFactory.getLogger(GettingStartedAction.class);

    private static final String LAST_ONBOARDING_VERSION_KEY = "lastOnboardingVersion";

    final SwingApplication actions;
    private final CustomConfigLoader preferences;
    private final AnalyticsTracker mediaToolSettings;

    private boolean firstRun = true;

    @Inject
    public GettingStartedAction(final SwingApplication actions, CustomConfigLoader preferences, AnalyticsTracker mediaToolSettings) {
        super(Resources.getText("Menues.Help.GettingStarted"));

        this.actions = actions;
        this.preferences = preferences;
        this.mediaToolSettings = mediaToolSettings;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Falls back to the shared root frame when the event source yields no window, so the
        // window still gets an owner.
        Window parent = EventWindows.windowOf(e);
        if (parent == null) {
            parent = JOptionPane.getRootFrame();
        }

        if (firstRun) {
            new OnboardingWindow(parent, mediaToolSettings).setVisible(true);
        } else if (!getLastOnboardingVersion().isPresent()) {
            OnboardingWindow onboardingWindow = new OnboardingWindow(parent, mediaToolSettings);
            onboardingWindow.addWindowListener(new OnboardingCloseListener(this));
            onboardingWindow.setVisible(true);
        }
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    /**
     * Yields empty both when the key is absent and when its text fails to parse. The parse failure
     * is only logged at debug level, so a corrupt value behaves like no value and the window opens
     * again.
     */
    private Optional<Version> getLastOnboardingVersion() {
        DataStore preferences = this.preferences.getSettings();
        if (preferences.contains(LAST_ONBOARDING_VERSION_KEY)) {
            try {
                return Optional.of(Version.parse(preferences.getString(LAST_ONBOARDING_VERSION_KEY)));
            } catch (Exception e) {
                LOG.debug("Exception while parsing lastOnboardingVersion", e);
            }
        }

        return Optional.empty();
    }

    /**
     * Writes the full string form, which getLastOnboardingVersion reads back through
     * Version.parse. After a parsable value is stored, later triggers with the flag cleared open
     * nothing.
     */
    void setLastOnboardingVersion(Version version) {
        preferences.getSettings().putString(LAST_ONBOARDING_VERSION_KEY, version.toFullString());
    }

}
