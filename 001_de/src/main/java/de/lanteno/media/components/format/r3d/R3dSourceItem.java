/*
 * Shot record for one R3D clip: the inherited essence list holds the camera files and a separate
 * list holds proxy files. Only the first essence is exposed as the entry and the best essence, and
 * the thumbnail comes from the proxies.
 */
package de.lanteno.media.components.format.r3d;

import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaHandler;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class R3dSourceItem extends EssenceShotInfo {

    /**
     * Kept in insertion order. getProxies returns this live list, so changes made through it
     * change the shot.
     */
    private List<RegularFile> proxies = Lists.newArrayList();

    public R3dSourceItem(MediaHandler handler) {
        super(handler);
    }

    public void addProxy(RegularFile proxy) {
        this.proxies.add(proxy);
    }

    public List<RegularFile> getProxies() {
        return proxies;
    }

    public RegularFile getFirstProxy() {
        return !proxies.isEmpty() ? proxies.get(0) : null;
    }

    @Nonnull
    @Override
    public List<FsNode> getEntries() {
        RegularFile essence = getFirstEssence();
        // Yields an empty list when there is no essence; otherwise it yields only the first
        // essence, however many files the clip spans.
        return (essence != null) ? Collections.<FsNode>singletonList(essence) : Collections.emptyList();
    }

    @Override
    public RegularFile getBestEssence() {
        return getFirstEssence();
    }

    @Override
    public RegularFile getThumbnail() {
        return MediaConcat.thumbnailOf(proxies);
    }

    @Override
    public boolean isProxySpanned() {
        // True only with two or more proxy files.
        return proxies.size() > 1;
    }

}
