/*
 * Holds the bindable state of a dialog that delivers clips to one endpoint, and turns that state
 * into a DialogOptions request. The constructor first splits the clip map into whole clips and
 * subclips and wires the bindings. It then registers defaults and reads stored values through a
 * store layered over the shared dialog node and a per-endpoint defaults node. Only after that does
 * it build the folder options and restore the selected one; each step relies on the one before.
 * The delivery mode picks which clip list and which naming settings the request, the filename
 * preview and saving use. saveDialogSettings writes the state back to the dialog node, keeping the
 * output directory per endpoint.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.base.CacheRecord;
import de.lanteno.core.preferences.LayeredPreferenceStore;
import de.lanteno.core.preferences.PreferenceStore;
import de.lanteno.io.Digest;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.components.Clip2;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.media.components.presets.MediaFactory;
import de.lanteno.media.components.presets.TranscodingPreset;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filenames.CaseType;
import de.lanteno.mediatool.filenames.FileNamingSettings;
import de.lanteno.mediatool.filenames.FilenameException;
import de.lanteno.mediatool.filenames.ProjectStore;
import de.lanteno.mediatool.filenames.SequenceStore;
import de.lanteno.mediatool.patterns.ExportPresenter;
import de.lanteno.mediatool.patterns.NamingScope;
import de.lanteno.mediatool.patterns.NamingVariable;
import de.lanteno.mediatool.patterns.UserInputValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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

public class DeliveryDialogModel {

    private static final Logger LOG = LoggerFactory.getLogger(DeliveryDialogModel.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd-HHmmss";

    /**
     * The dialog node is shared by every endpoint, while endpoint defaults live in a separate node
     * whose key is this prefix plus the endpoint id.
     */
    private static final String DIALOG_KEY = "deliverToEndpointDialog";
    private static final String ENDPOINT_DEFAULTS_KEY = "delivery.endpointDefaults";

    private static final String PROJECT_TITLE_KEY = "projectTitle";
    private static final String PROJECT_TITLE_REQUIRED_KEY = "projectTitle.required";
    private static final String PROJECT_TITLE_LABEL_KEY = "projectTitle.label";
    private static final String SHOW_CUSTOM_FIELD1_KEY = "showCustomField1";
    private static final String CUSTOM_FIELD1_KEY = "customField1";
    private static final String CUSTOM_FIELD1_LABEL_KEY = "customField1.label";
    private static final String CUSTOM_FIELD1_REQUIRED_KEY = "customField1.required";
    private static final String SHOW_COMMENT_FIELD_KEY = "showCommentField";

    /**
     * Both output-directory keys hold maps from endpoint configuration name to path, not plain
     * strings; see resetEndpointMap and loadEndpointValue.
     */
    private static final String OUTPUT_DIRECTORY_KEY = "outputDirectory";
    private static final String READABLE_OUTPUT_DIRECTORY_KEY = "readableOutputDirectory";
    private static final String SELECTED_FOLDER_OPTION_KEY = "selectedDeliveryFolderOptionIndex";
    private static final String CREATE_DELIVERY_FOLDER_KEY = "createDeliveryFolder";

    private static final String GENERATE_CLIP_LIST_KEY = "generateClipList";
    private static final String GENERATE_SHOT_LIST_KEY = "generateShotList";
    private static final String ADD_DESCRIPTIVE_METADATA_KEY = "addDescriptiveMetaData";
    private static final String ADD_DELIVERY_XML_KEY = "addDeliveryXML";
    private static final String SEND_METADATA_SIDECARS_KEY = "sendDescriptiveMetaDataAsSidecarFiles";
    private static final String ADD_FCPXXML_KEY = "addFCPXXML";
    private static final String ADD_FCPXML_KEY = "addFCPXML";

    private static final String SEND_MEDIA_FILES_KEY = "sendMediaFiles";
    private static final String DELIVERY_MODE_KEY = "deliveryMode";
    private static final String TRANSCODING_PRESET_KEY = "transcodingPreset";

    /**
     * These two keys name child nodes, one per naming scope. The keys that follow are entries
     * inside those nodes.
     */
    private static final String FILE_NAMING_KEY = "fileNamingSettings";
    private static final String SUBCLIP_FILE_NAMING_KEY = "subclipFileNamingSettings";
    private static final String STORED_KEY = "stored";
    private static final String USER_INPUT_VALUES_KEY = "userInputValues";
    private static final String CASE_TYPE_KEY = "caseType";
    private static final String REPLACE_SPACES_KEY = "replaceSpaces";
    private static final String REPLACE_SPACES_WITH_KEY = "replaceSpacesWith";
    private static final String PATTERN_KEY = "pattern";
    private static final String REPLACE_ORIG_KEY = "replaceOrig";
    private static final String REPLACE_WITH_KEY = "replaceWith";

    private EndpointRequest endpoint;

    /**
     * Writes always go to dialogSettings. Reads go through effectiveSettings, which layers
     * dialogSettings over endpointDefaults. The bindings check endpointDefaults directly to lock
     * choices the endpoint predefines.
     */
    private final PreferenceStore dialogSettings;
    private final PreferenceStore endpointDefaults;
    private final PreferenceStore effectiveSettings;

    private MediaFactory presetRepository;
    /**
     * Maps each source file to the subclips cut from it. The key set drives the whole-clip list,
     * and the values drive the subclip list.
     */
    private Map<RegularFile, List<Clip2>> clipsByKey;
    /**
     * Contains one Clip2 per map key, in the map's iteration order. The preview uses its first
     * element.
     */
    private final List<Clip2> clips;
    private final List<Clip2> subclips;
    private SequenceStore presetService;
    private ProjectStore filenameGenerator;
    private ExportPresenter namingRegistry;
    /**
     * Is true once any source file's digest reports video or audio. It is computed once in the
     * constructor and never updated.
     */
    private final boolean hasTranscodeJobs;

    private StringProperty title = new SimpleStringProperty("");
    private StringProperty titleLabel = new SimpleStringProperty(null);

    private BooleanProperty showCustomField1 = new SimpleBooleanProperty(false);

    private BooleanProperty titleRequired = new SimpleBooleanProperty(false);
    private StringProperty customField1Value = new SimpleStringProperty("");
    private StringProperty customField1Label = new SimpleStringProperty("Custom 1");
    private BooleanProperty customField1Required = new SimpleBooleanProperty(false);

    private BooleanProperty showCommentField = new SimpleBooleanProperty(true);

    private StringProperty outputDirectory = new SimpleStringProperty("");
    /**
     * Starts with the output directory's initial value. The constructor binds it bidirectionally
     * to outputDirectory, so both always hold the same path.
     */
    private StringProperty readableOutputDirectory = new SimpleStringProperty(outputDirectory.get());
    /**
     * Holds the three options built by createFolderOptions. The stored selection is this list's
     * index, so the order of the additions is part of the saved format.
     */
    private List<DeliveryFolderOption> folderOptions = new ArrayList<>();
    private ObjectProperty<DeliveryFolderOption> selectedFolderOption = new SimpleObjectProperty<>();
    private BooleanProperty createDeliveryFolder = new SimpleBooleanProperty(true);

    private BooleanProperty generateClipList = new SimpleBooleanProperty(true);
    private BooleanProperty generateShotList = new SimpleBooleanProperty(true);
    private BooleanProperty addDescriptiveMetadata = new SimpleBooleanProperty(true);
    private BooleanProperty addDeliveryXml = new SimpleBooleanProperty(false);
    private BooleanProperty sendMetadataSidecars = new SimpleBooleanProperty(false);

    private BooleanProperty addFcpXml = new SimpleBooleanProperty(true);
    private BooleanProperty addFcpXmlFile = new SimpleBooleanProperty(true);

    private BooleanProperty sendMediaFiles = new SimpleBooleanProperty(true);

    /**
     * Each of these bindings is false when the endpoint defaults fix the value, or when its
     * prerequisite (sending media, or transcoding) is off.
     */
    private BooleanBinding deliveryModeEnabled;
    private BooleanBinding transcodingPresetEnabled;

    /**
     * Must never be null: writeDialogSettings and saveDialogSettings read its label without a
     * check.
     */
    private final ObjectProperty<DeliveryMode> deliveryMode = new SimpleObjectProperty<>(DeliveryMode.ORIGINAL);

    private ObjectProperty<TranscodingPreset> transcodingPreset = new SimpleObjectProperty<>();
    private StringProperty comments = new SimpleStringProperty("");
    /**
     * Recomputes only when the preset, the preset name or the mode changes. Changes to the naming
     * settings need an explicit invalidate.
     */
    private Binding<String> filenamePreviewBinding;

    /**
     * Mirrors the selected preset's display name. It is bound into the naming settings as a
     * variable.
     */
    private final StringProperty transcodingPresetName = new SimpleStringProperty("");
    /**
     * Tracks shouldTranscode, but its only listed dependencies are the mode and the send-media
     * flag.
     */
    private final BooleanBinding transcodingEnabled;

    /*
     * File naming settings
     */
    private FileNamingSettings fileNamingSettings;

    /*
     * Subclip naming settings
     */
    private FileNamingSettings subclipFileNamingSettings;

    /**
     * Receives the endpoint, the preference root, the preset lookup, the file-to-subclip map and
     * the naming services. Nothing here is read before it is assigned.
     */
    @Inject
    public DeliveryDialogModel(
        EndpointRequest endpoint,
        ApplicationContext applicationContext,
        MediaFactory presetRepository,
        Map<RegularFile, List<Clip2>> clipsByKey,
        SequenceStore presetService,
        ProjectStore filenameGenerator,
        ExportPresenter namingRegistry)
    {
        this.endpoint = endpoint;
        // For an endpoint id of 42, this opens the node "delivery.endpointDefaults.42".
        this.endpointDefaults = applicationContext.getPreferences().node(ENDPOINT_DEFAULTS_KEY + "." + endpoint.getId());
        this.dialogSettings = applicationContext.getPreferences().node(DIALOG_KEY);
        this.effectiveSettings = new LayeredPreferenceStore(dialogSettings, endpointDefaults, null);
        this.presetRepository = presetRepository;
        this.clipsByKey = clipsByKey;
        this.presetService = presetService;
        this.filenameGenerator = filenameGenerator;
        this.namingRegistry = namingRegistry;

        // The lambda below cannot assign locals, so the lists and the flag are filled through
        // effectively final holders.
        List<Clip2> cs = Lists.newArrayList();
        List<Clip2> sc = Lists.newArrayList();
        AtomicBoolean hasTranscodeJobs = new AtomicBoolean(false);
        // Each key becomes one whole clip and contributes all of its subclips. Once one key is
        // found with audio or video, the digests of the remaining keys are not read.
        clipsByKey.forEach((key, subClips) -> {
            cs.add(Clip2.of(key));
            sc.addAll(subClips);
            if (!hasTranscodeJobs.get()) {
                try {
                    Digest digest = key.getDigest();
                    // If a digest read throws IOException, the flag keeps its value and iteration
                    // moves on to the next key.
                    hasTranscodeJobs.set(digest.hasVideo() || digest.hasAudio());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        this.hasTranscodeJobs = hasTranscodeJobs.get();
        // The copies are immutable, so getClips hands out lists that callers cannot change.
        this.clips = ImmutableList.copyOf(cs);
        this.subclips = ImmutableList.copyOf(sc);

        transcodingPreset.addListener((observable, oldValue, newValue) -> {
            TranscodingPreset newPreset = (TranscodingPreset) newValue;
            if (newPreset != null) {
                // The preset's own name setting is used when it is set. Otherwise the first name
                // of its media format is used. A null preset leaves the previous name in place.
                this.transcodingPresetName.setValue(newPreset.nameSetting().getValue() != null ? (String) newPreset.nameSetting().getValue() : (String) ((MediaFormat) newPreset.formatSetting().getValue()).getNames().get(0));
            }
        });

        // The preview depends on the mode because the mode picks between subclips and whole clips
        // and between the two naming settings.
        this.filenamePreviewBinding = Bindings.createStringBinding(this::computeFilenamePreview, transcodingPreset, transcodingPresetName, deliveryMode);

        this.transcodingEnabled = Bindings.createBooleanBinding(this::shouldTranscode, deliveryMode, sendMediaFiles);

        // The delivery mode is editable only when the endpoint defaults hold no delivery mode and
        // media files are being sent.
        deliveryModeEnabled = Bindings.createBooleanBinding(() -> !endpointDefaults.asMap().containsKey(DELIVERY_MODE_KEY) && sendMediaFiles.get(), sendMediaFiles);
        // The preset choice is editable only when the endpoint does not predefine a preset and
        // transcoding is enabled.
        transcodingPresetEnabled = Bindings.createBooleanBinding(() -> !endpointDefaults.asMap().containsKey(TRANSCODING_PRESET_KEY) && transcodingEnabled.get(), transcodingEnabled);

        readableOutputDirectory.bindBidirectional(outputDirectory);

        // The defaults must be registered before reading, so that keys never stored resolve to the
        // fields' initial values. Folder options must exist before the stored index is restored.
        writeDialogSettings();
        readDialogSettings();
        createFolderOptions();
        restoreSelectedFolderOption();
    }

    /**
     * Registers the current values as defaults of the dialog settings.
     */
    private void writeDialogSettings() {
        // Each default is the field's initial value. For example, showCommentField defaults to
        // true and addDeliveryXml to false.
        dialogSettings.setDefault(PROJECT_TITLE_KEY, title.get());
        dialogSettings.setDefault(PROJECT_TITLE_REQUIRED_KEY, titleRequired.get());
        dialogSettings.setDefault(SHOW_COMMENT_FIELD_KEY, showCommentField.get());
        dialogSettings.setDefault(SHOW_CUSTOM_FIELD1_KEY, showCustomField1.get());
        dialogSettings.setDefault(CUSTOM_FIELD1_REQUIRED_KEY, customField1Required.get());

        // The output-directory keys get an empty-map default. Any unreadable stored value is
        // replaced here, before loadEndpointValue reads it as a map.
        resetEndpointMap(OUTPUT_DIRECTORY_KEY);
        resetEndpointMap(READABLE_OUTPUT_DIRECTORY_KEY);

        // No folder options exist yet and the selection is null, so indexOf yields -1. That makes
        // -1 the default index, which restoreSelectedFolderOption rejects.
        dialogSettings.setDefault(SELECTED_FOLDER_OPTION_KEY, folderOptions.indexOf(selectedFolderOption.get()));
        dialogSettings.setDefault(CREATE_DELIVERY_FOLDER_KEY, createDeliveryFolder.get());

        dialogSettings.setDefault(GENERATE_CLIP_LIST_KEY, generateClipList.get());
        dialogSettings.setDefault(GENERATE_SHOT_LIST_KEY, generateShotList.get());
        dialogSettings.setDefault(ADD_DESCRIPTIVE_METADATA_KEY, addDescriptiveMetadata.get());
        dialogSettings.setDefault(ADD_DELIVERY_XML_KEY, addDeliveryXml.get());
        dialogSettings.setDefault(SEND_METADATA_SIDECARS_KEY, sendMetadataSidecars.get());
        dialogSettings.setDefault(ADD_FCPXXML_KEY, addFcpXml.get());
        dialogSettings.setDefault(ADD_FCPXML_KEY, addFcpXmlFile.get());

        dialogSettings.setDefault(SEND_MEDIA_FILES_KEY, sendMediaFiles.get());
        // The mode is stored by label and read back with DeliveryMode.fromLabel. Label and enum
        // must round-trip.
        dialogSettings.setDefault(DELIVERY_MODE_KEY, deliveryMode.get().getLabel());
    }

    private void readDialogSettings() {
        // The title label and custom field label get no default here, so their values come only
        // from stored or endpoint settings.
        this.title.setValue(effectiveSettings.get(PROJECT_TITLE_KEY));
        this.titleLabel.setValue(effectiveSettings.get(PROJECT_TITLE_LABEL_KEY));
        this.titleRequired.setValue(effectiveSettings.getBoolean(PROJECT_TITLE_REQUIRED_KEY));

        this.customField1Value.setValue(effectiveSettings.get(CUSTOM_FIELD1_KEY));
        this.showCustomField1Property().setValue(effectiveSettings.getBoolean(SHOW_CUSTOM_FIELD1_KEY));
        this.customField1LabelProperty().setValue(effectiveSettings.get(CUSTOM_FIELD1_LABEL_KEY));
        this.customField1Required.setValue(effectiveSettings.getBoolean(CUSTOM_FIELD1_REQUIRED_KEY));

        this.showCommentField.setValue(effectiveSettings.getBoolean(SHOW_COMMENT_FIELD_KEY));

        // The directory comes from this endpoint's entry in the stored map, or is the empty string
        // when the endpoint has none.
        this.outputDirectory.setValue(loadEndpointValue(OUTPUT_DIRECTORY_KEY));
        this.createDeliveryFolder.setValue(effectiveSettings.getBoolean(CREATE_DELIVERY_FOLDER_KEY));

        this.generateClipList.setValue(effectiveSettings.getBoolean(GENERATE_CLIP_LIST_KEY));
        this.generateShotList.setValue(effectiveSettings.getBoolean(GENERATE_SHOT_LIST_KEY));
        this.addDescriptiveMetadata.setValue(effectiveSettings.getBoolean(ADD_DESCRIPTIVE_METADATA_KEY));
        this.addDeliveryXml.setValue(effectiveSettings.getBoolean(ADD_DELIVERY_XML_KEY));
        this.sendMetadataSidecars.setValue(effectiveSettings.getBoolean(SEND_METADATA_SIDECARS_KEY));
        this.addFcpXml.setValue(effectiveSettings.getBoolean(ADD_FCPXXML_KEY));
        this.addFcpXmlFile.setValue(effectiveSettings.getBoolean(ADD_FCPXML_KEY));

        this.sendMediaFiles.set(effectiveSettings.getBoolean(SEND_MEDIA_FILES_KEY));
        deliveryMode.setValue(DeliveryMode.fromLabel(effectiveSettings.get(DELIVERY_MODE_KEY)));

        // The stored preset id is looked up first. If no preset matches, the first available
        // preset is used, and null only when there are no presets at all.
        TranscodingPreset preset = presetRepository.findPreset(effectiveSettings.get(TRANSCODING_PRESET_KEY));
        List<TranscodingPreset> presets = getTranscodingPresets();
        transcodingPreset.setValue(preset != null ? preset : !presets.isEmpty() ? presets.get(0) : null);

        // Both naming settings are created before loading, so each keeps its defaults when its
        // node has never been saved.
        fileNamingSettings = createNamingSettings(NamingScope.TRANSCODING);
        loadNamingSettings(fileNamingSettings, FILE_NAMING_KEY);
        subclipFileNamingSettings = createNamingSettings(NamingScope.SUBCLIP_TRANSCODING);
        loadNamingSettings(subclipFileNamingSettings, SUBCLIP_FILE_NAMING_KEY);
    }

    /**
     * Restore a settings value from persisted settings.
     */
    public void restoreSelectedFolderOption() {
        // With three options, index 0, 1 or 2 selects an option. The default -1, or a stale index
        // such as 3, leaves the first option chosen by createFolderOptions.
        int index = effectiveSettings.getInt(SELECTED_FOLDER_OPTION_KEY);
        if (index >= 0 && index < folderOptions.size()) {
            selectedFolderOption.setValue(folderOptions.get(index));
        }
    }

    /**
     * Save selected values from the current state of the model into the preferences
     * store to ensure that it will be shown again on next run.
     */
    public void saveDialogSettings() {
        dialogSettings.put(PROJECT_TITLE_KEY, title.get());
        // The custom value is kept only while the field is shown, so a hidden field does not
        // overwrite what was saved earlier.
        if (showCustomField1Property().get()) {
            dialogSettings.put(CUSTOM_FIELD1_KEY, customField1Value.get());
        }
        // Other endpoints' entries survive because storeEndpointValue updates only this endpoint's
        // key.
        storeEndpointValue(OUTPUT_DIRECTORY_KEY, outputDirectory.get());
        storeEndpointValue(READABLE_OUTPUT_DIRECTORY_KEY, readableOutputDirectory.get());
        // An unselected option stores -1, which restores to the first option on the next run.
        dialogSettings.put(SELECTED_FOLDER_OPTION_KEY, folderOptions.indexOf(selectedFolderOption.get()));
        dialogSettings.put(CREATE_DELIVERY_FOLDER_KEY, createDeliveryFolder.get());

        dialogSettings.put(GENERATE_CLIP_LIST_KEY, generateClipList.get());
        dialogSettings.put(GENERATE_SHOT_LIST_KEY, generateShotList.get());
        dialogSettings.put(ADD_DESCRIPTIVE_METADATA_KEY, addDescriptiveMetadata.get());
        dialogSettings.put(ADD_DELIVERY_XML_KEY, addDeliveryXml.get());
        dialogSettings.put(SEND_METADATA_SIDECARS_KEY, sendMetadataSidecars.get());
        dialogSettings.put(ADD_FCPXXML_KEY, addFcpXml.get());
        dialogSettings.put(ADD_FCPXML_KEY, addFcpXmlFile.get());

        dialogSettings.put(SEND_MEDIA_FILES_KEY, sendMediaFiles.get());
        dialogSettings.put(DELIVERY_MODE_KEY, deliveryMode.get().getLabel());

        // The preset and the naming settings are saved only when transcoding applies. Otherwise
        // the previously stored ones stay untouched.
        if (shouldTranscode()) {
            if (transcodingPreset.get() != null) {
                dialogSettings.put(TRANSCODING_PRESET_KEY, transcodingPreset.get().getId());
            }
            // The settings saved are those of the current mode, and they are written to that
            // mode's node.
            saveNamingSettings(getFileNamingSettings());
        }
    }

    /**
     * Ensure that the given key holds a map of endpoint values.
     */
    private void resetEndpointMap(String key) {
        // The empty-map default covers keys that were never stored. The read below forces a stored
        // value to be parsed.
        dialogSettings.setDefault(key, Maps.newHashMap());
        try {
            dialogSettings.getMap(key);
        } catch (Exception e) {
            // A stored value that cannot be read as a map is replaced with an empty map.
            dialogSettings.put(key, Maps.newHashMap());
        }
    }

    /**
     * Load an endpoint dependend setting.
     * @param key key of the map to load from
     * @return the map value
     */
    private String loadEndpointValue(String key) {
        // Entries are keyed by the endpoint configuration's name, whereas the defaults node uses
        // the endpoint id.
        String endpointKey = endpoint.getEndpoint().getConfiguration().getName();
        // Returns the value stored for this endpoint's name, or the empty string when no entry
        // matches.
        return dialogSettings.getMap(key).entrySet().stream()
            .filter(e -> e.getKey().equals(endpointKey))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse("");
    }

    /**
     * Save an endpoint dependend setting
     * @param key key of the map to store the values into
     * @param value the value to store
     */
    private void storeEndpointValue(String key, String value) {
        String endpointKey = endpoint.getEndpoint().getConfiguration().getName();
        // This is a read-modify-write: entries for other endpoints are carried over unchanged.
        Map<String, String> map = dialogSettings.getMap(key);
        map.put(endpointKey, value);
        // The map is put back so that the store records the change, rather than relying on changes
        // to the returned map.
        dialogSettings.put(key, map);
    }

    /**
     * Create the available delivery folder naming options and select the first one.
     */
    public void createFolderOptions() {
        // The date is taken once here, so every later folder name carries the time this runs, not
        // the time of delivery.
        DateTimeVariable dateTimeVariable = new DateTimeVariable(this, Resources.getText("DeliverToEndpointDialog.DeliveryFolderVariable.DateTime"), new Date());
        // The variable wraps the live title property, so folder names use the title as it stands
        // when evaluated. The label, by contrast, is fixed now.
        PropertyVariable titleVariable = new PropertyVariable(this, getFolderTitle(), title);
        // The order is title, then title plus date, then date. Saved indices refer to these
        // positions, and each call appends three more options.
        folderOptions.add(new DeliveryFolderOption(titleVariable));
        folderOptions.add(new DeliveryFolderOption(titleVariable, dateTimeVariable));
        folderOptions.add(new DeliveryFolderOption(dateTimeVariable));
        selectedFolderOption.setValue(folderOptions.get(0));
    }

    // ------------------------------------------------------------------------
    //
    // Getter and Setter
    //
    // ------------------------------------------------------------------------

    public List<DeliveryFolderOption> getFolderOptions() {
        return folderOptions;
    }

    public EndpointRequest getEndpoint() {
        return endpoint;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty titleLabelProperty() {
        return titleLabel;
    }

    public BooleanProperty titleRequiredProperty() {
        return titleRequired;
    }

    public BooleanProperty showCustomField1Property() {
        return showCustomField1;
    }

    public StringProperty customField1ValueProperty() {
        return customField1Value;
    }

    public BooleanProperty customField1RequiredProperty() {
        return customField1Required;
    }

    public StringProperty customField1LabelProperty() {
        return customField1Label;
    }

    public BooleanProperty showCommentFieldProperty() {
        return showCommentField;
    }

    public String getFolderTitle() {
        // Falls back to the localized project-title text when no title label is set, whether null
        // or empty.
        return Strings.isNullOrEmpty(titleLabel.get()) ? Resources.getText("DeliverToEndpointDialog.Labels.TitleProject") : titleLabel.get();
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

    public BooleanProperty addDescriptiveMetadataProperty() {
        return addDescriptiveMetadata;
    }

    public BooleanProperty addDeliveryXmlProperty() {
        return addDeliveryXml;
    }

    public BooleanProperty sendMetadataSidecarsProperty() {
        return sendMetadataSidecars;
    }

    public BooleanProperty addFcpXmlProperty() {
        return addFcpXml;
    }

    public BooleanProperty addFcpXmlFileProperty() {
        return addFcpXmlFile;
    }

    public boolean isSendMediaFiles() {
        return this.sendMediaFiles.get();
    }

    public BooleanProperty sendMediaFilesProperty() {
        return sendMediaFiles;
    }

    public BooleanBinding deliveryModeEnabledBinding() {
        return deliveryModeEnabled;
    }

    public BooleanBinding transcodingPresetEnabledBinding() {
        return transcodingPresetEnabled;
    }

    public ObjectProperty<DeliveryMode> deliveryModeProperty() {
        return deliveryMode;
    }

    public DeliveryMode getDeliveryMode() {
        return deliveryMode.get();
    }

    public ObjectProperty<TranscodingPreset> transcodingPresetProperty() {
        return transcodingPreset;
    }

    public String getComments() {
        return comments.get();
    }

    public StringProperty commentsProperty() {
        return comments;
    }

    public DialogOptions buildRequest() {
        String deliverPath = outputDirectory.get();
        // With output directory "/out", a title of "Promo" and the title-only option, the path
        // becomes "/out/Promo". Without a delivery folder, the output directory is used as is.
        if (createDeliveryFolder.get()) {
            DeliveryFolderOption option = selectedFolderOption.get();
            deliverPath = new File(deliverPath, option.folderName()).getPath();
        }

        // The naming settings and clips passed here follow the current delivery mode, through
        // getFileNamingSettings and getClips.
        return new DialogOptions(
            title.get(),
            customField1Value.get(),
            deliverPath,
            generateClipList.get(),
            generateShotList.get(),
            addDescriptiveMetadata.get(),
            addDeliveryXml.get(),
            sendMetadataSidecars.get(),
            addFcpXml.get(),
            addFcpXmlFile.get(),
            sendMediaFiles.get(),
            deliveryMode.get(),
            transcodingPreset.get(),
            comments.get(),
            getFileNamingSettings(),
            getClips()
        );
    }

    // ------------------------------------------------------------------------
    //
    // helpers
    //
    // ------------------------------------------------------------------------

    List<TranscodingPreset> getTranscodingPresets() {
        // The always-true predicate returns every preset the repository holds.
        return presetRepository.getPresets(Predicates.alwaysTrue());
    }

    List<Clip2> getClips() {
        // Only SUBCLIPS selects the subclip list. ORIGINAL and every other mode deliver the whole
        // clips.
        return DeliveryMode.SUBCLIPS.equals(deliveryMode.get()) ? subclips : clips;
    }

    public FileNamingSettings getFileNamingSettings() {
        return DeliveryMode.SUBCLIPS.equals(deliveryMode.get()) ? subclipFileNamingSettings : fileNamingSettings;
    }

    public ProjectStore getFilenameGenerator() {
        return filenameGenerator;
    }

    void setFileNamingSettings(FileNamingSettings namingSettings) {
        // Replaces only the settings of the current mode. The other mode's settings stay as they
        // were.
        if (DeliveryMode.SUBCLIPS.equals(deliveryMode.get())) {
            subclipFileNamingSettings = namingSettings;
        } else {
            fileNamingSettings = namingSettings;
        }
        // The preview binding does not observe naming settings, so it must be invalidated here to
        // show the new pattern.
        this.filenamePreviewBinding.invalidate();
    }

    private String computeFilenamePreview() {
        Clip2 clip;
        // Subclip mode with no subclips falls back to the first whole clip. With no source files
        // at all, the preview is "-".
        if (DeliveryMode.SUBCLIPS.equals(deliveryMode.get()) && !subclips.isEmpty()) {
            clip = subclips.get(0);
        }
        else {
            if (clipsByKey.keySet().isEmpty()) {
                return "-";
            }
            clip = clips.get(0);
        }
        CacheRecord record;
        try {
            // Index 0 previews the name of the first item in a sequence.
            record = filenameGenerator.generateFilename(clip, 0, getFileNamingSettings());
        } catch (FilenameException e) {
            LOG.warn("Exception computing filename for filename pattern '{}' and {}", getFileNamingSettings().getPattern(), clip, e);
            // A failed pattern still yields the partial result carried by the exception, so the
            // preview shows something rather than failing.
            record = e.getResult();
        }
        // The preview is only the generated file's name, without its directory.
        return ((RegularFile) record.value).getName();
    }

    Binding<String> filenamePreviewBindingGetter() {
        return filenamePreviewBinding;
    }

    private FileNamingSettings createNamingSettings(NamingScope range) {
        // Both scopes get the same setup. Only the range and the variable set it offers differ.
        FileNamingSettings namingSettings = new FileNamingSettings(NamingScope.MULTI, range);
        namingSettings.setEditable(true);
        namingSettings.setPersistent(true);
        namingSettings.setVariables(presetService.findVariables(Sets.newHashSet(range)).asList());
        // The drop-frame and zero-based timecode flags are copied once into fresh properties, so
        // later changes to those settings are not seen here.
        namingSettings.bindVariable(NamingVariable.USE_DROP_FRAME, new SimpleBooleanProperty(dialogSettings.getBoolean("useDropFrame")));
        namingSettings.bindVariable(NamingVariable.ZERO_BASED_TIMECODE, new SimpleBooleanProperty(dialogSettings.getBoolean("zeroBasedTimeCode")));
        // The preset and its name are bound live, so pattern variables follow the selected preset.
        namingSettings.bindVariable(NamingVariable.TRANSCODING_PRESET, transcodingPreset);
        namingSettings.bindVariable(NamingVariable.PRESET_NAME, transcodingPresetName);
        return namingSettings;
    }

    private void saveNamingSettings(FileNamingSettings settings) {
        // Writes to the node of the current mode, so saving in subclip mode never touches the
        // whole-clip naming settings.
        PreferenceStore store = dialogSettings.node(DeliveryMode.SUBCLIPS.equals(deliveryMode.get()) ? SUBCLIP_FILE_NAMING_KEY : FILE_NAMING_KEY);
        store.put(CASE_TYPE_KEY, settings.getCaseType().name());
        store.put(REPLACE_SPACES_KEY, settings.isReplaceSpaces());
        store.put(REPLACE_SPACES_WITH_KEY, settings.getReplaceSpacesWith());
        store.put(PATTERN_KEY, settings.getPattern());
        store.put(REPLACE_ORIG_KEY, settings.getReplaceOrig());
        store.put(REPLACE_WITH_KEY, settings.getReplaceWith());

        // Only values that differ from their default are stored, converted to strings.
        // loadNamingSettings converts them back with parseValue.
        Map<String, String> userInputValues = settings.getUserInputValues().stream()
            .filter(uiv -> !uiv.isDefault())
            .collect(Collectors.toMap(uiv -> uiv.getVariable().getName(), uiv -> uiv.valueProperty().getValue().toString()));
        store.put(USER_INPUT_VALUES_KEY, userInputValues);
        // This flag marks the node as written. loadNamingSettings ignores a node that lacks it.
        store.put(STORED_KEY, true);
    }

    private void loadNamingSettings(FileNamingSettings settings, String key) {
        PreferenceStore store = dialogSettings.node(key);
        // A node that was never saved leaves the settings with the defaults set up in
        // createNamingSettings.
        if (!store.getBoolean(STORED_KEY))
        	return;
        
        // The case type is stored by enum name, so a stored name that matches no constant makes
        // valueOf throw.
        settings.caseTypeProperty().setValue(CaseType.valueOf(store.get(CASE_TYPE_KEY)));
        settings.replaceSpacesProperty().setValue(store.getBoolean(REPLACE_SPACES_KEY));
        settings.replaceSpacesWithProperty().setValue(store.get(REPLACE_SPACES_WITH_KEY));
        settings.setPattern(store.get(PATTERN_KEY));
        settings.setReplaceOrig(store.get(REPLACE_ORIG_KEY));
        settings.setReplaceWith(store.get(REPLACE_WITH_KEY));

        // variables of the pattern that need user input, highest sort order first
        List<UserInputValue> userInputs = namingRegistry.parsePattern(settings.getPattern()).stream()
            .flatMap(collector -> collector.getVariables().stream())
            .filter(NamingVariable::requiresUserInput)
            .distinct()
            .sorted((v1, v2) -> Integer.valueOf(v2.getSortOrder()).compareTo(v1.getSortOrder()))
            .map(UserInputValue::new)
            .collect(Collectors.toList());

        // The user inputs are rebuilt from the loaded pattern, not from the stored map. Stored
        // values for variables no longer in the pattern are dropped.
        Map<String, String> userInputValues = store.getMap(USER_INPUT_VALUES_KEY);
        userInputs.forEach(uiInput -> {
            NamingVariable variable = uiInput.getVariable();
            String vName = variable.getName();
            Class<?> vClass = variable.getValueType();
            // A variable with no stored value keeps the initial value of its new UserInputValue.
            if (userInputValues != null) {
                String s = userInputValues.get(vName);
                if (s != null) {
                    uiInput.setValue(parseValue(s, vClass));
                }
            }
        });

        // This replaces the whole list, so inputs from the previous pattern do not linger.
        settings.getUserInputValues().setAll(userInputs);
    }

    private <T> T parseValue(String s, Class<T> clazz) {
        T result;
        // Values are converted by the variable's declared type. For example, "12" becomes the
        // integer 12 for Integer, and "yes" becomes false for Boolean.
        if (clazz == String.class) {
            result = clazz.cast(s);
        }
        else if (clazz == Integer.class) {
            // A non-numeric string makes Integer.valueOf throw NumberFormatException.
            result = clazz.cast(Integer.valueOf(s));
        }
        else if (clazz == Boolean.class) {
            result = clazz.cast(Boolean.valueOf(s));
        }
        else {
            // Any type other than String, Integer or Boolean is rejected.
            throw new IllegalArgumentException("Unknown value class " + clazz);
        }
        return result;
    }

    private boolean shouldTranscode() {
        // Because && binds tighter than ||, subclip delivery counts as transcoding even when no
        // source file has audio or video.
        return hasTranscodeJobs && sendMediaFiles.get() && DeliveryMode.TRANSCODE.equals(deliveryMode.get()) || hasSubclipSelection();
    }

    boolean hasSubclipSelection() {
        // Requires all three conditions: media files are being sent, the mode is SUBCLIPS, and at
        // least one subclip exists.
        return sendMediaFiles.get() && DeliveryMode.SUBCLIPS.equals(deliveryMode.get()) && !subclips.isEmpty();
    }

    BooleanBinding transcodingEnabledBinding() {
        return transcodingEnabled;
    }

}
