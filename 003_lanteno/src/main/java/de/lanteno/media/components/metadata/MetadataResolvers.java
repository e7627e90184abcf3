/*
 * Builds ItemResolvers that map an item under a mount point to the file holding its metadata: a
 * sibling file with the metadata extension, a file inside a per-mount tree under a given root
 * folder, or a file in a store folder beside the item. The private helpers split the item's slash
 * path into segments and resolve them against the mount's root.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.base.TextUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataResolvers {

   private static final Logger log = LoggerFactory.getLogger(MetadataResolvers.class);
   
   private static final String metadataSuffix = "lpmd";

   private static final String metadataFileName = "descriptive-metadata.xml";

   private static final String perItemFolder = "per-item";

   public static final String storeFolder = ".LP_Store";

   public static final String metadataExtension = metadataSuffix;

   /**
    * For "/clips/a.mov", resolves clips/a.mov.lpmd in the same folder as the item.
    */
   public static ItemResolver itemMetadataResolver() {
      return new ItemResolver() {
         @Override
         RegularFile resolve(final MountPath item) {
            RegularFile parentFolder = itemOf(item);
            return parentFolder.getParent().resolveFile(parentFolder.getName() + "." + metadataExtension);
         }
      };
   }

   /**
    * For mount name M and "/clips/a.mov", resolves
    * rootFolder/M/clips/a.mov/descriptive-metadata.xml, so the item's own path becomes a folder.
    */
   public static ItemResolver fileMetadataResolver(final Folder rootFolder) {
      return new ItemResolver() {
         @Override
         RegularFile resolve(final MountPath item) {
            return rootFolder.resolveFile(FsPath.of(item.getMountName()).resolve(pathOf(item)).resolve(metadataFileName));
         }
      };
   }

   /**
    * For "/clips/a.mov", resolves clips/.LP_Store/a.mov.lpmd, a store folder beside the item.
    */
   public static ItemResolver storeResolver() {
      return new ItemResolver() {

         @Override
         RegularFile resolve(final MountPath item) {
            RegularFile parentFolder = itemOf(item);
            log.debug("Found item {} for {}", parentFolder, item);

            return parentFolder
                  .getParent().resolveFolder(storeFolder)
                  .resolveFile(parentFolder.getName() + "." + metadataExtension);
         }
         
         // Goes the other way: a path such as "/clips/.LP_Store/a.mov.lpmd" climbs two levels to
         // clips and drops the ".lpmd" suffix, giving clips/a.mov.
         @Override
         public RegularFile resolveParent(final MountPath item) {
            RegularFile parentFolder = itemOf(item);

            return parentFolder
                  .getParent().getParent()
                  .resolveFile(TextUtils.removeSuffix(parentFolder.getName(), "." + metadataExtension));
         }
      };
   }


   /**
    * The item's file below the root of its mount point.
    */
   private static RegularFile itemOf(final MountPath item) {
      return item.getMountPoint().getLocation().getRoot().resolveFile(pathOf(item));
   }

   /**
    * The item's path segments below its mount point, for example "/clips/a.mov" gives clips, a.mov.
    */
   private static FsPath pathOf(final MountPath item) {
      List<String> segments = new ArrayList<>();
      // Skipping empty segments makes leading, doubled and trailing slashes harmless; a path of
      // "/" gives no segments, which is the mount's root.
      for (String segment : item.getPath().split("/")) {
         if (!segment.isEmpty()) {
            segments.add(segment);
         }
      }
      return FsPath.of(segments.toArray(new String[0]));
   }

}
