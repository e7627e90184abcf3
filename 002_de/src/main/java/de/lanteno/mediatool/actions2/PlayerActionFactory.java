/*
 * Builds the player's Swing actions. Each create method asks the SwingApplication injector for an
 * instance by interface or class, gives it the stored PlayerController, and returns it. Composite
 * actions also get their members created and registered through createAndRegister, which lets
 * their actionPerformed find those members by class later. A few methods set extra state such as a
 * filter or a playback rate, and the marker export action is obtained through injector.getAction
 * with arguments. A static helper decides whether a marker deletion goes ahead, asking the user
 * only when the marker has text.
 */
package de.lanteno.mediatool.actions2;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.osx.GLVideoCanvas;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.ExportStillsAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PlayerActionFactory {

	/**
	 * Source of every action instance; it is also passed to composites so they can create their
	 * members.
	 */
	private SwingApplication injector;
	/**
	 * Stays null with the one-argument constructor. Actions then receive a null controller, and
	 * those extending AbstractPlayerAction report themselves as disabled.
	 */
	private PlayerController player;

	public PlayerActionFactory(SwingApplication injector) {
		this.injector = injector;
	}

	public PlayerActionFactory(SwingApplication injector, PlayerController player) {
		this.injector = injector;
		this.player = player;
	}

	/**
	 * Returned actions are not stored in the factory; each call asks the injector again.
	 */
	public PlayerAction createNextKnownPointAction() {
		NextKnownPointBinding action = injector.getActionInstance(NextKnownPointBinding.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createBackwardJumpAction() {
		BackwardJump action = injector.getActionInstance(BackwardJump.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createForwardJumpAction() {
		ForwardJump action = injector.getActionInstance(ForwardJump.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createJump5SecBackwardAction() {
		Jump5SecBackwardBinding action = injector.getActionInstance(Jump5SecBackwardBinding.class);
		action.setController(player);
		return action;
	}

	/**
	 * Sets the controller before the filter. Returns the FilterToggleBinding type rather than
	 * PlayerAction.
	 */
	public FilterToggleBinding createFilterToggleAction(FilterEntry filter) {
		FilterToggleBinding action = injector.getActionInstance(FilterToggleBinding.class);
		action.setController(player);
		action.setFilter(filter);
		return action;
	}

	/**
	 * No rate is set here, so the binding keeps whatever rate it starts with.
	 */
	public PlayerAction createPlaybackRateAction() {
		PlaybackRateBinding action = injector.getActionInstance(PlaybackRateBinding.class);
		action.setController(player);
		return action;
	}

	/**
	 * Same binding, with the given rate applied after the controller.
	 */
	public PlayerAction createPlaybackRateAction(float rate) {
		PlaybackRateBinding action = injector.getActionInstance(PlaybackRateBinding.class);
		action.setController(player);
		action.setRate(rate);
		return action;
	}

	/**
	 * The binding itself derives the rate from frameRate and rate in setRateFromFrameRate.
	 */
	public PlayerAction createPlaybackRateFromFrameRate(float frameRate, float rate) {
		PlaybackRateBinding action = injector.getActionInstance(PlaybackRateBinding.class);
		action.setController(player);
		action.setRateFromFrameRate(frameRate, rate);
		return action;
	}

	public PlayerAction createAddMarkerAction() {
		AddMarkerAction action = injector.getActionInstance(AddMarkerAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createToggleMarkerAction() {
		ToggleMarkerAction action = injector.getActionInstance(ToggleMarkerAction.class);
		action.setController(player);
		return action;
	}
	
	public PlayerAction createDeleteMarkerAction() {
		DeleteMarkerAction action = injector.getActionInstance(DeleteMarkerAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createDeleteAllMarkersAction() {
		DeleteAllMarkersAction action = injector.getActionInstance(DeleteAllMarkersAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createEditMarkerAction() {
		EditMarkerBinding action = injector.getActionInstance(EditMarkerBinding.class);
		action.setController(player);
		return action;
	}

	/**
	 * The controller is set before the members are registered, so createAndRegister hands it to
	 * each member as it is created. CompositePlayerAction.setController would also push it if
	 * called later.
	 */
	public PlayerAction createEditMarkerCompositeAction() {
		EditMarkerCompositeAction action = injector.getActionInstance(EditMarkerCompositeAction.class);
		action.setController(player);

		// Both members are required: actionPerformed fetches them by these exact classes and
		// throws if either is missing.
		action.createAndRegister(AddMarkerAction.class, injector);
		action.createAndRegister(EditMarkerBinding.class, injector);

		return action;
	}

	/**
	 * Registers the same member pair as the edit composite; only the dispatch rule in
	 * actionPerformed differs.
	 */
	public PlayerAction createCreateOrEditMarkerCompositeAction() {
		CreateOrEditMarkerCompositeAction action = injector.getActionInstance(CreateOrEditMarkerCompositeAction.class);
		action.setController(player);

		action.createAndRegister(AddMarkerAction.class, injector);
		action.createAndRegister(EditMarkerBinding.class, injector);

		return action;
	}

	/**
	 * Returns null unless the media file is a RegularFile, which includes a null media file; callers
	 * must check before using the result. The playback controller is cast to Component to find the
	 * owning window, so a controller that is not a Component throws ClassCastException.
	 */
	public Action createExportMarkersAsStillsAction() {
		if(player.getMediaFile() instanceof RegularFile) {
			// Passes the markers, the media file and the owning window to the injector.
			// getWindowAncestor yields null when the canvas is not inside a window.
			ExportStillsAction action = injector.getAction(ExportStillsAction.class,
					player.getMarkers(),
					player.getMediaFile(),
					SwingUtilities.getWindowAncestor((Component) player.getPlaybackController()));
			action.putValue(Action.NAME, Resources.getString("Player.Actions.ExportMarkersAsStills"));
			action.putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.ExportMarkersAsStills.Description"));
			return action;
		}
		else return null;
	}
	
	public PlayerAction createSetPosterFrameAction() {
		// Requests the implementation class SetPosterFrameActionImpl directly rather than an
		// interface type.
		SetPosterFrameActionImpl action = injector.getActionInstance(SetPosterFrameActionImpl.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createSetInPointAction() {
		SetInPointAction action = injector.getActionInstance(SetInPointAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createSetOutPointAction() {
		SetOutPointAction action = injector.getActionInstance(SetOutPointAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createClearInAndOutAction() {
		ClearInAndOutAction action = injector.getActionInstance(ClearInAndOutAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createCreateSubclipAction() {
		CreateSubclipAction2 action = injector.getActionInstance(CreateSubclipAction2.class);
		action.setController(player);
		return action;
	}

	/**
	 * Members must be registered under CreateSubclipAction2 and EditSubclipBinding, the keys the
	 * composite looks up.
	 */
	public PlayerAction createCreateSubclipCompositeAction() {
		CreateSubclipCompositeAction action = injector.getActionInstance(CreateSubclipCompositeAction.class);
		action.setController(player);

		action.createAndRegister(CreateSubclipAction2.class, injector);
		action.createAndRegister(EditSubclipBinding.class, injector);

		return action;
	}

	/**
	 * Same member pair as the create composite; this composite runs either create or edit per
	 * event, never both.
	 */
	public PlayerAction createCreateOrEditSubclipCompositeAction() {
		CreateOrEditSubclipCompositeAction action = injector.getActionInstance(CreateOrEditSubclipCompositeAction.class);
		action.setController(player);

		action.createAndRegister(CreateSubclipAction2.class, injector);
		action.createAndRegister(EditSubclipBinding.class, injector);

		return action;
	}

	public PlayerAction createStopAction() {
		StopAction action = injector.getActionInstance(StopAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createDeleteSubclipAction() {
		DeleteSubclipAction action = injector.getActionInstance(DeleteSubclipAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createExportStillFrameAction() {
		ExportStillFrameBinding action = injector.getActionInstance(ExportStillFrameBinding.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createPlayIn2OutAction() {
		PlayIn2OutBinding action = injector.getActionInstance(PlayIn2OutBinding.class);
		action.setController(player);
		return action;
	}

	/**
	 * Registers the in-to-out play member and the play-or-pause member so the toggle can fetch
	 * either by class.
	 */
	public PlayerAction createPlayOrPauseToggleAction() {
		PlayOrPauseToggleBinding action = injector.getActionInstance(PlayOrPauseToggleBinding.class);
		action.setController(player);

		action.createAndRegister(PlayIn2OutBinding.class, injector);
		action.createAndRegister(PlayOrPauseBinding.class, injector);

		return action;
	}

	public PlayerAction createPauseAction() {
		PauseAction action = injector.getActionInstance(PauseAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createPlayAction() {
		PlayAction action = injector.getActionInstance(PlayAction.class);
		action.setController(player);
		return action;
	}

	/**
	 * Stand-alone loop toggle; the group action below registers another one from the injector as a
	 * member.
	 */
	public PlayerAction createToggleLoopModeAction() {
		ToggleLoopModeAction action = injector.getActionInstance(ToggleLoopModeAction.class);
		action.setController(player);
		return action;
	}

	/**
	 * Registers three members on the group: loop mode, play and pause.
	 */
	public PlayerAction createToggleLoopModeGroupAction() {
		ToggleLoopModeGroupAction action = injector.getActionInstance(ToggleLoopModeGroupAction.class);
		action.setController(player);

		action.createAndRegister(ToggleLoopModeAction.class, injector);
		action.createAndRegister(PlayAction.class, injector);
		action.createAndRegister(PauseAction.class, injector);

		return action;
	}

	public PlayerAction createStepForwardAction() {
		StepForwardAction action = injector.getActionInstance(StepForwardAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createStepBackwardAction() {
		StepBackwardAction action = injector.getActionInstance(StepBackwardAction.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createExitFullScreenAction() {
		ExitFullScreenBinding action = injector.getActionInstance(ExitFullScreenBinding.class);
		action.setController(player);
		return action;
	}

	public PlayerAction createToggleFullScreenAction() {
		ToggleFullScreenAction action = injector.getActionInstance(ToggleFullScreenAction.class);
		action.setController(player);
		return action;
	}

	// Asks for confirmation before deleting a marker that has a title or description.
	static boolean confirmMarkerDeletion(Marker2 m, PlayerController player) {
		// A marker with neither title nor description is deleted without asking.
		if(Strings.isNullOrEmpty(m.getTitle()) == false
				|| Strings.isNullOrEmpty(m.getDescription()) == false) {
			GLVideoCanvas parent = null;
			PlaybackController pc = player.getPlaybackController();
			// When the playback controller is not a GLVideoCanvas, there is no dialog parent, and
			// the method returns true without asking.
			if(pc != null && pc instanceof GLVideoCanvas) {
				parent = (GLVideoCanvas) pc;
			}

			if(parent != null) {
				String title = m.getTitle();
				// An empty title shows the localized untitled text in the prompt.
				if(Strings.isNullOrEmpty(title)) {
					title = Resources.formatText("Untitled");
				}
				// The marker type label comes from a key built from m.getType(), formatted with
				// the argument 1.
				String markerType = Resources.formatText("Markers.Type." + m.getType(), 1);
				int answer = JOptionPane.showConfirmDialog(
						parent,
						Resources.formatText("DeleteMarkersAction.Labels.ReallyDelete", markerType, title),
						"",
						JOptionPane.OK_CANCEL_OPTION);

				// In the OK/Cancel dialog, OK returns 0, the same value as YES_OPTION, so OK
				// confirms. Cancel returns 2 and closing the dialog returns -1, and both give
				// false.
				return answer == JOptionPane.YES_OPTION;
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}
	}
}
