/*
 * Fluent builder for the export dialog: it hands ExportDialogModel and FcpXmlExportDialog to
 * ComponentProvider, gets the IndexControl and CustomConfigLoader from its creator, and collects
 * the remaining values through setters that each return this, so calls chain as in
 * ExportFcpXmlAction before create().showForResult().
 */
package de.lanteno.mediatool.export;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.ArrayList;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;

public class ExportRequest extends ComponentProvider<ExportDialogModel, FcpXmlExportDialog> {

	@InjectedField
	private final IndexControl library;
	@InjectedField
	private final CustomConfigLoader settings;
	@InjectedField
	private ArrayList<RegularFile> items;
	@InjectedField
	private boolean sendTo;
	@InjectedField
	private SimpleBooleanProperty openAfterExport;
	@InjectedField
	private Window owner;
	@InjectedField
	private SwingApplication errorHandler;

	public ExportRequest(IndexControl library, CustomConfigLoader settings) {
		super(ExportDialogModel.class, FcpXmlExportDialog.class);
		this.library = library;
		this.settings = settings;
	}

	public ExportRequest setItems(ArrayList<RegularFile> items) {
		this.items = items;
		return this;
	}

	public ExportRequest setSendTo(boolean sendTo) {
		this.sendTo = sendTo;
		return this;
	}

	public ExportRequest setOpenAfterExport(@Nonnull SimpleBooleanProperty openAfterExport) {
		this.openAfterExport = openAfterExport;
		return this;
	}

	public ExportRequest setOwner(Window owner) {
		this.owner = owner;
		return this;
	}

	public ExportRequest setErrorHandler(SwingApplication errorHandler) {
		this.errorHandler = errorHandler;
		return this;
	}
}
