/*
 * Picks a controller and view class pair from the runtime type of a Protocol, and returns an
 * ItemPresenter that already holds that protocol. The types are tested in a fixed order, so a
 * protocol that is an instance of two listed types gets the pair of the first match. A protocol of
 * none of these types gives null instead of a presenter.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.aspera.AsperaProtocol;
import de.lanteno.media.components.filecatalyst.FileCatalystProtocol;
import de.lanteno.media.components.endpoint.filesystem.FileSystemProtocol;
import de.lanteno.media.components.frameio.endpoint.FrameIoProvider;
import de.lanteno.media.components.ftp2.FtpPlugin;
import de.lanteno.media.components.sftp2.SftpPlugin;
import de.lanteno.mediatool.endpoint.editor.DefaultEndpointEditor;
import de.lanteno.mediatool.endpoint.editor.DefaultEndpointForm;
import de.lanteno.mediatool.fileCatalyst.FileCatalystSettingsController;
import de.lanteno.mediatool.fileCatalyst.FileCatalystSettingsForm;
import de.lanteno.mediatool.endpoint2.LocalFileEndpointController;
import de.lanteno.mediatool.endpoint2.LocalFileEndpointForm;
import de.lanteno.mediatool.endpoint3.EndpointController;
import de.lanteno.mediatool.endpoint3.EndpointView;
import de.lanteno.mediatool.profile.ProfileController;
import de.lanteno.mediatool.profile.ProfileView;
import de.lanteno.mediatool.account.AccountController;
import de.lanteno.mediatool.account.AccountView;

public class ItemViewFactory {

    /**
     * instanceof is false for null, so a null protocol also falls through every branch and returns
     * null. Callers must check the result before chaining setDelivery.
     */
    public ItemPresenter createPresenter(Protocol protocol) {

        ItemPresenter p = null;

        if (protocol instanceof FtpPlugin) {
            p = new ItemPresenter<>(ProfileController.class, ProfileView.class);
        } else if (protocol instanceof SftpPlugin) {
            p = new ItemPresenter<>(AccountController.class, AccountView.class);
        } else if (protocol instanceof FileCatalystProtocol) {
            p =  new ItemPresenter<>(FileCatalystSettingsController.class, FileCatalystSettingsForm.class);
        } else if (protocol instanceof FileSystemProtocol) {
            p =  new ItemPresenter<>(LocalFileEndpointController.class, LocalFileEndpointForm.class);
        } else if (protocol instanceof AsperaProtocol) {
            // Aspera has no dedicated editor and uses the default endpoint editor and form pair.
            p =  new ItemPresenter<>(DefaultEndpointEditor.class, DefaultEndpointForm.class);
        } else if (protocol instanceof FrameIoProvider) {
            p =  new ItemPresenter<>(EndpointController.class, EndpointView.class);
        }

        // No pair is registered for this protocol type, so there is nothing to set the item on.
        if (p == null) {
            return null;
        }

        return p.setItem(protocol);
    }

}
