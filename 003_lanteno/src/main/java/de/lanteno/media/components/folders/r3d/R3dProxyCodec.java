/*
 * Extends the shot-info serializer so that R3D shots keep their proxy files. createShotInfo
 * supplies R3dShotInfo objects. writeShotExtras appends a proxy element with one child per proxy,
 * and readShotExtras adds them back in document order.
 */
package de.lanteno.media.components.folders.r3d;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.ShotInfo;
import de.lanteno.media.components.folders.ShotInfoSerializer;

import java.util.List;

import org.jdom2.Element;

public class R3dProxyCodec extends ShotInfoSerializer {

	private static final String PROXY_TAG = "proxy";
	
	@Override
	protected ShotInfo createShotInfo(MediaContainer parent) {
		return new R3dShotInfo(parent);
	}
	
	@Override
	protected void writeShotExtras(Element clipElement, Clip2 clip, MediaContainer folder) {
		Element proxiesElement = new Element(PROXY_TAG);
		// The cast requires every clip written here to be an R3dShotInfo, which createShotInfo and
		// R3dSourceParser provide; any other Clip2 raises ClassCastException. An empty proxy
		// element is still written.
		for (RegularFile proxy : ((R3dShotInfo) clip).getProxyEntries()) {
			proxiesElement.addContent(essenceToElement(proxy, folder));
		}
		clipElement.addContent(proxiesElement);
	}

	@Override
	protected void readShotExtras(Clip2 shot, Element element, MediaContainer folder) {
		Element proxiesElement = element.getChild(PROXY_TAG);

		// Without a proxy element the shot simply keeps no proxies, and reading goes on.
		if (proxiesElement == null)
			return;
		
		List<Element> proxies = proxiesElement.getChildren();

		for (Element proxyElement : proxies) {
			// Each child is turned back into a file by the inherited elementToEssence, in the same
			// order writeShotExtras wrote them.
			RegularFile proxy = elementToEssence(proxyElement, folder);
			((R3dShotInfo) shot).addProxy(proxy);
		}
	}
}
