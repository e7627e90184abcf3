/*
 * Hides the frame held in the reference; the caller must check that the reference is set, since a
 * null value fails here.
 */
package de.lanteno.inject;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

class HideFrame implements Runnable {
    final AtomicReference frameRef;

    HideFrame(AtomicReference frameRef) {
        this.frameRef = frameRef;
    }

    @Override
    public void run() {
        ((JFrame) frameRef.get()).setVisible(false);
    }
}
