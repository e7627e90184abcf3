/*
 * Extends the shared XML endpoint format with the FileCatalyst transfer settings kept in the
 * endpoint's options under "fileCatalystEndpointSettings". serialize appends, after the base
 * element's content, a child for the transfer mode, a congestion-control block, and elements for
 * resume, integrity, timestamp, permission, temporary-name and priority settings. deserialize
 * reads the same elements back, builds a FileCatalystTransferSettings and puts it into the options
 * of the endpoint the base class created. Both methods use the same tag constants, so changing a
 * tag changes the stored format and earlier documents no longer load.
 */
package de.lanteno.media.components.filecatalyst;

import de.lanteno.xml.ImportException;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.XmlEndpointSerializer;

import java.util.Map;

import org.jdom2.Element;

public class FileCatalystEndpointSerializer extends XmlEndpointSerializer {
    private static final String protocolTag = "protocol";
    private static final String congestionControlTag = "congestion-control";
    private static final String enabledTag = "enabled";
    private static final String strategyTag = "strategy";
    private static final String startRateModeTag = "start-rate-mode";
    private static final String specifiedStartRateTag = "specified-start-rate-in-kbps";
    private static final String aggressivenessTag = "aggressiveness";
    private static final String autoResumesTag = "auto-resumes";
    private static final String verifyFileIntegrityTag = "verify-file-integrity";
    private static final String fileIntegrityModeTag = "file-integrity-mode";
    private static final String keepFileModificationTimestampTag = "keep-file-modification-timestamp";
    private static final String keepFilePermissionsTag = "keep-file-permissions";
    private static final String transferWithTemporaryNameTag = "transfer-with-temporary-name";
    private static final String temporaryNameModeTag = "temporary-name-mode";
    private static final String taskPriorityTag = "task-priority";

    public FileCatalystEndpointSerializer(Protocol protocol, PasswordCipher passwordCipher) {
        super(protocol, passwordCipher);
    }

    @Override
    public Element serialize(Endpoint endpoint) {
        Element root = super.serialize(endpoint);

        // The settings entry must be present: if it is missing, fcefs is null and the next line
        // throws NullPointerException.
        FileCatalystTransferSettings fcefs = (FileCatalystTransferSettings) endpoint.getOptions().get("fileCatalystEndpointSettings");

        // Enum values are written with name() and read back with valueOf, so renaming an enum
        // constant stops saved elements from loading.
        root.addContent(new Element(protocolTag).setText(fcefs.getMode().name()));

        boolean useCongestionControl = fcefs.isCongestionControlEnabled();
        // The enabled flag is an attribute, while the other settings are children, for example
        // congestion-control enabled="true" containing strategy, start-rate-mode,
        // specified-start-rate-in-kbps and aggressiveness.
        Element congestionControl = new Element(congestionControlTag).setAttribute(enabledTag, Boolean.toString(useCongestionControl));
        FileCatalystCongestionControl fccc = fcefs.getCongestionControl();
        congestionControl.addContent(new Element(strategyTag).setText(fccc.getAlgorithm().name()));
        congestionControl.addContent(new Element(startRateModeTag).setText(fccc.getStartRateMode().name()));
        // Start rate and aggressiveness are written through createLongElement and read back with
        // getInt in deserialize.
        congestionControl.addContent(createLongElement(fccc.getStartRate(), specifiedStartRateTag));
        congestionControl.addContent(createLongElement(fccc.getAggression(), aggressivenessTag));
        root.addContent(congestionControl);
        root.addContent(createBooleanElement(fcefs.isAutoResume(), autoResumesTag));
        root.addContent(createBooleanElement(fcefs.isVerifyIntegrity(), verifyFileIntegrityTag));
        root.addContent(new Element(fileIntegrityModeTag).setText(fcefs.getVerifyMode().name()));
        root.addContent(createBooleanElement(fcefs.isMaintainLastModified(), keepFileModificationTimestampTag));
        root.addContent(createBooleanElement(fcefs.isMaintainPermissions(), keepFilePermissionsTag));
        root.addContent(createBooleanElement(fcefs.isTransferWithTempName(), transferWithTemporaryNameTag));
        root.addContent(new Element(temporaryNameModeTag).setText(fcefs.getTempNamePosition().name()));
        // The rate policy is stored under the task-priority tag, and deserialize passes that value
        // to withRatePolicy.
        root.addContent(createLongElement(fcefs.getRatePolicy(), taskPriorityTag));
        return root;
    }

    @Override
    public Endpoint deserialize(Element endPointEl) throws ImportException {
        Endpoint endpoint = super.deserialize(endPointEl);
        Map<String, Object> options = endpoint.getOptions();

        // Every element read below must exist: getChild returns null for a missing child and the
        // chained getText throws NullPointerException, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        TransferMode transferMode = TransferMode.valueOf(endPointEl.getChild(protocolTag).getText());

        Element congestionEl = endPointEl.getChild(congestionControlTag);
        // parseBoolean returns false for a missing attribute and for any text other than "true" in
        // any letter case.
        boolean congestionControlEnabled = Boolean.parseBoolean(congestionEl.getAttributeValue(enabledTag));
        CongestionAlgorithm algorithm = CongestionAlgorithm.valueOf(congestionEl.getChild(strategyTag).getText());
        StartRateMode startRateMode = StartRateMode.valueOf(congestionEl.getChild(startRateModeTag).getText());
        int startRateKbps = getInt(congestionEl.getChild(specifiedStartRateTag));
        int aggressiveness = getInt(congestionEl.getChild(aggressivenessTag));
        FileCatalystCongestionControl congestionControl = new FileCatalystCongestionControl(algorithm,
                startRateMode, startRateKbps, aggressiveness);
        boolean autoResume = getBoolean(endPointEl.getChild(autoResumesTag));
        boolean verifyFileIntegrity = getBoolean(endPointEl.getChild(verifyFileIntegrityTag));
        VerifyMode verifyMode = VerifyMode.valueOf(endPointEl.getChild(fileIntegrityModeTag).getText());
        boolean layoutKeepFileModificationTimestamp = getBoolean(endPointEl.getChild(keepFileModificationTimestampTag));
        boolean layoutKeepFilePermissions = getBoolean(endPointEl.getChild(keepFilePermissionsTag));
        boolean layoutTransferWithTemporaryName = getBoolean(endPointEl.getChild(transferWithTemporaryNameTag));
        TempNamePosition temporaryNameMode = TempNamePosition.valueOf(endPointEl.getChild(temporaryNameModeTag).getText());
        int ratePolicy = getInt(endPointEl.getChild(taskPriorityTag));

        FileCatalystTransferSettingsBuilder settingsBuilder = FileCatalystTransferSettingsBuilder.create()
                .withMode(transferMode)
                .withCongestionControlEnabled(congestionControlEnabled)
                .withCongestionControl(congestionControl)
                .withAutoResume(autoResume)
                .withVerifyIntegrity(verifyFileIntegrity)
                .withVerifyMode(verifyMode)
                .withMaintainLastModified(layoutKeepFileModificationTimestamp)
                .withMaintainPermissions(layoutKeepFilePermissions)
                .withTransferWithTempName(layoutTransferWithTemporaryName)
                .withTempNamePosition(temporaryNameMode)
                .withRatePolicy(ratePolicy);
        // This changes the map returned by getOptions, so that map must accept put; later
        // getOptions calls see the settings only if they return this same map.
        options.put("fileCatalystEndpointSettings", settingsBuilder.build());
        return endpoint;
    }
}
