/*
 * Builds the player's Swing actions for one PlaybackController. The constructor creates a child of
 * the application's injector in which PlaybackController and PlaybackSettings resolve to the given
 * host and settings, and most methods simply ask that container for an action class so its
 * injected constructor receives them. Methods for grouped actions also register sub-actions from
 * the same container into the returned action before handing it out. Exporting markers as stills
 * goes through the older SwingApplication instead and is offered only for regular files.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.actions2.ToggleSubclipAction;
import de.lanteno.mediatool.actions2.ToggleMarkerAction;
import com.google.common.base.Strings;

import de.lanteno.inject.Container2;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.player.StreamSink;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.stills.ExportMarkersAsStills;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PlayerActionFactory {
	/**
	 * Child container holding the host and settings bindings; built once in the constructor and
	 * never replaced.
	 */
	private final Container2 container;
	private final CustomConfigLoader components;
	@Deprecated
	private final SwingApplication injector;
	private PlaybackController host;

	/**
	 * Construct a fresh multimedia player actions factory.
	 * @param injector injector
	 * @param host host component
	 * @param settings playback settings
	 */
	public PlayerActionFactory(final SwingApplication injector, final PlaybackController host, final PlaybackSettings settings) {
		this.host = host;
		this.injector = injector;
		// The bindings supply the captured host and settings, so any action whose injected
		// constructor takes a PlaybackController, such as ClearInAndOutAction, receives this
		// factory's host.
		this.container = injector.getInjector().createChild(
				module -> {
					module.bind(PlaybackController.class, () -> host);
					module.bind(PlaybackSettings.class, () -> settings);
				});

		components = container.getInstance(CustomConfigLoader.class);
	}

	/* raises confirmation dialogue in case of deleting non empty marker */
	static boolean confirmDelete(final Marker marker, final PlaybackController host) {
		// No dialog is shown for a marker with neither title nor description; deleting it is
		// confirmed at once by returning true.
		if(!Strings.isNullOrEmpty(marker.getTitle()) || !Strings.isNullOrEmpty(marker.getDescription())) {
			Component component = null;
			StreamSink target = host.getRenderer();
			// The dialog needs a parent component, so the renderer is used only if it is an AWT
			// Component; otherwise the method falls through and returns true without asking.
			if(target !=null && target instanceof Component) {
				component = (Component) target;
			}

			if(component !=null) {
				String title = marker.getTitle();

				if (Strings.isNullOrEmpty(title)) {
					// An empty title is shown as the localized untitled text so the message never
					// contains a blank name.
					title = Resources.formatText("Untitled");
				}

				// The marker type picks the resource key, so a type T reads the text under
				// Markers.Type.T, formatted with the argument 1.
				String type = Resources.formatText("Markers.Type." + marker.getType(), 1);

				final int response = JOptionPane.showConfirmDialog(component,
						Resources.formatText("DeleteMarkersAction.Labels.ReallyDelete", type, title), "", JOptionPane.OK_CANCEL_OPTION);
				// With OK_CANCEL_OPTION the OK button returns the same value as YES_OPTION, so OK
				// yields true while Cancel or closing the dialog yields false.
				return response==JOptionPane.YES_OPTION;
			}
		}

		return true;
	}

	public PlayerAware nextKnownPointAction() {
		return container.getInstance(NextMarkerAction.class);
	}

	public PlayerAware previousKnownPointAction() {
		return container.getInstance(PreviousMarkerAction.class);
	}

	public PlayerAware plus5SecondsAction() {
		return container.getInstance(JumpForwardAction.class);
	}

	public PlayerAware minus5SecondsAction() {
		return container.getInstance(Jump5SecBackwardAction.class);
	}

	public PlayerAware seekAction() {
		return container.getInstance(PlaybackRateAction.class);
	}

	public PlayerAware seekActionAt(final float rate) {
		PlaybackRateAction action = container.getInstance(PlaybackRateAction.class);
		// Configures a single rate on the resolved instance before returning it.
		action.setRate(rate);
		return action;
	}

	public PlayerAware seekActionBetween(final float startRate, final float endRate) {
		PlaybackRateAction action = container.getInstance(PlaybackRateAction.class);
		// Sets a start and an end rate instead of a single rate.
		action.setFrameRate(startRate, endRate);
		return action;
	}

	public PlayerAware setMarkerAction() {
		return container.getInstance(AddMarkerAction.class);
	}

	public PlayerAware toggleMarkerAction() {
		return container.getInstance(ToggleMarkerAction.class);
	}

	public PlayerAware clearMarkerAction() {
		return container.getInstance(ClearMarkerAction.class);
	}

	public PlayerAware deleteAllMarkersAction() {
		return container.getInstance(DeleteAllMarkersAction.class);
	}

	public PlayerAware markerAction() {
		return container.getInstance(EditMarkerAction.class);
	}

	public PlayerAware markerUpdateAction() {
		final CreateAndEditMarkerAction action = container.getInstance(CreateAndEditMarkerAction.class);
		// Both sub-actions are registered from the same child container, so they share this
		// factory's host and settings.
		action.registerAction(AddMarkerAction.class, container);
		action.registerAction(EditMarkerAction.class, container);
		return action;
	}

	public PlayerAware createOrEditMarkerAction() {
		CreateOrEditMarkerAction action = container.getInstance(CreateOrEditMarkerAction.class);
		// Same registration as markerUpdateAction, here into a CreateOrEditMarkerAction.
		action.registerAction(AddMarkerAction.class, container);
		action.registerAction(EditMarkerAction.class, container);
		return action;
	}

	public Action exportMarkersAsStillsAction() {
        // Only regular files get this action; for any other result of host.reset() the method
        // returns null, so callers must check for null.
        if(host.reset() instanceof RegularFile) {
            // The window holding the play button becomes the owner passed to the export action.
            final Window window = SwingUtilities.getWindowAncestor(host.getPlayerActions().getPlayButton());
            // Resolved through the deprecated SwingApplication with the markers, the file and the
            // window as extra arguments rather than through the child container.
            final ExportMarkersAsStills action = injector.getActionInstance(ExportMarkersAsStills.class, host.getMarkers(), host.reset(), window);
            action.putValue(Action.NAME, Resources.getText("Player.Actions.ExportMarkersAsStills"));
            action.putValue(Action.SHORT_DESCRIPTION, Resources.getText("Player.Actions.ExportMarkersAsStills.Description"));
            return action;
        } else {
            return null;
        }
	}

	public PlayerAware setPosterFrameAction() {
		return container.getInstance(SetPosterFrameAction.class);
	}

	public PlayerAware setInPointAction() {
        return container.getInstance(SetInPointAction.class);
	}

	public PlayerAware setOutPointAction() {
		return container.getInstance(SetOutPointAction.class);
	}

	public PlayerAware clearInOutPointAction() {
		return container.getInstance(ClearInAndOutAction.class);
	}

	public PlayerAware subclipAction() {
		return container.getInstance(CreateSubclipAction.class);
	}

	/**
	 * CreateSubclipAction and EditSubclipAction must be registered before use, since getAction throws for
	 * any type that is not registered.
	 */
	public PlayerAware subclipMarkerAction() {
		final CreateAndEditSubclipAction action = container.getInstance(CreateAndEditSubclipAction.class);
		action.registerAction(CreateSubclipAction.class, container);
		action.registerAction(EditSubclipAction.class, container);
		return action;
	}

	public PlayerAware createOrEditSubclipAction() {
		// Registers the subclip create and edit actions as subclipMarkerAction does, so lookups by
		// either type succeed.
		CreateOrEditSubclipAction action = container.getInstance(CreateOrEditSubclipAction.class);
		action.registerAction(CreateSubclipAction.class, container);
		action.registerAction(EditSubclipAction.class, container);
		return action;
	}

	public PlayerAware toggleSubclipAction() {
		return container.getInstance(ToggleSubclipAction.class);
	}

	public PlayerAware clearSubclipAction() {
		return container.getInstance(ClearSubclipAction.class);
	}

	public PlayerAware exportStillFrameAction() {
		return container.getInstance(ExportStillFrameAction.class);
	}

	public PlayerAware pauseResumeAction() {
		return container.getInstance(PlayPauseAction.class);
	}

	public PlayerAware playbackActionGroup() {
		final PlayToggleAction action = container.getInstance(PlayToggleAction.class);
		// Groups pause/resume with play-in-to-out by registering both in the PlayToggleAction.
		action.registerAction(PlayPauseAction.class, container);
		action.registerAction(PlayInToOutAction.class, container);
		return action;
	}

	public PlayerAware playToggleAction() {
		return container.getInstance(PlayOnSelectAction.class);
	}

	public PlayerAware playInToOutAction() {
		return container.getInstance(PlayInToOutAction.class);
	}

	/**
	 * Returns a plain Action rather than a PlayerAware.
	 */
	public Action toggleLoopModeAction() {
		return container.getInstance(ToggleLoopModeAction.class);
	}

	public PlayerAware loopPlaybackActionGroup() {
		final InOutLoopAction action = container.getInstance(InOutLoopAction.class);
		// Registers three sub-actions: loop toggle, in-to-out playback and play-on-select.
		action.registerAction(ToggleLoopModeAction.class, container);
		action.registerAction(PlayInToOutAction.class, container);
		action.registerAction(PlayOnSelectAction.class, container);
		return action;
	}

	/**
	 * Construct an action that on actionPerformed steps forward by one frame.
	 */
	public PlayerAware stepForwardAction() {
        return container.getInstance(StepForwardAction.class);
	}

	/**
	 * Construct an action that on actionPerformed steps back by one frame.
	 */
	public PlayerAware stepBackwardAction() {
        return container.getInstance(StepBackwardAction.class);
	}

	public PlayerAware toggleMuteAction() {
		return container.getInstance(ToggleMuteAction.class);
	}
}
