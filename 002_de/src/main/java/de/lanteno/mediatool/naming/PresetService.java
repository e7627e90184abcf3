/*
 * Keeps the set of file-naming presets, combining fixed system presets with user-defined ones
 * persisted as XML in the cache storage. run() resolves the file, loads the stored presets and
 * then adds the system presets. Lookups filter the id-keyed set and hand back copies, so callers
 * edit copies and store changes through savePreset, removePreset or replacePresets. Each of those
 * rewrites the file with only the user-defined presets. Read and write failures are logged rather
 * than thrown.
 */
package de.lanteno.mediatool.naming;

import com.google.common.base.Preconditions;

import de.lanteno.storage.AppStorage;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.ContextUtils;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.xml.XmlFiles;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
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

public class PresetService implements ThrowingRunnable {
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Public ids of the system presets, one for each preset added in addSystemPresets.
     */
    public static final String APPEND_TEXT = "append_text";
    public static final String CUSTOM_NAME_INDEX = "custom_name___index";
    public static final String CUSTOM_NAME_NAME = "custom_name___name";
    public static final String CUSTOM_NAME_TIMECODE = "custom_name___timecode";
    public static final String CUSTOM_NAME_TIMECODE_MARKER_TITLE = "custom_name___timecode___marker_title";
    public static final String NAME = "name";
    public static final String NAME_CUSTOM_NAME = "name___custom_name";
    public static final String NAME_CUSTOM_NAME_INDEX = "name___custom_name___index";
    public static final String NAME_INDEX = "name___index";
    public static final String NAME_LAST_MODIFIED_DATE = "name___last_modified_date";
    public static final String NAME_TIMECODE = "name___timecode";
    public static final String NAME_TIMECODE_MARKER_TITLE = "name___timecode___marker_title";
    public static final String NAME_TIMECODE_SUBCLIP_TITLE = "name___timecode___subclip_title";
    public static final String NAME_TRANSCODING_PRESET = "name___transcoding_preset";
    public static final String PREPEND_TEXT = "prepend_text";
    private static final String PRESET_ELEMENT = "file-naming-preset";
    private static final String ID_ELEMENT = "id";
    private static final String NAME_ELEMENT = "name";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String FILE_NAME_PATTERN_ELEMENT = "file-name-pattern";
    /**
     * A HashSet that relies on NamingPreset's id-based equals, so it holds at most one preset per
     * id, and add never replaces an existing entry.
     */
    private final Set<NamingPreset> presets = new HashSet<>();
    private RegularFile presetFile;
    @Inject private AppStorage storage;
    @Inject private VariableRegistry variables;

    @Override
    public void run() {
        // Later writes need presetFile, which is only set here.
        this.presetFile = this.storage.getCacheStorage().getRoot().resolveFile("file-naming-presets.xml");

        try {
            // Stored presets are added before system presets, so a stored preset whose id matches
            // a system id keeps the stored version.
            loadPresets();
        } catch (IOException e) {
            this.logger.error(
                    "error loading log and transfer preset service state:" + e.getMessage(),
                    e);
        }

        addSystemPresets();
    }

    public List<NamingPreset> getAllPresets() {
        // The predicate accepts everything. Each preset is copied, so callers cannot alter the
        // held instances.
        return streamPresets(numberPreset -> true)
                .map(NamingPreset::new)
                .collect(Collectors.toList());
    }

    public List<NamingPreset> findPresets(Predicate<NamingPreset> condition) {
        Preconditions.checkNotNull(condition);
        return streamPresets(condition).map(NamingPreset::new).collect(Collectors.toList());
    }

    /**
     * Keeps presets whose pattern references no variables, or whose referenced variables each list
     * all wanted contexts. With contexts {A, B}, a variable that supports only A excludes the
     * preset.
     */
    public List<NamingPreset> findPresetsFor(Set<Context> contexts) {
        Preconditions.checkNotNull(contexts);
        // The registry's variables name their contexts with VariableContext, whose constants are
        // named like Context's.
        Set<VariableContext> wanted = contexts.stream().map(c -> VariableContext.valueOf(c.name())).collect(Collectors.toSet());
        return findPresets(
                p -> {
                    List<Variable> usedVariables = variables.findReferenced(p.getFileNamePattern());
                    return usedVariables.size() == 0
                            || usedVariables.stream()
                            .allMatch(v -> v.getContexts().containsAll(wanted));
                });
    }

    /**
     * Returns a copy of the preset with exactly this id, or empty if none is held.
     */
    public Optional<NamingPreset> findPresetById(String id) {
        Preconditions.checkNotNull(id);
        return this.presets
                .stream()
                .filter(preset -> preset.getId().equals(id))
                .map(NamingPreset::new)
                .findFirst();
    }

    /**
     * Picks a fixed system preset id for the known primary contexts. Other contexts fall back to
     * the first matching preset in the set's unspecified iteration order. Throws
     * IllegalStateException when the chosen id is absent or no preset fits the contexts.
     */
    public NamingPreset getDefaultPreset(Set<Context> contexts) {
        Preconditions.checkNotNull(contexts);
        Context primaryContext = ContextUtils.primaryContext(contexts);
        Optional<NamingPreset> findPreset;
        switch (primaryContext) {
            case TRANSCODING:
                findPreset = findPresetById("name___transcoding_preset");
                break;
            case BATCH_RENAME:
                findPreset = findPresetById("custom_name___index");
                break;
            case EXPORT_MARKERS_AS_STILLS:
                findPreset = findPresetById("name___timecode___marker_title");
                break;
            case EXPORT_SELECTION_AS_STILLS:
                findPreset = findPresetById("name___timecode");
                break;
            case BATCH_IMAGE_TRANSFORM:
                findPreset = findPresetById("name___custom_name");
                break;
            case SUBCLIP_TRANSCODING:
                findPreset = findPresetById("name___timecode___subclip_title");
                break;
            default:
                // return 1st preset for other contexts
                findPreset = findPresetsFor(contexts).stream().findFirst().map(NamingPreset::new);
                break;
        }
        return findPreset.orElseThrow(
                        () -> new IllegalStateException("Default preset not found for context " + primaryContext));
    }

    public void removePreset(NamingPreset preset) {
        Preconditions.checkNotNull(preset);
        this.presets.remove(preset);

        try {
            writePresets();
        } catch (IOException e) {
            this.logger.error("Error removing file naming preset:" + e.getMessage(), e);
        }
    }

    public void savePreset(NamingPreset presetToSave) {
        Preconditions.checkNotNull(presetToSave);
        // HashSet.add keeps an existing equal element. So a preset with a known id is removed and
        // added again, which stores the new object and its edited fields.
        if (!this.presets.add(presetToSave)) {
            this.presets.remove(presetToSave);
            this.presets.add(presetToSave);
        }

        try {
            writePresets();
        } catch (IOException e) {
            this.logger.error("Error saving file naming preset:" + e.getMessage(), e);
        }
    }

    public void replacePresets(List<NamingPreset> presets) {
        Preconditions.checkNotNull(presets);
        this.presets.clear();
        // System presets go in first, so an incoming preset with a system id is not added. Presets
        // not marked user-defined are dropped.
        addSystemPresets();
        presets
                .stream()
                .filter(NamingPreset::isUserDefined)
                .forEach(this.presets::add);

        try {
            writePresets();
        } catch (IOException e) {
            this.logger.error("Error saving file naming preset:" + e.getMessage(), e);
        }
    }

    private Stream<NamingPreset> streamPresets(Predicate<NamingPreset> condition) {
        return this.presets.stream().filter(condition);
    }

    /**
     * Reads every file-naming-preset child of the root, whatever the root element is named. A
     * missing file leaves the set unchanged, and parse errors surface as IOException.
     */
    private synchronized void loadPresets() throws IOException {
        if (this.presetFile.exists()) {
            try {
                Document document = XmlFiles.readDocument(this.presetFile, "UTF-8", false);
                Element root = document.getRootElement();
                Iterator<Element> iterator = root.getChildren("file-naming-preset").iterator();

                while (iterator.hasNext()) {
                    Element presetElement = iterator.next();
                    this.addPresets(readPreset(presetElement));
                }
            } catch (JDOMException e) {
                throw new IOException(e);
            }
        }
    }

    private synchronized void writePresets() throws IOException {
        // Only user-defined presets are written, so system presets are rebuilt from code on each
        // run() rather than stored.
        Element allPresets = new Element("log-and-transfer-custom-presets");
        this.presets.stream()
                .filter(NamingPreset::isUserDefined)
                .map(this::toXmlElement)
                .forEach(allPresets::addContent);
        XmlFiles.writeDocument(
                new Document(allPresets),
                this.presetFile,
                "UTF-8",
                Format.getPrettyFormat(),
                new WriteOption[]{WriteOption.OVERWRITE, WriteOption.ATOMIC});
    }

    private void addSystemPresets() {
        // All fifteen presets are made with userDefined false, so writePresets never stores them.
        addPresets(
                createSystemPreset(
                        "append_text", "${basename}${customName}.${extension}"),
                createSystemPreset(
                        "custom_name___index", "${customName}${separator}${index}.${extension}"),
                createSystemPreset(
                        "custom_name___name", "${customName}${separator}${basename}.${extension}"),
                createSystemPreset(
                        "custom_name___timecode",
                        "${customName}${separator}${timecode}.${extension}"),
                createSystemPreset(
                        "custom_name___timecode___marker_title",
                        "${customName}${separator}${timecode}${separator}${markerTitle}.${extension}"),
                createSystemPreset("name", "${basename}.${extension}"),
                createSystemPreset(
                        "name___custom_name", "${basename}${separator}${customName}.${extension}"),
                createSystemPreset(
                        "name___custom_name___index",
                        "${basename}${separator}${customName}${separator}${index}.${extension}"),
                createSystemPreset(
                        "name___index", "${basename}${separator}${index}.${extension}"),
                createSystemPreset(
                        "name___last_modified_date",
                        "${basename}${separator}${lastModifiedDate}.${extension}"),
                createSystemPreset(
                        "name___timecode",
                        "${basename}${separator}${timecode}.${extension}"),
                createSystemPreset(
                        "name___timecode___marker_title",
                        "${basename}${separator}${timecode}${separator}${markerTitle}.${extension}"),
                createSystemPreset(
                        "name___timecode___subclip_title",
                        "${basename}${separator}${timecode}${separator}${subclipTitle}.${extension}"),
                createSystemPreset(
                        "name___transcoding_preset",
                        "${basename}${separator}${preset}.${extension}"),
                createSystemPreset(
                        "prepend_text", "${customName}${basename}.${extension}"));
    }

    /**
     * Title and description come from resource keys built from the upper-cased id. For example,
     * name___index gives FileNamingPreset.SystemPreset.NAME___INDEX.Title.
     */
    private NamingPreset createSystemPreset(String id, String fileNamePattern) {
        NamingPreset preset =
                new NamingPreset(id, Resources.getString("FileNamingPreset.SystemPreset." + id.toUpperCase() + ".Title"));
        preset.setFileNamePattern(fileNamePattern);
        preset.setDescription(Resources.getString("FileNamingPreset.SystemPreset." + id.toUpperCase() + ".Description"));
        return preset;
    }

    private NamingPreset readPreset(Element presetElement) {
        // A missing child element gives null text. A missing or empty id fails the NamingPreset id
        // check, and a missing pattern leaves the pattern null.
        NamingPreset preset =
                new NamingPreset(
                        presetElement.getChildText("id"), presetElement.getChildText("name"));
        // Everything read from the file counts as user-defined, so it is written back on the next
        // save.
        preset.setUserDefined(true);
        preset.setDescription(presetElement.getChildText("description"));
        preset.setFileNamePattern(presetElement.getChildText("file-name-pattern"));
        return preset;
    }

    private Element toXmlElement(NamingPreset preset) {
        Element presetElement = new Element("file-naming-preset");
        presetElement.addContent(new Element("id").setText(preset.getId()));
        // Null fields are left out, and reading them back later yields null again.
        if (preset.getName() != null) {
            presetElement.addContent(new Element("name").setText(preset.getName()));
        }

        if (preset.getDescription() != null) {
            presetElement.addContent(new Element("description").setText(preset.getDescription()));
        }

        if (preset.getFileNamePattern() != null) {
            presetElement.addContent(
                    new Element("file-name-pattern").setText(preset.getFileNamePattern()));
        }

        return presetElement;
    }

    private void addPresets(NamingPreset... presets) {
        Arrays.stream(presets).forEach(this.presets::add);
    }
}
