/*
 * Copy listener that, when the transfer of source to target finishes, copies source's metadata
 * onto target through the owner's metadata service and then hands target to the owner's
 * addMetadata.
 */
package de.lanteno.media.components.index;

import java.util.Collections;

import de.lanteno.content.ByteSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.CopyJob;
import de.lanteno.content.TransferAdapter;

class TransferListener2 extends TransferAdapter {

	final RegularFile source;
	final RegularFile target;
	final VolumeProviderService owner;

	TransferListener2(VolumeProviderService owner, RegularFile source, RegularFile target) {
		this.owner = owner;
		this.source = source;
		this.target = target;
	}

	/**
	 * Metadata is copied first, so addMetadata sees target after the copy. Failures are logged and
	 * not rethrown, so they do not reach whoever reports the finished transfer.
	 */
	@Override
	public void transferFinished(ByteSource resource, CopyJob transfer) {
		VolumeProviderService.LOG.debug("finished copying {} to {}", source, target);
		try {
			owner.metadataService.copyMetadata(source, target);
			owner.addMetadata(Collections.singleton(target));
		} catch (Exception e) {
			VolumeProviderService.LOG.error("Error finishing transfer " + source + " -> " + target, e);
		}
	}		
}
