/*
 * Rewrites the stored descriptive metadata of each selected file, resolved to its MountPath,
 * passing true to rewriteMetadata.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteSidecarAction extends AbstractAction
{
    @Inject
    private SelectionModel<RegularFile> selection;

    @Inject
    private DescriptiveMetadataStore store;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    public WriteSidecarAction()
    {
        super("Write sidecar file(s)");
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The try covers the whole loop, so the first failure stops the remaining files and is
        // rethrown as an unchecked exception.
        try
        {
            for (final RegularFile f : selection.selection())
            {
                logger.info("Ensuring {} has sidecar file", f);
                store.rewriteMetadata(f.adaptTo(MountPath.class), true);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Error rewriting descriptive metadata", ex);
        }

    }

}
