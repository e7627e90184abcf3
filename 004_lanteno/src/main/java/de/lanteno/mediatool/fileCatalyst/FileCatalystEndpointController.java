/*
 * Carries FileCatalyst endpoint options between the editable model and the transfer settings.
 * fillSettings packs the model's current values into one FileCatalystSettings object, nesting the
 * four congestion values in a CongestionSettings, and stores it under the key
 * "fileCatalystEndpointSettings". applySettings reads that object back from the context under the
 * same key and copies each value into the model's properties. Both methods must agree on the key
 * and on which values travel, or a round trip loses or misplaces a setting.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.transfer.filecatalyst.FileCatalystSettings;
import de.lanteno.media.components.transfer.filecatalyst.FileCatalystSettingsBuilder;
import de.lanteno.media.components.transfer.filecatalyst.CongestionSettings;
import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.TransferContext;
import de.lanteno.mediatool.delivery.SettingsController;

import java.util.Map;

import javax.inject.Inject;

public class FileCatalystEndpointController extends SettingsController<FileCatalystEndpointModel> {

	@Inject
	public FileCatalystEndpointController(ComponentEnvironment componentEnvironment, TransferContext context) {
		super(componentEnvironment, context, new FileCatalystEndpointModel());
	}

	@Override
	protected void fillSettings(Map<String, Object> settings) {
		settings.put("fileCatalystEndpointSettings", FileCatalystSettingsBuilder.builder()
				.protocol(model.getProtocol())
				.congestionControl(model.isEnableCongestionControl())
				.congestionSettings(new CongestionSettings(model.getCongestionStrategy(), model.getStartRateMode(), model.getBandwidthLimit(), model.getAggressiveness()))
				.autoResume(model.isAutoResume())
				.verifyFileIntegrity(model.isVerifyFileIntegrity())
				.fileIntegrityMode(model.getFileIntegrityMode())
				.fileModificationTimestamp(model.isFileModificationTimestamp())
				.filePermissions(model.isFilePermissions())
				.transferWithTemporaryName(model.isTransferWithTemporaryName())
				.temporaryNameMode(model.getTemporaryNameMode())
				.temporaryNameLength(model.getTemporaryNameLength())
				.build());
	}

	@Override
	protected void applySettings(FileCatalystEndpointModel model, TransferContext context) {
		super.applySettings(model, context);
		// Precondition: the context properties must hold a FileCatalystSettings under this key,
		// with a non-null congestion part. An absent entry makes the next line throw a
		// NullPointerException, and a value of another type fails the cast.
		FileCatalystSettings settings = (FileCatalystSettings) context.getProperties().get("fileCatalystEndpointSettings");
		model.protocolProperty().setValue(settings.getProtocol());
		model.enableCongestionControlProperty().setValue(settings.isCongestionControlEnabled());
		CongestionSettings css = settings.getCongestionSettings();
		model.congestionStrategyProperty().setValue(css.getStrategy());
		// Setting the start rate mode also fires the model's listener, so specifyRate is
		// recomputed here and is not copied itself.
		model.startRateModeProperty().setValue(css.getStartRateMode());
		model.bandwidthLimitProperty().setValue(css.getBandwidthLimit());
		model.aggressivenessProperty().setValue(css.getAggressiveness());
		model.autoResumeProperty().setValue(settings.isAutoResume());
		model.verifyFileIntegrityProperty().setValue(settings.isVerifyFileIntegrity());
		model.fileIntegrityModeProperty().setValue(settings.getFileIntegrityMode());
		model.fileModificationTimestampProperty().setValue(settings.isFileModificationTimestamp());
		model.filePermissionsProperty().setValue(settings.isFilePermissions());
		model.transferWithTemporaryNameProperty().setValue(settings.isTransferWithTemporaryName());
		model.temporaryNameModeProperty().setValue(settings.getTemporaryNameMode());
		model.temporaryNameLengthProperty().setValue(settings.getTemporaryNameLength());
	}
}
