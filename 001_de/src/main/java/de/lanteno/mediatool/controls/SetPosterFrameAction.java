package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class SetPosterFrameAction extends BasePlayerAction {

	@Inject
	public SetPosterFrameAction( PlaybackController player ) {
		super( player );
		setLabel( Resources.getText( "Player.Actions.SetPosterFrame" )  );
		setDescription( Resources.getText( "Player.Actions.SetPosterFrame.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		// Delegates entirely to setPosterFrame. The label and description use separate text
		// keys.
		host.setPosterFrame();
	}
}
