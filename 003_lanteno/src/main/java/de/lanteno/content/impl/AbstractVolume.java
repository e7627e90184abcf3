package de.lanteno.content.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.TextUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.FileObject;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base volume holding a name and the registered metadata providers. Subclasses supply the storage
 * handler.
 */
public abstract class AbstractVolume implements Volume {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	private String name;
	/**
	 * Copy-on-write, so providers can be registered while other threads iterate the list.
	 */
	private final List<MetaDataProvider> metaDataProviders = new CopyOnWriteArrayList<>();
		
	protected AbstractVolume() {
		
	}
	
	@Override
	public String getName4() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public final Folder getRoot() {
		// Builds a new root folder on every call, so roots must be compared with equals, not by
		// identity.
		return new DirectoryResource(this, Path2.of("/"));
	}
	
	/**
	 * 
	 * @param uri the location of a file or directory in this volume
	 * @return - null if the given uri is not hosted in this volume or does not exist,
	 * 			 otherwise the resolved resource
	 */
	@Override
	public FileObject getResource(URI uri) {
		Preconditions.checkNotNull(uri);
		
		Folder root = getRoot();
		URI rootUri = root.toUri();
		
		// The match is a plain string prefix on the whole URI. Anything outside the root gives
		// null without touching storage.
		return uri.toString().startsWith(rootUri.toString())?root.resolve(TextUtils.removePrefix(uri.getPath(), rootUri.getPath())):null;
	}

	@Override
	public void addMetaDataProvider(MetaDataProvider provider) {
		// Duplicates are found with equals. A second registration is only logged and never added.
		if (!metaDataProviders.contains(provider)) {
			metaDataProviders.add(provider);
		}
		else {
			log.warn("meta data provider " + provider + " already registered with volume " + this);
		}
	}


	@Override
	public List<MetaDataProvider> getMetaDataProviders() {
		// Returns a snapshot copy, so callers cannot change the registration through it.
		return ImmutableList.copyOf(metaDataProviders);
	}
	
}
