/*
 * Merges every message file into one map and wraps it in a MessageResources. Read errors are
 * logged, not thrown. An IOException among the classpath files stops reading further classpath
 * files but keeps what was already read, and the override file is still tried.
 */
package de.lanteno.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the messages.properties of a package: every file of that name on the class loader, in
 * order, then the one in the override folder (the user's configuration folder) if it exists.
 * Later files override earlier keys.
 */
public final class MessageLoader {
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageLoader.class);
  static final String FILE_NAME = "messages.properties";

  private MessageLoader() {
  }

  public static MessageResources create(ClassLoader loader, String packageName, String overrideFolder) {
    // On a repeated key, put replaces the value but the key keeps its first position.
    Map<String, String> values = new LinkedHashMap<>();
    // For example, package de.lanteno.base gives de/lanteno/base/messages.properties.
    String path = packageName.replace('.', '/') + "/" + FILE_NAME;
    try {
      // Several jars on the loader can each hold this file, and a later URL overwrites keys from
      // an earlier one.
      for (URL url : Collections.list(loader.getResources(path))) {
        try (InputStream in = url.openStream()) {
          load(in, values);
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to read messages {}", path, ex); //$NON-NLS-1$
    }
    // A null folder skips the override, and so does a path that is missing or is a directory.
    if (overrideFolder != null) {
      File file = new File(overrideFolder, FILE_NAME);
      if (file.isFile()) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
          load(in, values);
        } catch (IOException ex) {
          LOGGER.error("Failed to read messages {}", file, ex); //$NON-NLS-1$
        }
      }
    }
    return new MessageResources(values);
  }

  private static void load(InputStream in, Map<String, String> values) throws IOException {
    Properties properties = new Properties();
    // A UTF-8 reader lets the files hold non-ASCII text directly, where Properties.load on a
    // stream would read ISO-8859-1.
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    for (String key : properties.stringPropertyNames()) {
      values.put(key, properties.getProperty(key));
    }
  }
}
