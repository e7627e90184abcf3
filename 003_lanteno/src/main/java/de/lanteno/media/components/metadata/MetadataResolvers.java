package de.lanteno.media.components.metadata;

import de.lanteno.base.TextUtils;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.media.components.index.ItemLocation;
import de.lanteno.media.components.index.ItemPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataResolvers {

   private static final Logger log = LoggerFactory.getLogger(MetadataResolvers.class);
   
   /**
    * metadataExtension is the same suffix, and it is used in every resolver below.
    */
   private static final String metadataSuffix = "lpmd";

   private static final String metadataFileName = "descriptive-metadata.xml";

   private static final String perItemFolder = "per-item";

   public static final String storeFolder = ".LP_Store";

   public static final String metadataExtension = metadataSuffix;

   /**
    * The metadata file sits beside the item with the extension appended, for example clips/a.mov
    * gives clips/a.mov.lpmd.
    */
   public static ItemResolver itemMetadataResolver() {
      return new ItemResolver() {
         @Override
         Entry resolve(final ItemLocation item) {
            Entry parentFolder = item.getVolume().getStorage().getRootFolder().getChild(item.getRelativePath());
            return parentFolder.getParent().getChild(parentFolder.getName() + "." + metadataExtension);
         }
      };
   }

   /**
    * The metadata file is the item's path under rootFolder followed by descriptive-metadata.xml.
    */
   public static ItemResolver fileMetadataResolver(final Folder rootFolder) {
      return new ItemResolver() {
         @Override
         Entry resolve(final ItemLocation item) {
            return rootFolder.resolve(ItemPaths.of(item).append(metadataFileName));
         }
      };
   }

   /**
    * The metadata file is in a .LP_Store folder beside the item, for example clips/a.mov gives
    * clips/.LP_Store/a.mov.lpmd.
    */
   public static ItemResolver storeResolver() {
      return new ItemResolver() {

         @Override
         Entry resolve(final ItemLocation item) {
            Entry parentFolder = item.getVolume().getStorage().getRootFolder().getChild(item.getRelativePath());
            log.debug("Found item {} for {}", parentFolder, item);

            return parentFolder
                  .getParent().resolve(storeFolder)
                  .getChild(parentFolder.getName() + "." + metadataExtension);
         }
         
         // The reverse of resolve: the item must point at a file inside .LP_Store. Going up two
         // levels and removing ".lpmd" maps clips/.LP_Store/a.mov.lpmd to clips/a.mov.
         @Override
         public Entry resolveParent(final ItemLocation item) {
            Entry parentFolder = item.getVolume().getStorage().getRootFolder().getChild(item.getRelativePath());

            return parentFolder
                  .getParent().getParent()
                  .getChild(TextUtils.removeSuffix(parentFolder.getName(), "." + metadataExtension));
         }
      };
   }

}
