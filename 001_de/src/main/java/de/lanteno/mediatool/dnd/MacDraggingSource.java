/*
 * Serves as the AppKit dragging source for a native drag session, offering copy, move and link,
 * not ignoring modifier keys, and logging each session callback. Its only state is the image
 * components provider block, which it releases when the session ends.
 */
package de.lanteno.mediatool.dnd;

import de.lanteno.apple.frameworks.jni.appkit.NSDragOperation;
import de.lanteno.apple.frameworks.jni.appkit.NSDraggingContext;
import de.lanteno.apple.frameworks.jni.appkit.NSDraggingItem;
import de.lanteno.apple.frameworks.jni.appkit.NSDraggingSession;
import de.lanteno.apple.frameworks.jni.appkit.NSDraggingSource;
import de.lanteno.apple.frameworks.jni.foundation.NSPoint;
import de.lanteno.jni.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dragging source that releases the image components provider block when the
 * dragging session ends.
 */
public class MacDraggingSource implements NSDraggingSource {
	private final Block<NSDraggingItem.ImageComponentsProvider> imageProvider;

	public MacDraggingSource(Block<NSDraggingItem.ImageComponentsProvider> imageProvider) {
		this.imageProvider = imageProvider;
	}

	@Override
	public long draggingSession_sourceOperationMaskForDraggingContext(NSDraggingSession nsDraggingSession, NSDraggingContext nsDraggingContext) {
		logger.debug("draggingSession_sourceOperationMaskForDraggingContext");
		// Copy, move and link are allowed in every dragging context.
		return NSDragOperation.copyOperation | NSDragOperation.moveOperation | NSDragOperation.linkOperation;
	}

	private static Logger logger = LoggerFactory.getLogger(MacDraggingSource.class);

	@Override
	public void draggingSession_endedAtPoint_operation(NSDraggingSession nsDraggingSession, NSPoint screenPoint, long op) {
		if (logger.isDebugEnabled()) {
			logger.debug("draggingSession_sourceOperationMaskForDraggingContext: screenPoint: {}, operation: {}", screenPoint, op);
		}

		// The block is released once at session end and is not used again afterwards; a null
		// provider is skipped.
		if (imageProvider != null) {
			imageProvider.release();
		}
	}

	@Override
	public void draggingSession_movedToPoint(NSDraggingSession nsDraggingSession, NSPoint nsPoint) {
		if (logger.isDebugEnabled()) {
			logger.debug("draggingSession_movedToPoint: {}", nsPoint);
		}
	}

	@Override
	public void draggingSession_willBeginAtPoint(NSDraggingSession nsDraggingSession, NSPoint nsPoint) {
		if (logger.isDebugEnabled()) {
			logger.debug("draggingSession_willBeginAtPoint: {}", nsPoint);
		}
	}

	@Override
	public boolean ignoreModifierKeysForDraggingSession(NSDraggingSession nsDraggingSession) {
		logger.debug("ignoreModifierKeysForDraggingSession");
		return false;
	}
}
