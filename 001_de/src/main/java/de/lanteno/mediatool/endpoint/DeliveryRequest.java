/*
 * Holds every choice of the delivery as immutable fields, set once by the constructor and read
 * back through plain getters. The only derived answer is needsDeliveryFolder, which decides from
 * the list, XML export and comment choices whether generated files must be written somewhere. The
 * item list is stored as passed, not copied, so later changes the caller makes to it show through
 * here.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;

import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mediatool.rename.RenameSettings;

import java.util.List;

/**
 * The choices of the deliver-to-endpoint dialog, as DeliverToEndpointDialogModel.createOutput
 * takes them: what UploadController renders and uploads and what ClipExporter writes beside it.
 */
public final class DeliveryRequest {

    private final String projectTitle;
    private final String destinationDirectory;
    private final boolean generateClipList;
    private final boolean generateShotList;
    private final boolean addDescriptiveMetaData;
    /**
     * Neither this flag nor addDescriptiveMetaData counts in needsDeliveryFolder.
     */
    private final boolean sendDescriptiveMetaDataAsSidecarFiles;
    private final boolean addFCPXXML;
    private final boolean addFCPXML;
    private final boolean sendMediaFiles;
    private final UploadMode deliveryMode;
    private final Preset transcodingPreset;
    private final String comments;
    private final RenameSettings fileNaming;
    private final List<SourceItem> fileItems;

    /**
     * Nine booleans sit among the parameters, so swapped arguments of the same type still compile;
     * callers must keep this exact order.
     */
    public DeliveryRequest(String projectTitle, String destinationDirectory, boolean generateClipList,
                           boolean generateShotList, boolean addDescriptiveMetaData,
                           boolean sendDescriptiveMetaDataAsSidecarFiles, boolean addFCPXXML, boolean addFCPXML,
                           boolean sendMediaFiles, UploadMode deliveryMode, Preset transcodingPreset, String comments,
                           RenameSettings fileNaming, List<SourceItem> fileItems) {
        this.projectTitle = projectTitle;
        this.destinationDirectory = destinationDirectory;
        this.generateClipList = generateClipList;
        this.generateShotList = generateShotList;
        this.addDescriptiveMetaData = addDescriptiveMetaData;
        this.sendDescriptiveMetaDataAsSidecarFiles = sendDescriptiveMetaDataAsSidecarFiles;
        this.addFCPXXML = addFCPXXML;
        this.addFCPXML = addFCPXML;
        this.sendMediaFiles = sendMediaFiles;
        this.deliveryMode = deliveryMode;
        this.transcodingPreset = transcodingPreset;
        this.comments = comments;
        this.fileNaming = fileNaming;
        this.fileItems = fileItems;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public String getDestinationDirectory() {
        return destinationDirectory;
    }

    public boolean isGenerateClipList() {
        return generateClipList;
    }

    public boolean isGenerateShotList() {
        return generateShotList;
    }

    public boolean isAddDescriptiveMetaData() {
        return addDescriptiveMetaData;
    }

    public boolean isSendDescriptiveMetaDataAsSidecarFiles() {
        return sendDescriptiveMetaDataAsSidecarFiles;
    }

    public boolean isAddFCPXXML() {
        return addFCPXXML;
    }

    public boolean isAddFCPXML() {
        return addFCPXML;
    }

    public boolean isSendMediaFiles() {
        return sendMediaFiles;
    }

    public UploadMode getDeliveryMode() {
        return deliveryMode;
    }

    public Preset getTranscodingPreset() {
        return transcodingPreset;
    }

    public String getComments() {
        return comments;
    }

    public RenameSettings getFileNaming() {
        return fileNaming;
    }

    public List<SourceItem> getFileItems() {
        // Returns the same list object held since construction.
        return fileItems;
    }

    /**
     * True when a generated file (comments, lists, XML exports) needs a folder to be written to.
     */
    public boolean needsDeliveryFolder() {
        // Either XML export flag alone is enough. Comments count only when not empty: null and ""
        // need no folder, but a single space does. With just sendMediaFiles set and no comments,
        // the result is false.
        return generateClipList || generateShotList || addFCPXXML || addFCPXML || !Strings.isNullOrEmpty(comments);
    }
}
