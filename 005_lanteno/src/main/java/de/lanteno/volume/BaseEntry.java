/*
 * Generic node view that binds a volume to a path and answers each query by passing the path to
 * the volume's operations object, which it fetches once at construction. Type checks short-circuit
 * for Folder and RegularFile subclasses. Metadata lookup first asks the operations object and then
 * the volume's providers, newest first. Equality and hashing use only volume and path, so a
 * directory view, a file view and a plain entry for the same path are interchangeable as map keys.
 */
package de.lanteno.volume;

import com.google.common.base.Throwables;

import de.lanteno.vfs.BasicAttributes;
import de.lanteno.vfs.CopyOption;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.vfs.MetaDataNotFoundException;
import de.lanteno.content.Volume;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import lombok.SneakyThrows;

public class BaseEntry
        implements FsNode
{
    protected final Volume volume;
    protected final VolumeOperations operations;
    protected final FsPath path;

    public BaseEntry(Volume volume, FsPath path)
    {
        this.volume = volume;
        // Captured once; if the volume later returns a different node object, this entry does not
        // see it.
        this.operations = volume.getNode();
        this.path = path;
    }

    @Override
    public boolean isDirectory()
    {
        try
        {
            // A Folder subclass answers true without touching storage; a plain BaseEntry, as
            // produced by directory listings, asks the operations object.
            return (this instanceof Folder) || (this.operations.isDirectory(this.path));
        } catch (Exception e) {
            // IOExceptions may be thrown by implementations without being declared
            if (!(e instanceof IOException)) {
                // Only IOExceptions, which implementations may throw undeclared, are turned into
                // false; anything else propagates.
                throw e;
            }
        }
        return false;
    }

    @Override
    public boolean isFile()
    {
        try
        {
            return (this instanceof RegularFile) || (this.operations.isFile(this.path));
        } catch (Exception e) {
            // IOExceptions may be thrown by implementations without being declared
            if (!(e instanceof IOException)) {
                throw e;
            }
        }
        return false;
    }

    @Override
    public void create()
    {
        this.operations.createFile(this.path);
    }

    @Override
    public boolean supportsLinks()
    {
        return this.operations.supportsLinks(path);
    }

    @Override
    public void copyTo(FsNode destinationEntry, CopyOption... options)
    {
        this.operations.copyTo(this.path, destinationEntry, options);
    }

    @Override
    public boolean exists()
    {
        return this.operations.exists(this.path);
    }

    @Override
    public boolean isReadable()
    {
        return this.operations.isReadable(this.path);
    }

    @Override
    public boolean isWritable()
    {
        return this.operations.isWritable(this.path);
    }

    @Override
    public boolean isExecutable()
    {
        return this.operations.isExecutable(this.path);
    }

    @Override
    public String getName()
    {
        return this.path.getName();
    }

    @Override
    public Folder getParent()
    {
        // Builds a directory view of the parent path without checking that it exists;
        // VolumeDirectory overrides this to return null when the path has no parent.
        return new VolumeDirectory(this.volume, this.path.getParent());
    }

    @Override
    public Volume getVolume()
    {
        return this.volume;
    }

    @Override
    public FsPath getPath()
    {
        return this.path;
    }

    @Override
    public Date getCreationDate()
    {
        // Propagates the metadata lookup's exception when no source supplies BasicAttributes.
        return Date.from(getMetaData(BasicAttributes.class).getCreationTime());
    }

    @Override
    public Date getModificationDate()
    {
        return Date.from(getMetaData(BasicAttributes.class).getModificationTime());
    }

    @Override
    @SneakyThrows
    public <T> T getMetaData(Class<T> type)
    {
        // The default VolumeOperations.getMetaData returns null, so unless the operations object
        // overrides it, the providers decide.
        T metaData = (T) this.operations.getMetaData(this.path, type);
        if (metaData != null) {
            return metaData;
        }

        // later registered providers take precedence
        List<MetaDataProvider> metaDataProviders = getVolume().getMetaDataProviders();
        // Starting the list iterator at size and walking backwards gives the last-registered
        // provider first: with providers [A, B] that both support a type, B answers and A is never
        // asked.
        for (ListIterator<MetaDataProvider> provIt = metaDataProviders.listIterator(metaDataProviders.size()); provIt.hasPrevious(); ) {
            MetaDataProvider p = provIt.previous();
            for (Class<?> supportedType : p.getSupportedTypes()) {
                // Only an exact class match counts; a provider that lists a supertype or subtype
                // of the requested class is skipped.
                if (type.equals(supportedType)) {
                    try
                    {
                        return p.getMetaData(this, type);
                    } catch (Exception e) {
                        // IOExceptions pass through unchanged and any other exception is wrapped;
                        // SneakyThrows lets the checked IOException leave a method that declares
                        // none.
                        Throwables.throwIfInstanceOf(e, IOException.class);
                        throw new IOException(e);
                    }
                }
            }
        }
        // Reached only when no provider lists the type; a matching provider that returns null ends
        // the search with null instead.
        throw new MetaDataNotFoundException("no metadata of type " + type + " found for " + this);
    }


    @Override
    public URI getUri()
    {
        return this.operations.toUri(this.path);
    }

    @Override
    public String toString()
    {
        return this.path.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other instanceof FsNode)) {
            FsNode that = (FsNode) other;
            // Accepts any FsNode, not only BaseEntry, so the other side's class does not matter;
            // hashCode uses the same two fields.
            return (this.volume.equals(that.getVolume())) && (this.path.equals(that.getPath()));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.volume.hashCode() + 31 * this.path.hashCode();
    }

    @Override
    public URL toUrl(String... subPaths)
    {
        return this.operations.toUrl(this.path, subPaths);
    }
}
