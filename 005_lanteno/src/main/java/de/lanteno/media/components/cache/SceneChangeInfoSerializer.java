/*
 * Writes a SceneChangeInfo as a scene-change-info element holding one scene-change child per
 * scene, in list order, each with a time-value child. Reads it back the same way. Time values are
 * written and parsed through the helpers inherited from AttributeLevel.
 */
package de.lanteno.media.components.cache;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.cache.serialization.AttributeLevel;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Serializes/deserializes the {@link SceneChangeInfo} to XML. 
 *
 */
public class SceneChangeInfoSerializer extends AttributeLevel
{

	private static final String ROOT_TAG = "scene-change-info";
	
	private static final String SCENE_TAG = "scene-change";
	
	private static final String TIME_TAG = "time-value";
	
	public Element toElement(SceneChangeInfo info) {
		Preconditions.checkNotNull(info, "null scene change info");
		
		Element rootElement = new Element(ROOT_TAG);
		
		// An empty scene list yields an empty root element.
		info.getScenes().forEach(sc -> rootElement.addContent(sceneChangeToElement(sc)));
		
		return rootElement;
	}

	private Element sceneChangeToElement(SceneChange sc) {
		Element result = new Element(SCENE_TAG).addContent(mediaValueToElement(sc.getTime(), TIME_TAG));
		
		return result;
	}

	public SceneChangeInfo fromElement(Element rootElement) {
		// Only direct scene-change children are read; other children are ignored, and document
		// order is kept.
		List<Element> sceneElements = rootElement.getChildren(SCENE_TAG);
		
		List<SceneChange> scenes = new ArrayList<SceneChange>();
		for (Element sceneElement : sceneElements) {
			scenes.add(parseSceneChange(sceneElement));
		}
		
		SceneChangeInfo result = new SceneChangeInfo(scenes);
		return result;
	}
	
	private SceneChange parseSceneChange(Element scElement) {
		Element timeElement = scElement.getChild(TIME_TAG);
		MediaValue time = parseMediaValue(timeElement);
		
		SceneChange result = new SceneChange(time);
		return result;
	}
	
	
}
