package de.lanteno.mediatool;

import de.lanteno.content.RegularFile;
import de.lanteno.core.feature.AppStore;
import de.lanteno.inject.Container2;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.PlayerDialog;
import de.lanteno.mediatool.services.OpenWithTaskFactory;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's {@link PlayerLauncher}, bound by the services module. Keeps one open player window a
 * file; the player is made by the open-with task factory, as for every other player of a file.
 */
public class DefaultPlayerLauncher implements PlayerLauncher {

    private static final Logger log = LoggerFactory.getLogger(DefaultPlayerLauncher.class);

    private final Map<RegularFile, PlayerDialog> openDialogs = new HashMap<>();

    @Override
    public void openSettingsDialog(Window parent, RegularFile file, SwingApplication application, PlaybackWindowState state) {
        PlayerDialog cached = openDialogs.get(file);
        if (cached != null && !state.isLocked()) {
            log.debug("bringing player dialog for {} to front", file);
            cached.toFront();
            cached.requestFocus();
            seek(cached.getContext(), state);
            return;
        }
        Container2 injector = application.getInjector();
        PlaybackController player = injector.getInstance(OpenWithTaskFactory.class).createOpenWithTask(file);
        PlayerDialog dialog = new PlayerDialog(parent, player, application,
                injector.getInstance(PlaybackChecker.class), injector.getInstance(AppStore.class));
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                openDialogs.remove(file, dialog);
            }
        });
        openDialogs.put(file, dialog);
        if (state.getSize() != null) {
            dialog.setSize(state.getSize());
        }
        if (state.getLocation() != null) {
            dialog.setLocation(state.getLocation());
        }
        dialog.setVisible(true);
        seek(player, state);
        player.play();
    }

    private static void seek(PlaybackController player, PlaybackWindowState state) {
        if (state.getPosition() != PlaybackWindowState.NO_POSITION) {
            player.seek(TimeValue.fromSeconds(state.getPosition() / 1000.0));
        }
    }
}
