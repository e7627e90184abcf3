/*
 * Metadata provider that answers requests for VolumeProvider metadata on a filesystem node by
 * asking the owner for the volume of that node's file system.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FsNode;
import de.lanteno.volume.cache.MetaDataProvider;

class VolumeMetadataProvider implements MetaDataProvider {

	final VolumeProviderService owner;
	
	VolumeMetadataProvider(VolumeProviderService owner) {
		this.owner = owner;
	}
	
	@Override
	public List<Class<?>> getSupportedTypes() {
		return Collections.<Class<?>>singletonList(VolumeProvider.class);
	}

	@Override
	public <T> T getMetaData(Adaptable adaptable, Class<T> type) {
		// Rejects non-FsNode adaptables and any type other than VolumeProvider.class with
		// IllegalArgumentException before casting.
		Preconditions.checkArgument(adaptable instanceof FsNode, "This provider only is only applicable for instances of " + FsNode.class.getName());
		Preconditions.checkArgument(getSupportedTypes().contains(type), "This provider only supports metadata of type " + getSupportedTypes());
		final FsNode node = (FsNode) adaptable;
		// Unchecked cast; the checks above limit T to VolumeProvider, so the owner's result fits
		// the requested type.
		return (T) owner.getVolume(node.getFileSystem());
	}

}
