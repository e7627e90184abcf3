/*
 * Holds the only FCP 7 XML import option, whether to read XMP for each media file, as an
 * observable boolean that starts false.
 */
package de.lanteno.mediatool.fcp7xml;

import de.lanteno.mediatool.importmetadata.ImportOptions;

import javafx.beans.property.SimpleBooleanProperty;

public class XmpMetadataOptions implements ImportOptions
{
    private SimpleBooleanProperty readFromXmp = new SimpleBooleanProperty();

    public boolean isReadFromXmp()
    {
        return readFromXmp.get();
    }

    public SimpleBooleanProperty readFromXmpProperty()
    {
        return readFromXmp;
    }
}
