/*
 * Progress dialog for the update feed check. Its cancel action cancels the given future with
 * interruption, then runs the base cancel handling.
 */
package de.lanteno.mediatool.update;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

class RssFeedProgressDialog extends DownloadProgressDialog {

	final CompletableFuture future;
	final UpdateChecker owner;

	RssFeedProgressDialog(UpdateChecker owner, Window parent, String keyBase, CompletableFuture future) {
		super(parent, keyBase);
		this.owner = owner;
		this.future = future;
	}

	@Override
	protected void onCancel() {
		UpdateChecker.logger.debug("Cancelling RSS feed download");

		future.cancel(true);
		super.onCancel();
	}
}
