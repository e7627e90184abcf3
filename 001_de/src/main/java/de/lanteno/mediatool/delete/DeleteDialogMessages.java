/*
 * Formats the confirmation headline and message from the items awaiting deletion and from whether
 * some were already trashed.
 */
package de.lanteno.mediatool.delete;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsNode;
import de.lanteno.mediatool.Resources;

import java.util.List;

import javax.inject.Inject;

public class DeleteDialogMessages {

    private final String headline;
    private final String message;

    @Inject
    public DeleteDialogMessages(List<FsNode> resources, boolean partial) {
        // An empty list throws IllegalStateException, since the headline needs the first item's
        // name.
        Preconditions.checkState(!resources.isEmpty(), "Resources cannot be empty");
        // Both keys get the count and the first item's name, for example 2 and a.jpg; partial only
        // chooses which headline key is used.
        headline = partial
            ? Resources.formatText("DeleteResourceDialog.Headline.Partial", resources.size(), resources.get(0).getName())
            : Resources.formatText("DeleteResourceDialog.Headline", resources.size(), resources.get(0).getName());
        message = Resources.formatText("DeleteResourceDialog.Message", resources.size());
    }

    String getHeadline() {
        return headline;
    }

    String getMessage() {
        return message;
    }
}
