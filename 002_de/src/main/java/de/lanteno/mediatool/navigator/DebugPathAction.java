/*
 * Prompts for a tree path, stores it in the settings as the next default, resolves it to a
 * location inside a registered volume, and hands that location to the navigator's debug logging.
 * In the path, the first segment picks the panel section, the second picks a volume id within that
 * section, and the remaining segments give the path inside the volume.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.content.FsPath;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class DebugPathAction extends AbstractAction {
    final NavigatorPanel2 navigator;

    DebugPathAction(NavigatorPanel2 navigator, String label) {
        super(label);
        this.navigator = navigator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The last entered path is kept under this key, so the dialog reopens with it filled in.
        String defaultValue = navigator.preferences.getSettings().getString("navigator.debug.path");
        String input = JOptionPane.showInputDialog(SwingEvents.findWindow(e), "Input tree path", defaultValue);
        // Null means the dialog was cancelled, so nothing is stored or looked up.
        if (input == null) {
            return;
        }

        navigator.preferences.getSettings().putString("navigator.debug.path", input);

        Object object = findNodeByPath(input);
        if (object == null) {
            navigator.log.error("Could not find object for path {}", input);
            return;
        }
        if (!(object instanceof ProviderPath)) {
            navigator.log.error("No debug info available for {}", object);
            return;
        }

        ProviderPath path = (ProviderPath) object;
        navigator.logDebugInfo(path);
    }

    /**
     * Segments s, v, a, b resolve to the first volume whose group name equals the upper-cased
     * section s and whose id is v, paired with the subpath a, b. Null is returned for fewer than
     * two segments, for the activity section, or when no volume matches. A first segment that is
     * no PanelType name makes valueOf throw IllegalArgumentException.
     */
    private Object findNodeByPath(String path) {
        FsPath r = FsPath.of(path);
        if (r.size() < 2) {
            return null;
        }
        Iterator<String> iterator = r.iterator();
        PanelType section = PanelType.valueOf(iterator.next().toUpperCase());
        if (section == PanelType.ACTIVITY) {
            return null;
        }
        String volumeName = iterator.next();
        List<VolumeProvider> volumes = navigator.volumeRegistry.findVolumes(volume ->
            volume.getGroup().name().equals(section.name()) && volume.getId().equals(volumeName));
        if (volumes.isEmpty()) {
            return null;
        }
        // When several volumes match, the registry's first one is used.
        VolumeProvider provider = volumes.get(0);
        return new ProviderPath(provider, r.subpath(2, r.size()));
    }

}
