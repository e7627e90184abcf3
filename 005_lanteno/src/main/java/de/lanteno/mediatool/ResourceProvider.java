package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.base.Configuration;
import de.lanteno.base.ConfigurationLoader;
import de.lanteno.base.DataResource;
import de.lanteno.base.ImageProvider;
import de.lanteno.base.ResourceFactory;
import de.lanteno.base.StreamResource;
import de.lanteno.base.TextResource;
import de.lanteno.swing.ImageLoader;

import java.io.File;

/**
 * Every resource this factory creates is read through the one ResourceClassLoader built in the
 * constructor.
 */
class ResourceProvider implements ResourceFactory {

    final ResourceClassLoader backend;

    ResourceProvider() {
        backend = new ResourceClassLoader();
    }

    @Override
    public TextResource createTextResource(String name) {
        return new TextResource(backend, name);
    }

    @Override
    public ImageProvider createImageProvider(String name) {
        return new ImageLoader(backend, name);
    }

    @Override
    public DataResource createDataResource(String name) {
        return new DataResource(backend, name);
    }

    @Override
    public StreamResource createStreamResource(String name) {
        return new StreamResource(backend, name);
    }

    /**
     * The external configuration directory is lanteno/conf/kyno/ under the user's home, with an
     * OEM id subdirectory when the id is set. For example, id "abc" gives
     * ~/lanteno/conf/kyno/abc/. If the directory does not exist, null is passed instead of a
     * path.
     */
    @Override
    public Configuration createConfiguration(String name) {
        String conf = System.getProperty("user.home");
        String oemId = System.getProperty("lanteno.oem.id");
        String dir = "lanteno/conf/kyno/";
        if (!Strings.isNullOrEmpty(oemId)) {
            dir += oemId + "/";
        }
        File externalConfDir = new File(conf, dir);
        return ConfigurationLoader.load(
                backend,
                name,
                externalConfDir.exists() ? externalConfDir.getAbsolutePath() : null
        );
    }
}
