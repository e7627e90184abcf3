/*
 * Persists descriptive metadata for media items as XML and keeps a global tag list. Each item can
 * have up to three copies: a per-item file under the app data folder, one in the settings folder
 * of an active ejectable device, and a sidecar next to the item with the extension lpmd. Reads
 * take a read lock and use one copy. Writes take the write lock and update every writable copy, or
 * delete the copies when given null. run must be called first, because it sets the mapper, folders
 * and tag file that the other methods use.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Comparators;
import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.media.components.index.SystemIds;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.content.CopyBuilder;
import de.lanteno.vfs.CopyOption2;
import de.lanteno.vfs.FileChecks;
import de.lanteno.content.IoSource;
import de.lanteno.vfs.FileSource;
import de.lanteno.vfs.FileTarget;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.vfs.NameFormatter;
import de.lanteno.content.FsException;
import de.lanteno.content.FsNode;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.xml.XmlFiles;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptiveMetadataService implements ThrowingRunnable, MetadataStore {

    /**
     * Name of the XML file kept in each per-item folder, both locally and on devices;
     * MetadataCollector matches the same name.
     */
    private final static String METADATA_FILE_NAME = "descriptive-metadata.xml";
    private static final String PER_ITEM_DIR = "per-item";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String TAG_ELEMENT = "tag";
    private static final String TAGS_FILE_NAME = "tags.xml";
    public static final String EXTENSION = "lpmd";

    /**
     * tags and tagsByName hold the same tags and are changed together only under this object's
     * monitor, so each name maps to exactly one list entry.
     */
    private List<CacheKey> tags = new ArrayList<CacheKey>();
    private Map<String, CacheKey> tagsByName = new HashMap<String, CacheKey>();
    private RegularFile tagsFile;

    private FieldGroup tagSet;

    /**
     * Keyed by field name in registration order; a later field with the same name replaces the
     * earlier one.
     */
    Map<String,MetadataField> handlers = new LinkedHashMap<>();

    @Inject
    private AppStorage storage;

    @Inject
    DeviceManager itemResolver;

    @Inject
    private FeatureToggles settings;

    private Folder persistenceDir;

    Logger log = LoggerFactory.getLogger(MetadataStore.class.getName());

    /**
     * The only type resolve accepts.
     */
    private static List<Class<?>> supportedTypes = new ArrayList<Class<?>>();
    static {
        supportedTypes.add(MediaItem.class);
    }

    DescriptiveMetadataXml xmlMapper;

    /**
     * Guards the metadata files: loadMetadata reads under the read lock and writeMetadata writes
     * under the write lock. Both give up with an IOException after LOCK_TIMEOUT_SECONDS. Tags use
     * synchronized instead.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static final int LOCK_TIMEOUT_SECONDS = 60;

    @Override
    @PostConstruct
    public void run() {
        xmlMapper = new DescriptiveMetadataXml(this);
        // The per-item folder is created once here so later writes can resolve entries under it.
        this.persistenceDir = storage.getAppStorage().getDataFolder().getChild(PER_ITEM_DIR);
        if (!persistenceDir.exists()) {
            log.debug("creating persistence dir " + FileUtils.fromContent(persistenceDir).getAbsolutePath());
            persistenceDir.create();
        }
        tagsFile = storage.getAppStorage().getDataFolder().getFile(TAGS_FILE_NAME);
        // Tags are loaded before the built-in fields are registered.
        loadTags();
        for (MetadataField e : MetadataFields.getFieldList()) {
            addField(e);
        }
    }

    @Override
    public void addField(MetadataField handler) {
        handlers.put(handler.getName(), handler);
    }

    @SneakyThrows
    @Override
    public Date getModifiedDate(IoSource file) {
        try {
            // Only the per-item and device copies are checked, not the sidecar. The newest
            // existing copy gives the date, and null means no copy exists; for example, local at
            // 10:00 and device at 11:00 yields 11:00.
            Iterable<? extends RegularFile> items = findItems(file);
            Date latest = null;
            for (RegularFile item : items) {
                if (item.exists()) {
                    Date modified = item.getLastModified();
                    if (latest == null || latest.before(modified)) {
                        latest = modified;
                    }
                }
            }
            return latest;
        } catch (Exception p) {
            throw new IOException("Error determining sstem id for " + file, p);
        }
    }

    @Override
    public void addListener(final MountPoint device) {
        // Walks every local per-item record and keeps those whose stored file URL maps to the
        // given mount point. Records without details carry a null mount point and never match.
        List<Pair<MountPoint, MediaItem>> l = collectLocalRecords();

        List<MediaItem> items = new ArrayList<MediaItem>();
        for (Pair<MountPoint, MediaItem> e : l) {
            if (device.equals(e.first)) {
                items.add(e.second);
            }
        }

        log.debug("Found {} local records, {} for this device",l.size(),items.size());
        for (MediaItem e : items) {
            // Each matching record's URL is turned back into a device path so that its local and
            // device copies can be synced.
            URL url = e.getDetails().getUrl();
            try {
                syncDescriptiveMetadata(itemResolver.getDeviceForFile(new File(url.toURI())));
            } catch (URISyntaxException p) {
                throw new IllegalStateException("Found invalid context URI " + url, p);
            }
        }
    }

    @Override
    public void setItemFlag(MountPointPath path, boolean flag) {
        // When no copy exists there is nothing to rewrite.
        DescriptiveMetadata item = loadMetadata(path);
        if (item == null) {
            return;
        }
        log.debug("Rewriting metadata for {}",path);
        // updateLastModified is true so each copy keeps the loaded modification time instead of
        // looking newer. flag decides whether a sidecar is written even when none exists yet.
        writeMetadata(path, item, true, flag);
    }

    @Override
    public synchronized List<CacheKey> getAllTags() {
        // Returns a sorted copy, so callers cannot change the internal list and the order does not
        // depend on insertion.
        List<CacheKey> result = new ArrayList<CacheKey>(tags);
        Collections.sort(result, Comparators.defaultOrder());
        return result;
    }

    @Override
    public synchronized CacheKey findTag(String name) {
        return tagsByName.get(name);
    }

    /**
     * A tag with the same name is replaced, then the whole list is persisted. An IOException is
     * rethrown as an unchecked FsException.
     */
    @Override
    public void addTag(CacheKey tag) {
        putTag(tag);
        try {
            saveTags();
        } catch (IOException p) {
            throw new FsException(p);
        }
    }

    @Override
    public synchronized void removeTag(CacheKey tag) {
        // Membership uses the tag's equals; an unknown tag throws IllegalArgumentException before
        // anything changes.
        Preconditions.checkArgument(this.tags.contains(tag), "tag " + tag + " not known");
        tags.remove(tag);
        tagsByName.remove(tag.getName());
        try {
            saveTags();
        } catch (IOException p) {
            throw new FsException(p);
        }
    }

    @Override
    public FieldGroup getFieldGroup() {
        return tagSet;
    }

    @Override
    public MetadataField getField(String name) {
        return handlers.get(name);
    }

    /**
     * Both collections are cleared first, so a missing tags file leaves no tags. A parse error
     * becomes an IOException that is thrown without being declared.
     */
    @SneakyThrows
    private synchronized void loadTags() {
        log.debug("loading state from {}", tagsFile);
        try {
            tags.clear();
            tagsByName.clear();
            if (!tagsFile.exists()) {
                return;
            }

            Document d = XmlFiles.readDocument(tagsFile, "UTF-8", false);
            Element root = d.getRootElement();
            for (Element e : root.getChildren(TAG_ELEMENT)) {
                // Each tag element's name attribute becomes a tag; for duplicate names, putTag
                // keeps the last one.
                putTag(new CacheKey(e.getAttributeValue(NAME_ATTRIBUTE)));
            }
        } catch (JDOMException p) {
            throw new IOException(p);
        }
    }

    /**
     * Writes the whole list as a tags root of tag elements with name attributes, atomically
     * replacing the file.
     */
    private synchronized void saveTags() throws IOException {
        log.debug("saving state to {}", tagsFile);
        Element root = new Element("tags");
        for (CacheKey cp : tags) {
            root.addContent(new Element(TAG_ELEMENT).setAttribute(NAME_ATTRIBUTE, cp.getName()));
        }
        XmlFiles.writeDocument(new Document(root), tagsFile, "UTF-8", Format.getPrettyFormat(),WriteOption.OVERWRITE,WriteOption.ATOMIC);
    }

    private synchronized void putTag(CacheKey tag) {
        Preconditions.checkNotNull(tag);
        // Removing the old entry from the list keeps list and map in step when a name is reused.
        if (tagsByName.containsKey(tag.getName())) {
            tags.remove(tagsByName.get(tag.getName()));
            log.warn("replacing existing tag " + tag.getName());
        }
        tags.add(tag);
        tagsByName.put(tag.getName(), tag);
    }

    /**
     * Copies the newer of the local and device copies over the other, so both end up identical.
     * Fails with IllegalArgumentException when the context's device is not an active ejectable
     * device.
     */
    private void syncDescriptiveMetadata(MountPointPath context) {
        RegularFile deviceFile = getDeviceItem(context);
        Preconditions.checkArgument(deviceFile != null, "synchronizeDescriptiveMetadataFor called for content that is not on a device that's activated to store metadata");
        RegularFile localFile = getLocalItem(context);

        if (!localFile.exists() && !deviceFile.exists()) {
            // neither current state
            log.debug("no metadata to synchronize for {}",context);
            return;
        }

        RegularFile source = null;
        RegularFile target = null;
        // The device copy wins when the local copy is missing or strictly older. For example,
        // local at 10:00 and device at 11:00 copies from device to local; equal times fall through
        // to the in-sync branch.
        if (!localFile.exists() || (deviceFile.exists() && localFile.getLastModified().before(deviceFile.getLastModified()))) {
            log.debug("transfering metadata for {} from device to local",context);
            source = deviceFile;
            target = localFile;
        } else if (!deviceFile.exists() || (localFile.exists() && deviceFile.getLastModified().before(localFile.getLastModified()))) {
            log.debug("transfering metadata for {} from local to device",context);
            source = localFile;
            target = deviceFile;
        } else {
            log.debug("metadata for {} in sync",context);
        }

        if (source != null && target != null) {
            // The target's folder may not exist yet for a first copy.
            Folder f = target.getParent();
            if (!f.exists()) {
                f.create();
            }
            CopyBuilder.from((FileSource) source).to((FileTarget) target).withOptions(CopyOption2.ATOMIC_TRANSFER,CopyOption2.REPLACE_EXISTING).build().execute();
            // Giving the target the source's modification time makes the two compare equal next
            // time, so the same pair is not copied again.
            FileUtils.asFile((RegularFile) target).setLastModified(source.getLastModified().getTime());
        }
    }

    /**
     * Returns the metadata from the first existing copy, or null if no copy exists. The sidecar is
     * tried first regardless of age, then the per-item and device copies newest first. All
     * failures, including lock timeouts, surface as an undeclared IOException, and the read lock
     * is released on every path once held.
     */
    @SneakyThrows
    private DescriptiveMetadata loadMetadata(MountPointPath context) {
        boolean r;
        ReadLock lock = this.lock.readLock();
        try {
            // Waits up to LOCK_TIMEOUT_SECONDS for the lock; an interrupt restores the thread's
            // flag before failing.
            r = lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS); 
        } catch (InterruptedException p) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted trying to obtain lock for loading descriptive metadata for " + context);
        }
        if (!r) {
            throw new IOException("Could not acquire read lock for descriptive metadata");
        }

        try {
            log.debug("loading metadata for {}", context);
            List<RegularFile> candidates = new ArrayList<RegularFile>(getCandidateItems(context));
            // sort in freshness order
            Collections.sort(candidates, (o1, o2) -> {
                try {
                    // Comparing o2 before o1 sorts in descending order, newest first.
                    return Long.compare(o2.getLastModified().getTime(), o1.getLastModified().getTime());
                } catch (IOException p) {
                    throw new FsException("Error comparing modification times", p);
                }
            });

            // put stored local file at position zero regardless of age
            candidates.add(0, metadataFileFor(itemResolver.getLibraryForDevice(context)));
            RegularFile firstExisting = Iterables.find(candidates, f -> f.exists(), null);

            if (firstExisting == null) {
                return null;
            }
            try {
                log.debug("Loading metadata from {}", firstExisting);
                Date d = firstExisting.getLastModified();
                Document doc = XmlFiles.readDocument(firstExisting, "UTF-8", false);
                DescriptiveMetadata result = (DescriptiveMetadata) xmlMapper.readMetadata(context, doc.getRootElement());
                // The record's modification time comes from the file it was read from;
                // writeMetadataTo can later restore it when updateLastModified is set.
                result.setLastModified(d);
                return result;
            } catch (JDOMException p) {
                throw new IOException(p);
            }
        } catch (Exception p) {
            throw new IOException("Error loading descriptive metadata for " + context, p);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null unless the item's mount point is ejectable and active. The device copy lives
     * under the device settings folder in per-item, below the item's system id and the metadata
     * file name.
     */
    @SneakyThrows
    RegularFile getDeviceItem(MountPointPath context) {
        try {
            MountPoint device = context.getMountPoint();
            // check if we have an ejectable device that's active
            if (!device.isEjectable() || !device.getState().isActive()) {
                return null;
            }
            // return the record
            return device.getSettingsFolder().getChild(PER_ITEM_DIR).getChild(SystemIds.getSystemId(context).resolve(METADATA_FILE_NAME));
        } catch (Exception p) {
            throw new IOException("Error determining system id for ", p);
        }
    }

    /**
     * Adapts the source to a device path and lists its candidate copies; any failure becomes an
     * IOException.
     */
    List<RegularFile> findItems(IoSource file) throws IOException {
        try {
            MountPointPath p = file.adaptTo(MountPointPath.class);
            return getCandidateItems(p);
        } catch (Exception p) {
            throw new IOException("Error determining system id ", p);
        }
    }

    /**
     * Always includes the local per-item file, then the device file when the device qualifies;
     * none of these files need to exist.
     */
    List<RegularFile> getCandidateItems(MountPointPath context) {
        List<RegularFile> candidates = new ArrayList<>();
        candidates.add(getLocalItem(context));
        RegularFile deviceFile = getDeviceItem(context);
        if (deviceFile != null) {
            candidates.add(deviceFile);
        }

        return candidates;
    }

    /**
     * The local copy is the per-item folder resolved with the item's system id and the metadata
     * file name.
     */
    RegularFile getLocalItem(MountPointPath context) {
        return persistenceDir.resolveEntry(SystemIds.getSystemId(context).resolve(METADATA_FILE_NAME));
    }

    /**
     * Writes metadata, or deletes the copies when metadata is null, in every writable copy under
     * the write lock. It succeeds if at least one copy was writable; otherwise it throws an
     * IOException listing the candidates.
     */
    @SneakyThrows
    void writeMetadata(MountPointPath context, DescriptiveMetadata metadata, boolean updateLastModified, boolean writeLocal) {
        boolean r;
        WriteLock lock = this.lock.writeLock();
        try {
            r = lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS); 
        } catch (InterruptedException p) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted trying to obtain lock for storing descriptive metadata for " + context);
        }
        if (!r) {
            throw new IOException("Could not acquire write lock for descriptive metadata for " + context);
        }

        try {
            List<RegularFile> items = new ArrayList<>(getCandidateItems(context));
            RegularFile file = metadataFileFor(FileUtils.toItem(itemResolver.getDevicePath(context)));
            // The sidecar is used only if it already exists or writeLocal asks for it, so ordinary
            // saves do not create new files beside the item.
            if (file.exists() || writeLocal) {
                items.add(0, file);
            }
            boolean status = false;
            for (RegularFile item : items) {
                // Every writable copy is written, not just the first, so all copies stay alike;
                // copies that cannot be written are logged and skipped.
                if (FileChecks.isWritable(item, true)) {
                    writeMetadataTo(context, metadata, item, updateLastModified);
                    status = true;
                } else {
                    log.warn("Not storing descriptive metadata in " + item.getPath() + " because it is not writable");
                }
            }
            if (!status) {
                throw new IOException("No writable persistence item found for " + context + ", candidates were " + Joiner.on(", ").join(Iterables.transform(items, NameFormatter.asFunction())));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gathers every record found by walking the local per-item folder with MetadataCollector.
     */
    private List<Pair<MountPoint, MediaItem>> collectLocalRecords() {
        ArrayList<Pair<MountPoint, MediaItem>> result = new ArrayList<>();
        persistenceDir.accept(new MetadataCollector(this, result));
        return result;
    }

    /**
     * With null metadata the target is deleted if it is present. Otherwise the metadata is
     * prepared, serialized and atomically written as UTF-8 XML.
     */
    void writeMetadataTo(MountPointPath context, DescriptiveMetadata metadata, RegularFile target, boolean updateLastModified) {
        log.debug("storing descriptive metadata for {} in {}", context, target.getPath());
        log.trace("metadata to store: {}", metadata);
        if (metadata == null) {
            if (target.exists()) {
                target.delete();
            }
        } else {
            metadata.prepareForStore();
            if (!target.exists()) {
                target.create();
            }
            Element root = xmlMapper.writeMetadata(metadata);
            Document doc = new Document(root);
            XmlFiles.writeDocument(doc, target, "UTF-8", Format.getPrettyFormat(),WriteOption.OVERWRITE,WriteOption.ATOMIC);
            // Restoring the stored time keeps the copy's age unchanged, which the freshness
            // ordering in loadMetadata and syncDescriptiveMetadata relies on.
            if (updateLastModified && metadata.getLastModified() != null) {
                FileUtils.asFile((RegularFile) target).setLastModified(metadata.getLastModified().getTime());
            }
        }
    }

    Element toXml(MediaItem base) {
        return xmlMapper.writeMetadata(base);
    }

    @Override
    public List<Class<?>> listTypes() {
        return new ArrayList<>(supportedTypes);
    }

    /**
     * Accepts only IoSource contexts and supported types, then maps the source to a device path.
     * An item with no stored copy gets fresh metadata for that path.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T resolve(FsNode context, Class<T> type) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);

        if (!(context instanceof IoSource)) {
            throw new IllegalArgumentException("invalid context type " + context.getClass());
        }
        if (!supportedTypes.contains(type)) {
            throw new IllegalArgumentException("invalid metadata type " + type);
        }

        MountPointPath devicePath = itemResolver.getDeviceForDescriptor((IoSource) context);
        MediaItem item = getItem(devicePath);
        if (item == null) {
            item = createMetadata(devicePath);
        }
        return (T) item;
    }

    /**
     * The sidecar name is the item's file name plus the extension, in the same folder; for
     * example, holiday.jpg maps to holiday.jpg.lpmd.
     */
    static RegularFile metadataFileFor(RegularFile fileInfo) {
        return fileInfo.getParent().resolveFile(fileInfo.getName() + "." + EXTENSION);
    }

    /**
     * New metadata is tied to this service and path and gets the current file details, so save and
     * delete on it write back here.
     */
    private MediaItem createMetadata(MountPointPath path) {
        DescriptiveMetadata md = new DescriptiveMetadata(this, path);
        FileInfo fi = buildLocation(path);
        md.setDimensions(fi);
        return md;
    }

    @Override
    public MediaItem getItem(MountPointPath path) {
        // loadMetadata returns null only when no copy exists. A fresh record is built in that
        // case, so getItem does not return null.
        MediaItem result = loadMetadata(path);
        if (result == null) {
            result = createMetadata(path);
        }
        return result;

    }

    /**
     * A null item deletes the copies, and read-only items are not written. Otherwise the details
     * are refreshed from the item's current file and written without restoring the old time, so
     * the copies take the write time as their modification time.
     */
    @Override
    public void putItem(MountPointPath path, MediaItem item) {
        DescriptiveMetadata md = (DescriptiveMetadata)item;
        if (item != null) {
            if (md.isReadOnly()) {
                log.debug("Not storing state because it is at default values");
                return;
            }
            md.setDimensions(buildLocation(path));
        }
        writeMetadata(path, md, false, false);
    }
    
    /**
     * Reads the URL, modification time and size of the item's file on its device.
     */
    public FileInfo buildLocation(MountPointPath path) {
        IoSource h = FileUtils.toContent(itemResolver.getDevicePath(path));
        return new FileInfo(h.toUrl(), h.getLastModified(), h.getSize());
    }
}
