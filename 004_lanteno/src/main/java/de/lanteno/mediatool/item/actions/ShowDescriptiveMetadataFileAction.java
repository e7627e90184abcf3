/*
 * Reveals the descriptive metadata file of the first selected file through FinderService. It
 * resolves the file's SystemId adapter, asks the metadata store for the matching file, and reveals
 * that file only if it exists. Separate information messages tell a missing system ID apart from a
 * missing metadata file, and any exception is shown as an error dialog.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.mm.SystemId;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.services.FinderService;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;

import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import javax.swing.JOptionPane;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDescriptiveMetadataFileAction extends AbstractAction implements DescriptiveMetadataAction {
	private final ActionDataSource<RegularFile> selection;
	private final DescriptiveMetadataStore metadataService;
	private final FinderService finder;
	private final SwingApplication errorReporter;

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	@Inject
	public ShowDescriptiveMetadataFileAction(ActionDataSource<RegularFile> selection,
			DescriptiveMetadataStore metadataService,
			FinderService finder,
			SwingApplication errorReporter) {
		super("Show Descriptive Metadata File in Finder");
		this.selection = selection;
		this.metadataService = metadataService;
		this.finder = finder;
		this.errorReporter = errorReporter;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RegularFile item = selection.selection().first();
			// The system ID is needed to locate the metadata file; a null adapter result gives the
			// "No system ID" message.
			SystemId systemId = item.getAdapter(SystemId.class);
			if (systemId != null) {
				RegularFile metadataFile = metadataService.getMetadataFile(systemId);
				// The store returns a file object even when nothing is on disk, so existence
				// decides between revealing it and the information message.
				if (metadataFile.exists()) {
					finder.reveal((FsNode) metadataFile);
				} else {
					JOptionPane.showMessageDialog(EventWindows.getWindow(e),
							"No descriptive metadata file found for " + item.getName(),
							"No descriptive metadata file", JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(EventWindows.getWindow(e),
						"No system ID found for " + item.getName(), "No system ID",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			ErrorDialogs.showError(errorReporter, EventWindows.getWindow(e), ex);
		}
	}
}
