/*
 * Stores each Shot as a shot-info element holding a track-list, a thumbnail-list and a proxy-list.
 * Only file names are written. On reading, each name is resolved against the P2 folder that
 * matches its track type, or against the ICON or PROXY folder. The shots are then handed to the
 * handler through setShots, so the handler needs no new parse.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.format.FolderContainerSerializer;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;

import java.util.List;

import org.jdom2.Element;

/**
 * Specialized {@code FolderContainerSerializer} for writing and reading lists of {@code ShotInfo}s.
 */
public class ShotInfoSerializer extends FolderContainerSerializer {

  /**
   * These names must agree between serialize and deserialize, or stored shots will not be found on
   * reading.
   */
  private static final String SHOT_INFO = "shot-info";
  private static final String TRACK_LIST = "track-list";
  private static final String TRACK = "track";
  private static final String TYPE = "type";
  private static final String ESSENCE = "essence";
  private static final String FILE_NAME = "file-name";
  private static final String PROXY_LIST = "proxy-list";
  private static final String PROXY = "proxy";
  private static final String THUMBNAIL_LIST = "thumbnail-list";
  private static final String THUMBNAIL = "thumbnail";

  @Override
  public Element serialize(MediaHandler container) {
    Element root = super.serialize(container);
    // For a ClipMetadataLoader, this call throws unless parse or setShots has run before.
    List<ShotInfo> shots = container.getShots();
    for (ShotInfo shotInfo : shots) {
      Element shot = new Element(SHOT_INFO);
      Element trackList = new Element("track-list");
      // The cast means that every ShotInfo must be a Shot; any other type throws
      // ClassCastException.
      for (Track2 track : ((Shot)shotInfo).getTracks()) {
        // The enum name is stored so that TrackType.valueOf can rebuild the type on reading.
        Element eTrack = new Element(TRACK).setAttribute(TYPE, track.getType().name());
        for (RegularFile essence : track.getEssences()) {
          // The folder is dropped; for example, CONTENTS/VIDEO/X.MXF is stored as "X.MXF" and
          // placed back under the VIDEO path when read.
          eTrack.addContent(new Element(ESSENCE).setAttribute(FILE_NAME, essence.getName()));
        }
        trackList.addContent(eTrack);
      }
      shot.addContent(trackList);
      Element thumbnails = new Element(THUMBNAIL_LIST);
      for (RegularFile thumbnail : ((Shot)shotInfo).getThumbnails()) {
        thumbnails.addContent(new Element(THUMBNAIL).setAttribute(FILE_NAME, thumbnail.getName()));
      }
      shot.addContent(thumbnails);
      Element proxies = new Element(PROXY_LIST);
      for (RegularFile proxy : ((Shot)shotInfo).getProxies()) {
        proxies.addContent(new Element(PROXY).setAttribute(FILE_NAME, proxy.getName()));
      }
      shot.addContent(proxies);
      root.addContent(shot);
    }
    return root;
  }

  @Override
  public MediaHandler deserialize(Element root, Folder folder, MediaFormat format) {
    // The base class builds the handler; its shots are attached at the end.
    MediaHandler handler = super.deserialize(root, folder, format);
    List<ShotInfo> shots = Lists.newArrayList();
    for (Element e : root.getChildren(SHOT_INFO)) {
      Shot shot = new Shot(handler);
      // getChild returns null if track-list is missing, which leads to a NullPointerException. The
      // same holds for the thumbnail and proxy lists below, all of which serialize always writes.
      for (Element t : e.getChild(TRACK_LIST).getChildren(TRACK)) {
        // An unknown type name throws IllegalArgumentException.
        TrackType type = TrackType.valueOf(t.getAttributeValue(TYPE));
        Track2 track = new Track2(type);
        List<Element> essences = t.getChildren(ESSENCE);
        // Maps TrackType to FolderType through the shared constant name; AUDIO, VIDEO and AVCLIP
        // exist in both enums. For example, AUDIO resolves to CONTENTS/AUDIO.
        Folder trackRoot = handler.getRoot().resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.valueOf(type.name())));
        for (Element essence : essences) {
          String f = essence.getAttributeValue(FILE_NAME);
          track.addEssence(trackRoot.resolveFile(f));
        }
        shot.addTrack(track);
      }
      List<Element> thumbNails = e.getChild(THUMBNAIL_LIST).getChildren(THUMBNAIL);
      // Uses the ICON folder, as iconFile in ClipMetadataLoader does.
      Folder thumbRoot = handler.getRoot().resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.ICON));
      for (Element thumbnail : thumbNails) {
        String f = thumbnail.getAttributeValue(FILE_NAME);
        shot.addThumbnail(thumbRoot.resolveFile(f));
      }
      List<Element> proxies = e.getChild(PROXY_LIST).getChildren(PROXY);
      Folder proxyRoot = handler.getRoot().resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.PROXY));
      for (Element proxy : proxies) {
        String f = proxy.getAttributeValue(FILE_NAME);
        shot.addProxy(proxyRoot.resolveFile(f));
      }
      shots.add(shot);
    }
    // For a ClipMetadataLoader, setShots also sets loaded, so getShots and findShot work without
    // calling parse.
    handler.setShots(shots);
    return handler;
  }
}
