package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.i.version.MediaXmlConverter;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Serialize scene change data to JDOM.
 */
public class SceneChangeXmlSerializer extends MediaXmlConverter
{
	/**
	 * These names define the XML layout; parseUri reads the same names, so renaming one stops it
	 * reading XML written before.
	 */
	private static final String ROOT_ELEMENT = "scene-change-info";
	private static final String CHANGE_ELEMENT = "scene-change";
	private static final String TIME_ELEMENT = "time-value";

	/**
	 * Serialize scene changes to XML.
	 *
	 * @param info the scene change data
	 * @return the serialized XML
	 */
	public Element serialize( SceneChangeInfo info )
	{
		// Null info throws NullPointerException. Each change becomes one scene-change element
		// holding a time-value, in list order, and an empty list gives an empty root.
		Preconditions.checkNotNull( info, "null scene change info" );
		final Element root = new Element( ROOT_ELEMENT );
		info.getChanges().forEach( ( SceneChange change ) -> {
			root.addContent( pixelFormatElement( change ) );
		} );
		return root;
	}

	private Element pixelFormatElement( final SceneChange change )
	{
		return new Element( CHANGE_ELEMENT )
			.addContent( timeValueElement( change.getTimestamp(), TIME_ELEMENT ) );
	}

	/**
	 * Parse a scene change info element.
	 *
	 * @param root the root element containing the scene change metadata
	 * @return the parsed scene change info
	 */
	public SceneChangeInfo parseUri( final Element root )
	{
		// Only direct scene-change children are read, others are ignored, and a root without any
		// gives an empty list.
		final List<Element> children = root.getChildren( CHANGE_ELEMENT );
		final List<SceneChange> changes = new ArrayList<>();
		for ( Element element : children )
		{
			changes.add( checkFormatVersion( element ) );
		}
		return new SceneChangeInfo( changes );
	}

	private SceneChange checkFormatVersion( final Element element )
	{
		// Reads the time-value element that serialize writes for each change.
		final TimeValue time = parseTimeValue( element.getChild( TIME_ELEMENT ) );
		return new SceneChange( time );
	}
}
