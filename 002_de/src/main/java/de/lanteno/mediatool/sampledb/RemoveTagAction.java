/*
 * Removes one tag, named by the user in a text prompt, from the sample metadata of every selected
 * file. Cancelling the prompt gives null, and then nothing is changed.
 */
package de.lanteno.mediatool.sampledb;

import de.lanteno.content.RegularFile;
import de.lanteno.media.metadata.sample.SampleMetadata;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.TextPrompts;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RemoveTagAction extends AbstractAction implements TagAction {

	@DeprecatedMarker
	private Selectable<RegularFile> selection;

	@DeprecatedMarker
	private SwingApplication context;

	public RemoveTagAction() {
		super("Remove Tag");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent ev) {
		Window window = SwingEvents.findWindow(ev);
		Selection sel = selection.selection();

		try {
			final String tag = TextPrompts.showTextPrompt(window, "Remove Tag", "Tag", null);
			if (tag != null) {
				for (RegularFile curFile : (Selection<RegularFile>) sel) {
					final SampleMetadata metadata = curFile.get(SampleMetadata.class);
					// Only files that carry the tag are changed and saved; files without sample
					// metadata are passed over.
					if (metadata != null && metadata.getTags().containsKey(tag)) {
						metadata.getTags().remove(tag);
						metadata.save();
					}
				}
			}
		} catch (Exception ex) {
			// The first failure stops the loop, so files handled before it keep their change, and
			// the error is shown.
			ErrorDialogs.showError(context, window, "Error removing tag", ex);
		}
	}
}
