/*
 * Opens sound streams for a name relative to a package directory on the class path. The dotted
 * package becomes a slash path, so package de.lanteno.game with name "hit.wav" looks up
 * de/lanteno/game/hit.wav. A missing resource and an I/O error both give null; only the error is
 * logged.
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

public class SoundResources {
    private static Logger logger = LoggerFactory.getLogger(ResourceBase.class);

    private ClassLoader classLoader;
    private String path;

    public SoundResources(ClassLoader classLoader, String path) {
        this.classLoader = classLoader;
        this.path = path.replace('.', '/');
    }

    public InputStream openSound(String name) {
        try {
            List<URL> resources = Collections.list(classLoader.getResources(this.path + "/" + name));
            if (resources.isEmpty()) {
                return null;
            }

            // When several class-path entries hold the resource, the last URL listed is opened;
            // the caller must close the returned stream.
            return new BufferedInputStream(resources.get(resources.size()-1).openStream());
        } catch (IOException e) {
            logger.error("Failed to open sound resource: {}", name, e);
            return null;
        }
    }
}
