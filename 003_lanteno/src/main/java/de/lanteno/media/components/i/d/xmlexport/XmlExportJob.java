/*
 * Collects processed media items into a Library2 and writes it as an XMEML document to the source
 * file. Callbacks arrive in a fixed order. onStart creates the library, one of the three record
 * callbacks opens an item through beginItem, onKeyFrame adds its markers and subclips, and
 * onItemProcessed copies descriptive metadata onto the clip and closes it. The fields clip,
 * currentItem, timeConverter and active carry one item between these callbacks, so items must not
 * interleave. getResult finally serialises the whole library.
 */
package de.lanteno.media.components.i.d.xmlexport;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.apple.fcp.library.Bin;
import de.lanteno.apple.fcp.library.ClipFactory;
import de.lanteno.apple.bin.model.MediaStream;
import de.lanteno.apple.fcp.library.Comment2;
import de.lanteno.apple.fcp.library.Library2;
import de.lanteno.apple.fcp.library.MediaClip;
import de.lanteno.apple.fcp.library.ClipSegment;
import de.lanteno.apple.fcp.library.XmemlConverter;
import de.lanteno.base.TextUtils;
import de.lanteno.content.Path2;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.ContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;
import de.lanteno.media.components.sources.MetadataSource;
import de.lanteno.media.components.sources.RelativeUris;
import de.lanteno.media.components.xmp.XmpMetadataHandler;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlExportJob extends MetadataSource {

  private Library2 library;
  private MediaClip clip;
  /**
   * Converts marker and project times to the current clip's timebase, and is only assigned for AV
   * records.
   */
  private TimeBase timeConverter;
  private ContentRecord currentItem;
  /**
   * Set by beginItem only when the record has metadata; while it is false, keyframes and item
   * completion are ignored.
   */
  private boolean active = false;

  @Inject
  private VolumeService services;

  @Inject
  private DescriptiveMetadataStore projectSession;

  @Override
  public void onStart(List inFilters, List outFilters) {

    this.library = new Library2();
  }

  @Override
  public void onAVRecord(AVContentRecord avRecord) {

    beginItem(avRecord);
  }

  @Override
  public void onAudioRecord(AVContentRecord avRecord) {

    beginItem(avRecord);
  }

  @Override
  public void onPictureRecord(PictureContentRecord pictureRecord) {

    beginItem(pictureRecord);
  }

  @Override
  public void onKeyFrame(Marker2 marker, MediaBuffer inFrame, MediaBuffer outFrame) {

    if (active) {
      
      String type = marker.getType();
      String title = marker.getTitle();
      // A subclip marker gets a title that no existing subclip of this clip already uses. The
      // predicate accepts a candidate name only if no subclip carries it, and the type name serves
      // as the base title when the marker title is empty.
      if (type.equals("subclip")) {
  
        if (Strings.isNullOrEmpty(marker.getTitle())) {
  
          title = type;
        }
        String path = title;
        title = TextUtils.makeUnique(path,
                                     (String testTitle) ->
                                     clip.getSubclips().stream().noneMatch((ClipSegment segment) -> segment.getName().equals(testTitle)),
                                     "{0} {1}");
      }
      String description = marker.getDescription();
  
      RationalTime stamp = marker.getTimestamp();
      // Both values go through the same converter, and out is the converted duration rather than
      // an end time.
      long in = timeConverter.convert(stamp.ticks, stamp.timebase);
      RationalTime dur = marker.getDuration();
      long out = timeConverter.convert(dur.ticks, dur.timebase);
      // A subclip marker can yield both a subclip and a clip marker when both options are set.
      // Default markers always become clip markers, and markers of any other type add nothing.
      if (((ExportOptions) getOptions()).isSubclipMarkers() && type.equals("subclip")) {
  
        ClipSegment segment = new ClipSegment(this.clip, title, in, out);
  
        clip.addSubclip(segment);
      }
      if (type.equals("default") || ((ExportOptions) getOptions()).isDefaultMarkers() && type.equals("subclip")) {
  
        MediaStream clipMarker = new MediaStream(title, description, in, out);
  
        clip.addMarker(clipMarker);
      }
    }
  }

  @Override
  @SneakyThrows
  public void onItemProcessed() {
    
    if (active) {

      DescriptiveMetaData projectData = currentItem.getDescriptiveMetaData();
      if (projectData != null) {
  
        // In and out points apply only to AV records. The out point is taken only when there is no
        // in point or it lies after the in point; for example, in 10 s and out 5 s keeps the
        // clip's existing out point.
        if (currentItem instanceof AVContentRecord) {
  
          RationalTime projectIn = projectData.getInPoint();
          RationalTime projectOut = projectData.getOutPoint();
          if (projectIn != null) {
  
            this.clip.setInPoint(timeConverter.convert(projectIn.ticks, projectIn.timebase));
          }
          if (projectOut != null) {
  
            if (projectIn == null || projectOut.isAfter(projectIn)) {
              this.clip.setOutPoint(timeConverter.convert(projectOut.ticks, projectOut.timebase));
            }
          }
        }
        // When ensureMediaId reports true, the metadata is saved and the item is registered again
        // with the volume service. IO failures are only printed so the export continues; anything
        // else propagates, which @SneakyThrows allows without declaring it.
        if (projectData.ensureMediaId()) {
          
          try {
            projectSession.saveMetadataForContext(FileHelper.asItem(FileHelper.contentToFile(this.currentItem.getItem())), projectData);
            this.services.addFiles(Collections.singleton(this.currentItem.getItem()));
          } catch (Exception ex) {
            // The store writes through the volumes, which throw IOException undeclared.
            if (!(ex instanceof IOException)) throw ex;
            ex.printStackTrace();
          }
        }
        if (!Strings.isNullOrEmpty(projectData.getTitle())) {
  
          this.clip.setName(projectData.getTitle());
        }
        this.clip.setUuid(projectData.getMediaId());
        this.clip.setDescription(projectData.getDescription());
        this.clip.setAngle(projectData.getAngle());
        this.clip.setScene(projectData.getScene());
        this.clip.setTake(projectData.getShot());
        this.clip.setReel(projectData.getReel());
        
        // Any rating of at least one star marks the clip as selected.
        this.clip.setSelected(projectData.getRating().getStars() >= Rating.ONE_STAR.getStars());
        
        // Joins the linked item names into one master comment, so names a and b become "a, b". No
        // comment is added when the list is empty.
        if (((ExportOptions) this.getOptions()).isWriteComments()) {
          List<MediaItemId> items = projectData.getItems();
          if (!items.isEmpty()) {
            String collect = items.stream()
                    .map(MediaItemId::getName)
                    .collect(Collectors.joining(", "));
            Comment2 comment2 = new Comment2(Comment2.CommentType.MASTERCOMMENT1, collect);
            this.clip.addComment(comment2);
          }
        }

        if (((ExportOptions) this.getOptions()).isWriteMetadata()) {
          XmpMetadataHandler.writeMetadata(this.currentItem.getItem(), projectData, (Extensible) this.currentItem.getMetaData());
        }
      }
      if (((ExportOptions) getOptions()).getDuplicateMode() != null) {
        
        this.clip.setImportAction(((ExportOptions) getOptions()).getDuplicateMode());
      }
    }

    // Reset even when the item was inactive, so the next item can start only through beginItem.
    active = false;
  }

  @Override
  public void onCancel() {

    // Cancelling deletes the output file, and the boolean result of delete is ignored.
    this.getSourceFile().delete();
  }

  @SneakyThrows
  public Void writeXml() {
    
    XmemlConverter converter = new XmemlConverter();
    // Overwrites the source file with the pretty-printed library, encoded as UTF-8.
    try (FileOutputStream fileOut = new FileOutputStream(getSourceFile())) {
      
      XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
      xmlOut.output(converter.toDocument(this.library), new BufferedWriter(new OutputStreamWriter(fileOut, "UTF-8")));
    }
    return null;
  }

  @SneakyThrows
  private void beginItem(ContentRecord item) {

    this.active = true;
    this.currentItem = item;
    // Records without metadata leave active false, so their keyframes and completion are skipped.
    if (item.getMetaData() != null) {
      Bin parentBin = findBin(item);

      // The clip URL is resolved against the folder root and, if useParentUrl is set, against the
      // directory holding the output file, with localhost as the host.
      URI url = RelativeUris.resolveUriWithHost(((ExportOptions) getOptions()).getFolderRoot(),
              ((ExportOptions) getOptions()).isUseParentUrl() ? this.getSourceFile().getParentFile().toURI() : null,
              item.getItem(),
              "localhost");
      this.clip = ClipFactory.createClip(item.getItem(),
              (Extensible) item.getMetaData(),
              this.library,
              url);
      if (item instanceof AVContentRecord) {
        this.timeConverter = TimeBase.of(1L, this.clip.getTimebase());
      }
      // Without a bin, the clip sits at library top level.
      if (parentBin == null) {
        this.library.addClip(this.clip);
      } else {
        parentBin.addClip(this.clip);
      }
    } else {
      this.active = false;
    }
  }

  /**
   * Chooses the bin for an item, creating bins as needed. Folder bins take precedence over the
   * string bin, and null means the clip goes at library top level.
   */
  @Nullable
  private Bin findBin(ContentRecord item) {

    if (((ExportOptions) getOptions()).isUseFolderBins()) {

      Path2 itemFolder = item.getItem().getPath().getParent();
      if (itemFolder == null) {

        return null;
      }

      Path2 folderBinRoot = ((ExportOptions) getOptions()).getFolderBinRoot();
      if (folderBinRoot != null) {

        // Throws IllegalArgumentException when the item's folder lies outside the bin root.
        Preconditions.checkArgument(folderBinRoot.isAncestorOf(itemFolder) || folderBinRoot.equals(itemFolder),
                "Folder bin root " + folderBinRoot + " is no ancestor of item " + this.currentItem.getItem());

        if (folderBinRoot.getNameCount() == 0) {
          // a filesystem root as bin root: the volume name becomes the top bin
          String firstRoot = item.getItem().getProvider().getName();
          Path2 relativePath = Path2.of(firstRoot).resolve(itemFolder);
          return this.library.findOrCreateBinByPath(relativePath.iterator());
        } else {
          // Takes the item folder's names from index (root name count − 1) onward. For a root of
          // two names and a folder of four, this is subpath(1, 4).
          Path2 relativePath = itemFolder.subpath(folderBinRoot.getNameCount() - 1, itemFolder.getNameCount());
          return this.library.findOrCreateBinByPath(relativePath.iterator());
        }
      } else {

        // Without a bin root, only the item's immediate folder name becomes a single top-level
        // bin, and an empty name falls through to null.
        String path = itemFolder.getFileName();
        if (!Strings.isNullOrEmpty(path)) {

          return this.library.findOrCreateRootBin(path);
        }
      }
    } else if (((ExportOptions) getOptions()).isUseStringBin()) {
      if (!Strings.isNullOrEmpty(((ExportOptions) getOptions()).getStringBin())) {
        // Each element of the parsed path becomes one nested bin level.
        return this.library.findOrCreateBinByPath(Path2.of(((ExportOptions) getOptions()).getStringBin()).iterator());
      }
    }
    return null;
  }

  @Override
  public Object getResult() {

    // Writes the XML and returns null, so callers get no value back.
    return writeXml();
  }
}
