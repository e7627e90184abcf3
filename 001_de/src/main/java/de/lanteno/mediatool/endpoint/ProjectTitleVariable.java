/*
 * Supplies the project title for delivery folder names. It keeps the property itself, so each
 * format call reads the title as it is at that moment.
 */
package de.lanteno.mediatool.endpoint;

import javafx.beans.property.StringProperty;

class ProjectTitleVariable extends DeliveryFolderVariable<StringProperty> {

    final DeliverToEndpointDialogModel dialog;

    ProjectTitleVariable(DeliverToEndpointDialogModel dialog, String name, StringProperty value) {
        super(name, value);
        this.dialog = dialog;
    }

    @Override
    public String format(StringProperty projectTitle) {
        return projectTitle.get();
    }

}
