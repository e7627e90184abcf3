/*
 * Stand-in for com.apple.eawt.FullScreenListener (macOS's Java 8 application API, which no package
 * registry serves): the four notifications of a window going into and out of macOS full screen.
 */
package com.apple.eawt;

public interface FullScreenListener extends AppEventListener {
    void windowEnteringFullScreen(AppEvent.FullScreenEvent event);

    void windowEnteredFullScreen(AppEvent.FullScreenEvent event);

    void windowExitingFullScreen(AppEvent.FullScreenEvent event);

    void windowExitedFullScreen(AppEvent.FullScreenEvent event);
}
