/*
 * Action that asks for pre-analysis settings in a modal dialog and then starts an analysis of the
 * current selection. Each run builds a fresh dialog request from the factory; a null result ends
 * the action, otherwise the chosen settings, a thumbnail size scaled to the window and fixed
 * preview defaults are combined into the options handed to the analysis service.
 */
package de.lanteno.mediatool.preanalysis.dialog;

import de.lanteno.framework.actions.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.framework.actions.MediaSelection;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.components.analysis.AnalysisOptions;
import de.lanteno.media.components.metadata.preanalyze.PreAnalyzeService;
import de.lanteno.mediatool.PreanalysisSettingsPanel;
import de.lanteno.mediatool.PreviewDefaults;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.model.SelectionConverter;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.WindowHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class PreanalyzeAction extends BaseAction<ViewItem> {

	private PreanalyzeRequestFactory requestFactory;
	private final PreAnalyzeService analyzer;

	@Inject
	public PreanalyzeAction(final ActionDataSource<ViewItem> dataSource, final SwingApplication registry,
			final PreanalyzeRequestFactory requestFactory, final PreAnalyzeService analyzer) {

		// The label is the localized pre-analyze text run through the ellipsis format string.
		super(
				Resources.formatText("Actions.Ellipsify", Resources.getString("Browser.Actions.PreAnalyze")),
				dataSource,
				registry);
		this.requestFactory = requestFactory;
		this.analyzer = analyzer;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		final Window window = EventWindows.getWindow(e);

		// Waits until the dialog closes; the result is cast to the settings panel that the dialog
		// returns as its content.
		PreanalysisSettingsPanel settings = (PreanalysisSettingsPanel) requestFactory.newRequest().setWindow(window)
				.showAndWait().getResult();

		if (settings == null) {
			return;
		}

		MediaSelection selection = SelectionConverter.toMediaSelection(selection());

		// Example: a scale factor of 1.5 gives 768 by 768 thumbnails, since 512 times 1.5 is
		// rounded.
		float f = (float)WindowHelper.getScaleFactor(window);

		// thumbnail size scaled by the window's scale factor
		ImageSizes ps = ImageSizes.of(
				Math.round(512f * f),
				Math.round(512f * f));
		
		AnalysisOptions o = AnalysisOptions.builder()
				.analysisTypes(
						settings.getAnalysisTypes()
						)
				.thumbnailCount(
						settings.getThumbnailCount()
						)
				.thumbnailSize(
						ps
						)
				.mode(
						settings.getMode()
						)
				.previewFormat(
						PreviewDefaults.PREVIEW_FORMAT
						)
				.previewSize(
						ImageSizes.of(PreviewDefaults.PREVIEW_WIDTH, PreviewDefaults.PREVIEW_HEIGHT)
						)
				.build();

		// Hands the converted selection and the built options to the service.
		analyzer.startAnalysis(selection, o);

	}

}
