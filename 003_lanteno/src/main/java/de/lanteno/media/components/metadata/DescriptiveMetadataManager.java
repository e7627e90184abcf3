/*
 * Stores, reads and serves descriptive metadata for media items as XML, and also keeps named tags,
 * metadata presets and per-folder pre-assignment segments. The constructor runs initialize, which
 * picks the storage mode, creates the per-item, custom and preset folders, loads tags and presets,
 * and registers the default fields. Item metadata is read and written through getMetadataItem,
 * which chooses the storage entry by mode, under one read/write lock with a 60-second timeout;
 * writes may also update a sidecar next to the media file. Tag methods synchronize on the instance
 * and persist tags.xml after each change. getMetaData serves the MetaDataProvider contract and
 * returns stored metadata or a fresh object carrying context info.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Closeables2;
import de.lanteno.content.CloseableIterable;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.OutputSink;
import de.lanteno.content.PathNames;
import de.lanteno.content.Resource;
import de.lanteno.content.ResourceFilters;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.Visitor;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileHelper;
import de.lanteno.content.impl.MetaDataProvider;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.xml.ValueParseException;
import de.lanteno.xml.XmlDocuments;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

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

/**
 * Handles serialization and de-serialization of descriptive metadata.
 */
public class DescriptiveMetadataManager implements MetaDataProvider
{
  /**
   * Filename of stored descriptive metadata files.
   */
  private static final String descriptiveMetadataFileName = "descriptive-metadata.xml";

  /**
   * Folder name under the data storage root that holds metadata in LOCAL mode, resolved through
   * getPersistenceItem.
   */
  private static final String perItemFolderName = "per-item";

  private static final String tagNameAttribute = "name";

  private static final String tagElementName = "tag";

  private static final String tagsFileName = "tags.xml";

  private static final String xmlExtension = "xml";

  /**
   * Tags in insertion order; putTag and removeTag keep it in step with tagsByName so that each
   * name occurs once.
   */
  private List<MediaItemId> tags = new ArrayList<MediaItemId>();

  /**
   * Index of tags by name; putTag replaces an entry with the same name, so the newest tag wins.
   */
  private Map<String, MediaItemId> tagsByName = new HashMap<String, MediaItemId>();

  private Entry tagsFile;

  /**
   * Files read by loadState in list order; initialize adds only tagsFile, which is also the file
   * saveState writes back to.
   */
  private List<Entry> tagFiles = Lists.newArrayList();

  public static final String storageConfigKey = "descriptiveMetaDataStorageConfig";

  public static final String customFolderKey = "descriptiveMetaDataCustomFolder";

  /**
   * Modes used by getMetadataItem: HIDDEN resolves through MetadataResolvers.storeResolver, LOCAL
   * under persistenceFolder and CUSTOM under customFolder.
   */
  public enum StorageConfig
  {
    HIDDEN, LOCAL, CUSTOM;
  }

  private StorageConfig storageConfig;

  /**
   * Set only when storageConfig is CUSTOM and null otherwise, so getCustomItem relies on the
   * CUSTOM mode being active.
   */
  private Folder customFolder;

  private Folder persistenceFolder;

  /**
   * Registered providers for descriptive metadata fields.
   */
  private Map<String, MetadataField> providers = new LinkedHashMap<>();

  private final AppStorage rootProvider;

  private final AbstractVolumeRegistry itemResolver;

  private final PermissionChecker settingsRegistry;

  private final ConfigLoader configStore;

  private Logger logger = LoggerFactory.getLogger(DescriptiveMetadataManager.class.getName());

  /**
   * The codec is handed this manager, so it is built during field initialization, before the
   * constructor body runs.
   */
  private MetadataXmlCodec xmlConverter = new MetadataXmlCodec(this);

  // Presets for associating multiple metadata fields at once.

  private Folder presetFolder;

  private final Map<String, DescriptiveMetaData> presets = new HashMap<>();

  // Service registration

  private static List<Class<?>> supportedTypes = new ArrayList<>();

  /**
   * Guards the item metadata files: readMetadata takes the read lock and writeMetadata the write
   * lock, each waiting at most lockTimeoutSeconds. Tags use the instance monitor instead of this
   * lock.
   */
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private static final int lockTimeoutSeconds = 60;

  /**
   * getMetaData accepts only types in this list, and the list holds DescriptiveMetaData alone.
   */
  static
  {
    supportedTypes.add(DescriptiveMetaData.class);
  }

  // Pre-assignments

  private static final String preAssignmentsFileName = "pre-assignments.lpmd";

  /**
   * Because initialize runs here, folders exist and tags and presets are loaded as soon as the
   * object is built; a failure in that setup aborts construction.
   */
  @Inject
  public DescriptiveMetadataManager(AppStorage rootProvider, AbstractVolumeRegistry itemResolver, PermissionChecker permissionChecker,
      ConfigLoader configLoader)
  {
    this.rootProvider = rootProvider;
    this.itemResolver = itemResolver;
    this.settingsRegistry = permissionChecker;
    this.configStore = configLoader;

    initialize();
  }

  /**
   * Order matters: the storage mode and folders come first, tags and presets are then loaded from
   * those folders, and the built-in fields are registered last.
   */
  private void initialize()
  {
    DataStore config = configStore.getDataStore();

    config.putTransientString(storageConfigKey, StorageConfig.HIDDEN.name());
    config.putTransientString(customFolderKey, "");
    // valueOf throws IllegalArgumentException if the stored string is not one of the three enum
    // names.
    storageConfig = StorageConfig.valueOf(config.getString(storageConfigKey));
    if (storageConfig == StorageConfig.CUSTOM)
    {
      String customFolderPath = config.getString(customFolderKey);
      // CUSTOM without a path fails here instead of later, when getCustomItem would resolve
      // against a null folder.
      if (Strings.isNullOrEmpty(customFolderPath))
      {
        throw new IllegalStateException("Storage config is set to custom, but no custom folder specified");
      }
      customFolder = FileHelper.asFolder(new File(customFolderPath));
    }

    // Created eagerly so that later writes in LOCAL mode find their folder.
    persistenceFolder = rootProvider.getDataStorage().getRootFolder().resolveFolder(perItemFolderName);
    if (!persistenceFolder.exists())
    {
      logger.debug("creating persistence dir " + FileHelper.resourceToFile(persistenceFolder).getAbsolutePath());
      persistenceFolder.mkdirs();
    }
    if (customFolder != null && !customFolder.exists())
    {
      logger.debug("creating custom dir {}", FileHelper.resourceToFile(customFolder).getAbsolutePath());
      customFolder.mkdirs();
    }

    // loadPresets lists the xml files in this folder, and savePreset and deletePreset work inside
    // it.
    presetFolder = rootProvider.getDataStorage().getRootFolder().resolveFolder("metadata-presets");
    if (!presetFolder.exists())
    {
      presetFolder.mkdirs();
    }
    // loadState needs tagsFile to be in tagFiles before it runs below.
    tagsFile = rootProvider.getDataStorage().getRootFolder().resolveFile(tagsFileName);
    tagFiles.add(tagsFile);

    loadState();

    loadPresets();

    // Register built-in metadata properties

    for (MetadataField p : MetadataFields.defaultProperties())
    {
      registerProvider(p);
    }
  }

  /**
   * Returns null when the entry for the active storage mode does not exist; a sidecar next to the
   * media file is not checked here.
   */
  public Date getLastModified(ChannelSource source)
  {
    MediaItem item = itemResolver.resolveItem(source);
    Date date = null;
    Entry metadataItem = getMetadataItem(item);
    if (metadataItem.exists())
    {
      date = metadataItem.lastModified();
    }
    return date;
  }

  /**
   * Reads the metadata and writes the same object back with updateLastModified set, so the stored
   * time is reapplied to the files; overwrite is passed as writeSidecar, so true also creates a
   * sidecar. An item without metadata is left untouched.
   */
  public void rewriteMetadata(MediaItem item, boolean overwrite)
  {
    DescriptiveMetaData metadata = readMetadata(item);
    if (metadata != null)
    {
      logger.debug("Rewriting metadata for {}", item);
      writeMetadata(item, metadata, true, overwrite);
    }
  }

  public synchronized List<MediaItemId> getTags()
  {
    // Builds a new sorted list on each call, ordering by name with the default locale; the
    // internal list keeps insertion order.
    return tags.stream().sorted((b1, b2) -> new NaturalOrderComparator(Locale.getDefault()).compareStrings(b1.getName(), b2.getName()))
        .collect(Collectors.toList());
  }

  /**
   * Exact-name lookup; null when no tag has that name.
   */
  public synchronized MediaItemId getTag(String name)
  {
    return tagsByName.get(name);
  }

  /**
   * Persists immediately; an IOException surfaces unchecked as ResourceException.
   */
  public void addTag(MediaItemId tag)
  {
    // A tag whose name is already known replaces the old one before the file is rewritten.
    putTag(tag);
    try
    {
      saveState();
    }
    catch (IOException e)
    {
      throw new ResourceException(e);
    }
  }

  /**
   * Compares by name only, so another object with the same name counts as present.
   */
  public synchronized boolean hasTag(MediaItemId tag)
  {
    return tagsByName.containsKey(tag.getName());
  }

  public synchronized void removeTag(MediaItemId tag)
  {
    // The check uses the list's equals-based contains; an unknown tag fails with
    // IllegalArgumentException before anything changes.
    Preconditions.checkArgument(tags.contains(tag), "tag " + tag + " not known");
    tags.remove(tag);
    tagsByName.remove(tag.getName());
    try
    {
      saveState();
    }
    catch (IOException e)
    {
      throw new ResourceException(e);
    }
  }

  public void registerProvider(MetadataField p)
  {
    providers.put(p.getName(), p);
  }

  public MetadataField getProvider(String name)
  {
    return providers.get(name);
  }

  @SneakyThrows
  private synchronized void loadState()
  {
    logger.debug("loading state from {}", tagsFile);

    try
    {
      tags.clear();
      tagsByName.clear();
      for (Entry tagFile : tagFiles)
      {
        // A missing file is skipped, so a first start simply has no tags.
        if (!tagFile.exists())
        {
          continue;
        }
        Document doc = XmlDocuments.readDocument(tagFile, "UTF-8", false);
        loadTags(doc.getRootElement());
      }
      // Load tags from config
      Element tagsElement = configStore.getElement("tags");
      if (tagsElement != null)
      {
        loadTags(tagsElement);
      }
    }
    catch (JDOMException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Each tag child yields one MediaItemId from its name attribute; if the attribute is absent the
   * name is null.
   */
  private void loadTags(Element element)
  {
    @SuppressWarnings("unchecked")
    List<Element> tagElements = element.getChildren(tagElementName);
    for (Element e : tagElements)
    {
      putTag(new MediaItemId(e.getAttributeValue(tagNameAttribute)));
    }
  }

  /**
   * Writes every tag, sorted by name, as a tag element with a name attribute under a tags root;
   * OVERWRITE with ATOMIC replaces the whole file. Tags that came from the configuration are
   * written too, since they share the same list.
   */
  private synchronized void saveState() throws IOException
  {
    logger.debug("saving state to {}", tagsFile);
    Element rootElement = new Element("tags");
    getTags().forEach(tag -> rootElement.addContent(new Element(tagElementName).setAttribute(tagNameAttribute, tag.getName())));

    Document doc = new Document(rootElement);
    XmlDocuments.writeDocument(doc, tagsFile, "UTF-8", Format.getPrettyFormat(), OutputSink.OpenOption.OVERWRITE, OutputSink.OpenOption.ATOMIC);
  }

  /**
   * Removing the old object first means the list never holds two tags with one name; a null tag
   * fails with NullPointerException.
   */
  private synchronized void putTag(MediaItemId tag)
  {
    Preconditions.checkNotNull(tag);
    if (tagsByName.containsKey(tag.getName()))
    {
      tags.remove(tagsByName.get(tag.getName()));
      logger.warn("replacing existing tag " + tag.getName());
    }
    tags.add(tag);
    tagsByName.put(tag.getName(), tag);
  }

  public DescriptiveMetaData getMetadata(ChannelSource source)
  {
    return readMetadata(itemResolver.resolveItem(source));
  }

  @SneakyThrows
  public DescriptiveMetaData readMetadata(MediaItem item)
  {
    ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    try
    {
      // The timed tryLock keeps a reader from waiting forever behind a long write; after 60
      // seconds the read fails.
      if (!readLock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS))
      {
        throw new IOException("Could not acquire read lock for descriptive metadata");
      }
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted trying to obtain lock for loading descriptive metadata" + " for " + item);
    }

    DescriptiveMetaData metadata = null;

    try
    {
      logger.debug("loading metadata for {}", item);

      // Try to load metadata for this item ...
      Entry storageItem = getMetadataItem(item);
      // Falls back to the sidecar next to the media file when the active storage has no entry.
      if (!storageItem.exists())
      {
        storageItem = getLocalItem(itemResolver.getMediaEntry(item));
      }

      // A zero-length file counts as no metadata rather than as a parse error.
      if (storageItem.exists() && storageItem.length() > 0)
      {
        // And de-serialize it
        try
        {
          logger.debug("Loading metadata from {}", storageItem);
          // The file's own modification time becomes the metadata's lastModified, which
          // rewriteMetadata can later apply back to the files.
          Date lastModified = storageItem.lastModified();
          Document metadataDoc = XmlDocuments.readDocument(storageItem, "UTF-8", false);
          // Every element's namespace is cleared so the codec sees plain names; writeMetadataItem
          // sets MetadataXmlCodec.NAMESPACE again when writing.
          Element rootElement = setNamespaceRecursively(metadataDoc.getRootElement(), Namespace.NO_NAMESPACE);
          metadata = xmlConverter.parseAdditionalMetadata(rootElement);
          metadata.setLastModified(lastModified);
        }
        catch (JDOMException e)
        {
          throw new IOException(e);
        }
      }
      else
      {
        logger.debug("No metadata item found for {}", item);
      }
    }
    catch (Exception e)
    {
      // Wraps every failure, including the IOException from the inner block, with the item named
      // in the message.
      throw new IOException("Error loading descriptive metadata for " + item, e);
    }
    finally
    {
      // Reached only after tryLock succeeded, because a failed lock throws before this try block
      // begins.
      readLock.unlock();
    }
    return metadata;
  }

  /**
   * LOCAL mode: the entry is resolved from the item under persistenceFolder.
   */
  Entry getPersistenceItem(MediaItem item)
  {
    return MetadataResolvers.fileMetadataResolver(persistenceFolder).resolve(item);
  }

  /**
   * Sidecar location: the media entry is cast to ChannelSource and resolved back to an item;
   * callers pass itemResolver.getMediaEntry(item).
   */
  Entry getLocalItem(Entry item)
  {
    return MetadataResolvers.itemMetadataResolver().resolve(itemResolver.resolveItem((ChannelSource) item));
  }

  public Entry getHiddenItem(MediaItem item)
  {
    return MetadataResolvers.storeResolver().resolve(item);
  }

  Entry getCustomItem(MediaItem item)
  {
    return MetadataResolvers.fileMetadataResolver(customFolder).resolve(item);
  }

  /**
   * Chooses the entry by storage mode; the final throw is reached only when storageConfig is null.
   */
  public Entry getMetadataItem(MediaItem item)
  {
    if (storageConfig == StorageConfig.HIDDEN)
    {
      return getHiddenItem(item);
    }
    else if (storageConfig == StorageConfig.LOCAL)
    {
      return getPersistenceItem(item);
    }
    else if (storageConfig == StorageConfig.CUSTOM)
    {
      return getCustomItem(item);
    }
    throw new IllegalStateException("Invalid descriptive metadata storage config " + storageConfig);
  }
  
  /**
   * Returns null in any mode other than HIDDEN; uses find instead of resolve.
   */
  public Entry findHiddenItem(MediaItem item)
  {
    return storageConfig == StorageConfig.HIDDEN ? de.lanteno.media.components.metadata.MetadataResolvers.storeResolver().find(item) : null;
  }

  /**
   * The active storage is written first, so when the sidecar proves unwritable the active copy has
   * already changed and an IOException is still thrown.
   */
  @SneakyThrows
  private void writeMetadata(MediaItem item, DescriptiveMetaData metadata, boolean updateLastModified, boolean writeSidecar)
  {
    ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    try
    {
      if (!writeLock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS))
      {
        throw new IOException("Could not acquire write lock for descriptive metadata for " + item);
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted trying to obtain lock for storing descriptive metadata for " + item);
    }

    try
    {
      // Serialize metadata into active storage
      writeMetadataItem(item, metadata, getMetadataItem(item), updateLastModified);

      // Also serialize metadata as sidecar item next to media item if one exists or it is requested.

      Entry sidecar = getLocalItem(itemResolver.getMediaEntry(item));
      // writeSidecar true forces a sidecar even where none exists; with false, only an existing
      // sidecar is updated.
      if (sidecar.exists() || writeSidecar)
      {
        if (PathNames.canWrite(sidecar, true))
        {
          writeMetadataItem(item, metadata, sidecar, updateLastModified);
        }
        else
        {
          logger.warn("Not storing descriptive metadata in " + sidecar.getPath() + " because it is not writable");
          throw new IOException("Sidecar metadata item " + sidecar.getPath() + " for " + item + " is not writable");
        }
      }
    }
    finally
    {
      writeLock.unlock();
    }
  }

  /**
   * Walks persistenceFolder, parses every file named descriptive-metadata.xml and pairs it with
   * the mount point of the URL in its context info, or null when there is none. Files the codec
   * cannot parse are logged and skipped, but an XML syntax error stops the walk with an
   * IOException.
   */
  private List<Pair<MountPoint, DescriptiveMetaData>> loadAllMetadata()
  {
    ArrayList<Pair<MountPoint, DescriptiveMetaData>> result = new ArrayList<Pair<MountPoint, DescriptiveMetaData>>();

    // Load all metadata ...

    persistenceFolder.walk(new Visitor.DefaultVisitor()
    {
      @Override
      @SneakyThrows
      public Visitor.VisitResult visitFile(Entry resource)
      {
        if (descriptiveMetadataFileName.equals(resource.getName()))
        {
          try
          {
            Document doc = XmlDocuments.readDocument(resource, "UTF-8", false);
            Element rootElement = doc.getRootElement();

            MountPoint mp = null;

            // Parse
            try
            {
              DescriptiveMetaData metaData = xmlConverter.parseAdditionalMetadata(rootElement);

              DescriptiveMetaData.ContextInfo contextInfo = metaData.getContextInfo();
              if (contextInfo != null)
              {
                // new File(URI) accepts only file URIs; any other URL throws, lands in the catch
                // below, and that item is skipped.
                mp = itemResolver.getMountPoint(new File(contextInfo.getUrl().toURI()));
              }

              result.add(Pair.of(mp, metaData));
            }
            catch (Exception e)
            {
              // Items that can not be parsed are logged and skipped.
              logger.error("error parsing item " + resource.getPath(), e);
            }
          }
          catch (JDOMException e)
          {
            throw new IOException(e);
          }
        }
        return super.visitFile(resource);
      }
    });
    return result;
  }

  /**
   * Null metadata deletes an existing entry; otherwise prepareForStorage runs and the XML replaces
   * the file atomically.
   */
  @SneakyThrows
  void writeMetadataItem(MediaItem item, DescriptiveMetaData metadata, Entry storageItem, boolean updateLastModified)
  {
    logger.debug("storing descriptive metadata for {} in {}", item, storageItem.getPath());
    logger.trace("metadata to store: {}", metadata);

    if (metadata == null)
    {
      if (storageItem.exists())
      {
        storageItem.delete();
      }
      // else: ignore
    }
    else
    {
      metadata.prepareForStorage();

      if (!storageItem.exists())
      {
        // Create it first to see if we may write to this location.
        // Abort if this is not possible.
        try
        {
          // The IOException is logged and rethrown, so nothing is written and the caller sees the
          // failure.
          storageItem.validate();
        }
        catch (IOException e)
        {
          logger.error("Error creating metadata item {}", storageItem);
          throw e;
        }
      }

      // Every element gets MetadataXmlCodec.NAMESPACE, the reverse of the namespace clearing done
      // in readMetadata.
      Element rootElement = setNamespaceRecursively(xmlConverter.descriptiveMetadataToXml(metadata), MetadataXmlCodec.NAMESPACE);
      Document descriptiveMetadataDoc = new Document(rootElement);
      XmlDocuments.writeDocument(descriptiveMetadataDoc, storageItem, "UTF-8", Format.getPrettyFormat(), OutputSink.OpenOption.OVERWRITE,
          OutputSink.OpenOption.ATOMIC);

      // The file time is set only when requested and known, so a rewrite keeps the time
      // readMetadata took from the file; saveMetadata passes false, so a plain save keeps the time
      // of the write.
      if (updateLastModified && metadata.getLastModified() != null)
      {
        FileHelper.resourceToFile((Resource) storageItem).setLastModified(metadata.getLastModified().getTime());
      }
    }
  }

  /**
   * Depth-first: the children are changed before el, the tree is modified in place, and el is
   * returned so the call can be chained.
   */
  public static Element setNamespaceRecursively(Element el, Namespace ns)
  {
    @SuppressWarnings("unchecked")
    List<Element> children = el.getChildren();
    for (Element child : children)
    {
      setNamespaceRecursively(child, ns);
    }
    return el.setNamespace(ns);
  }

  public Element toXml(DescriptiveMetaData metaData)
  {
    return xmlConverter.descriptiveMetadataToXml(metaData);
  }

  /**
   * Import serialized metadata from the given item.
   */
  public ImmutableList<DescriptiveMetaData> importFromFile(Entry file)
  {
    // Read and syntax errors are logged and give an empty list, so a failed import looks the same
    // to callers as an empty file.
    try
    {
      return importFromDocument(XmlDocuments.readDocument(file, "UTF-8", false));
    }
    catch (IOException | JDOMException e)
    {
      logger.error("Error de-serializing descriptive metadata of given export file.", e);
    }
    return ImmutableList.of();
  }
  
  /**
   * The root element is parsed as a list of metadata; a codec IOException is logged and gives an
   * empty list.
   */
  public ImmutableList<DescriptiveMetaData> importFromDocument(Document doc)
  {
    try
    {
      return xmlConverter.parseMetadataList(doc.getRootElement());
    }
    catch (IOException e)
    {
      logger.error("Error de-serializing descriptive metadata of given export document.", e);
    }
    return ImmutableList.of();
  }

  // -------------------
  // Service registration
  // -------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Class<?>> getSupportedTypes()
  {
    // Returns a copy, so callers cannot change the static list.
    return new ArrayList<Class<?>>(supportedTypes);
  }

  /**
   * The context must be a ChannelSource and the type must be in supportedTypes; otherwise
   * IllegalArgumentException. Never returns null: missing metadata yields a new object holding
   * only context info, which is not saved here.
   */
  @Override
  public <T> T getMetaData(ServiceLocator context, Class<T> metadataType)
  {
    // Check arguments

    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(metadataType);
    if (!(context instanceof ChannelSource))
    {
      throw new IllegalArgumentException("invalid context type " + context.getClass());
    }
    if (!supportedTypes.contains(metadataType))
    {
      throw new IllegalArgumentException("invalid metadata type " + metadataType);
    }

    Object result = null;

    MediaItem item = itemResolver.resolveItem((ChannelSource) context);
    DescriptiveMetaData currentMetada = readMetadata(item);
    if (currentMetada == null)
    {
      currentMetada = createMetadata(item);
    }
    result = currentMetada;

    // Checked above.
    @SuppressWarnings("unchecked")
    T typedResult = (T) result;
    return typedResult;
  }

  private DescriptiveMetaData createMetadata(MediaItem item)
  {
    DescriptiveMetaData result = new DescriptiveMetaData();
    result.setContextInfo(createFileInfo(item));
    return result;
  }

  public void saveMetadata(ChannelSource source, DescriptiveMetaData metadata)
  {
    saveMetadata(itemResolver.resolveItem(source), metadata);
  }

  /**
   * Empty metadata returns early and leaves stored metadata as it is, while null reaches
   * writeMetadata and deletes the stored entry. Context info is refreshed from the media file on
   * every save.
   */
  public void saveMetadata(MediaItem item, DescriptiveMetaData metadata)
  {
    // Update context info

    if (metadata != null)
    {
      if (metadata.isEmpty())
      {
        // Empty metadata will be ignored
        logger.debug("Not storing state because it is at default values");
        return;
      }

      metadata.setContextInfo(createFileInfo(item));
    }

    // With false, false the file time is not taken from the metadata and a sidecar is written only
    // if one already exists.
    writeMetadata(item, metadata, false, false);
  }

  /**
   * Checks only the active storage entry, not a sidecar.
   */
  public boolean hasMetadata(MediaItem item)
  {
    return getMetadataItem(item).hasContent();
  }

  private DescriptiveMetaData.ContextInfo createFileInfo(MediaItem item)
  {
    Entry mediaItem = itemResolver.getMediaEntry(item);
    // Records the media file's URL, modification time and size as they are at the moment of
    // saving.
    return new DescriptiveMetaData.ContextInfo(mediaItem.getUrl(new String[0]), mediaItem.lastModified(), mediaItem.length());
  }

  public Folder getPersistenceFolder()
  {
    return persistenceFolder;
  }

  // ------------
  // Presets
  // ------------

  /**
   * Persists the given preset.
   */
  public void savePreset(@Nonnull DescriptiveMetaData preset)
  {
    // The alias serves as preset ID, giving both the file name and the map key.
    Preconditions.checkNotNull(preset.getAlias(), "Preset ID must be set");

    // The file name is the encoded alias plus ".xml", so the same alias always maps to the same
    // file and a new save overwrites it.
    Entry presetItem = presetFolder.resolveFile(presetFileName(preset.getAlias()));
    Element rootElement = xmlConverter.descriptiveMetadataToXml(preset);
    Document doc = new Document(rootElement);

    try
    {
      logger.debug("Saving metadata preset {} to {}", preset.getLabel(), presetItem.getName());
      XmlDocuments.writeDocument(doc, presetItem, "UTF-8", Format.getPrettyFormat(), OutputSink.OpenOption.OVERWRITE, OutputSink.OpenOption.ATOMIC);
    }
    catch (IOException e)
    {
      throw new ResourceException(e);
    }

    // The map changes only after the file write succeeded.
    presets.put(preset.getAlias(), preset);
  }

  /**
   * Deletes the given preset.
   */
  public void deletePreset(@Nonnull DescriptiveMetaData preset)
  {
    Preconditions.checkNotNull(preset.getAlias(), "Preset ID must be set");

    // The file is deleted first; if that throws, the preset stays in the map.
    Entry presetItem = presetFolder.resolveFile(presetFileName(preset.getAlias()));
    try
    {
      logger.debug("Deleting metadata preset {} from {}", preset.getLabel(), presetItem.getName());
      presetItem.delete();
    }
    catch (IOException e)
    {
      throw new ResourceException(e);
    }

    presets.remove(preset.getAlias());
  }

  @Nonnull
  public Optional<DescriptiveMetaData> getPreset(@Nonnull String presetId)
  {
    // An unknown ID gives an empty Optional.
    return Optional.ofNullable(presets.get(presetId));
  }

  @Nonnull
  public Set<DescriptiveMetaData> getPresets()
  {
    // A snapshot copy; later saves or deletes do not show in it.
    return ImmutableSet.copyOf(presets.values());
  }

  /**
   * Only files with the xml extension are read, and the listing is closed by try-with-resources. A
   * file that fails to parse or lacks an alias is logged and skipped, so one bad file does not
   * stop the rest.
   */
  private void loadPresets()
  {
    try (CloseableIterable<Entry> presetItems = presetFolder.listFilesMatching(ResourceFilters.withExtension(xmlExtension)))
    {
      for (Entry presetItem : presetItems)
      {
        try
        {
          // Parse preset
          Document doc = XmlDocuments.readDocument(presetItem, "UTF-8", false);
          Element root = doc.getRootElement();
          DescriptiveMetaData preset = xmlConverter.parseAdditionalMetadata(root);
          // Presets are keyed by the alias inside the file, not by the file name.
          if (Strings.isNullOrEmpty(preset.getAlias()))
          {
            throw new IllegalStateException("Stored metadata preset has no ID");
          }
          presets.put(preset.getAlias(), preset);
        }
        catch (ValueParseException parseException)
        {
          logger.warn("Failed to read custom preset: {}", parseException.getMessage());
        }
        // Not interested in details in this case
        catch (Exception e)
        {
          logger.warn("Ignoring invalid custom preset {}", e.getMessage());
        }
      }
    }
  }

  private String presetFileName(String presetId)
  {
    return encodeFileName(presetId) + "." + xmlExtension;
  }

  /**
   * Quoted-printable keeps most printable ASCII characters and writes others as =XX escapes; / and
   * \ pass through it unchanged and are then replaced by '-' so the name stays inside
   * presetFolder, e.g. alias "a/b" becomes "a-b.xml".
   */
  private String encodeFileName(String presetId)
  {
    QuotedPrintableCodec c = new QuotedPrintableCodec("ASCII");
    String encodedName;
    try
    {
      encodedName = c.encode(presetId);
    }
    catch (EncoderException e)
    {
      // Can not happen
      throw new RuntimeException(e);
    }
    // Shouldn't be present at all. If so, replace for security.
    encodedName = encodedName.replace('/', '-').replace('\\', '-');
    return encodedName;
  }

  // ------------------
  // Pre-Assignments
  // ------------------

  private Entry getPreAssignmentsItem(Folder folder)
  {
    // Pre-assignments live in a .LP_Store subfolder of the given folder.
    return folder.resolveFolder(".LP_Store").resolveFile(preAssignmentsFileName);
  }

  @SneakyThrows
  public void savePreAssignments(Folder folder, SegmentList segments)
  {
    Entry item = getPreAssignmentsItem(folder);
    if (!item.exists())
    {
      item.validate();
    }

    Element rootElement = xmlConverter.preAssignmentsToXml(segments);

    XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
    OutputStream out = null;
    try
    {
      out = item.openOutputStream(OutputSink.OpenOption.OVERWRITE, OutputSink.OpenOption.ATOMIC);
      outputter.output(rootElement, out);

      // Ends the file with the platform line separator after the root element.
      out.write(TextUtils.getLineSeparator().getBytes("utf-8"));
    }
    finally
    {
      Closeables2.closeQuietly(out);
    }
  }

  /**
   * Returns null when no file exists. Otherwise it is parsed with a non-validating SAX builder
   * that loads no external entities or DTDs; the item is cast to ChannelSource to get a local
   * file.
   */
  public SegmentList loadPreAssignments(Folder folder) throws JDOMException, IOException
  {
    Entry item = getPreAssignmentsItem(folder);
    if (!item.exists())
    {
      return null;
    }
    SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
    // Do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = builder.build(FileHelper.contentToFile((ChannelSource) item));
    SegmentList segments = xmlConverter.parseMetadataItem(doc.getRootElement());
    return segments;
  }

  /**
   * Checks whether the given entry is contained in one of the given category segments and in
   * case it applies the segment category as alias to the item's metadata.
   */
  public void applyPreAssignments(Entry item, SegmentList segments)
  {
    // Bounds are exclusive: a content time equal to start or end does not match. Each matching
    // segment sets the alias and saves at once, so with overlapping segments the last match in
    // list order wins.
    for (Segment segment : segments.getSegments())
    {
      Instant start = segment.getStart();
      Instant end = segment.getEnd();
      Instant contentTime = item.getContentDate().toInstant();
      if (contentTime.isAfter(start) && contentTime.isBefore(end))
      {
        DescriptiveMetaData metadata = item.getMetaData(DescriptiveMetaData.class);
        metadata.setAlias(segment.getCategory());
        saveMetadata(item, metadata);
      }
    }
  }

  /**
   * A missing file needs nothing; a failed delete is logged, not thrown.
   */
  public void deletePreAssignments(Folder folder)
  {
    Entry item = getPreAssignmentsItem(folder);
    if (item.exists())
    {
      try
      {
        item.delete();
      }
      catch (IOException e)
      {
        logger.error("Failed to remove pre-assignments item {} for folder {}", item, folder, e);
      }
    }
  }
}
