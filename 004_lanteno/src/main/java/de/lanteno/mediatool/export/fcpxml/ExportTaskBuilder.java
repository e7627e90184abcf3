/*
 * Collects everything the export settings dialog needs through chained setters, and passes the
 * dialog model and dialog classes to DialogBuilder. Each setter stores one @BuilderProperty field
 * and returns this, so ExportAction can configure the builder in a single expression before build
 * and showAndWait. The two services are fixed at construction, while the selection, flags, parent
 * window and error context come from the setters.
 */
package de.lanteno.mediatool.export.fcpxml;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.content.RegularFile;
import de.lanteno.ui.BuilderProperty;
import de.lanteno.ui.DialogBuilder;

import java.awt.Window;
import java.util.ArrayList;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;

/**
 * Builder and container for the export settings editor.
 */
public class ExportTaskBuilder extends DialogBuilder<ExportDialogModel, ExportFcpXmlDialog> {

	//
	// members
	//
	@BuilderProperty
	private final IndexControl mediaManager;

	@BuilderProperty
	private final CustomConfigLoader mediaStore;

	@BuilderProperty
	private ArrayList<RegularFile> selection;

	@BuilderProperty
	private boolean openAfterExport;

	/**
	 * Must be the instance ExportAction keeps, because the caller reads its value after the dialog
	 * closes to decide whether to open the exported file.
	 */
	@BuilderProperty
	private SimpleBooleanProperty openAfterExportProperty;

	@BuilderProperty
	private Window parentWindow;

	@BuilderProperty
	private SwingApplication errorContext;

	public ExportTaskBuilder(IndexControl mediaManager, CustomConfigLoader mediaStore) {
		super(ExportDialogModel.class, ExportFcpXmlDialog.class);
		this.mediaManager = mediaManager;
		this.mediaStore = mediaStore;
	}

	public ExportTaskBuilder setSelection(ArrayList<RegularFile> selection) {
		this.selection = selection;
		return this;
	}

	public ExportTaskBuilder setOpenAfterExport(boolean openAfterExport) {
		this.openAfterExport = openAfterExport;
		return this;
	}

	public ExportTaskBuilder setOpenAfterExportProperty(@Nonnull SimpleBooleanProperty openAfterExportProperty) {
		this.openAfterExportProperty = openAfterExportProperty;
		return this;
	}

	public ExportTaskBuilder setParentWindow(Window parentWindow) {
		this.parentWindow = parentWindow;
		return this;
	}

	public ExportTaskBuilder setErrorContext(SwingApplication errorContext) {
		this.errorContext = errorContext;
		return this;
	}
}
