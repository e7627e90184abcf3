/*
 * Merges repaint requests for the slider into one dirty rectangle and paints it with
 * paintImmediately. On the event dispatch thread it paints directly; from other threads it queues
 * a single run.
 */
package de.lanteno.mediatool.controls;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

class RepaintScheduler implements Runnable {
	private Rectangle dirtyRegion;
	final TimelineSlider slider;

	RepaintScheduler( TimelineSlider slider ) {
		this.slider = slider;
	}

	synchronized final void addDirty( Rectangle r ) {
		// Only the first request after a flush triggers painting. Later requests widen the pending
		// rectangle until run paints it and clears it.
		if ( dirtyRegion == null ) {
			dirtyRegion = r;
			flush();
		} else {
			dirtyRegion = dirtyRegion.union( r );
		}
	}

	private void flush() {
		if ( SwingUtilities.isEventDispatchThread() ) {
			slider.paintImmediately( dirtyRegion );
			dirtyRegion = null;
		} else {
			SwingUtilities.invokeLater( this );
		}
	}

	@Override
	public synchronized void run() {
		slider.paintImmediately( dirtyRegion );
		dirtyRegion = null;
	}
}
