/*
 * Keeps descriptive metadata for media items as XML files, along with a tag list, named metadata
 * presets and per-folder pre-assignment time ranges. The constructor calls initialize, which reads
 * the storage mode from settings, creates the per-item, custom and preset folders, loads tags and
 * presets, and registers the core field specs. getMetadataItem picks each item's primary file from
 * the storage mode, and loads fall back to a sidecar file next to the media item. Stores write the
 * primary file and then, when allowed, the sidecar. One read-write lock with a timeout orders
 * loads against stores, and the tag methods synchronize on the instance.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.cache.CoreFields;
import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.base.Pair;
import de.lanteno.content.Adaptable;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.IoSource;
import de.lanteno.content.Listing;
import de.lanteno.content.PathNames;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlDocuments;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptiveMetadataStore implements MetaDataProvider {

    private static final String METADATA_FILE_NAME = "descriptive-metadata.xml";
    private static final String PER_ITEM_FOLDER = "per-item";

    private static final String NAME_ATTRIBUTE = "name";
    private static final String TAG_ELEMENT = "tag";


    private static final String TAGS_FILE_NAME = "tags.xml";

    /**
     * Holds tags in insertion order, while tagsByName indexes the same objects by value. putTag
     * keeps the two in step, so each value appears once.
     */
    private List<MediaItemId> tagList = new ArrayList<>();
    private Map<String, MediaItemId> tagsByName = new HashMap<>();
    /**
     * Tags file in the system app storage.
     */
    private RegularFile tagsFile;
    /**
     * loadTags reads these files in order. initialize adds tagsFile here, and saveTags writes only
     * to tagsFile.
     */
    private List<RegularFile> tagsFiles = Lists.newArrayList();

    public static final String STORAGE_CONFIG_KEY = "descriptiveMetaDataStorageConfig";
    public static final String CUSTOM_FOLDER_KEY = "descriptiveMetaDataCustomFolder";

    /**
     * Set once in initialize. It decides which resolver getMetadataItem uses.
     */
    private MetadataStorage storageMode;
    /**
     * Stays null unless the storage mode is CUSTOM.
     */
    private Folder customFolder;
    private final AppStorage pathService;
    final MountPointRegistry itemResolver;
    private final AppStore preferenceStore;
    private final CustomConfigLoader preferenceStoreProvider;
    /**
     * Holds the LOCAL-mode items and is also the folder collectMetadata walks. initialize creates
     * it whatever the mode.
     */
    private Folder perItemFolder;

    Logger logger = LoggerFactory.getLogger(DescriptiveMetadataStore.class.getName());

    /**
     * Package-visible so that MetadataItemScanner can parse through the same serializer.
     */
    DescriptiveMetadataXml xmlSerializer = new DescriptiveMetadataXml(this);

    private Folder presetFolder;

    /**
     * Keyed by preset alias and kept in step with the files in presetFolder. It is a plain
     * HashMap, and the preset methods are not synchronized.
     */
    private final Map<String, DescriptiveMetaData> presets = new HashMap<>();

    @Inject
    public DescriptiveMetadataStore(AppStorage pathService, MountPointRegistry itemResolver, AppStore preferenceStore,
                                    CustomConfigLoader preferenceStoreProvider) {
        this.pathService = pathService;
        this.itemResolver = itemResolver;
        this.preferenceStore = preferenceStore;
        this.preferenceStoreProvider = preferenceStoreProvider;
        // Does file I/O and can throw. A CUSTOM mode with no folder set fails construction with
        // IllegalStateException.
        initialize();
    }

    /**
     * Fields such as assignments and lock are declared further down, but Java runs all field
     * initializers before the constructor body. They exist by the time this runs, so
     * registerAssignment at the end works.
     */
    private void initialize() {
        DataStore settings = preferenceStoreProvider.getSettings();
        settings.putTransientString(STORAGE_CONFIG_KEY, MetadataStorage.HIDDEN.name());
        settings.putTransientString(CUSTOM_FOLDER_KEY, "");
        // take initial value
        storageMode = MetadataStorage.valueOf(settings.getString(STORAGE_CONFIG_KEY));
        if (storageMode == MetadataStorage.CUSTOM) {
            String customFolderPath = settings.getString(CUSTOM_FOLDER_KEY);
            // Fails fast on a null or empty path, so getCustomItem never resolves against a null
            // folder in CUSTOM mode.
            if (Strings.isNullOrEmpty(customFolderPath)) {
                throw new IllegalStateException(
                                "Storage config is set to custom, but no custom folder specified");
            }
            customFolder = FileUtils.toFolder(new File(customFolderPath));
        }
        perItemFolder = pathService.getSystemAppStorage().getRoot().resolveFolder(PER_ITEM_FOLDER);
        if (!perItemFolder.exists()) {
            logger.debug("creating persistence dir "
                            + FileUtils.fromResource(perItemFolder).getAbsolutePath());
            perItemFolder.create();
        }
        if (customFolder != null && !customFolder.exists()) {
            logger.debug("creating custom dir {}", FileUtils.fromResource(customFolder).getAbsolutePath());
            customFolder.create();
        }
        presetFolder = pathService.getSystemAppStorage().getRoot().resolveFolder("metadata-presets");
        if (!presetFolder.exists()) {
            presetFolder.create();
        }
        tagsFile = pathService.getSystemAppStorage().getRoot().resolveFile(TAGS_FILE_NAME);
        // tagsFile must be in tagsFiles before loadTags runs, or the stored tags would not be
        // read.
        tagsFiles.add(tagsFile);
        loadTags();
        loadPresets();
        // Registers the core fields in CoreFields order. Because assignments is a LinkedHashMap,
        // getAssignment can later look any of them up by name.
        for (FieldSpec fieldSpec : CoreFields.getFields()) {
            registerAssignment(fieldSpec);
        }
    }

    /**
     * Only looks at the primary item for the current storage mode, not at the sidecar. Returns
     * null when that file does not exist, and otherwise the file's creation time.
     */
    public Date getMetadataDate(IoSource source) {
        MountPath id = itemResolver.systemIdOfDescriptor(source);
        Date date = null;
        RegularFile file = getMetadataItem(id);
        if (file.exists()) {
            date = file.getCreationTime();
        }
        return date;
    }

    /**
     * Does nothing when loadMetadata finds no file. Otherwise it writes with syncLastModified set
     * to true, so the file time becomes the metadata's lastModified. loadMetadata took that value
     * from the creation time of the file it read. forceWrite becomes allowBesideSidecars, so true
     * writes a sidecar even where none exists yet.
     */
    public void rewriteMetadata(MountPath id, boolean forceWrite) {
        DescriptiveMetaData data = loadMetadata(id);
        if (data != null) {
            logger.debug("Rewriting metadata for {}", id);
            storeMetadata(id, data, true, forceWrite);
        }
    }

    /**
     * Returns a new sorted list on each call, ordered by NaturalOrderComparator on the tag values
     * in the default locale. tagList itself stays in insertion order.
     */
    public synchronized List<MediaItemId> getTags() {
        return tagList.stream().sorted( (t1, t2) -> {
            return new NaturalOrderComparator(Locale.getDefault()).compare(t1.getValue(), t2.getValue());
        }).collect(Collectors.toList());

    }

    public synchronized MediaItemId getTag(String value) {
        return tagsByName.get(value);
    }

    /**
     * putTag and saveTags each lock on their own, so another thread's tag change can land between
     * the put and the save. An IOException from writing is rethrown as the unchecked
     * ResourceException.
     */
    public void addTag(MediaItemId tag) {
        putTag(tag);
        try {
            saveTags();
        } catch (IOException ex) {
            throw new ResourceException(ex);
        }
    }

    public synchronized boolean hasTag(MediaItemId tag) {
        return tagsByName.containsKey(tag.getValue());
    }

    /**
     * The check uses MediaItemId equality on the list and throws IllegalArgumentException for an
     * unknown tag. The file is rewritten after the tag is removed from memory.
     */
    public synchronized void removeTag(MediaItemId tag) {
        Preconditions.checkArgument(tagList.contains(tag), "tag " + tag + " not known");
        tagList.remove(tag);
        tagsByName.remove(tag.getValue());
        try {
            saveTags();
        } catch (IOException ex) {
            throw new ResourceException(ex);
        }
    }

    /**
     * Keyed by field name. Registering a name again replaces the spec, and the map keeps the first
     * insertion position.
     */
    public void registerAssignment(FieldSpec field) {
        assignments.put(field.getName(), field);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public FieldSpec getAssignment(String fieldName) {
        return assignments.get(fieldName);
    }

    /**
     * Rebuilds the tag state from scratch: first every existing file in tagsFiles, then the "tags"
     * element of the app config. A later entry with the same value replaces an earlier one with a
     * warning. A JDOMException is wrapped in IOException and, through SneakyThrows, leaves
     * unchecked.
     */
    @SneakyThrows
    private synchronized void loadTags() {
        try {
            logger.debug("loading state from {}", tagsFile);
            tagList.clear();
            tagsByName.clear();
            for (RegularFile file : tagsFiles) {
                if (!file.exists()) {
                    continue;
                }
                Document document =
                                XmlDocuments.parseFile(file, "UTF-8", false);
                Element root = document.getRootElement();
                readTags(root);
            }
            Element appConfig = preferenceStoreProvider.getElement("tags");
            readTags(appConfig);
        } catch (JDOMException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * A null element adds nothing. Each child tag element becomes a MediaItemId built from its
     * name attribute.
     */
    private void readTags(Element appConfig) {
        if (appConfig != null) {
            for (Element tag : appConfig.getChildren(TAG_ELEMENT)) {
                putTag(new MediaItemId(tag.getAttributeValue(NAME_ATTRIBUTE)));
            }
        }
    }

    /**
     * Writes the sorted tag list in full, so tags that came only from the app config are also
     * persisted to tagsFile. The write overwrites atomically.
     */
    private synchronized void saveTags() throws IOException {
        logger.debug("saving state to {}", tagsFile);
        Element root = new Element("tags");
        getTags().forEach(
                        (t) -> root.addContent(
                                        new Element(TAG_ELEMENT).setAttribute(NAME_ATTRIBUTE, t.getValue())));

        XmlDocuments.writeFile(new Document(root), tagsFile, "UTF-8", Format.getPrettyFormat(),
                        WriteOption.OVERWRITE, WriteOption.ATOMIC);
    }

    /**
     * A null tag throws NullPointerException. When the value is already known, the old object is
     * taken out of the list first, so adding "x" twice leaves one entry, the newer object.
     */
    private synchronized void putTag(MediaItemId tag) {
        Preconditions.checkNotNull(tag);
        if (tagsByName.containsKey(tag.getValue())) {
            tagList.remove(tagsByName.get(tag.getValue()));
            logger.warn("replacing existing tag " + tag.getValue());
        }
        tagList.add(tag);
        tagsByName.put(tag.getValue(), tag);
    }

    public DescriptiveMetaData loadMetadataForContext(IoSource source) {
        return loadMetadata(itemResolver.systemIdOfDescriptor(source));
    }

    /**
     * A read-lock timeout, an interrupt (the interrupt flag is restored) or any load failure ends
     * as IOException, thrown unchecked through SneakyThrows. Returns null only when neither the
     * primary item nor the sidecar exists.
     */
    @SneakyThrows
    public DescriptiveMetaData loadMetadata(MountPath id) {
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        try {
            if (!readLock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("Could not acquire read lock for descriptive metadata");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(
                            "Interrupted trying to obtain lock for loading descriptive metadata for " + id);
        }
        // This try starts only after the lock is held, so the finally never unlocks a lock that
        // was not acquired.
        try {
            logger.debug("loading metadata for {}", id);
            RegularFile file = getMetadataItem(id);
            if (!file.exists()) {
                // Fallback: a sidecar file beside the media item is used when the storage-mode
                // location has nothing.
                RegularFile descriptorItem = itemResolver.locationOfSystemId(id);
                file = getSidecarItem(descriptorItem);
            }
            if (!file.exists()) {
                logger.debug("No metadata item found for {}", id);
                return null;
            }
            try {
                logger.debug("Loading metadata from {}", file);
                // The returned metadata's lastModified is the file's creation time, not its
                // modification time.
                Date creationTime = file.getCreationTime();
                Document doc = XmlDocuments.parseFile(file, "UTF-8", false);
                // Strips namespaces from the whole tree so parseMetadata sees unqualified
                // elements. writeMetadata puts DescriptiveMetadataXml.NAMESPACE back on write.
                Element root = setNamespaceRecursive(doc.getRootElement(), Namespace.NO_NAMESPACE);
                DescriptiveMetaData metaData = xmlSerializer.parseMetadata(root);
                metaData.setLastModified(creationTime);
                return metaData;
            } catch (JDOMException ex) {
                throw new IOException(ex);
            }
        } catch (Exception e) {
            throw new IOException("Error loading descriptive metadata for " + id, e);
        } finally {
            readLock.unlock();
        }
    }

    RegularFile getLocalItem(MountPath id) {
        return MetadataResolvers.fileMetadataResolver(perItemFolder).resolve(id);
    }

    RegularFile getSidecarItem(RegularFile ci) {
        MountPath id = itemResolver.systemIdOfDescriptor(ci);
        return MetadataResolvers.itemMetadataResolver().resolve(id);
    }

    public RegularFile getHiddenItem(MountPath id) {
        return MetadataResolvers.storeResolver().resolve(id);
    }

    RegularFile getCustomItem(MountPath id) {
        return MetadataResolvers.fileMetadataResolver(customFolder).resolve(id);
    }

    /**
     * A null storageMode matches no branch and also ends in IllegalStateException.
     */
    public RegularFile getMetadataItem(MountPath id) {
        if (storageMode == MetadataStorage.HIDDEN) {
            return getHiddenItem(id);
        } else if (storageMode == MetadataStorage.LOCAL) {
            return getLocalItem(id);
        } else if (storageMode == MetadataStorage.CUSTOM) {
            return getCustomItem(id);
        } else {
            throw new IllegalStateException("Invalid descriptive metadata storage config " + storageMode);
        }
    }

    /**
     * Used for both the read lock and the write lock.
     */
    private final static int LOCK_TIMEOUT_SECONDS = 60;

    /**
     * One lock covers every item, so a store of any item blocks loads of all items for up to the
     * timeout.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Writes the primary item first and the sidecar second. The sidecar is written only if it
     * already exists or allowBesideSidecars is true. If the sidecar is not writable, the
     * IOException comes after the primary item has already been written. Each writeMetadata call
     * increments the version, so when both files are written the sidecar carries one more
     * increment than the primary.
     */
    @SneakyThrows
    private void storeMetadata(MountPath mountPathId, DescriptiveMetaData metaData,
                    boolean syncLastModifiedWithMetadata, boolean allowBesideSidecars) {
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        try {
            if (!writeLock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException(
                                "Could not acquire write lock for descriptive metadata for " + mountPathId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(
                            "Interrupted trying to obtain lock for storing descriptive metadata for "
                                            + mountPathId);
        }
        try {
            RegularFile item = getMetadataItem(mountPathId);
            writeMetadata(mountPathId, metaData, item, syncLastModifiedWithMetadata);
            RegularFile descriptorItem = itemResolver.locationOfSystemId(mountPathId);
            RegularFile sidecarMetadataItem = getSidecarItem(descriptorItem);
            if ((sidecarMetadataItem.exists()) || allowBesideSidecars) {
                if (PathNames.canWrite(sidecarMetadataItem, true)) {
                    writeMetadata(mountPathId, metaData, sidecarMetadataItem, syncLastModifiedWithMetadata);
                } else {
                    logger.warn("Not storing descriptive metadata in " + sidecarMetadataItem.getPath()
                                    + " because it is not writable");
                    throw new IOException(
                                    "Sidecar metadata item " + sidecarMetadataItem.getPath() + " for "
                                                    + mountPathId + " is not writable");
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Walks perItemFolder with a MetadataItemScanner. Each found file becomes a pair whose mount
     * point is null when its metadata has no context info.
     */
    private List<Pair<MountPoint, DescriptiveMetaData>> collectMetadata() {
        List<Pair<MountPoint, DescriptiveMetaData>> metadata = new ArrayList<>();
        MetadataItemScanner scanner = new MetadataItemScanner(this, metadata);
        perItemFolder.accept(scanner);
        return metadata;
    }

    /**
     * Null metadata deletes an existing item, so saveMetadata(id, null) removes the stored files.
     * Otherwise the version is incremented before serializing, so the file holds the new version.
     * A missing item is refreshed first, and a failure there is logged and rethrown.
     */
    @SneakyThrows
    void writeMetadata(MountPath mountPathId, DescriptiveMetaData metaData, RegularFile item,
                    boolean syncLastModifiedWithMetadata) {
        logger.debug("storing descriptive metadata for {} in {}", mountPathId, item.getPath());
        logger.trace("metadata to store: {}", metaData);
        if (metaData == null) {
            if (item.exists()) {
                item.delete();
            }
        } else {
            metaData.incrementVersion();
            if (!item.exists()) {
                try {
                    item.refresh();
                } catch (Exception ex) {
                    logger.error("Error creating metadata item {}", item);
                    throw ex;
                }
            }
            Element root = setNamespaceRecursive(xmlSerializer.writeMetadata(metaData),
                            DescriptiveMetadataXml.NAMESPACE);
            XmlDocuments.writeFile(new Document(root), item, "UTF-8",
                            Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
            // Sets the file's modification time to the metadata's lastModified, and only when the
            // caller asks for it. saveMetadata never does.
            if (syncLastModifiedWithMetadata && metaData.getLastModified() != null) {
                FileUtils.fromResource(item).setLastModified(metaData.getLastModified().getTime());
            }
        }
    }

    /**
     * Sets the namespace on the element and all its descendants in place, children first, and
     * returns the same element. Attribute namespaces are left alone.
     */
    public static Element setNamespaceRecursive(Element e, Namespace ns) {
        List<Element> children = e.getChildren();
        for (Element element : children) {
            setNamespaceRecursive(element, ns);
        }
        return e.setNamespace(ns);
    }

    /**
     * Unlike writeMetadata, no namespace is applied to the returned element.
     */
    public Element toElement(DescriptiveMetaData metaData) {
        return xmlSerializer.writeMetadata(metaData);
    }

    /**
     * Any I/O or parse error is logged and yields an empty list, so callers cannot tell a failed
     * read from an export holding no items.
     */
    public ImmutableList<DescriptiveMetaData> readExportFile(RegularFile file) {
        try {
            return readExportDocument(XmlDocuments.parseFile(file, "UTF-8",
                            false));
        } catch (IOException | JDOMException ex) {
            logger.error("Error de-serializing descriptive metadata of given export file.", ex);
            return ImmutableList.of();
        }
    }

    /**
     * Any exception from parseCleanAperture is logged and turned into an empty list.
     */
    public ImmutableList<DescriptiveMetaData> readExportDocument(Document doc) {
        try {
            return xmlSerializer.parseCleanAperture(doc.getRootElement());
        } catch (Exception ex) {
            logger.error("Error de-serializing descriptive metadata of given export document.", ex);
            return ImmutableList.of();
        }
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return new ArrayList<>(metadataTypes);
    }

    /**
     * Static and shared by all instances. It holds only DescriptiveMetaData.class, which
     * getMetaData checks against.
     */
    private static List<Class<?>> metadataTypes = new ArrayList<>();
    static {
        metadataTypes.add(DescriptiveMetaData.class);
    }

    @Override
    public <T> T getMetaData(Adaptable context, Class<T> type) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);
        if (!(context instanceof IoSource)) {
            throw new IllegalArgumentException("invalid context type " + context.getClass());
        }
        if (!metadataTypes.contains(type)) {
            throw new IllegalArgumentException("invalid metadata type " + type);
        }
        MountPath id = itemResolver.systemIdOfDescriptor((IoSource) context);
        DescriptiveMetaData metadata = loadMetadata(id);
        if (metadata == null) {
            metadata = createMetadata(id);
        }
        return (T) metadata;
    }

    private DescriptiveMetaData createMetadata(MountPath id) {
        DescriptiveMetaData metadata = new DescriptiveMetaData();
        ContextInfo contextInfo = createMetadataInfo(id);
        metadata.setContextInfo(contextInfo);
        return metadata;
    }

    public void saveMetadataForContext(IoSource source, DescriptiveMetaData metaData) {
        saveMetadata(itemResolver.systemIdOfDescriptor(source), metaData);
    }

    /**
     * Metadata that isEmpty is skipped and leaves any existing file in place. Non-null metadata
     * gets fresh context info from the media item's current URL, creation time and size. Null goes
     * through to storeMetadata and deletes the stored item.
     */
    public void saveMetadata(MountPath id, DescriptiveMetaData metaData) {
        if (metaData != null) {
            if (metaData.isEmpty()) {
                logger.debug("Not storing state because it is at default values");
                return;
            }
            metaData.setContextInfo(createMetadataInfo(id));
        }
        storeMetadata(id, metaData, false, false);
    }

    public boolean hasMetadata(MountPath id) {
        return getMetadataItem(id).canWrite();
    }

    private ContextInfo createMetadataInfo(MountPath id) {
        RegularFile descriptorItem = itemResolver.locationOfSystemId(id);
        return new ContextInfo(descriptorItem.toUrl(), descriptorItem.getCreationTime(),
                        descriptorItem.getSize());
    }

    public Folder getPersistenceFolder() {
        return perItemFolder;
    }

    /**
     * A null alias throws NullPointerException. The file is written before the map is updated, so
     * a failed write leaves the in-memory presets unchanged. Saving the same alias again
     * overwrites both.
     */
    public void savePreset(@Nonnull DescriptiveMetaData preset) {
        Preconditions.checkNotNull(preset.getAlias(), "Preset ID must be set");
        RegularFile file = presetFolder.resolveFile(getPresetFileName(preset.getAlias()));
        Element root = xmlSerializer.writeMetadata(preset);
        try {
            logger.debug("Saving metadata preset {} to {}", preset.getLabel(), file.getName());
            XmlDocuments.writeFile(new Document(root), file, "UTF-8",
                            Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
        } catch (IOException ex) {
            throw new ResourceException(ex);
        }
        presets.put(preset.getAlias(), preset);
    }

    /**
     * Any failure from delete becomes ResourceException and leaves the map entry in place. The
     * entry is removed only after the file is gone.
     */
    public void deletePreset(@Nonnull DescriptiveMetaData preset) {
        Preconditions.checkNotNull(preset.getAlias(), "Preset ID must be set");
        RegularFile file = presetFolder.resolveFile(getPresetFileName(preset.getAlias()));
        try {
            logger.debug("Deleting metadata preset {} from {}", preset.getLabel(), file.getName());
            file.delete();
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
        presets.remove(preset.getAlias());
    }

    @Nonnull
    public Optional<DescriptiveMetaData> getPreset(@Nonnull String id) {
        return Optional.ofNullable(presets.get(id));
    }

    @Nonnull
    public Set<DescriptiveMetaData> getPresets() {
        // Returns a snapshot, so later saves and deletes do not show up in it.
        return ImmutableSet.copyOf(presets.values());
    }

    /**
     * Each file that fails to parse or has a null or empty alias is logged and skipped without
     * stopping the loop. When two files share an alias, the one listed later wins.
     */
    private void loadPresets() {
        try (Listing<RegularFile> items =
                        presetFolder.filterFiles(FsFilters.named(XML_EXTENSION))) {
            for (RegularFile item : items) {
                try {
                    Document doc =
                                    XmlDocuments.parseFile(item, "UTF-8", false);
                    Element root = doc.getRootElement();
                    DescriptiveMetaData preset = xmlSerializer.parseMetadata(root);
                    if (Strings.isNullOrEmpty(preset.getAlias())) {
                        throw new IllegalStateException("Stored metadata preset has no ID");
                    }
                    presets.put(preset.getAlias(), preset);
                } catch (Exception ex) {
                    logger.warn("Ignoring invalid custom preset {}", ex.getMessage());
                }
            }
        }
    }

    private static final String XML_EXTENSION = "xml";

    /**
     * Example: alias "scene/1" stays "scene/1" under quoted-printable, because '/' is printable
     * ASCII. The slash is then replaced, giving "scene-1.xml".
     */
    private String getPresetFileName(String id) {
        return encodeId(id) + "." + XML_EXTENSION;
    }

    /**
     * Quoted-printable with ASCII encodes characters such as '=' as "=3D". The slashes that remain
     * are replaced so the name cannot point into a subfolder. An EncoderException becomes an
     * unchecked RuntimeException.
     */
    private String encodeId(String id) {
        QuotedPrintableCodec codec = new QuotedPrintableCodec("ASCII");
        String encoded;
        try {
            encoded = codec.encode(id);
        } catch (EncoderException ex) {
            throw new RuntimeException(ex);
        }
        return encoded.replace('/', '-').replace('\\', '-');
    }

    /**
     * A LinkedHashMap keeps the fields in registration order, with CoreFields first.
     */
    private Map<String, FieldSpec> assignments = new LinkedHashMap<>();

    private static final String PRE_ASSIGNMENTS_FILE = "pre-assignments.lpmd";

    /**
     * The pre-assignments file lives in a ".LP_Store" subfolder of the given folder.
     */
    private RegularFile getPreAssignmentsItem(Folder folder) {
        return folder.resolveFolder(".LP_Store")
                        .resolveFile(PRE_ASSIGNMENTS_FILE);
    }

    /**
     * Creates the item through refresh when it is missing, then writes the element atomically,
     * overwriting any old file. The stream is closed in the finally even when output fails.
     */
    @SneakyThrows
    public void writePreAssignments(Folder folder, TimeRangeList ranges) {
        RegularFile item = getPreAssignmentsItem(folder);
        if (!item.exists()) {
            item.refresh();
        }
        Element element = xmlSerializer.writePreAssignments(ranges);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        OutputStream fileStream = null;
        try {
            fileStream = item.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC);
            outputter.output(element, fileStream);
            // Ends the file with the platform line separator, encoded as UTF-8.
            fileStream.write(LineSeparators.lineSeparator().getBytes("utf-8"));
        } finally {
            StreamCopier.close(fileStream);
        }
    }

    @SneakyThrows
    public TimeRangeList readPreAssignments(Folder mediaFolder) {
        RegularFile file = getPreAssignmentsItem(mediaFolder);
        if (!file.exists()) {
            return null;
        }
        SAXBuilder saxBuilder = new SAXBuilder(XMLReaders.NONVALIDATING);
        // the file lies in a media folder, so external entities are not resolved
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = saxBuilder.build(FileUtils.fromContent(file));
        return xmlSerializer.parsePreAssignments(doc.getRootElement());
    }

    /**
     * Bounds are exclusive: a file modified exactly at a range's start or end is not matched. Each
     * matching range saves again, so with overlapping ranges the last matching range sets the
     * copied fields.
     */
    public void applyPreAssignments(RegularFile file, TimeRangeList list) {
        for (TimeRange range : list.getRanges()) {
            Instant start = range.getStart();
            Instant end = range.getEnd();
            // The file's time is read again on each pass, and only ranges that contain it strictly
            // trigger a save.
            Instant timestamp = file.getLastModifiedTime().toInstant();
            if (timestamp.isAfter(start) && timestamp.isBefore(end)) {
                DescriptiveMetaData metaData = file.adaptTo(DescriptiveMetaData.class);
                metaData.copyFrom(range.getSource());
                // saveMetadata skips the store if the copied metadata is still empty.
                saveMetadataForContext(file, metaData);
            }
        }
    }

    /**
     * A failed delete is logged and not thrown, so callers cannot see it.
     */
    public void deletePreAssignments(Folder folder) {
        RegularFile file = getPreAssignmentsItem(folder);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception ex) {
                logger.error("Failed to remove pre-assignments item {} for folder {}",
                                file, folder, ex);
            }
        }
    }

}
