/*
 * Finds a custom XML config file and parses it into category elements plus override and default
 * parameter maps, then exposes the parameters as a layered settings store. run chooses the file
 * from a system property, or else from a symlink in the app storage and then the system app
 * storage. parseConfig may follow a url attribute on the root to fetch a remote document, and it
 * caches that document for when a later fetch fails. Parse errors are recorded in the failure flag
 * and message instead of being thrown. The settings, the element lookups and the flags reflect a
 * load only after run has executed, which the container triggers after injection.
 */
package de.lanteno.media.components.config;

import de.lanteno.base.ThrowingTask;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.datastore.FileDataStore;
import de.lanteno.datastore.LayeredDataStore;
import de.lanteno.xml.XmlDocuments;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads settings from a custom configuration file.<br>
 * The custom config will be used if set, by system property, and as a symlink in the app data or the system data dir.
 */
public class CustomConfigLoader implements ThrowingTask
{
	private static final Logger LOG = LoggerFactory.getLogger(CustomConfigLoader.class);
    /**
     * When this property is set, its path is the only one tried; the storage locations are skipped
     * even if the named file turns out to be unusable.
     */
    private static final String OVERRIDES_PATH_PROPERTY = "de.lanteno.config.configOverridesFilePath";

    private static final String CUSTOM_CONFIG_FILE_NAME = "custom-config.xml";
    /**
     * Name of the copy, in cache storage, of the document last fetched from a URL.
     */
    private static final String LAST_READ_CONFIG_FILE_NAME = "last-read-custom-config.xml";

    private static final String URL_ATTRIBUTE = "url";

    private static final String PREFERENCES_ELEMENT = "preferences";
    private static final String OVERRIDES_ELEMENT = "overrides";
    private static final String DEFAULTS_ELEMENT = "defaults";
    private static final String PARAM_ELEMENT = "param";
    private static final String NAME_ATTRIBUTE = "name";

    private static final String CATEGORY_ELEMENT = "category";

    public static final String TRANSFER_ENDPOINTS = "transfer-endpoints";
    public static final String TAGS = "tags";
    public static final String TRANSCODING_PRESETS = "transcoding-presets";

    /**
     * Both layers stay null when there is no file, when parsing fails, or when the file lacks the
     * matching section.
     */
    private DataStore overrideSettings;
    private DataStore defaultSettings;

    /**
     * Holds the message of the failure's cause; it stays null on success and also when the
     * exception had no cause.
     */
    private String loadErrorMessage;
    private boolean loadFailed = false;

    /**
     * The base settings layered between the overrides and the defaults of the config file.
     */
    protected DataStore settings;

    private CustomConfigData customConfig;
    private final AppStorage locations;

    @Inject
    public CustomConfigLoader(AppStorage locations)
    {
        this.locations = locations;
    }

    /**
     * Locates and parses the custom config file and builds the layered settings.
     */
    @Override
    @PostConstruct
    public void run()
    {
        String customFilePath = System.getProperty(OVERRIDES_PATH_PROPERTY);
        RegularFile customFile = null;

        if (customFilePath != null)
        {
            File customFileAsFile = new File(customFilePath);
            // All three checks must pass, otherwise only a warning is logged and no config is
            // loaded.
            if (customFileAsFile.exists() &&customFileAsFile.isFile() && customFileAsFile.canRead())
            {
                customFile = FileUtils.toItem(customFileAsFile);
            }
            else
            {
                LOG.warn("Config file {} does not exist, is not a file or not readable", customFilePath);
            }
        }
        else
        {
            // The app storage is searched before the system app storage, so a symlink in the
            // former wins.
            customFile = findCustomConfigFile(locations.getAppStorage());

            if (customFile == null)
            {
                customFile = findCustomConfigFile(locations.getSystemAppStorage());
            }
        }

        if (customFile != null)
        {
            String customFileDisplayPath = FileUtils.fromResource((FsNode) customFile).getAbsolutePath();

            LOG.info("Loading custom config from {}", customFileDisplayPath);

            try
            {
                // Passing true allows one hop to a URL named on the root element.
                customConfig = parseConfig(XmlDocuments.parseFile(customFile, "UTF-8", false).getRootElement(), true);
            }
            catch (Exception e)
            {
                LOG.warn("Error loading custom config from {}", customFileDisplayPath, e);
                loadFailed = true;
                // A failure whose exception has no cause leaves loadFailed true but the message
                // null.
                loadErrorMessage = e.getCause() != null ? e.getCause().getMessage() : null;
            }

            // customConfig stays null after a failed parse, so no layers are built from it.
            if (customConfig != null)
            {
                Map<String, String> overrides = customConfig.getOverrides();

                if (overrides != null)
                {
                    overrideSettings = toSettings(overrides);
                }

                Map<String, String> defaults = customConfig.getDefaults();

                if (defaults != null)
                {
                    defaultSettings = toSettings(defaults);
                }
            }
        }
        else
        {
            LOG.warn("Config item does not exist or is not readable");
        }

        // Built on every path, even when no file was found, so getSettings returns a non-null
        // store after run; missing layers are passed as null.
        settings = new LayeredDataStore(locations.getDataStore(), overrideSettings, defaultSettings);
    }

    private RegularFile findCustomConfigFile(Volume volume)
    {
        if (volume != null)
        {
            // Only a symlink named custom-config.xml at the volume root counts; a regular file
            // with that name is ignored.
            RegularFile customFile = volume.getRoot().resolveFile(CUSTOM_CONFIG_FILE_NAME);

            if (customFile.exists() && customFile.isSymlink())
            {
                return customFile;
            }
        }

        return null;
    }

    /**
     * Each value goes into a fresh store through putRawJson, so the param text is handed over as
     * raw JSON rather than as a plain string.
     */
    private DataStore toSettings(Map<String, String> parameters)
    {
        FileDataStore dataStore = new FileDataStore();

        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            dataStore.putRawJson(entry.getKey(), entry.getValue());
        }

        return dataStore;
    }

    public DataStore getSettings()
    {
        return settings;
    }

    /**
     * Returns null before run, after a failed load, or when no category has that name.
     */
    public Element getElement(String name)
    {
        Element element = null;
        if (customConfig != null)
        {
            element = customConfig.getCategory(name);
        }

        return element;
    }

    public String getLoadErrorMessage()
    {
        return loadErrorMessage;
    }

    /**
     * Reports the same flag as isLoadFailed.
     */
    public boolean isFailed()
    {
        return loadFailed;
    }

    public boolean isLoadFailed()
    {
        return loadFailed;
    }

    /**
     * Maps each param child's name attribute to its text. A later param with the same name
     * replaces an earlier one, and a param without a name is stored under a null key, which
     * HashMap accepts.
     */
    private Map<String, String> readParameters(Element parent)
    {
        Map<String, String> parameters = new HashMap<>();

        @SuppressWarnings("unchecked")
        List<Element> params = parent.getChildren(PARAM_ELEMENT);

        for (Element param : params)
        {
            parameters.put(param.getAttributeValue(NAME_ATTRIBUTE), param.getText());
        }

        return parameters;
    }

    private Document fetchDocument(URL url) throws Exception
    {
        // The stream is passed as a supplier, so the URL is only opened when parsing starts.
        return XmlDocuments.parseStream(() -> url.openStream(), "UTF-8", false);
    }

    private CustomConfigData parseConfig(Element root, boolean mayLoadFromUrl) throws Exception
    {
        CustomConfigData config = new CustomConfigData();

        // mayLoadFromUrl is false on the recursive call, which limits URL following to a single
        // hop.
        if (mayLoadFromUrl)
        {
            String customConfigUrl = root.getAttributeValue(URL_ATTRIBUTE);
            if (customConfigUrl != null)
            {
                LOG.info("Loading custom config from URL: {}", customConfigUrl);
                // The cache file is resolved before the fetch so that both the success path and
                // the fallback path use the same location.
                RegularFile cacheFile = locations.getCacheStorage().getRoot().resolveFile(LAST_READ_CONFIG_FILE_NAME);

                Document configDocument;
                try
                {
                    configDocument = fetchDocument(new URL(customConfigUrl));

                    try
                    {
                        // The cache is overwritten atomically. A failed write is only logged, and
                        // the fetched document is still used.
                        XmlDocuments.writeFile(configDocument, cacheFile, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
                    }
                    catch (Exception e)
                    {
                        LOG.warn("Failed to cache last read custom config file", e);
                    }
                }
                catch (Exception e)
                {
                    LOG.warn("Failed to load custom config from URL: {}", customConfigUrl, e);

                    LOG.info("Trying to load last read custom config from cache");

                    // If the fetch fails, the last cached copy is used instead.
                    if (cacheFile.exists())
                    {
                        try
                        {
                            configDocument = XmlDocuments.parseFile(cacheFile, "UTF-8", false);
                        }
                        catch (Exception e2)
                        {
                            LOG.warn("Failed to parse last read custom config from cache", e2);

                            LOG.info("Deleting broken custom config file from cache");

                            try
                            {
                                // A cache that cannot be parsed is deleted so the next start does
                                // not read it again, then the parse error is rethrown up to run.
                                cacheFile.delete();
                            }
                            catch (Exception e3)
                            {
                                LOG.warn("Failed to delete broken custom config file from cache", e3);
                            }
                            throw e2;
                        }
                    }
                    else
                    {
                        LOG.warn("Last read custom config does not exist in cache");
                        // Without a cache, the original fetch error propagates to run.
                        throw e;
                    }
                }

                // The local root's own preferences and categories are ignored, and a url attribute
                // in the fetched or cached document is not followed.
                return parseConfig(configDocument.getRootElement(), false);
            }
        }

        // Overrides and defaults are read only when they sit under a preferences child of the
        // root.
        Element preferences = root.getChild(PREFERENCES_ELEMENT);
        if (preferences != null)
        {
            Element overrides = preferences.getChild(OVERRIDES_ELEMENT);

            if (overrides != null)
            {
                config.setOverrides(readParameters(overrides));
            }

            Element defaults = preferences.getChild(DEFAULTS_ELEMENT);

            if (defaults != null)
            {
                config.setDefaults(readParameters(defaults));
            }
        }

        // Categories are keyed by their name attribute, so with duplicate names the last element
        // wins.
        Map<String, Element> categories = new HashMap<>();
        @SuppressWarnings("unchecked")
        List<Element> categoryElements = root.getChildren(CATEGORY_ELEMENT);

        for (Element e : categoryElements)
        {
            categories.put(e.getAttributeValue(NAME_ATTRIBUTE), e);
        }

        config.setCategories(categories);

        return config;
    }
}
