/*
 * Keeps an in-memory set of file-naming presets, each with an id, a label, a description and a
 * pattern of ${...} variables, and writes the enabled ones to an XML file in the system app
 * storage. run must be called first: it reads the filenaming/presets settings, loads presets from
 * the local file and optionally from a central settings element, then adds the built-in system
 * presets. Lookups filter the set and return new Preset objects, and getDefaultPreset maps the
 * primary variable context to a built-in id. Every mutating call rewrites the whole file and logs
 * I/O errors instead of throwing them.
 */
package de.lanteno.mediatool.rename;

import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableContexts;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.xml.XmlDocuments;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNamingPresetService implements ThrowingTask {
    /**
     * Resolved against the root of the system app storage in run; the same file is read at startup
     * and rewritten on every change.
     */
    public static final String PRESETS_FILE_NAME = "file-naming-presets.xml";

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    // @formatter:off
    public static final String APPEND_TEXT_PRESET_ID                = "append_text";
    public static final String CUSTOM_NAME_PRESET_ID                = "custom_name";
    public static final String CUSTOM_NAME_GLOBAL_INDEX_PRESET_ID   = "custom_name___global_index";
    public static final String CUSTOM_NAME_INDEX_PRESET_ID           = "custom_name___index";
    public static final String CUSTOM_NAME_NAME_PRESET_ID           = "custom_name___name";
    public static final String CUSTOM_NAME_TIMECODE_PRESET_ID       = "custom_name___timecode";
    public static final String CUSTOM_NAME_TIMECODE_MARKER_TITLE_PRESET_ID = "custom_name___timecode___marker_title";
    public static final String NAME_PRESET_ID                       = "name";
    public static final String NAME_CUSTOM_NAME_PRESET_ID           = "name___custom_name";
    public static final String NAME_CUSTOM_NAME_INDEX_PRESET_ID     = "name___custom_name___index";
    public static final String NAME_INDEX_PRESET_ID                 = "name___index";
    public static final String NAME_LAST_MODIFIED_DATE_PRESET_ID    = "name___last_modified_date";
    public static final String NAME_TIMECODE_PRESET_ID              = "name___timecode";
    public static final String NAME_TIMECODE_MARKER_TITLE_PRESET_ID = "name___timecode___marker_title";
    public static final String NAME_TIMECODE_SUBCLIP_TITLE_PRESET_ID= "name___timecode___subclip_title";
    public static final String NAME_TRANSCODING_PRESET_ID           = "name___transcoding_preset";
    public static final String PREPEND_TEXT_PRESET_ID               = "prepend_text";

    /**
     * Element names of the preset file: a file-naming-presets root with file-naming-preset
     * children, each holding id, name, description and file-name-pattern text children; readPreset
     * and presetToElement must agree on these.
     */
    private static final String PRESETS_ELEMENT_TAG             = "file-naming-presets";
    private static final String PRESET_ELEMENT_TAG              = "file-naming-preset";
    private static final String ID_TAG                          = "id";
    private static final String NAME_TAG                        = "name";
    private static final String DESCRIPTION_TAG                 = "description";
    private static final String FILE_NAME_PATTERN_TAG           = "file-name-pattern";

    /**
     * Keys under the filenaming/presets namespace. defaultAdd selects every optional system
     * preset, add lists the optional ids used when defaultAdd is false, and the two
     * add…CustomPresets flags decide whether the local file and the central settings element are
     * loaded.
     */
    private static final String DEFAULT_ADD_SETTING              = "defaultAdd";
    private static final String ADD_CENTRAL_CUSTOM_PRESETS_SETTING = "addCentralCustomPresets";
    private static final String ADD_LOCAL_CUSTOM_PRESETS_SETTING = "addLocalCustomPresets";
    private static final String ADD_SETTING                     = "add";

    private static final String FILE_NAMING_SETTINGS_KEY        = "filenaming";
    private static final String PRESETS_KEY                     = "presets";

    /**
     * Set semantics matter here: add leaves an equal preset that is already present in place, so
     * the first of two equal presets wins. Preset's equals and hashCode decide which presets count
     * as equal.
     */
    private final Set<Preset> presets = new HashSet<>();
    private RegularFile presetFile;

    @Inject
    private AppStorage storage;

    @Inject
    private VariableRegistry variableProvider;

    @Inject
    private CustomConfigLoader settings;

    /**
     * Assigned only in run. addDefaultPresets reads it, so calling replacePresets before run fails
     * with a NullPointerException.
     */
    private DataStore presetSettings;

    @Override
    public void run() {
        presetSettings = settings.getSettings().namespace(FILE_NAMING_SETTINGS_KEY).namespace(PRESETS_KEY);

        // Transient values for all four keys are put before any of them is read below. As put
        // here, they load local presets, skip central ones and add every optional system preset.
        presetSettings.putTransientBoolean(DEFAULT_ADD_SETTING, true);
        presetSettings.putTransientBoolean(ADD_CENTRAL_CUSTOM_PRESETS_SETTING, false);
        presetSettings.putTransientBoolean(ADD_LOCAL_CUSTOM_PRESETS_SETTING, true);
        presetSettings.putTransientStringArray(ADD_SETTING, new String[] {});

        presetFile = storage.getSystemAppStorage().getRoot().resolveFile(PRESETS_FILE_NAME);

        // A failed read of the local file is only logged, and startup goes on, so central and
        // system presets are still added.
        if (presetSettings.getBoolean(ADD_LOCAL_CUSTOM_PRESETS_SETTING)) {
            try {
                loadPresetFile(presetFile);
            } catch (IOException ex) {
                logger.error("error loading log and transfer preset service state:" + ex.getMessage(), ex);
            }
        }

        // Central presets come from a file-naming-presets element of the configuration; if that
        // element is missing, nothing is added.
        if (presetSettings.getBoolean(ADD_CENTRAL_CUSTOM_PRESETS_SETTING)) {
            Element presets = settings.getElement(PRESETS_ELEMENT_TAG);

            if (presets != null) {
                loadPresets(presets);
            }
        }

        // System presets go in last, so a loaded preset equal to a system one keeps its place in
        // the set.
        addDefaultPresets();
    }

    /**
     * Returns every preset in the set's iteration order, which a HashSet leaves unspecified. Each
     * one is passed through new Preset(...), so callers get objects other than the stored
     * instances.
     */
    public List<Preset> getPresets() {
        return streamPresets(p -> true)
                .map(Preset::new)
                .collect(Collectors.toList());
    }

    public List<Preset> findPresets(Predicate<Preset> predicate) {
        checkNotNull(predicate);

        return streamPresets(predicate)
                .map(Preset::new)
                .collect(Collectors.toList());
    }

    /**
     * Keeps a preset when its pattern references no variables, or when every referenced variable
     * lists all requested contexts. Example: for {BATCH_RENAME, SINGLE}, a pattern using a
     * variable whose contexts are only {BATCH_RENAME} is dropped. An empty set keeps every preset,
     * since containsAll of nothing is true.
     */
    public List<Preset> findPresetsForTypes(final Set<VariableContext> typeClasses) {
        checkNotNull(typeClasses);

        final Predicate<Preset> hasVariables =
                preset -> {
                    List<Variable> variables = variableProvider.findReferenced(preset.getFilePattern());

                    final Predicate<Variable> hasTypes =
                            v -> v.getContexts().containsAll(typeClasses);

                    return variables.size() == 0 ||
                            variables.stream().allMatch(hasTypes);
                };

        return findPresets(hasVariables);
    }

    /**
     * Compares the id with getName, which holds the id: readPreset passes the id element as the
     * first constructor argument, and presetToElement writes getName back as id. Returns empty
     * when no preset has that id.
     */
    public Optional<Preset> findPresetById(String id) {
        checkNotNull(id);

        return presets.stream().filter(e -> e.getName().equals(id))
                .map(Preset::new)
                .findFirst();
    }

    /**
     * Every id picked in the switch belongs to the seven system presets that addDefaultPresets
     * always adds, so those cases resolve unless removePreset has taken one out. The default case
     * takes the first preset accepted by findPresetsForTypes, in unspecified set order. If nothing
     * is found, an IllegalStateException names the context.
     */
    public Preset getDefaultPreset(final Set<VariableContext> typeClasses) {
        checkNotNull(typeClasses);

        VariableContext context = VariableContexts.findPrimary(typeClasses);

        Optional<Preset> preset;

        switch (context) {
            case TRANSCODING:
                preset = findPresetById(NAME_TRANSCODING_PRESET_ID);
                break;
            case BATCH_RENAME:
                // With SINGLE among the contexts, the custom name without an index is chosen;
                // otherwise the custom name plus index.
                if (typeClasses.contains(VariableContext.SINGLE)) {
                    preset = findPresetById(CUSTOM_NAME_PRESET_ID);
                } else {
                    preset = findPresetById(CUSTOM_NAME_INDEX_PRESET_ID);
                }
                break;
            case EXPORT_MARKERS_AS_STILLS:
                preset = findPresetById(NAME_TIMECODE_MARKER_TITLE_PRESET_ID);
                break;
            case EXPORT_SELECTION_AS_STILLS:
                preset = findPresetById(NAME_TIMECODE_PRESET_ID);
                break;
            case BATCH_IMAGE_TRANSFORM:
                preset = findPresetById(NAME_CUSTOM_NAME_PRESET_ID);
                break;
            case SUBCLIP_TRANSCODING:
                preset = findPresetById(NAME_TIMECODE_SUBCLIP_TITLE_PRESET_ID);
                break;
            default:
                preset = findPresetsForTypes(typeClasses).stream()
                        .findFirst()
                        .map(Preset::new);
        }

        return preset.orElseThrow(
                () -> new IllegalStateException("Default preset not found for context " + context)
        );
    }

    /**
     * Removes the equal preset, then rewrites the whole file. If the write fails, the removal
     * still holds in memory and only a log entry records the failure.
     */
    public void removePreset(Preset preset) {
        checkNotNull(preset);

        presets.remove(preset);

        try {
            savePresets();
        } catch (IOException ex) {
            logger.error("Error removing file naming preset:" + ex.getMessage(), ex);
        }
    }

    public void savePreset(Preset preset) {
        checkNotNull(preset);

        // add returns false and keeps the old object when an equal preset is present. The preset
        // is therefore removed and added again so that the new instance, with its current fields,
        // is the one stored.
        if (!presets.add(preset)) {
            presets.remove(preset);

            presets.add(preset);
        }

        try {
            savePresets();
        } catch (IOException ex) {
            logger.error("Error saving file naming preset:" + ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the set from the system presets plus the enabled entries of newPresets; disabled
     * entries are dropped. Because the defaults go in first, a new preset equal to a system preset
     * does not replace it.
     */
    public void replacePresets(List<Preset> newPresets) {
        checkNotNull(newPresets);

        presets.clear();

        addDefaultPresets();

        newPresets.stream().filter(Preset::getEnabled)
                .forEach(this.presets::add);

        try {
            savePresets();
        } catch (IOException ex) {
            logger.error("Error saving file naming preset:" + ex.getMessage(), ex);
        }
    }

    private Stream<Preset> streamPresets(final Predicate<Preset> predicate) {
        return presets.stream().filter(predicate);
    }

    /**
     * A missing file loads nothing. Parse errors are rethrown as IOException, so run handles both
     * kinds of failure in one catch. The method synchronizes on this object, as savePresets does.
     */
    private synchronized void loadPresetFile(RegularFile presetsFile) throws IOException {
        if (presetsFile.exists()) {
            try {
                Document doc = XmlDocuments.parseFile(presetsFile, "UTF-8", false);

                loadPresets(doc.getRootElement());
            } catch (JDOMException ex) {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Reads and adds each file-naming-preset child; children with other names are ignored.
     */
    private void loadPresets(Element presets) {
        @SuppressWarnings("unchecked")
        List<Element> presetElements = presets.getChildren(PRESET_ELEMENT_TAG);

        for (Element presetElement : presetElements) {
            Preset p = readPreset(presetElement);

            addPresets(p);
        }
    }

    /**
     * Writes only presets whose enabled flag is set; presets read from a file are always marked
     * enabled. The file is written as pretty-printed UTF-8 with the OVERWRITE and ATOMIC options.
     */
    private synchronized void savePresets() throws IOException {
        Element presetElement = new Element(PRESETS_ELEMENT_TAG);

        streamPresets(p -> p.getEnabled()).map(this::presetToElement)
                .forEach(presetElement::addContent);

        XmlDocuments.writeFile(new Document(presetElement), presetFile, "UTF-8",
                Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
    }

    private void addDefaultPresets() {
        // system presets that are always added

        addPresets(
                createSystemPreset(NAME_TRANSCODING_PRESET_ID,
                           "${basename}${separator}${preset}.${extension}"));

        addPresets(
                createSystemPreset(CUSTOM_NAME_PRESET_ID,
                           "${customName}.${extension}"));

        addPresets(
                createSystemPreset(CUSTOM_NAME_INDEX_PRESET_ID,
                           "${customName}${separator}${index}.${extension}"));

        addPresets(
                createSystemPreset(NAME_TIMECODE_PRESET_ID,
                           "${basename}${separator}${timecode}.${extension}"));

        addPresets(
                createSystemPreset(NAME_TIMECODE_MARKER_TITLE_PRESET_ID,
                           "${basename}${separator}${timecode}${separator}${markerTitle}.${extension}"));

        addPresets(
                createSystemPreset(NAME_CUSTOM_NAME_PRESET_ID,
                           "${basename}${separator}${customName}.${extension}"));

        addPresets(
                createSystemPreset(NAME_TIMECODE_SUBCLIP_TITLE_PRESET_ID,
                           "${basename}${separator}${timecode}${separator}${subclipTitle}.${extension}"));

        // optional system presets, selected by the add settings
        Preset[] presets = new Preset[] {
                createSystemPreset(APPEND_TEXT_PRESET_ID,
                           "${basename}${customName}.${extension}"),
                createSystemPreset(CUSTOM_NAME_GLOBAL_INDEX_PRESET_ID,
                           "${customName}${separator}${globalIndex}.${extension}"),
                createSystemPreset(CUSTOM_NAME_NAME_PRESET_ID,
                           "${customName}${separator}${basename}.${extension}"),
                createSystemPreset(CUSTOM_NAME_TIMECODE_PRESET_ID,
                           "${customName}${separator}${timecode}.${extension}"),
                createSystemPreset(CUSTOM_NAME_TIMECODE_MARKER_TITLE_PRESET_ID,
                           "${customName}${separator}${timecode}${separator}${markerTitle}.${extension}"),
                createSystemPreset(NAME_PRESET_ID,
                           "${basename}.${extension}"),
                createSystemPreset(NAME_CUSTOM_NAME_INDEX_PRESET_ID,
                           "${basename}${separator}${customName}${separator}${index}.${extension}"),
                createSystemPreset(NAME_INDEX_PRESET_ID,
                           "${basename}${separator}${index}.${extension}"),
                createSystemPreset(NAME_LAST_MODIFIED_DATE_PRESET_ID,
                           "${basename}${separator}${lastModifiedDate}.${extension}"),
                createSystemPreset(PREPEND_TEXT_PRESET_ID,
                           "${customName}${basename}.${extension}") };

        // With defaultAdd set, all ten optional presets are added. Otherwise only those whose id
        // appears in add are added: add = ["name", "name___index"] adds two, and an empty list
        // adds none.
        if (presetSettings.getBoolean(DEFAULT_ADD_SETTING)) {
            addPresets(presets);
        } else {
            List<String> add = Arrays.asList(presetSettings.getStringArray(ADD_SETTING));

            if (!add.isEmpty()) {
                addPresets(Arrays.stream(presets)
                        .filter(p -> add.contains(p.getName()))
                        .toArray(Preset[]::new));
            }
        }
    }

    /**
     * Texts come from resource keys built from the upper-cased id: "name___index" gives
     * FileNamingPreset.SystemPreset.NAME___INDEX.Title for the label and the matching .Description
     * key for the tag. The enabled flag is not set here.
     */
    private Preset createSystemPreset(String presetId, String fileNamePattern) {
        String bundleKey = "FileNamingPreset.SystemPreset." + presetId.toUpperCase();

        Preset preset = new Preset(presetId,
                Resources.getText(bundleKey + ".Title"));
        preset.setFilePattern(fileNamePattern);
        preset.setTag(Resources.getText(bundleKey + ".Description"));
        return preset;
    }

    /**
     * The id element becomes the name and the name element becomes the label, mirroring
     * presetToElement; a missing child gives null from getChildText. Loaded presets are marked
     * enabled so that savePresets writes them back.
     */
    private Preset readPreset(Element presetElement) {
        Preset preset = new Preset(presetElement.getChildText(ID_TAG),
                presetElement.getChildText(NAME_TAG));

        preset.setEnabled(true);
        preset.setTag(presetElement.getChildText(DESCRIPTION_TAG));
        preset.setFilePattern(presetElement.getChildText(FILE_NAME_PATTERN_TAG));

        return preset;
    }

    /**
     * The id element is always written. Label, description and pattern are written only when
     * non-null, so readPreset gets null for them again.
     */
    private Element presetToElement(Preset preset) {
        Element presetElement = new Element(PRESET_ELEMENT_TAG);

        presetElement.addContent(new Element(ID_TAG).setText(preset.getName()));

        if (preset.getLabel() != null) {
            presetElement.addContent(
                    new Element(NAME_TAG).setText(preset.getLabel()));
        }

        if (preset.getTag() != null) {
            presetElement.addContent(
                    new Element(DESCRIPTION_TAG).setText(preset.getTag()));
        }

        if (preset.getFilePattern() != null) {
            presetElement.addContent(
                    new Element(FILE_NAME_PATTERN_TAG).setText(preset.getFilePattern()));
        }

        return presetElement;
    }

    /**
     * Adds each preset through Set.add, so a preset equal to one already present is ignored.
     */
    private void addPresets(Preset... presetsToAdd) {
        Arrays.stream(presetsToAdd).forEach(this.presets::add);
    }
}
