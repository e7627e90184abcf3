package de.lanteno.mediatool.metadata;

import de.lanteno.base.Labeled;
import de.lanteno.mediatool.Resources;

/**
 * Sentinel combo entry. toString returns the label so default rendering shows the same text.
 */
class ManageOptionItem implements Labeled
{

    @Override
    public String getLabel()
    {
        return Resources.getText("AssignMetaDataPresetsDialog.ManageOption");
    }

    @Override
    public String toString()
    {
        return getLabel();
    }

}
