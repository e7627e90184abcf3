/*
 * Fixed combo entry whose label, name and string form all return the same localized text; the
 * preassignment dialog uses it, by identity, as a special action item.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.base.Named2;
import de.lanteno.mediatool.Resources;

class ManageOptionItem implements Named2
{

    @Override
    public String getLabel()
    {
        return Resources.getText("AssignMetaDataPresetsDialog.ManageOption");
    }

    @Override
    public String getName()
    {
        return getLabel();
    }

    @Override
    public String toString()
    {
        return getLabel();
    }

}
