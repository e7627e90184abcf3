/*
 * Adds shot-info elements to what FolderContainerSerializer writes for a P2 container. Files are
 * stored by name only. On reading, each name is resolved under the container root in a folder
 * chosen by kind: the track type's content folder for essences, ICON for thumbnails and PROXY for
 * proxies. deserialize builds new ShotInfo objects and sets them on the container in document
 * order.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.FolderContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;

import java.util.List;

import org.jdom2.Element;

/**
 * Writes one shot-info element per shot, holding its tracks with their essence file names, then
 * its thumbnails, then its proxies. deserialize reads the same layout back.
 */
public class ShotInfoXml extends FolderContainerSerializer {

	private static final String SHOT_INFO_TAG = "shot-info";
	private static final String TRACK_LIST_TAG = "track-list";
	private static final String TRACK_TAG = "track";
	private static final String TYPE_ATTR = "type";
	private static final String ESSENCE_TAG = "essence";
	private static final String FILE_NAME_ATTR = "file-name";
	private static final String PROXY_LIST_TAG = "proxy-list";
	private static final String PROXY_TAG = "proxy";
	private static final String THUMBNAIL_LIST_TAG = "thumbnail-list";
	private static final String THUMBNAIL_TAG = "thumbnail";

	@Override
	public Element serialize(MediaContainer folder) {
		Element result = super.serialize(folder);
		
		for (Clip2 clip : folder.getShots()) {
			Element clipElement = new Element(SHOT_INFO_TAG);
			Element tracks = new Element(TRACK_LIST_TAG);
			// The cast requires every shot of the container to be a p2 ShotInfo.
			for (TrackInfo track : ((ShotInfo) clip).getTracks()) {
				// The type is stored by enum constant name, because deserialize reads it with
				// valueOf. Renaming a TrackType constant makes previously written XML unreadable.
				Element trackElement = new Element(TRACK_TAG).setAttribute(TYPE_ATTR, track.getType().name());
				for (RegularFile essence : track.getEssences()) {
					// Only the name is stored; the folder follows from the track type when the
					// file is read back.
					Element essenceElement = new Element(ESSENCE_TAG).setAttribute(FILE_NAME_ATTR, essence.getName());
					trackElement.addContent(essenceElement);					
				}
				tracks.addContent(trackElement);
			}
			clipElement.addContent(tracks);
			Element thumbnails = new Element(THUMBNAIL_LIST_TAG);
			for (RegularFile thumbnail : ((ShotInfo) clip).getThumbnails()) {
				Element thumbnailElement = new Element(THUMBNAIL_TAG).setAttribute(FILE_NAME_ATTR, thumbnail.getName());
				thumbnails.addContent(thumbnailElement);					
			}
			clipElement.addContent(thumbnails);
			Element proxies = new Element(PROXY_LIST_TAG);
			for (RegularFile proxy : ((ShotInfo) clip).getProxyFiles()) {
				proxies.addContent(new Element(PROXY_TAG).setAttribute(FILE_NAME_ATTR, proxy.getName()));
			}
			clipElement.addContent(proxies);
			result.addContent(clipElement);
		}
		
		return result;
	}

	@Override
	public MediaContainer deserialize(Element element, Folder parent, MediaFormat type) {
		MediaContainer result = super.deserialize(element, parent, type);

		List<Clip2> shots = Lists.newArrayList();
		// getChildren with a tag name returns only direct shot-info children, so the other content
		// written by super.serialize is skipped.
		for (Element clipElement : element.getChildren(SHOT_INFO_TAG)) {
			ShotInfo shot = new ShotInfo(result);
			// Each shot-info must hold track-list, thumbnail-list and proxy-list, as serialize
			// always writes them even when empty; a missing one causes a NullPointerException.
			Element tracksElement = clipElement.getChild(TRACK_LIST_TAG);
			
			for (Element trackElement : tracksElement.getChildren(TRACK_TAG)) {
				// An unknown type name throws IllegalArgumentException, and a missing attribute
				// passes null, which throws NullPointerException.
				TrackInfo.TrackType trackType = TrackInfo.TrackType.valueOf(trackElement.getAttributeValue(TYPE_ATTR));
				TrackInfo track = new TrackInfo(trackType);
				List<Element> essences = trackElement.getChildren(ESSENCE_TAG);
				
				// The track type name is looked up again as a ContentFolder constant, for example
				// VIDEO as ContentFolder.VIDEO, and the folder path comes from P2Handler.FOLDERS.
				Folder essenceFolder = result.getRoot().resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.valueOf(trackType.name())));
				for (Element essenceElement : essences) {
					String fileName = essenceElement.getAttributeValue(FILE_NAME_ATTR);
					track.addEssence(essenceFolder.resolveFile(fileName));
				}
				shot.addTrack(track);
			}
			
			Element thumbnailsElement = clipElement.getChild(THUMBNAIL_LIST_TAG);
			List<Element> thumbnails = thumbnailsElement.getChildren(THUMBNAIL_TAG);
				
			// Thumbnails always resolve under ICON and proxies under PROXY, whatever folder they
			// were read from before writing.
			Folder thumbnailFolder = result.getRoot().resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.ICON));
			for (Element thumbnailElement : thumbnails) {
				String fileName = thumbnailElement.getAttributeValue(FILE_NAME_ATTR);
				shot.addThumbnail(thumbnailFolder.resolveFile(fileName));
			}
			
			Element proxiesElement = clipElement.getChild(PROXY_LIST_TAG);
			List<Element> proxies = proxiesElement.getChildren(PROXY_TAG);
				
			Folder proxyFolder = result.getRoot().resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.PROXY));
			for (Element proxyElement : proxies) {
				String fileName = proxyElement.getAttributeValue(FILE_NAME_ATTR);
				shot.addProxy(proxyFolder.resolveFile(fileName));
			}
			
			shots.add(shot);
		}
		// The shots are handed over in a single call once every shot-info has been read.
		result.setShots(shots);
		return result;
	}
}
