/*
 * Stores and restores the proxy list of an R3dSourceItem as JDOM2 XML, building on
 * ShotInfoSerializer, which gets new items from createShotInfo. serializeShotInfo writes one
 * "proxy" element holding every proxy in list order. deserializeShotInfo reads those children back
 * in the same order and appends them. Both methods cast the ShotInfo to R3dSourceItem.
 */
package de.lanteno.media.components.format.r3d;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.format.ShotInfoSerializer;


import org.jdom2.Element;

public class R3dStateCodec extends ShotInfoSerializer {

    private static final String PROXY_TAG = "proxy";

    @Override
    protected EssenceShotInfo createShotInfo(MediaHandler mediaHandler) {
        return new R3dSourceItem(mediaHandler);
    }

    @Override
    protected void serializeShotInfo(Element element, ShotInfo shotInfo, MediaHandler handler) {
        // The proxy element is added even when the list is empty, which gives an empty tag.
        Element proxyElement = new Element(PROXY_TAG);
        for(RegularFile file : ((R3dSourceItem)shotInfo).getProxies()) {
            proxyElement.addContent(serializeEssence(file, handler));
        }
        element.addContent(proxyElement);
    }

    @Override
    protected void deserializeShotInfo(ShotInfo shotInfo, Element element, MediaHandler handler) {
        Element proxyElement = element.getChild(PROXY_TAG);
        // A missing proxy tag leaves the item without proxies instead of failing.
        if (proxyElement == null) {
            return;
        }

        for (Element childElement : proxyElement.getChildren()) {
            ((R3dSourceItem)shotInfo).addProxy(deserializeEssence(childElement, handler));
        }
    }
}
