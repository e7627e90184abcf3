/*
 * Holds the state of the deliver-to-endpoint dialog as JavaFX properties, keeps it in a DataStore
 * namespace, and turns it into a DeliveryRequest. The constructor splits the injected map into one
 * item per file and one per listed sub-item, builds the folder options, writes the initial values
 * as transient entries and then loads saved values over them. save() writes the properties back as
 * permanent entries. Output directories are stored per endpoint protocol. The delivery mode
 * chooses between two RenameSettings, one for SUBCLIPS and one for every other mode, and a binding
 * previews the resulting file name for a sample item.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.content.ContentType2;
import de.lanteno.content.RegularFile;
import de.lanteno.base.Pair;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.frameio.endpoint.FrameIoEndpoint;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.CaseMode;
import de.lanteno.mediatool.rename.FileNamingPresetService;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableBinding;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliverToEndpointDialogModel {

    private static final Logger LOG = LoggerFactory.getLogger(DeliverToEndpointDialogModel.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd-HHmmss";
    private static final String DELIVER_DIALOG_KEY = "deliverToEndpointDialog";
    private static final String PROJECT_TITLE_KEY = "projectTitle";
    private static final String OUTPUT_DIRECTORY_KEY = "outputDirectory";
    private static final String READABLE_OUTPUT_DIRECTORY_KEY = "readableOutputDirectory";
    private static final String SELECTED_FOLDER_OPTION_INDEX_KEY = "selectedDeliveryFolderOptionIndex";
    private static final String CREATE_DELIVERY_FOLDER_KEY = "createDeliveryFolder";
    private static final String GENERATE_CLIP_LIST_KEY = "generateClipList";
    private static final String GENERATE_SHOT_LIST_KEY = "generateShotList";
    private static final String ADD_DESCRIPTIVE_METADATA_KEY = "addDescriptiveMetaData";
    private static final String SEND_DESCRIPTIVE_METADATA_KEY = "sendDescriptiveMetaDataAsSidecarFiles";
    private static final String ADD_FCPXXML_KEY = "addFCPXXML";
    private static final String ADD_FCPXML_KEY = "addFCPXML";
    private static final String SEND_MEDIA_FILES_KEY = "sendMediaFiles";
    private static final String DELIVERY_MODE_KEY = "deliveryMode";
    private static final String TRANSCODING_PRESET_KEY = "transcodingPreset";
    private static final String FILE_NAMING_SETTINGS_KEY = "fileNamingSettings";
    private static final String SUBCLIP_FILE_NAMING_SETTINGS_KEY = "subclipFileNamingSettings";
    private static final String STORED_KEY = "stored";
    private static final String USER_INPUT_VALUES_KEY = "userInputValues";
    private static final String CASE_TYPE_KEY = "caseType";
    private static final String REPLACE_SPACES_KEY = "replaceSpaces";
    private static final String REPLACE_SPACES_WITH_KEY = "replaceSpacesWith";
    private static final String PATTERN_KEY = "pattern";
    private static final String REPLACE_ORIG_KEY = "replaceOrig";
    private static final String REPLACE_WITH_KEY = "replaceWith";

    private PresetManager transcodingPresets;

    private DataStore settings;

    private Endpoint endpoint;

    /**
     * Keys are the files to deliver; each value lists the SourceItems that belong to that file and
     * feeds mediaItems.
     */
    private Map<RegularFile, List<SourceItem>> filesByEndpoint;
    /**
     * Holds one SourceItem per key of filesByEndpoint and is used whenever the mode is not
     * SUBCLIPS.
     */
    private final List<SourceItem> endpointItems;
    /**
     * Holds every value item of filesByEndpoint, flattened in map iteration order, and is used for
     * SUBCLIPS delivery and for the subclip preview.
     */
    private final List<SourceItem> mediaItems;

    private FileNamingPresetService presetRegistry;
    private Renamer filenameResolver;
    private VariableRegistry presetLibrary;

    /**
     * True when at least one key file reports a video or audio content type; it does not change
     * after construction.
     */
    private final boolean hasTranscodingOption;

    private StringProperty projectTitle = new SimpleStringProperty("");
    private StringProperty outputDirectory = new SimpleStringProperty("");
    /**
     * Starts as the empty initial value of outputDirectory. The constructor links the two for
     * every endpoint that is not a FrameIoEndpoint.
     */
    private StringProperty readableOutputDirectory = new SimpleStringProperty(outputDirectory.get());

    private List<DeliveryFolderOption> deliveryFolderOptions = new ArrayList<>();
    private ObjectProperty<DeliveryFolderOption> selectedFolderOption = new SimpleObjectProperty<>();
    private BooleanProperty createDeliveryFolder = new SimpleBooleanProperty(true);

    private BooleanProperty generateClipList = new SimpleBooleanProperty(true);
    private BooleanProperty generateShotList = new SimpleBooleanProperty(true);
    private BooleanProperty addDescriptiveMetaData = new SimpleBooleanProperty(true);
    private BooleanProperty sendDescriptiveMetaDataAsSidecarFiles = new SimpleBooleanProperty(false);
    private BooleanProperty addFCPXXML = new SimpleBooleanProperty(true);
    private BooleanProperty addFCPXML = new SimpleBooleanProperty(true);

    private BooleanProperty sendMediaFiles = new SimpleBooleanProperty(true);
    private final ObjectProperty<UploadMode> deliveryMode = new SimpleObjectProperty<>(UploadMode.ORIGINAL);
    private ObjectProperty<Preset> transcodingPreset = new SimpleObjectProperty<>();
    private StringProperty subclipNameTemplate = new SimpleStringProperty("");

    private Binding<String> filenameBinding;
    /**
     * Set from the chosen preset by the listener in the constructor and bound as the extension
     * variable of both RenameSettings, so it feeds the filename preview.
     */
    private final StringProperty fileNamePrefixText = new SimpleStringProperty("");
    /**
     * Recomputes isTranscodingEnabled when deliveryMode or sendMediaFiles change; its other inputs
     * are fixed once the constructor returns.
     */
    private final BooleanBinding transcodingEnabledBinding;

    /**
     * Created and loaded in loadProperties and used whenever the delivery mode is not SUBCLIPS.
     */
    private RenameSettings transcodingFileNaming;
    /**
     * Used only in SUBCLIPS mode; each of the two RenameSettings is saved under its own namespace
     * key.
     */
    private RenameSettings subclipFileNaming;

    @Inject
    public DeliverToEndpointDialogModel(Endpoint endpoint, CustomConfigLoader settings,
                                        PresetManager transcodingPresets, Map<RegularFile, List<SourceItem>> filesByEndpoint,
                                        FileNamingPresetService presetRegistry, Renamer filenameResolver,
                                        VariableRegistry presetLibrary) {

        this.endpoint = endpoint;

        // Every key this class reads or writes, including useDropFrame and zeroBasedTimeCode,
        // lives under this namespace.
        this.settings = settings.getSettings().namespace(DELIVER_DIALOG_KEY);
        this.transcodingPresets = transcodingPresets;

        this.filesByEndpoint = filesByEndpoint;
        this.presetRegistry = presetRegistry;
        this.filenameResolver = filenameResolver;
        this.presetLibrary = presetLibrary;

        List<SourceItem> endpointItems = Lists.newArrayList();
        List<SourceItem> mediaItems = Lists.newArrayList();

        // An AtomicBoolean is used because a lambda cannot reassign a local. Once a media file has
        // been found, later files skip the content-type lookup.
        AtomicBoolean hasMedia = new AtomicBoolean(false);
        filesByEndpoint.forEach((file, items) -> {
            endpointItems.add(SourceItem.of(file));
            mediaItems.addAll(items);

            if (!hasMedia.get()) {
                try {
                    ContentType2 contentType = file.getContentType();
                    hasMedia.set(contentType.isVideo() || contentType.isAudio());
                } catch (IOException ignored) {
                    // A file whose content type cannot be read counts as non-media, and the loop
                    // goes on with the next entry.
                    ignored.printStackTrace();
                }
            }
        });
        this.hasTranscodingOption = hasMedia.get();

        // Immutable copies, so the lists that getFileItems returns cannot be changed by callers.
        this.endpointItems = ImmutableList.copyOf(endpointItems);
        this.mediaItems = ImmutableList.copyOf(mediaItems);

        // When a preset is chosen, the extension text becomes the preset's name source value, or
        // the first alias of its muxer if that value is null. A null preset leaves the text
        // unchanged.
        transcodingPreset.addListener((v, ov, nv) -> {
            Preset preset = nv;
            if (preset != null) {
                fileNamePrefixText.setValue(preset.getNameSource().getValue() != null
                                                    ? preset.getNameSource().getValue()
                                                    : preset.getMuxer().getValue().getAliases().get(0));
            }
        });

        // Recomputes the preview when the preset, the extension text or the mode changes. Edits
        // inside a RenameSettings are not observed, which is why setActiveFileNaming invalidates
        // the binding by hand.
        this.filenameBinding = Bindings.createStringBinding(this::computeFilenamePreview, transcodingPreset,
                                                            fileNamePrefixText, deliveryMode);
        this.transcodingEnabledBinding = Bindings.createBooleanBinding(this::isTranscodingEnabled, deliveryMode,
                                                                       sendMediaFiles);

        // The bidirectional binding keeps both directory properties equal for these endpoints.
        // Only a FrameIoEndpoint loads a separate readable directory.
        if (!(endpoint instanceof FrameIoEndpoint)) {
            readableOutputDirectory.bindBidirectional(outputDirectory);
        }

        // Must run before storeProperties, which stores the indexOf of the selected option. With
        // no options yet that index would be -1, and the get call in loadProperties would throw.
        createDeliveryFolderOptions();

        // Transient entries are written first so that loadProperties reads the initial field
        // values for keys that save() has never written.
        storeProperties();
        loadProperties();
    }

    /**
     * Records the current field values as transient entries. For the output directories it records
     * empty per-protocol maps through resetSettingsMap instead of the field values. The
     * transcoding preset gets no entry here, so loadProperties handles a null lookup itself.
     */
    private void storeProperties() {
        settings.putTransientString(PROJECT_TITLE_KEY, projectTitle.get());

        resetSettingsMap(OUTPUT_DIRECTORY_KEY);
        resetSettingsMap(READABLE_OUTPUT_DIRECTORY_KEY);

        settings.putTransientInt(SELECTED_FOLDER_OPTION_INDEX_KEY, deliveryFolderOptions.indexOf(selectedFolderOption.get()));
        settings.putTransientBoolean(CREATE_DELIVERY_FOLDER_KEY, createDeliveryFolder.get());

        settings.putTransientBoolean(GENERATE_CLIP_LIST_KEY, generateClipList.get());
        settings.putTransientBoolean(GENERATE_SHOT_LIST_KEY, generateShotList.get());
        settings.putTransientBoolean(ADD_DESCRIPTIVE_METADATA_KEY, addDescriptiveMetaData.get());
        settings.putTransientBoolean(SEND_DESCRIPTIVE_METADATA_KEY, sendDescriptiveMetaDataAsSidecarFiles.get());
        settings.putTransientBoolean(ADD_FCPXXML_KEY, addFCPXXML.get());
        settings.putTransientBoolean(ADD_FCPXML_KEY, addFCPXML.get());

        settings.putTransientBoolean(SEND_MEDIA_FILES_KEY, sendMediaFiles.get());
        // deliveryMode is still ORIGINAL at this point, so that label becomes the stored default.
        settings.putTransientString(DELIVERY_MODE_KEY, deliveryMode.get().getLabel());
    }

    private void loadProperties() {
        projectTitle.setValue(settings.getString(PROJECT_TITLE_KEY));

        outputDirectory.setValue(readPerEndpointValue(OUTPUT_DIRECTORY_KEY));
        if (endpoint instanceof FrameIoEndpoint) {
            readableOutputDirectory.setValue(readPerEndpointValue(READABLE_OUTPUT_DIRECTORY_KEY));
        }

        // The stored value is a position in deliveryFolderOptions; for example, 1 selects the
        // title-plus-date option.
        selectedFolderOption.setValue(deliveryFolderOptions.get(settings.getInt(SELECTED_FOLDER_OPTION_INDEX_KEY)));
        createDeliveryFolder.setValue(settings.getBoolean(CREATE_DELIVERY_FOLDER_KEY));

        generateClipList.setValue(settings.getBoolean(GENERATE_CLIP_LIST_KEY));
        generateShotList.setValue(settings.getBoolean(GENERATE_SHOT_LIST_KEY));
        addDescriptiveMetaData.setValue(settings.getBoolean(ADD_DESCRIPTIVE_METADATA_KEY));
        sendDescriptiveMetaDataAsSidecarFiles.setValue(settings.getBoolean(SEND_DESCRIPTIVE_METADATA_KEY));
        addFCPXXML.setValue(settings.getBoolean(ADD_FCPXXML_KEY));
        addFCPXML.setValue(settings.getBoolean(ADD_FCPXML_KEY));

        sendMediaFiles.set(settings.getBoolean(SEND_MEDIA_FILES_KEY));
        deliveryMode.setValue(UploadMode.fromLabel(settings.getString(DELIVERY_MODE_KEY)));
        Preset preset = transcodingPresets.getPreset(settings.getString(TRANSCODING_PRESET_KEY));
        // A saved preset name that no longer resolves falls back to the first preset found, so at
        // least one preset must exist.
        transcodingPreset.setValue(preset != null ? preset : getTranscodingPresets().get(0));

        // Each naming starts from its context's default pattern and is then overlaid with saved
        // values, if any were stored.
        transcodingFileNaming = createFileNaming(VariableContext.TRANSCODING);
        loadFileNaming(transcodingFileNaming, FILE_NAMING_SETTINGS_KEY);
        subclipFileNaming = createFileNaming(VariableContext.SUBCLIP_TRANSCODING);
        loadFileNaming(subclipFileNaming, SUBCLIP_FILE_NAMING_SETTINGS_KEY);
    }

    /**
     * Writes the current values as permanent entries under the same keys that loadProperties
     * reads. The preset and file naming are written only while transcoding is enabled, so a
     * session without transcoding keeps the values saved earlier.
     */
    public void save() {
        settings.putString(PROJECT_TITLE_KEY, projectTitle.get());
        storePerEndpointValue(OUTPUT_DIRECTORY_KEY, outputDirectory.get());
        storePerEndpointValue(READABLE_OUTPUT_DIRECTORY_KEY, readableOutputDirectory.get());
        settings.putInt(SELECTED_FOLDER_OPTION_INDEX_KEY, deliveryFolderOptions.indexOf(selectedFolderOption.get()));
        settings.putBoolean(CREATE_DELIVERY_FOLDER_KEY, createDeliveryFolder.get());
        settings.putBoolean(GENERATE_CLIP_LIST_KEY, generateClipList.get());
        settings.putBoolean(GENERATE_SHOT_LIST_KEY, generateShotList.get());
        settings.putBoolean(ADD_DESCRIPTIVE_METADATA_KEY, addDescriptiveMetaData.get());
        settings.putBoolean(SEND_DESCRIPTIVE_METADATA_KEY, sendDescriptiveMetaDataAsSidecarFiles.get());
        settings.putBoolean(ADD_FCPXXML_KEY, addFCPXXML.get());
        settings.putBoolean(ADD_FCPXML_KEY, addFCPXML.get());
        settings.putBoolean(SEND_MEDIA_FILES_KEY, sendMediaFiles.get());
        settings.putString(DELIVERY_MODE_KEY, deliveryMode.get().getLabel());

        if (isTranscodingEnabled()) {
            settings.putString(TRANSCODING_PRESET_KEY, transcodingPreset.get().getName());

            // Only the naming for the current mode is written, into the namespace that
            // saveFileNaming picks from that same mode.
            saveFileNaming(getActiveFileNaming());
        }
    }


    // registers a transient default and falls back to a stored empty map if the key cannot be read
    private void resetSettingsMap(String key) {
        settings.putTransientStringMap(key, Maps.newHashMap());
        try {
            settings.getStringMap(key);
        } catch (Exception ex) {
            // Overwriting the unreadable value lets the later getStringMap calls in
            // readPerEndpointValue and storePerEndpointValue get an empty map.
            settings.putStringMap(key, Maps.newHashMap());
        }
    }

    /**
     * Returns the entry keyed by the endpoint's protocol name. For example, with the map {P:
     * "/out"}, an endpoint whose protocol is named P gets "/out" and any other endpoint gets "".
     */
    private String readPerEndpointValue(String key) {
        String protocol = endpoint.getFactory().getProtocol().getName();
        return settings.getStringMap(key).entrySet().stream()
                .filter(e -> e.getKey().equals(protocol))
                .map(Map.Entry::getValue).findFirst()
                .orElse("");
    }

    /**
     * Read-modify-write, so directories saved for other protocols stay in the map and only this
     * protocol's entry changes.
     */
    private void storePerEndpointValue(String key, String value) {
        String protocol = endpoint.getFactory().getProtocol().getName();

        Map<String, String> map = settings.getStringMap(key);
        map.put(protocol, value);
        settings.putStringMap(key, map);
    }

    /**
     * Builds three options: title alone, title then date-time, and date-time alone. The Date is
     * taken once here, so the timestamp in a folder name is the time the options were built, not
     * the time of delivery. The title variable holds the property itself and follows later edits.
     * The first option becomes the starting choice.
     */
    public void createDeliveryFolderOptions() {
        DeliveryFolderVariable dateTimeVariable = new DateTimeVariable(this,
                                                                       Resources.getText("DeliverToEndpointDialog.DeliveryFolderVariable.DateTime"),
                                                                       new Date());
        DeliveryFolderVariable projectTitleVariable = new ProjectTitleVariable(this,
                                                                               Resources.getText("DeliverToEndpointDialog.DeliveryFolderVariable.Project"),
                                                                               projectTitle
        );
        deliveryFolderOptions.add(new DeliveryFolderOption(projectTitleVariable));
        deliveryFolderOptions.add(new DeliveryFolderOption(projectTitleVariable, dateTimeVariable));
        deliveryFolderOptions.add(new DeliveryFolderOption(dateTimeVariable));

        selectedFolderOption.setValue(deliveryFolderOptions.get(0));
    }

    public List<DeliveryFolderOption> getDeliveryFolderOptions() {
        return deliveryFolderOptions;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }


    public StringProperty projectTitleProperty() {
        return projectTitle;
    }

    public StringProperty outputDirectoryProperty() {
        return outputDirectory;
    }

    public StringProperty readableOutputDirectoryProperty() {
        return readableOutputDirectory;
    }

    public ObjectProperty<DeliveryFolderOption> selectedFolderOptionProperty() {
        return selectedFolderOption;
    }

    public BooleanProperty createDeliveryFolderProperty() {
        return createDeliveryFolder;
    }

    public BooleanProperty generateClipListProperty() {
        return generateClipList;
    }

    public BooleanProperty generateShotListProperty() {
        return generateShotList;
    }

    public BooleanProperty addDescriptiveMetaDataProperty() {
        return addDescriptiveMetaData;
    }

    public BooleanProperty sendDescriptiveMetaDataProperty() {
        return sendDescriptiveMetaDataAsSidecarFiles;
    }

    public BooleanProperty addFCPXXMLProperty() {
        return addFCPXXML;
    }

    public BooleanProperty addFCPXMLProperty() {
        return addFCPXML;
    }

    public boolean isSendMediaFiles() {
        return sendMediaFiles.get();
    }

    public BooleanProperty sendMediaFilesProperty() {
        return sendMediaFiles;
    }

    public ObjectProperty<UploadMode> deliveryModeProperty() {
        return deliveryMode;
    }

    public UploadMode getDeliveryMode() {
        return deliveryMode.get();
    }

    public ObjectProperty<Preset> transcodingPresetProperty() {
        return transcodingPreset;
    }


    public String getSubclipNameTemplate() {
        return subclipNameTemplate.get();
    }

    public StringProperty subclipNameTemplateProperty() {
        return subclipNameTemplate;
    }


    /**
     * Resolves the destination and packs every setting into a DeliveryRequest. For a
     * FrameIoEndpoint the three forced values stay in the properties after this call.
     */
    public DeliveryRequest createOutput() {
        if (endpoint instanceof FrameIoEndpoint) {
            // this endpoint always uses fixed values for these settings
            sendDescriptiveMetaDataAsSidecarFiles.set(false);
            sendMediaFiles.set(true);
            subclipNameTemplate.set("");
        }

        String destinationDirectory = outputDirectoryProperty().get();
        if (createDeliveryFolder.get()) {
            DeliveryFolderOption selectedFolderOption = this.selectedFolderOption.get();
            String folderName = selectedFolderOption.getFolderName();
            // For example, output directory /deliveries, title Promo and the title-plus-date
            // option give /deliveries/Promo-<timestamp>, joined with the platform's file
            // separator.
            destinationDirectory = new File(destinationDirectory, folderName).getPath();
        }

        return new DeliveryRequest(projectTitle.get(), destinationDirectory, generateClipList.get(), generateShotList.get(),
                                   addDescriptiveMetaData.get(), sendDescriptiveMetaDataAsSidecarFiles.get(),
                                   addFCPXXML.get(), addFCPXML.get(),
                                   sendMediaFiles.get(), deliveryMode.get(), transcodingPreset.get(), subclipNameTemplate.get(),
                                   getActiveFileNaming(), getFileItems());
    }

    List<Preset> getTranscodingPresets() {
        return transcodingPresets.findPresets(Predicates.alwaysTrue());
    }


    /**
     * SUBCLIPS delivers every listed sub-item; every other mode delivers one item per file.
     */
    List<SourceItem> getFileItems() {
        return UploadMode.SUBCLIPS.equals(deliveryMode.get()) ? mediaItems : endpointItems;
    }

    public RenameSettings getActiveFileNaming() {
        return UploadMode.SUBCLIPS.equals(deliveryMode.get()) ? subclipFileNaming : transcodingFileNaming;
    }

    public Renamer getFilenameResolver() {
        return filenameResolver;
    }

    /**
     * Replaces the naming for the current mode only. The preview binding does not watch the
     * contents of a RenameSettings, so it is invalidated here.
     */
    void setActiveFileNaming(RenameSettings fileNaming) {
        if (UploadMode.SUBCLIPS.equals(deliveryMode.get())) {
            this.subclipFileNaming = fileNaming;
        } else {
            this.transcodingFileNaming = fileNaming;
        }

        filenameBinding.invalidate();
    }

    /**
     * Plans a rename at index 0 for one sample item with the active naming and returns the planned
     * path. In SUBCLIPS mode with no sub-items it falls back to the first file, and with no files
     * at all it returns "-".
     */
    private String computeFilenamePreview() {
        SourceItem sourceItem;

        if (UploadMode.SUBCLIPS.equals(deliveryMode.get()) &&
            !mediaItems.isEmpty()) {
            sourceItem = mediaItems.get(0);
        } else if (!filesByEndpoint.keySet().isEmpty()) {
            sourceItem = endpointItems.get(0);
        } else {
            return "-";
        }

        Pair<RegularFile, RegularFile> renames;
        try {
            renames = filenameResolver.planRename(sourceItem, 0, getActiveFileNaming());
        } catch (ProcessingException ex) {
            LOG.warn("Exception computing filename for filename pattern '{}' and {}",
                     getActiveFileNaming().getPattern(), sourceItem, ex);
            // The exception carries a file pair that is used instead, so a pattern that fails
            // still produces a preview.
            renames = ex.getFunction();
        }

        return renames.second.getPath().toString();
    }

    Binding<String> getFilenameBinding() {
        return filenameBinding;
    }

    /**
     * Creates a preview-only dry-run naming for one context, starting from that context's default
     * preset pattern. Drop-frame and zero-based timecode are copied as values when the naming is
     * created. The preset and extension properties are shared objects, so later preset changes
     * reach the naming directly.
     */
    @SuppressWarnings("unchecked")
    private RenameSettings createFileNaming(VariableContext context) {
        RenameSettings renameSettings = new RenameSettings(VariableContext.MULTI, context);

        renameSettings.setPreviewMode(true);
        renameSettings.setDryRun(true);

        Set<VariableContext> renameContexts = Sets.newHashSet(context);

        renameSettings.setPattern(presetRegistry.getDefaultPreset(renameContexts).getFilePattern());

        boolean useDropFrame = settings.getBoolean("useDropFrame");
        renameSettings.addVariableBound(VariableDefinition.useDropFrame, new SimpleBooleanProperty(useDropFrame));

        boolean zeroBasedTimeCode = settings.getBoolean("zeroBasedTimeCode");
        renameSettings.addVariableBound(VariableDefinition.useZeroBasedTimeCode, new SimpleBooleanProperty(zeroBasedTimeCode));

        renameSettings.addVariableBound(VariableDefinition.transcodingSettings, transcodingPreset);
        renameSettings.addVariableBound(VariableDefinition.extension, fileNamePrefixText);
        return renameSettings;
    }

    /**
     * Writes to the namespace of the current mode, which matches the object that
     * getActiveFileNaming returns. Only user-input values that differ from their defaults are
     * kept, stored as strings that parseValue converts back on load. Two variables with the same
     * name make toMap throw IllegalStateException.
     */
    private void saveFileNaming(RenameSettings fileNaming) {
        DataStore settings = this.settings.namespace(UploadMode.SUBCLIPS.equals(deliveryMode.get())
                                                             ? SUBCLIP_FILE_NAMING_SETTINGS_KEY
                                                             : FILE_NAMING_SETTINGS_KEY);

        settings.putString(CASE_TYPE_KEY, fileNaming.getCaseMode().name());
        settings.putBoolean(REPLACE_SPACES_KEY, fileNaming.isReplaceWhitespace());
        settings.putString(REPLACE_SPACES_WITH_KEY, fileNaming.getWhitespaceReplacement());
        settings.putString(PATTERN_KEY, fileNaming.getPattern());
        settings.putString(REPLACE_ORIG_KEY, fileNaming.getReplaceOriginal());
        settings.putString(REPLACE_WITH_KEY, fileNaming.getReplaceWith());

        // 4 this to work it is important that VariableBinding.value is of the right class
        settings.putStringMap(
                USER_INPUT_VALUES_KEY,
                fileNaming.getExtraVariables().stream()
                        .filter(var -> !var.isDefault())
                        .collect(Collectors.toMap(
                                var -> var.getDefinition().getName(),
                                var -> var.getProperty().getValue().toString())
                        )
        );

        // This flag tells loadFileNaming that the namespace holds saved values.
        settings.putBoolean(STORED_KEY, true);
    }

    /**
     * Leaves the default naming untouched when nothing was saved. Otherwise it restores the fields
     * and rebuilds the user-input variables from the restored pattern, not from the saved map.
     * Saved values for variables the pattern no longer uses are therefore dropped, and newly
     * referenced variables keep their defaults.
     */
    private void loadFileNaming(RenameSettings fileNaming, String key) {
        DataStore settings = this.settings.namespace(key);
        if (!settings.getBoolean(STORED_KEY)) {
            return;
        }

        // valueOf throws IllegalArgumentException if the stored name is not a CaseMode constant.
        CaseMode caseMode = CaseMode.valueOf(settings.getString(CASE_TYPE_KEY));
        fileNaming.caseModeProperty().setValue(caseMode);
        fileNaming.replaceWhitespaceProperty().setValue(settings.getBoolean(REPLACE_SPACES_KEY));
        fileNaming.whitespaceReplacementProperty().setValue(settings.getString(REPLACE_SPACES_WITH_KEY));
        fileNaming.setPattern(settings.getString(PATTERN_KEY));
        fileNaming.setReplaceOriginal(settings.getString(REPLACE_ORIG_KEY));
        fileNaming.setReplaceWith(settings.getString(REPLACE_WITH_KEY));

        List<VariableBinding> extraVariables = presetLibrary.findReferenced(fileNaming.getPattern()).stream()
                .flatMap(v -> v.getKeys().stream())
                .filter(VariableDefinition::isUserInput)
                .distinct()
                .sorted((a, b) -> Integer.valueOf(b.getMaxLength()).compareTo(a.getMaxLength()))
                .map(VariableBinding::new)
                .collect(Collectors.toList());

        Map<String, String> userInputValues = settings.getStringMap(USER_INPUT_VALUES_KEY);
        extraVariables.forEach(extra -> {
            VariableDefinition definition = extra.getDefinition();

            String varName = definition.getName();
            Class<?> valueClass = definition.getValueClass();

            if (userInputValues != null) {
                String value = userInputValues.get(varName);
                if (value != null) {
                    extra.setValue(parseValue(value, valueClass));
                }
            }

        });

        // setAll replaces the whole list, so the variables present before loading are discarded.
        fileNaming.getExtraVariables().setAll(extraVariables);
    }

    @SuppressWarnings("unchecked")
    private <T> T parseValue(String value, Class<T> valueClass) {
        if (valueClass == String.class) {
            return (T) value;
        } else if (valueClass == Integer.class) {
            return (T) new Integer(Integer.parseInt(value));
        } else if (valueClass == Boolean.class) {
            return (T) new Boolean(Boolean.parseBoolean(value));
        } else {
            throw new IllegalArgumentException("Unknown value class " + valueClass);
        }
    }

    private boolean isTranscodingEnabled() {
        // && binds tighter than ||, so this reads as (media present and sending and TRANSCODE) or
        // subclip transcoding. SUBCLIPS with sub-items enables transcoding even when no file is
        // video or audio.
        return hasTranscodingOption && sendMediaFiles.get() && UploadMode.TRANSCODE.equals(deliveryMode.get()) || isSubclipTranscoding();
    }

    boolean isSubclipTranscoding() {
        // An empty sub-item list turns this off even in SUBCLIPS mode.
        return sendMediaFiles.get() &&
               UploadMode.SUBCLIPS.equals(deliveryMode.get()) &&
               !mediaItems.isEmpty();
    }

    BooleanBinding getTranscodingEnabledBinding() {
        return transcodingEnabledBinding;
    }

}
