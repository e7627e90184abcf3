/*
 * Converts scene changes to and from JDOM XML: a scene-change-info element with one scene-change
 * child per change, each holding a time-value element. fourccElement writes and parseUri reads,
 * while the time-value encoding itself comes from the inherited MetadataXmlCodec helpers.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadataxml.MetadataXmlCodec;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class SceneChangeInfoXml extends MetadataXmlCodec {

   private static final String sceneChangeInfoElement = "scene-change-info";

   private static final String sceneChangeElement = "scene-change";

   private static final String timeValueElement = "time-value";

   /**
    * Throws NullPointerException with a message for null input; children follow the order of
    * getChanges, and no changes give an empty root element.
    */
   public Element fourccElement(final SceneChanges sceneChangeInfo) {
      Preconditions.checkNotNull(sceneChangeInfo, "null scene change info");
      Element root = new Element(sceneChangeInfoElement);
      sceneChangeInfo.getChanges().forEach(it -> root.addContent(sceneChangeToXml(it)));
      return root;
   }

   private Element sceneChangeToXml(final SceneChange sceneChange) {
      Element root = new Element(sceneChangeElement);
      root.addContent(timeValueElement(RationalTime.of(sceneChange.getTimestamp()), timeValueElement));
      return root;
   }

   /**
    * Reads only direct scene-change children and ignores any other content; an element without
    * them yields an empty SceneChanges.
    */
   public SceneChanges parseUri(final Element element) {
      List<Element> sceneChanges = element.getChildren(sceneChangeElement);
      List<SceneChange> changes = new ArrayList<>();
      for (Element sceneChange : sceneChanges) {
         changes.add(checkFormatVersion(sceneChange));
      }
      return new SceneChanges(changes);
   }

   /**
    * Parses the time-value child and rebuilds the timestamp as a TimeValue from its ticks and
    * timebase.
    */
   private SceneChange checkFormatVersion(final Element sceneChange) {
      RationalTime time = parseTimeValue(sceneChange.getChild(timeValueElement));
      return new SceneChange(TimeValue.of(time.ticks, time.timebase));
   }

}
