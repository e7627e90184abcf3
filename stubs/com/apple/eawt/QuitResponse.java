/*
 * Stand-in for com.apple.eawt.QuitResponse (macOS's Java 8 application API, which no package
 * registry serves): the answer to one quit request, handed on to java.awt.Desktop's response.
 */
package com.apple.eawt;

public class QuitResponse {

    private final java.awt.desktop.QuitResponse response;

    QuitResponse(java.awt.desktop.QuitResponse response) {
        this.response = response;
    }

    public void performQuit() {
        response.performQuit();
    }

    public void cancelQuit() {
        response.cancelQuit();
    }
}
