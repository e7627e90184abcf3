package de.lanteno.swing.autocomplete;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;

import de.lanteno.swing.listener.DocumentAdapter;

/**
 * A document listener that restarts a timer on every insert, remove or change
 * event and calls {@link #onTimeout()} once the timer fires without further
 * document changes in between.
 * 
 */
public abstract class DebouncedDocumentListener extends DocumentAdapter {

	/**
	 * Package-visible so TimerActionListener can stop it. It is created on the first document
	 * event.
	 */
	Timer timer;

	private int delay;

	/**
	 * Constructor
	 *
	 * @param delay
	 *            the number of milliseconds to wait after the last document
	 *            change event
	 */
	public DebouncedDocumentListener(int delay) {
		this.delay = delay;
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		restartTimer(event);
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		restartTimer(event);
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		restartTimer(event);
	}

	private void restartTimer(DocumentEvent event) {
		// restart() also starts a stopped timer, so every edit pushes the callback back by the
		// full delay. For example, with a delay of 300 and edits at 0 and 200 ms, onTimeout fires
		// once at 500 ms.
		getTimer().restart();
	}

	/**
	 * This method is called once the timer times out. This indicates that a
	 * document change event has been detected and the client's document change
	 * processing can begin.
	 */
	protected abstract void onTimeout();

	private Timer getTimer() {
		if (timer == null) {
			// There is one timer per listener, and its delay is fixed when it is created.
			timer = new Timer(delay, new TimerActionListener(this));
		}
		return timer;
	}

}
