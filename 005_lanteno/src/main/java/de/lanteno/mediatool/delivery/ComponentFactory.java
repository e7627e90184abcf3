/*
 * Chooses a binding and panel pair from the runtime type of an endpoint defaults object and
 * returns a builder preloaded with that object.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointDefaults;
import de.lanteno.media.components.endpoints.cloud.CloudEndpointDefaults;
import de.lanteno.media.components.endpoints.folder.FolderEndpointDefaults;
import de.lanteno.media.components.endpoints.server.ServerEndpointDefaults;
import de.lanteno.mediatool.delivery.cloud.CloudBinding;
import de.lanteno.mediatool.delivery.cloud.CloudPanel;
import de.lanteno.mediatool.delivery.folder.FolderBinding;
import de.lanteno.mediatool.delivery.folder.FolderPanel;
import de.lanteno.mediatool.delivery.server.ServerBinding;
import de.lanteno.mediatool.delivery.server.ServerPanel;

public class ComponentFactory {

    public ComponentBuilder createView(EndpointDefaults item) {
        ComponentBuilder component = null;

        // Checks run in the order server, cloud, folder, so an object that is an instance of more
        // than one of these types gets the first matching pair.
        if (item instanceof ServerEndpointDefaults) {
            component = new ComponentBuilder<>(ServerBinding.class, ServerPanel.class);
        } else if (item instanceof CloudEndpointDefaults) {
            component = new ComponentBuilder<>(CloudBinding.class, CloudPanel.class);
        } else if (item instanceof FolderEndpointDefaults) {
            component = new ComponentBuilder<>(FolderBinding.class, FolderPanel.class);
        }

        // Any other type, and null (instanceof is false for null), yields null instead of a
        // builder, so callers must check the result.
        if (null == component) {
            return null;
        }
        // setItem returns the same builder, so the caller receives the instance created above with
        // its item set.
        return component.setItem(item);
    }

}
