package de.lanteno.mediatool.dragdrop;

import de.lanteno.mediatool.dnd.DragGestureHandler;
import de.lanteno.mediatool.dnd.SyntheticDragRecognizer;
import de.lanteno.apple.frameworks.appkit.NSPasteboard;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSURL;
import de.lanteno.content.FsException;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.process.Platform;
import de.lanteno.swing2.SwingApplication;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link TransferHandler} that enables drag export for file lists.
 */
public abstract class ExportTransferHandler extends TransferHandler implements Serializable {

	public static final Logger logger = LoggerFactory.getLogger(ExportTransferHandler.class);

	protected final SwingApplication application;
	protected final IndexControl indexControl;
	protected final CustomConfigLoader configLoader;
	protected final MediaMetadataCache metadataCache;
	protected final DescriptiveMetadataStore metadataStore;

	/** Drag recognizer. */
	private SyntheticDragRecognizer	dragRecognizer	= null;

	protected ExportTransferHandler(SwingApplication application, IndexControl indexControl,
			CustomConfigLoader configLoader, MediaMetadataCache metadataCache,
			DescriptiveMetadataStore metadataStore) {
		this.application = application;
		this.indexControl = indexControl;
		this.configLoader = configLoader;
		this.metadataCache = metadataCache;
		this.metadataStore = metadataStore;
	}

	/**
	 * Replaces Swing's built-in drag start with a custom recognizer and drag image.
	 */
	@Override
	public void exportAsDrag(JComponent component, InputEvent e, int action) {
		int allowedActions = getSourceActions(component);
		// Anything but a mouse event, an unknown action, or an action outside the source actions
		// becomes NONE. LINK always ends here because only COPY_OR_MOVE is offered.
		if (!(e instanceof MouseEvent)
						|| (action != MOVE && action != COPY && action != LINK) || ((allowedActions & action) == 0)) {
			action = NONE;
		}

		// If no action is to be performed, let DnD clean up.
		if ((action == NONE) || GraphicsEnvironment.isHeadless()) {

			// Reporting NONE still lets subclasses run their end-of-export cleanup.
			exportDone(component, (Transferable) null, NONE);

			return;
		}

		// Created on first drag and reused for every later drag from this handler.
		if (dragRecognizer == null) {
			dragRecognizer = new SyntheticDragRecognizer(new DragGestureHandler(this));
		}

		dragRecognizer.fireGesture(component, (MouseEvent) e, allowedActions, action);
	}

	/**
	 * Get source actions. We can copy or move.
	 * 
	 * @param c
	 *          that is the source
	 * @return copy or move
	 */
	@Override
	public int getSourceActions(JComponent c) {
		// Restricts both drag and clipboard export to copy and move.
		return COPY_OR_MOVE;
	}

	/**
	 * Puts all supported types on the clip board to be able to paste the item.
	 */
	@Override
	public void exportToClipboard(JComponent component, Clipboard clip, int action) {
		// Only copy and move reach the clipboard; everything else falls through to the NONE report
		// at the end.
		if ((action == COPY || action == MOVE) && (getSourceActions(component) & action) != 0) {
			Transferable t = createTransferable(component);
			if (t != null) {
				try {
					// On macOS, file lists go to the native general pasteboard instead of the
					// Clipboard passed in. Other flavours and systems use the given clipboard.
					if (Platform.isMac() && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// NSPasteboard can handle NSArray with NSString or NSURL elements,
						// but not javaFileListFlavor, so we have to convert the list of
						// files.
						
						@SuppressWarnings("unchecked")
						List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
						// The pool scopes the native objects created below and is drained once
						// they have been written.
						NSAutoreleasePool pool = NSAutoreleasePool.create();
						NSObject[] objects = new NSObject[fileList.size()];
						int index = 0;
						for (File file : fileList) {
							// Canonical paths can fail with IOException, which surfaces as
							// FsException.
							objects[index++] = NSURL.fileURLWithPath(file.getCanonicalPath());
						}
						NSPasteboard nsPasteboard = NSPasteboard.generalPasteboard();
						// Clearing first makes the written URLs replace the pasteboard's previous
						// contents.
						nsPasteboard.clearContents();
						nsPasteboard.writeObjects(NSArray.create(objects));
						pool.drain();
					} else {
						clip.setContents(t, null);
					}
					cutContents = action == MOVE ? clip.getContents(null) : null;
					exportDone(component, t, action);
					return;
				} catch (IllegalStateException ise) {
					// Clipboard.setContents throws IllegalStateException when the clipboard is
					// unavailable. The export is reported as NONE before rethrowing.
					exportDone(component, t, NONE);
					throw ise;
				} catch (UnsupportedFlavorException e) {
					// this shouldn't happen because we've just queried the data flavor
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new FsException(e);
				}
			}
		}

		// Reached for unsupported actions or when no transferable could be created.
		exportDone(component, null, NONE);
	}

	/** The clipboard's contents after this handler's last cut (the clipboard wraps what it is
	 * given): a paste of them moves instead of copying. */
	private Transferable cutContents;

	/** Whether pasted contents are what this handler last cut. */
	protected boolean isCut(Transferable contents) {
		return contents != null && contents == cutContents;
	}

	/** Opened to the package: the gesture handler asks it what a drag carries. */
	@Override
	public Transferable createTransferable(JComponent c) {
		return super.createTransferable(c);
	}

	/** Opened to the package: the gesture handler reports the drop result through it. */
	@Override
	public void exportDone(JComponent source, Transferable data, int action) {
		super.exportDone(source, data, action);
	}
}
