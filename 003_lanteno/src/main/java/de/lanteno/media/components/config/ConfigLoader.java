/*
 * Loads an optional XML custom configuration when the component is constructed and exposes it as
 * one layered DataStore. A system property naming a file takes priority. Without that property,
 * the root of the app storage is searched, then the root of the system app storage. The root may
 * redirect to a URL, whose document is cached and reused if a later fetch fails. Param lists under
 * preferences/overrides and preferences/defaults become in-memory stores, and category elements
 * are kept by name for getElement. execute must run before getConfig or getElement return
 * anything.
 */
package de.lanteno.media.components.config;

import de.lanteno.base.ThrowingAction;
import de.lanteno.content.RegularFile;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Volume;
import de.lanteno.file.FileHelper;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.datastore.LayeredDataStore;
import de.lanteno.datastore.MemoryStore;
import de.lanteno.xml.XmlDocuments;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader implements ThrowingAction {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigLoader.class);

	/**
	 * When set, this path replaces the storage search entirely; an unusable path gets a warning
	 * and no fallback.
	 */
	private static final String OVERRIDES_PATH_PROPERTY = "de.lanteno.config.configOverridesFilePath";

	private static final String CUSTOM_CONFIG_FILE = "custom-config.xml";
	private static final String LAST_READ_CONFIG_FILE = "last-read-custom-config.xml";

	private static final String URL_ATTRIBUTE = "url";

	private static final String PREFERENCES_ELEMENT = "preferences";
	private static final String OVERRIDES_ELEMENT = "overrides";
	private static final String DEFAULTS_ELEMENT = "defaults";

	private static final String PARAM_ELEMENT = "param";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";

	private static final String CATEGORY_ELEMENT = "category";

	/**
	 * Category names that callers pass to getElement, e.g. getElement(TAGS) returns the category
	 * element whose name attribute is "tags".
	 */
	public static final String TRANSFER_ENDPOINTS = "transfer-endpoints";

	public static final String TAGS = "tags";

	public static final String TRANSCODING_PRESETS = "transcoding-presets";

	/**
	 * Both stay null when there is no custom file, loading failed, or the section is absent, and
	 * are passed to LayeredDataStore as null.
	 */
	private DataStore overrideSource;
	private DataStore defaultSource;
	private String errorMessage;
	private boolean loadFailed = false;

	protected DataStore config;
	private ConfigSections sections;

	private final AppStorage configPaths;

	@Inject
	public ConfigLoader(AppStorage configPaths) {
		this.configPaths = configPaths;
	}

	@Override
	@PostConstruct
	public void execute() {
		RegularFile item = null;

		var overrideFileName = System.getProperty(OVERRIDES_PATH_PROPERTY);

		if (overrideFileName != null) {
			var file = new File(overrideFileName);
			if (file.exists() && file.isFile() && file.canRead()) {
				item = FileHelper.asItem(file);
			}
			else {
				LOG.warn("Config file {} does not exist, is not a file or not readable", overrideFileName);
			}
		}
		else {
			// in data
			item = findConfigFile(configPaths.getAppStorage());

			if (item == null) {
				item = findConfigFile(configPaths.getSystemAppStorage());
			}
		}

		// Read custom config
		if (item != null) {
			// The resolved java.io.File is used only to log an absolute path.
			var resolved = FileHelper.resourceToFile(item);
			var resolvedPath = resolved.getAbsolutePath();

			LOG.info("Loading custom config from {}", resolvedPath);

			try {
				var document = XmlDocuments.readDocumentFrom(item::openInputStream, "UTF-8", false);
				// allowUrl is true only here, so a document fetched from a URL cannot redirect
				// again.
				sections = parseSections(document.getRootElement(), true);
			}
			catch (Exception e) {
				LOG.warn("Error loading custom config from {}", resolvedPath, e);

				loadFailed = true;
				// errorMessage stays null when the exception has no cause, although loadFailed is
				// then true.
				errorMessage = e.getCause() != null ? e.getCause().getMessage() : null;
			}

			if (sections != null) {
				// Map read overrides
				var overrides = sections.getOverrides();
				if (overrides != null) {
					overrideSource = new MemoryStore(overrides);
				}

				// Map read defaults
				var defaults = sections.getDefaults();
				if (defaults != null) {
					defaultSource = new MemoryStore(defaults);
				}
			}
		}
		else {
			LOG.warn("Config item does not exist or is not readable");
		}

		// Built in every case, even without a custom file, so getConfig is non-null after execute.
		config = new LayeredDataStore(configPaths.getDataStore(), overrideSource, defaultSource);
	}

	private RegularFile findConfigFile(Volume anchor) {
		if (anchor != null) {
			// Only the volume root is searched; existence is checked on the item, readability on
			// the resolved file.
			var item = anchor.getRoot().resolveFile(CUSTOM_CONFIG_FILE);

			if (item.exists()) {
				if (FileHelper.resourceToFile(item).canRead()) {
					return item;
				}
			}
		}

		return null;
	}

	private DataStore toSettings(Map<String, String> params) {
		var settings = new MemoryStore();
		for (var entry : params.entrySet()) {
			var key = entry.getKey();
			var value = entry.getValue();
			settings.putString(key, value);
		}
		return settings;
	}

	public DataStore getConfig() {
		return config;
	}

	public Element getElement(String key) {
		if (sections != null) {
			return sections.getElement(key);
		}
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isLoadFailed() {
		return loadFailed;
	}

	/**
	 * Returns the same flag as isLoadFailed.
	 */
	public boolean hasErrors() {
		return loadFailed;
	}

	private Map<String, Object> parseParams(Element section) {
		var preferences = new HashMap<String, Object>();

		// Per param, type boolean uses Boolean.valueOf, so any text but "true" is false; type int
		// throws NumberFormatException on non-digits; an unknown type throws
		// IllegalStateException; the last two reach execute's catch. A repeated name keeps its
		// last value.
		for (var p : section.getChildren(PARAM_ELEMENT)) {
			var name = p.getAttributeValue(NAME_ATTRIBUTE);
			var type = p.getAttributeValue(TYPE_ATTRIBUTE);
			// Text is not trimmed, so " 12 " with type int fails, and " true " with type boolean
			// becomes false.
			var valueString = p.getText();

			Object value = valueString;

			if (type != null) {
				if ("boolean".equalsIgnoreCase(type)) {
					value = Boolean.valueOf(valueString);
				}
				else if ("int".equalsIgnoreCase(type)) {
					value = Integer.valueOf(valueString);
				}
				else if ("string".equalsIgnoreCase(type)) {
					// As is
				}
				else {
					throw new IllegalStateException("Type " + type + " not implemented");
				}
			}
			else {
				// Untyped "TRUE" or "false" becomes a Boolean; "yes" stays a String.
				if ("true".equalsIgnoreCase(valueString) || "false".equalsIgnoreCase(valueString)) {
					LOG.warn("Backward compatibility boolean guessing at work for param {}, fix config by adding type=boolean", name);
					value = Boolean.valueOf(valueString);
				}
			}

			preferences.put(name, value);
		}

		return preferences;
	}

	private Document fetchDocument(URL url) {
		return XmlDocuments.readDocumentFrom(url::openStream, "UTF-8", false);
	}

	/**
	 * Lets the rethrown checked exceptions below escape undeclared to the catch in execute.
	 */
	@SneakyThrows
	private ConfigSections parseSections(Element rootElement, boolean allowUrl) {

		var sections = new ConfigSections();

		if (allowUrl) {
			var url = rootElement.getAttributeValue(URL_ATTRIBUTE);
			// With a url attribute the local file's own preferences and categories are never read;
			// the result comes from parsing the fetched or cached document's root with allowUrl
			// false.
			if (url != null) {
				LOG.info("Loading custom config from URL: {}", url);
				var targetFile = configPaths.getCacheStorage().getRoot().resolveFile(LAST_READ_CONFIG_FILE);

				Document document;
				try {
					document = fetchDocument(new URL(url));

					// Keep backup copy
					try {
						// A failed cache write is only logged; the fetched document is still used.
						XmlDocuments.writeDocument(document, FileHelper.toContent(FileHelper.resourceToFile(targetFile)), "UTF-8", Format.getPrettyFormat(), OutputSink.OpenOption.OVERWRITE,
								OutputSink.OpenOption.ATOMIC);
					}
					catch (Exception e) {
						LOG.warn("Failed to cache last read custom config file", e);
					}
				}
				catch (Exception e) {
					LOG.warn("Failed to load custom config from URL: {}", url, e);
					LOG.info("Trying to load last read custom config from cache");

					// Falls back to the last cached copy; an unparsable copy is deleted so later
					// runs do not reuse it, then its error is rethrown, and without a cache the
					// fetch error is rethrown.
					if (targetFile.exists()) {
						try {
							document = XmlDocuments.readDocumentFrom(targetFile::openInputStream, "UTF-8", false);
						}
						catch (Exception ee) {
							LOG.warn("Failed to parse last read custom config from cache", ee);
							LOG.info("Deleting broken custom config file from cache");
							try {
								targetFile.delete();
							}
							catch (Exception eee) {
								LOG.warn("Failed to delete broken custom config file from cache", eee);
							}

							throw ee;
						}
					}
					else {
						LOG.warn("Last read custom config does not exist in cache");
						throw e;
					}
				}

				// in any case, re-parse section as root element
				return parseSections(document.getRootElement(), false);
			}
		}

		// Without a preferences element, overrides and defaults remain null.
		var preferences = rootElement.getChild(PREFERENCES_ELEMENT);
		if (preferences != null) {

			// Load overrides
			var overrides = preferences.getChild(OVERRIDES_ELEMENT);
			if (overrides != null) {
				sections.setOverrides(parseParams(overrides));
			}

			// Load defaults
			var defaults = preferences.getChild(DEFAULTS_ELEMENT);
			if (defaults != null) {
				sections.setDefaults(parseParams(defaults));
			}
		}

		var sectionMap = new HashMap<String, Element>();

		// Scan for known sections
		for (var category : rootElement.getChildren(CATEGORY_ELEMENT)) {
			var categoryName = category.getAttributeValue(NAME_ATTRIBUTE);
			sectionMap.put(categoryName, category);
		}

		sections.setElements(sectionMap);

		return sections;
	}

}
