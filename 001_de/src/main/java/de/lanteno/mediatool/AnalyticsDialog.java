/*
 * A base dialog that runs a state machine over its content panel and, when a tracking id resource
 * is set, reports events and screen views to Google Analytics. The subclass's fillPanel call
 * stores the content panel and only then starts the state machine, so states entered at start can
 * already call prepareContent. The state machine calls trackScreen on each state change. OK
 * presses fire the "Ok" transition until the current state is terminal, and only then close the
 * dialog through HeaderDialog. Without a tracking id no client is built, and every tracking method
 * returns at once.
 */
package de.lanteno.mediatool;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.brsanthu.googleanalytics.request.DefaultRequest;
import com.brsanthu.googleanalytics.request.EventHit;
import com.brsanthu.googleanalytics.request.ScreenViewHit;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.analytics.UserAgentDiscoverer;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.ui.Transition;

import java.awt.Dialog;
import java.awt.LayoutManager2;
import java.awt.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for dialogs. Features:
 * - Analytics support via {@link #trackEvent(String, String, String) trackEvent}
 * - Loading overlay as glass pane
 * - Provides a state machine for dialogs
 *
 *
 * @param <T> Type of result object
 * @param <C> Type of dialog
 */
public class AnalyticsDialog<T, C extends AnalyticsDialog<T, C>> extends HeaderDialog<T> {

	/**
	 * Fired by okPressed while the current state is missing or not terminal.
	 */
	public static final Transition okKey = Transition.of("Ok");
	private static final Logger LOG = LoggerFactory.getLogger(AnalyticsDialog.class);

	/**
	 * Built in the constructor with this dialog and trackScreen, but started only in fillPanel.
	 */
	protected final StateMachine<C> stateMachine;
	private final LoadingOverlay glassPane;
	/**
	 * Both are built once, so prepareContent can compare layouts by reference and skip setLayout
	 * when nothing changes.
	 */
	private final LayoutManager2 defaultLayout, tallLayout;
	/**
	 * Its initializer runs right after the super call, so the constructor body already sees the
	 * value; null or empty turns analytics off.
	 */
	@Nullable
    private final String trackingId = Resources.findString("de.lanteno.mediatool.ga.trackingId");
    @Nullable
    private final GoogleAnalytics analytics;
    /**
     * Null until fillPanel runs; getContentPanel and prepareContent throw NullPointerException
     * before then.
     */
    private JPanel contentPanel;

	@SuppressWarnings("unchecked")
	public AnalyticsDialog(@Nonnull SwingApplication app, @Nonnull DataStore dataStore, Window parent, String title, int prefHeight, Dialog.ModalityType modality, ButtonType... additionalOrientations) {
        super(parent, title, prefHeight, modality, additionalOrientations);
        if (!Strings.isNullOrEmpty(this.trackingId)) {
            // Batching is off, so each hit is sent on its own; the default request anonymizes the
            // IP and carries the client id stored under "analyticsClientId", plus the app name and
            // version string.
            this.analytics = GoogleAnalytics.builder()
                .withConfig(new GoogleAnalyticsConfig()
                    .setDiscoverRequestParameters(true)
                    .setRequestParameterDiscoverer(new UserAgentDiscoverer())
                    .setBatchingEnabled(false))
            .withDefaultRequest(
                new DefaultRequest()
                    .anonymizeIp(true)
                    .clientId(dataStore.getString("analyticsClientId"))
                    .applicationName(app.getAppName())
                    .applicationVersion(app.createWindow().toFullString())
                ).build();
        } else {
            this.analytics = null;
        }

        this.defaultLayout = this.createContentLayout();
        // The tall variant enforces a minimum height of prefHeight scaled by DpiScaler, aligns
        // content to the top and fills vertically.
        this.tallLayout = new MigLayout(LayoutConstants.createLayout().minHeight("" + DpiScaler.scale(prefHeight)).alignY("top").fillY(), LayoutConstants.createRowsSpec(11));
        // The unchecked cast holds only when C is the concrete subclass itself, as the
        // self-referential type bound intends.
        this.stateMachine = new StateMachine<>((C) this, this::trackScreen);
        this.glassPane = new LoadingOverlay();
        this.setGlassPane(this.glassPane);
        // Initial width comes from spanWidthWithPadding(11); the height is 500 scaled for screen
        // DPI.
        this.setSize(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(500));
    }

    public JPanel getContentPanel() {
        Preconditions.checkNotNull(this.contentPanel, "Content container not yet initialized");
        return this.contentPanel;
    }

    public JPanel prepareContent() {
        return prepareContent(false);
    }

    /** Use this to unload any old content and preset a layout */
    public JPanel prepareContent(boolean tall) {
        // Fails with the given message if called before fillPanel.
        Preconditions.checkNotNull(this.contentPanel, "Content container not yet initialized");
        // Clears the previous state's components so each state starts from an empty panel.
        this.contentPanel.removeAll();
        LayoutManager2 currentLayout = tall ? this.tallLayout : this.defaultLayout;
        // A reference check avoids needless re-layouts when consecutive states use the same
        // layout.
        if (this.contentPanel.getLayout() != currentLayout) {
            this.contentPanel.setLayout(currentLayout);
        }
        return this.contentPanel;
    }

    /**
     * Final capture this child class since we want to init our state machine.
     */
    @Override
    final protected void fillPanel(JPanel contentPanel) {
        this.contentPanel = contentPanel;
        this.stateMachine.start();
    }

	@Override
	protected void okPressed() {
        // A null current state also fires the transition; only a terminal state lets the dialog
        // close.
        if (this.stateMachine.getCurrentState() == null || !this.stateMachine.getCurrentState().isTerminal()) {
        	this.stateMachine.fire(okKey);
        } else {
        	// Finished
        	super.okPressed();
        }
	}

    public void setGlassPaneVisible(boolean visible) {
        this.glassPane.setVisible(visible);
    }

	public void trackEvent(String action, String category, String label) {
        this.trackEvent(action, category, label, false);
	}

    public void trackEvent(String action, String category, String label, boolean endSession) {
        if (this.analytics == null) return;
        try {
            LOG.debug("Tracking action '{}' with category '{}' to GA with id {}", action, category, this.trackingId);

            EventHit eventHit = this.analytics.event();
            if (endSession) {
                // Session control "end" makes this hit close the Analytics session.
                eventHit.sessionControl("end");
            }
            // The hit is sent asynchronously; exceptions raised while building or queuing it are
            // caught below.
            eventHit
                .trackingId(this.trackingId)
                .eventCategory(category)
                .eventAction(action)
                .eventLabel(label)
                .sendAsync();
        } catch (Exception e) {
            // Logged at info level only, so a tracking failure never reaches the caller.
            LOG.info("GA Tracking failed", e);
        }
    }

    /**
     * A terminal state sends its screen view with session end; any other state sends a plain view
     * named by getSuccessor().
     */
    private void trackScreen(State state) {
        if (state.isTerminal()) {
            // close the session
            trackScreen(state.getSuccessor(), true);
        } else {
            trackScreen(state.getSuccessor());
        }
    }

    private void trackScreen(String screenName) {
        this.trackScreen(screenName, false);
    }

    private void trackScreen(String screenName, boolean endSession) {
        if (this.analytics == null) return;
        try {
            LOG.debug("Tracking screen view '{}' to GA with id {}", screenName, this.trackingId);

            ScreenViewHit screenView = this.analytics.screenView();
            if (endSession) {
                screenView.sessionControl("end");
            }
            screenView
                .trackingId(this.trackingId)
                .screenName(screenName)
                .sendAsync();
        } catch (Exception e) {
            LOG.info("GA Tracking failed", e);
        }
    }
}
