/*
 * Modal dialog, with a cancel button only, whose content is built from a ProgressDialog owner and
 * written back into it: it stores its container and label in the owner and places the owner's
 * spinner or progress bar. The time buildContent starts is the reference for a 2000 ms delay. If
 * that delay has not passed and progress is determinate, a one-shot Swing timer later swaps the
 * spinner for the bar. Cancelling sets the owner's cancelled flag, notifies its cancel listener,
 * then closes the dialog.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;

import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog showing the text of a {@link ProgressDialog} together with a spinner or a progress bar. Unless the progress is indeterminate,
 * the spinner is replaced by the progress bar once an initial delay has passed.
 */
class ProgressDialog2 extends ButtonDialog<Void>
{
	/**
	 * Shared state lives here: the text, the indeterminate flag, the spinner, the progress bar,
	 * the cancel listener and the cancelled flag.
	 */
	final ProgressDialog owner;

	private long startTime;

	ProgressDialog2(ProgressDialog owner_, Window window, String title)
	{
		super(window, title, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.CANCEL_BUTTON);

		this.owner = owner_;

		// The window's close control does nothing, so the cancel button is what ends the dialog
		// from the user's side.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	@Override
	protected void buildContent(Container container)
	{
		startTime = System.currentTimeMillis();

		container.setLayout(new MigLayout(new LC().debug(0).minWidth("" + DpiScaler.scale(300)).minHeight("" + DpiScaler.scale(60)).fill(), new AC().align("center")));
		owner.container = container;

		getRootPane().putClientProperty("Window.style", "small");

		owner.label = new JLabel(owner.text);
		container.add(owner.label, new CC().wrap().alignY("top"));

		boolean withinDelay = isWithinDelay();

		if (owner.indeterminate || withinDelay)
		{
			container.add(owner.spinner, new CC().alignX("center").alignY("center"));
		}
		else
		{
			container.add(owner.progressBar, new CC().growX().alignY("center"));
		}

		if (!owner.indeterminate && withinDelay)
		{
			// Switch to the determinate progress bar once the delay has passed
			Timer timer = new Timer((int) (startTime + 2000 - System.currentTimeMillis()), e ->
			{
				// If the dialog was already closed when the timer fires, the swap is skipped.
				if (isVisible())
				{
					owner.logger.debug("switching to determinate progress bar after delay");
					container.remove(owner.spinner);
					container.add(owner.progressBar, new CC().growX().alignY("center"));
					container.validate();
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
	}

	private boolean isWithinDelay()
	{
		return System.currentTimeMillis() < startTime + 2000;
	}

	@Override
	protected void onCancel()
	{
		// A second cancel throws IllegalStateException, so the listener is notified at most once.
		Preconditions.checkState(!owner.cancelled, "already canceled");
		owner.cancelled = true;
		if (owner.cancelListener != null)
			owner.cancelListener.canceled();
		cancel();
	}

}
