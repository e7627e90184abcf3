/*
 * Opens WAV sounds kept in a sounds folder beneath the base package on the class path. It returns
 * a buffered stream that the caller must close.
 */
package de.lanteno.base;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundResourceLoader {
    private static Logger log = LoggerFactory.getLogger(ResourceBase.class);

    private ClassLoader classLoader;
    private String basePath;

    public SoundResourceLoader(ClassLoader classLoader, String basePackage) {
        this.classLoader = classLoader;
        this.basePath = basePackage.replace('.', '/');
    }

    public InputStream openSound(String fileName) {
        try {
            // For example base package de.lanteno.app and fileName ding look up
            // de/lanteno/app/sounds/ding.wav. If several class path entries match, the last one
            // found is opened. Null means not found, or an I/O failure that was logged.
            List<URL> resources = Collections.list(classLoader.getResources(basePath + "/sounds/" + fileName + ".wav"));
            if (resources.isEmpty()) {
                return null;
            }
            URL lastResource = resources.get(resources.size() - 1);
            return new BufferedInputStream(lastResource.openStream());

        } catch (IOException e) {
            log.error("Failed to open sound resource: {}", fileName, e);
        }
        return null;
    }

}
