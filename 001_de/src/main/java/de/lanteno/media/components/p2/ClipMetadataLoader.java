package de.lanteno.media.components.p2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.base.Checks;
import de.lanteno.base.Comparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.FlatPathHandler;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlDocuments;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code MediaHandler} handling one P2 root folder.
 */
public class ClipMetadataLoader extends FlatPathHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ClipMetadataLoader.class);
  private static final String CLIP_CONTENT = "ClipContent";
  private static final String CLIP_NAME = "ClipName";
  private static final String GLOBAL_CLIP_ID = "GlobalClipID";
  private static final String RELATION = "Relation";
  private static final String CONNECTION = "Connection";
  private static final String TOP = "Top";
  private static final String NEXT = "Next";
  private static final String ESSENCE_LIST = "EssenceList";
  private static final String AUDIO = "Audio";
  private static final String VIDEO = "Video";
  private static final String CLIP_METADATA = "ClipMetadata";
  private static final String THUMBNAIL = "Thumbnail";
  private static final String THUMBNAIL_FORMAT = "ThumbnailFormat";
  private static final String PROXY = "Proxy";
  private static final String PROXY_FORMAT = "ProxyFormat";
  private List<ShotInfo> shots;
  private boolean loaded = false;

  public ClipMetadataLoader(Folder root, MediaFormat format) {
    super(root, format);
    shots = Lists.newArrayList();
  }

  @Override
  @SneakyThrows
  public void parse() {
    // The clip XML folder; this path matches the CLIP entry of P2Format.FOLDER_PATHS.
    Folder clipRoot = root.resolveFolder("CONTENTS/CLIP");

    // Each clip is stored under its global clip ID and, when present, under its clip name, so a
    // Top or Next reference using either one can be looked up here.
    Map<String, Clip2> clips = Maps.newHashMap();

    try (Listing<RegularFile> content = clipRoot.filterFiles(o -> o != null && o.getName().endsWith(".XML"))) {
      for (RegularFile file : content) {
        Clip2 clip;
        Document clipDoc;
        try {
          // A JDOM parse error is wrapped as an IOException. Because of @SneakyThrows it leaves
          // parse() without being declared.
          clipDoc = XmlDocuments.parseFile(file, "UTF-8", false);
        } catch (JDOMException e) {
          throw new IOException("Failed to read item " + file, e);
        }
        clip = parseClip(clipDoc.getRootElement(), file);
        clips.put(clip.getId(), clip);
        String name = clip.getTitle();
        if (name != null) {
          clips.put(name, clip);
        }
      }
    }

    for (Clip2 clip : clips.values().stream().distinct().collect(Collectors.toList())) {
      Track track = clip.getTrack();
      // A clip with no Relation element becomes a shot of its own, made of that one clip.
      if (track == null) {
        shots.add(buildShot(Lists.newArrayList(clip)));
        continue;
      }
      List<Clip2> chain = Lists.newArrayList();
      Label startRef = track.getSpan().getStart();
      // Only a clip whose Top reference points to itself starts a chain. Every other linked clip
      // is added later by following Next references from the start clip.
      if (!matchesReference(startRef, clip)) {
        continue;
      }
      addChain(clip, clips, chain);
      shots.add(buildShot(chain));
    }

    // From here on, getShots and findShot may be called.
    loaded = true;
  }

  /**
   * Checks whether the reference {@code ref} is a reference to the specified clip.
   *
   * @param ref the reference
   * @param clip the clip
   * @return true if the specified reference points to this clip.
   */
  private static boolean matchesReference(Label ref, Clip2 clip) {
    // A reference is compared by its text against the clip ID first. Only when the text is null is
    // its language compared against the clip title.
    String id = ref.getText();
    if (id != null) {
      return id.equals(clip.getId());
    }
    String name = ref.getLanguage();
    if (name != null) {
      return name.equals(clip.getTitle());
    }
    return false;
  }

  private void addChain(Clip2 current, Map<String, Clip2> clips, List<Clip2> chain) {
    chain.add(current);
    Track track = current.getTrack();
    if (track == null) {
      return;
    }
    Label endRef = track.getSpan().getEnd();
    if (endRef == null) {
      return;
    }
    Clip2 next = null;
    // The lookup uses the same key preference as matchesReference. The map holds both IDs and
    // names, so either key resolves.
    String id = endRef.getText();
    if (id != null) {
      next = clips.get(id);
    } else {
      next = clips.get(endRef.getLanguage());
    }
    if (next != null) {
      addChain(next, clips, chain);
    }
  }

  /**
   * Builds a {@code Shot}.
   *
   * @param clipContents the clip content nodes belonging to one shot
   */
  private Shot buildShot(List<Clip2> clipContents) {
    Checks.checkNotEmpty(clipContents, "clipContents must not be empty");

    Shot shot = new Shot(this);
    // The audio count and the video flag come from the first clip only. Each later clip in the
    // chain must have exactly as many audio files, or the check below throws.
    int numAudio = clipContents.get(0).getIndex();
    boolean video = clipContents.get(0).isEnabled();

    // check whether all AVCLIP files exist
    List<RegularFile> avFiles = clipContents.stream().map(this::avClipFile).collect(Collectors.toList());
    // The combined AVCLIP track is used only when every clip in the chain has its AVCLIP file.
    // Otherwise separate video and audio tracks are built.
    if (avFiles.stream().allMatch(FsNode::exists)) {
      Track2 track = new Track2(TrackType.AVCLIP);
      avFiles.forEach(track::addEssence);
      shot.addTrack(track);
    } else {
      if (video) {
        Track2 track = new Track2(TrackType.VIDEO);
        for (Clip2 content : clipContents) {
          track.addEssence(videoFile(content));
        }
        shot.addTrack(track);
      }
      if (numAudio > 0) {
        List<Track2> tracks = Lists.newArrayList();
        // There is one AUDIO track per audio index. For example, two chained clips with 4 audio
        // files each give 4 tracks of 2 files each, in chain order.
        for (int i=0; i<numAudio; i++) {
          tracks.add(new Track2(TrackType.AUDIO));
        }
        for (Clip2 content : clipContents) {
          List<RegularFile> audioFiles = audioFiles(content);
          Preconditions.checkState(audioFiles.size() == numAudio, "Expected %s audio items but found %s", numAudio, audioFiles.size());
          for (int i=0; i<numAudio; i++) {
            tracks.get(i).addEssence(audioFiles.get(i));
          }
        }
        tracks.forEach(shot::addTrack);
      }
    }

    // Thumbnails and proxies are collected per clip in chain order. A clip without a format entry
    // contributes none.
    for (Clip2 content : clipContents) {
      RegularFile icon = iconFile(content);
      if (icon != null) {
        shot.addThumbnail(icon);
      }
      RegularFile proxy = proxyFile(content);
      if (proxy != null) {
        shot.addProxy(proxy);
      }
    }

    return shot;
  }

  /**
   * Returns a {@code RegularFile} object which represents the av file containing audio and video data on one track.
   *
   * @param clipContent the clip metadata
   * @return the av file containing audio and video data on one track
   */
  private RegularFile avClipFile(Clip2 clipContent) {
    // Resolves to CONTENTS/AVCLIP/<global clip ID>.MXF whether or not the file exists. The caller
    // checks existence.
    return root.resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.AVCLIP))
        .resolveFile(clipContent.getId() + ".MXF");
  }

  /**
   * Returns a {@code RegularFile} object which represents the video only media file.
   *
   * @param clipContent the clip metadata
   * @return a {@code RegularFile} object which represents the video only media file
   */
  private RegularFile videoFile(Clip2 clipContent) {
    return root.resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.VIDEO))
        .resolveFile(clipContent.getId() + ".MXF");
  }

  /**
   * Returns a list of {@link RegularFile} objects representing the audio files.
   *
   * @param clipContent the clip metadata
   * @return a list of {@link RegularFile} objects representing the audio files
   */
  private List<RegularFile> audioFiles(Clip2 clipContent) {
    List<RegularFile> result = Lists.newArrayList();
    Folder audioRoot = root.resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.AUDIO));
    // Every file in the audio folder whose name starts with the clip ID is included. The sort
    // order decides which file lands on which audio track index.
    try (Listing<RegularFile> files = audioRoot.filterFiles(o -> o != null && o.getName().startsWith(clipContent.getId()))) {
      files.stream().sorted(Comparators.ascendingOrder()).forEach(result::add);
    } catch (Exception e) {
      // On failure the list may be empty or partial, and buildShot then fails its audio count
      // check.
      LOG.warn("Failed to retrieve audio items for clip {}", clipContent.getId());
    }
    return result;
  }

  /**
   * Returns a {@code RegularFile} object for the clip's proxy file.
   *
   * @param clipContent the clip metadata
   * @return the proxy file or null, if the clip does not have one
   */
  private RegularFile proxyFile(Clip2 clipContent) {
    // The extension is the ProxyFormat text read in parseClip. iconFile uses the ThumbnailFormat
    // text instead.
    Title fileExt = clipContent.getOwner().getValue();
    if (fileExt == null) {
      return null;
    }
    return root.resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.PROXY))
        .resolveFile(clipContent.getId() + "." + fileExt.getValue());
  }

  /**
   * Returns a {@code RegularFile} object for the clip's custom icon file.
   *
   * @param clipContent the clip metadata
   * @return the icon file or null, if the clip does not have a custom icon
   */
  private RegularFile iconFile(Clip2 clipContent) {
    Key fileExt = clipContent.getOwner().getKey();
    if (fileExt == null) {
      return null;
    }
    return root.resolveFolder(P2Format.FOLDER_PATHS.get(FolderType.ICON))
        .resolveFile(clipContent.getId() + "." + fileExt.getValue());
  }

  /**
   * Parses the correspondent XML element and returns contained info in a {@code Clip2} object.
   *
   * @param element the root node
   * @param f the clip info XML file
   */
  @SneakyThrows
  public static Clip2 parseClip(Element element, RegularFile f) {
    // All child lookups use the root element's namespace. Elements in any other namespace are
    // treated as missing.
    Namespace defaultNS = element.getNamespace();

    Element content = element.getChild(CLIP_CONTENT, defaultNS);
    if (content == null) {
      throw new ImportException("ClipContent element is missing");
    }
    Element eName = content.getChild(CLIP_NAME, defaultNS);
    String name;
    // The clip name falls back to the file name. The global clip ID stays null when it is absent.
    if (eName == null) {
      // no clip name, use the file name without extension
      name = de.lanteno.file.FileUtils.removeExtension(f.getName());
    } else {
      name = eName.getText();
    }
    Element eId = content.getChild(GLOBAL_CLIP_ID, defaultNS);
    String id = null;
    if (eId != null) {
      id = eId.getText();
    }

    Clip2 result = new Clip2(name, id);

    Element relation = content.getChild(RELATION, defaultNS);
    if (relation != null) {
      // Once a Relation element is present, Connection and Top are required. Next is optional, and
      // a null Next reference ends the chain.
      Element link = relation.getChild(CONNECTION, defaultNS);
      if (link == null) {
        throw new ImportException("Connection element is missing");
      }
      Label topRef, nextRef = null;
      Element element1 = link.getChild(TOP, defaultNS);
      if (element1 == null) {
        throw new ImportException("Top element is missing");
      }
      topRef = parseReference(element1, defaultNS);
      element1 = link.getChild(NEXT, defaultNS);
      if (element1 != null) {
        nextRef = parseReference(element1, defaultNS);
      }
      result.setTrack(new Track(new Span(topRef, nextRef)));
    }
    Element list = content.getChild(ESSENCE_LIST, defaultNS);
    if (list == null) {
      throw new ImportException("EssenceList element is missing");
    }

    // The number of Audio elements becomes the clip's index, which buildShot uses as the audio
    // track count.
    List children = list.getChildren(AUDIO, defaultNS);
    result.setIndex(children.size());

    // The flag is only ever set to true here. A clip with no Video element keeps the default.
    if (list.getChild(VIDEO, defaultNS) != null) {
      result.setEnabled(true);
    }

    Element clipMetadata = content.getChild(CLIP_METADATA, defaultNS);
    if (clipMetadata == null) {
      throw new ImportException("ClipMetadata element is missing");
    }
    // A Thumbnail element without ThumbnailFormat is an error, and the same holds for Proxy
    // without ProxyFormat. When the outer element is missing, the extension stays null and no file
    // is produced.
    Key fileExt = null;
    Title fileExt2 = null;
    Element element2 = clipMetadata.getChild(THUMBNAIL, defaultNS);
    if (element2 != null) {
      element2 = element2.getChild(THUMBNAIL_FORMAT, defaultNS);
      if (element2 == null) {
        throw new ImportException("ThumbnailFormat element is missing");
      }
      fileExt = new Key(element2.getText());
    }
    element2 = clipMetadata.getChild(PROXY, defaultNS);
    if (element2 != null) {
      element2 = element2.getChild(PROXY_FORMAT, defaultNS);
      if (element2 == null) {
        throw new ImportException("ProxyFormat element is missing");
      }
      fileExt2 = new Title(element2.getText());
    }
    result.setOwner(new Binding2(fileExt, fileExt2));
    return result;
  }

  /**
   * Parses the given XML element.
   *
   * @param element the element to parse
   * @param ns the default namespace
   */
  @SneakyThrows
  private static Label parseReference(@Nonnull Element element, Namespace ns) {
    Element eName = element.getChild(CLIP_NAME, ns);
    String name = null;
    if (eName != null) {
      name = eName.getText();
    }
    Element eId = element.getChild(GLOBAL_CLIP_ID, ns);
    String id = null;
    if (eId != null) {
      id = eId.getText();
    }
    // At least one of the two must exist so that the reference can be matched or looked up.
    if (name == null && id == null) {
      throw new ImportException("Neither ClipName element nor GlobalClipID element of ConnectionElement exists");
    }
    return new Label(name, id);
  }

  /**
   * Finds a shot that contains the specified resource.
   *
   * @param f the file to find
   * @return a Pair consisting of its role and the shot or null if the file was not found
   */
  @Override
  public Pair<EssenceRole, ShotInfo> findShot(RegularFile f) {
    // Shots are available only after parse() or setShots().
    if (!loaded) {
      throw new IllegalStateException("Shot info has not yet been parsed");
    }
    return shots.stream().map(o -> {
        Shot s = (Shot)o;
        RegularFile pri = o.getFirstEssence();
        // The primary check must come first, because getEssences() also contains the first
        // essence. The first shot that matches wins, and null is returned when none does.
        if (pri != null && pri.equals(f)) {
          return Pair.of(EssenceRole.PRIMARY_ESSENCE, o);
        }
        if (o.getEssences().contains(f)) {
          return Pair.of(EssenceRole.SECONDARY_ESSENCE, o);
        }
        if (s.getThumbnails().contains(f)) {
          return Pair.of(EssenceRole.THUMBNAIL, o);
        }
        if (s.getProxies().contains(f)) {
          return Pair.of(EssenceRole.PROXY, o);
        }
        return null;
    }).filter(Objects::nonNull).findFirst().orElse(null);
  }

  @Override
  public List<ShotInfo> getShots() {
    if (!loaded) {
      throw new IllegalStateException("Shot info has not yet been parsed");
    }
    return shots;
  }

  @Override
  public void setShots(List<ShotInfo> shots) {
    // Marks the loader as loaded, so shots restored by the serializer can be queried without
    // parsing.
    this.shots = shots;
    loaded = true;
  }

}
