package de.lanteno.mediatool.actions;

import com.google.common.collect.Lists;

import de.lanteno.framework.context.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.archiving.ArchiverService;
import de.lanteno.media.components.archiving.ArchiverTarget;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.archiving.ArchiverDialogFactory;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Sends the media items selected in the browser to the archiver, using the target chosen in the
 * archiver dialog.
 */
public class SendToArchiwareBrowserAction extends BaseAction<RegularFile>
{
    private final ArchiverService archiverService;
    private final ArchiverDialogFactory dialogFactory;

    @Inject
    public SendToArchiwareBrowserAction(
            ActionDataSource<RegularFile> dataSource,
            SwingApplication registry,
            ArchiverService archiverService,
            ArchiverDialogFactory dialogFactory)
    {
        super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getString("Browser.Actions.SendTo.ArchiwareP5")}), dataSource, registry);
        this.archiverService = archiverService;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Window window = EventWindows.windowOf(event);
        // Copied before the dialog opens, so the items archived are those selected when the action
        // started.
        List<RegularFile> selection = Lists.newArrayList(dataSource.selection());

        final ArchiverTarget target = (ArchiverTarget) dialogFactory.newBuilder()
                .owner(window)
                .items(selection)
                .build().showForResult();
        // Null means the dialog was cancelled; nothing is archived.
        if (target == null) {
            return;
        }

        // Passes a new list holding the same items.
        final List selected = selection.stream().map(el -> el).collect(Collectors.toList());

        archiverService.archive(selected, target);
    }
}
