/*
 * Carries the FileCatalyst transfer settings between the settings model and the endpoint.
 * addExtraParams packs the model's fields into one FileCatalystTransferSettings object stored
 * under a single option key. readFrom first lets UrlBinding restore the common connection fields,
 * then unpacks that object back into the model's properties one by one. The nested
 * congestion-control object is built from, and split back into, four separate model fields.
 */
package de.lanteno.mediatool.fileCatalyst;

import de.lanteno.media.components.filecatalyst.FileCatalystCongestionControl;
import de.lanteno.media.components.filecatalyst.FileCatalystTransferSettings;
import de.lanteno.media.components.filecatalyst.FileCatalystTransferSettingsBuilder;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import java.util.Map;

import javax.inject.Inject;

/**
 * Maps the FileCatalystSettingsModel to and from the endpoint option
 * "fileCatalystEndpointSettings". addExtraParams and readFrom must stay symmetric: every
 * field written there has to be read back here.
 */
public class FileCatalystSettingsController extends UrlBinding<FileCatalystSettingsModel> {

    @Inject
    public FileCatalystSettingsController(Protocol provider,
                                          Endpoint config) {
        // A fresh model carries the defaults from FileCatalystSettingsModel until readFrom
        // overwrites them from an existing endpoint.
        super(provider, config, new FileCatalystSettingsModel());
    }

    @Override
    protected void addExtraParams(Map<String, Object> options) {
        // All fields are written even when congestion control, integrity checking or temporary
        // names are switched off, so the values survive a round trip. The parallel stream count is
        // stored as the rate policy, and readFrom maps it back the same way.
        options.put("fileCatalystEndpointSettings",
                    FileCatalystTransferSettingsBuilder.create()
                                                       .withMode(config.getProtocol())
                                                       .withCongestionControlEnabled(config.isEnableCongestionControl())
                                                       .withCongestionControl(new FileCatalystCongestionControl(config.getStrategy(),
                                                                                                                config.getStartRateMode(),
                                                                                                                config.getStartRate(),
                                                                                                                config.getAggressiveness()))
                                                       .withAutoResume(config.isAutoResumes())
                                                       .withVerifyIntegrity(config.isVerifyIntegrity())
                                                       .withVerifyMode(config.getFileIntegrityMode())
                                                       .withMaintainLastModified(config.isModificationTimestamp())
                                                       .withMaintainPermissions(config.isFilePermissions())
                                                       .withTransferWithTempName(config.isTransferWithTemporaryName())
                                                       .withTempNamePosition(config.getTemporaryNameMode())
                                                       .withRatePolicy(config.getParallelStreams())
                                                       .build());
    }

    @Override
    protected void readFrom(FileCatalystSettingsModel config,
                                 Endpoint endpoint) {
        // The superclass fills the inherited connection fields first; only the FileCatalyst part
        // is handled below.
        super.readFrom(config, endpoint);

        // The option must be present and hold a FileCatalystTransferSettings; a missing entry
        // gives null and the next line throws NullPointerException.
        FileCatalystTransferSettings settings = (FileCatalystTransferSettings) endpoint.getOptions().get("fileCatalystEndpointSettings");
        config.protocolProperty().setValue(settings.getMode());
        config.enableCongestionControlProperty().setValue(settings.isCongestionControlEnabled());

        // Every congestion value is restored, including the start rate when the mode is not
        // SPECIFY. That keeps a previously entered rate around if the user switches back.
        FileCatalystCongestionControl congestionControl = settings.getCongestionControl();
        config.strategyProperty().setValue(congestionControl.getAlgorithm());
        // Setting the start rate mode fires the model's listener, which updates rateSpecified and
        // with it the visibility of the rate spinner.
        config.startRateModeProperty().setValue(congestionControl.getStartRateMode());
        config.startRateProperty().setValue(congestionControl.getStartRate());
        config.aggressivenessProperty().setValue(congestionControl.getAggression());

        config.autoResumesProperty().setValue(settings.isAutoResume());
        config.verifyIntegrityProperty().setValue(settings.isVerifyIntegrity());
        config.fileIntegrityModeProperty().setValue(settings.getVerifyMode());
        config.modificationTimestampProperty().setValue(settings.isMaintainLastModified());
        config.filePermissionsProperty().setValue(settings.isMaintainPermissions());
        config.transferWithTemporaryNameProperty().setValue(settings.isTransferWithTempName());
        config.temporaryNameModeProperty().setValue(settings.getTempNamePosition());
        // The rate policy goes back into parallelStreams, mirroring withRatePolicy in
        // addExtraParams.
        config.parallelStreamsProperty().setValue(settings.getRatePolicy());
    }
}
