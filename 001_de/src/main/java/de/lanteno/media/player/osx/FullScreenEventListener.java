/*
 * Logs each of the four macOS full-screen transitions reported to it through the com.apple.eawt
 * full-screen listener. When the window starts leaving full screen, it also tells the
 * CGLVideoComponent to leave full-screen mode before the exit has finished.
 */
package de.lanteno.media.player.osx;

import com.apple.eawt.AppEvent;
import com.apple.eawt.FullScreenListener;

class FullScreenEventListener implements FullScreenListener {
    final CGLVideoComponent component;

    FullScreenEventListener(CGLVideoComponent component) {
        this.component = component;
    }

    @Override
    public void windowEnteringFullScreen(AppEvent.FullScreenEvent fullScreenEvent) {
        CGLVideoComponent.log.debug("MainWindowFullScreenListener.windowEnteringFullScreen: {}", fullScreenEvent);
    }

    @Override
    public void windowEnteredFullScreen(AppEvent.FullScreenEvent fullScreenEvent) {
        CGLVideoComponent.log.debug("MainWindowFullScreenListener.windowEnteredFullScreen: {}", fullScreenEvent);
    }

    @Override
    public void windowExitingFullScreen(AppEvent.FullScreenEvent fullScreenEvent) {
        CGLVideoComponent.log.debug("MainWindowFullScreenListener.windowExitingFullScreen: {}", fullScreenEvent);
        // Only the exiting notification acts on the component; the other three callbacks do
        // nothing but log the event.
        component.exitFullScreen();
    }

    @Override
    public void windowExitedFullScreen(AppEvent.FullScreenEvent fullScreenEvent) {
        CGLVideoComponent.log.debug("MainWindowFullScreenListener.windowExitedFullScreen: {}", fullScreenEvent);
    }

}
