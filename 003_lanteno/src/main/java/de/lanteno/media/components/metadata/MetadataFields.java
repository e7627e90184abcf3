/*
 * Defines nine core metadata fields, each pairing a "core." key with a field type, and two lists
 * of them. Title and description are TEXT, rating is RATING and the other six are STRING.
 */
package de.lanteno.media.components.metadata;

import java.util.Arrays;
import java.util.List;

public class MetadataFields {

   /**
    * Every key shares the "core." prefix and is used by exactly one field constant below.
    */
   public static class CoreKeys {
      public static final String titleKey = "core.title";
      public static final String descriptionKey = "core.description";
      public static final String ratingKey = "core.rating";
      public static final String sceneKey = "core.scene";
      public static final String shotKey = "core.shot";
      public static final String takeKey = "core.take";
      public static final String angleKey = "core.angle";
      public static final String reelKey = "core.reel";
      public static final String cameraKey = "core.camera";
   }

   /**
    * Each MetadataField is created once, when the class initializes, so both lists hand out these
    * same shared instances.
    */
   public static final MetadataField titleProperty = MetadataField.create(CoreKeys.titleKey, MetadataFieldType.TEXT);
   public static final MetadataField descriptionProperty = MetadataField.create(CoreKeys.descriptionKey, MetadataFieldType.TEXT);
   public static final MetadataField ratingProperty = MetadataField.create(CoreKeys.ratingKey, MetadataFieldType.RATING);
   public static final MetadataField sceneProperty = MetadataField.create(CoreKeys.sceneKey, MetadataFieldType.STRING);
   public static final MetadataField shotProperty = MetadataField.create(CoreKeys.shotKey, MetadataFieldType.STRING);
   public static final MetadataField takeProperty = MetadataField.create(CoreKeys.takeKey, MetadataFieldType.STRING);
   public static final MetadataField angleProperty = MetadataField.create(CoreKeys.angleKey, MetadataFieldType.STRING);
   public static final MetadataField reelProperty = MetadataField.create(CoreKeys.reelKey, MetadataFieldType.STRING);
   public static final MetadataField cameraProperty = MetadataField.create(CoreKeys.cameraKey, MetadataFieldType.STRING);

   /**
    * Builds a new fixed-size list on each call: set works, while add or remove throws
    * UnsupportedOperationException, and neither reaches the static fields.
    */
   public static List<MetadataField> allProperties() {
      return Arrays.asList(
            MetadataFields.titleProperty, MetadataFields.descriptionProperty, MetadataFields.ratingProperty,
            MetadataFields.sceneProperty, MetadataFields.shotProperty, MetadataFields.takeProperty, MetadataFields.angleProperty,
            MetadataFields.reelProperty, MetadataFields.cameraProperty);
   }

   /**
    * Holds the same nine fields, in the same order, as allProperties, so the two methods return
    * equal lists.
    */
   public static List<MetadataField> defaultProperties() {
      return Arrays.asList(
            MetadataFields.titleProperty, MetadataFields.descriptionProperty, MetadataFields.ratingProperty,
            MetadataFields.sceneProperty, MetadataFields.shotProperty, MetadataFields.takeProperty, MetadataFields.angleProperty,
            MetadataFields.reelProperty, MetadataFields.cameraProperty);
   }

}
