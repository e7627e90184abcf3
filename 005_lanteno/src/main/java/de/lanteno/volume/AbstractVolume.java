/*
 * Base for volumes that keeps a settable name and an ordered registry of metadata providers, and
 * turns the root path and URIs into entries. Subclasses supply getNode, the operations object that
 * each view built here calls for storage access. BaseEntry.getMetaData reads the provider list
 * from last to first.
 */
package de.lanteno.volume;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.content.Volume;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVolume implements Volume
{
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    private String name;
    /**
     * Copy-on-write, so entries can read the list while providers are being added; registration
     * order decides precedence.
     */
    private final List<MetaDataProvider> metaDataProviders = new CopyOnWriteArrayList<>();

    protected AbstractVolume()
    {
    }

    @Override
    public String getName2()
    {
        return this.name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public final Folder getRoot()
    {
        return new VolumeDirectory(this, FsPath.of("/"));
    }

    @Override
    public FsNode entryFor(URI uri)
    {
        Preconditions.checkNotNull(uri);

        Folder root = getRoot();
        URI rootUri = root.getUri();

        // Tests the string forms by prefix. A URI outside the root gives null, and so does a path
        // under it that does not exist, since entryAt goes through lookup.
        return uri.toString().startsWith(rootUri.toString()) ? root.entryAt(LineSeparators.relativize(uri.getPath(), rootUri.getPath())) : null;
    }

    @Override
    public void addMetaDataProvider(MetaDataProvider p)
    {
        if (!this.metaDataProviders.contains(p)) {
            this.metaDataProviders.add(p);
        } else {
            this.log.warn("meta data provider " + p + " already registered with volume " + this);
        }
    }

    @Override
    public List<MetaDataProvider> getMetaDataProviders()
    {
        return ImmutableList.copyOf(this.metaDataProviders);
    }
}
