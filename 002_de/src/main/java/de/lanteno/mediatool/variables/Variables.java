/*
 * Builds one shared instance of each variable when the class initializes. Each instance gets a
 * key, a title, a description, its supported contexts and, for some, the option definitions it
 * declares. Static fields initialize in text order, so titleKey and allVariables must stay above
 * the instances that use them, or those instances would receive null. Labels are fetched from
 * Resources once at class load and stay fixed afterwards.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.mediatool.Resources;

/**
 * A collection of the known variables including labels and descriptions translated to the current locale.&nbsp;Using the {@code Context} we can specify if a certain
 * variable supports a given context.&nbsp;So actions can tell which variables are supported.
 *
 */
public final class Variables {

	/**
	 * Shared key: the title variable's key and the attribute name that the marker and subclip
	 * title variables read.
	 */
	public static final String titleKey = "title";
	/**
	 * Holds every Context value and serves as the supported set for variables that apply in all
	 * contexts.
	 */
	public static final ImmutableSet<Context> allVariables = ImmutableSet.copyOf(Context.values());

	/**
	 * Declares the EXTENSION option, which takes precedence over the file's own extension during
	 * evaluation.
	 */
	public static final Variable extensionVariable = new ExtensionVariable("extension",
			Resources.getString("Variables.Extension.Title"),
			Resources.getString("Variables.Extension.Description"),
			allVariables,
			ImmutableSet.of(VariableDefinition.EXTENSION));

	/**
	 * Needs no option and is offered in every context, but its evaluation casts the media to
	 * IoSource.
	 */
	public static final Variable basenameVariable = new BasenameVariable("basename",
			Resources.getString("Variables.Basename.Title"),
			Resources.getString("Variables.Basename.Description"),
			allVariables);

	/**
	 * Declares DATE_FORMAT, the pattern used to format the current time.
	 */
	public static final Variable currentDateVariable = new CurrentDateVariable("currentDate",
			Resources.getString("Variables.CurrentDate.Title"),
			Resources.getString("Variables.CurrentDate.Description"),
			allVariables,
			ImmutableSet.of(VariableDefinition.DATE_FORMAT));

	/**
	 * Its labels come from the CreationDate resource keys, and it also declares DATE_FORMAT.
	 */
	public static final Variable lastModifiedDateVariable = new LastModifiedDateVariable("lastModifiedDate",
			Resources.getString("Variables.CreationDate.Title"),
			Resources.getString("Variables.CreationDate.Description"),
			allVariables,
			ImmutableSet.of(VariableDefinition.DATE_FORMAT));

	/**
	 * Offered only in video, batch rename and both transcoding contexts, because its evaluation
	 * reads a VideoTrack.
	 */
	public static final Variable fpsVariable = new FpsVariable("fps",
			Resources.getString("Variables.Fps.Title"),
			Resources.getString("Variables.Fps.Description"),
			ImmutableSet.of(Context.VIDEO, Context.BATCH_RENAME, Context.TRANSCODING, Context.SUBCLIP_TRANSCODING));

	/**
	 * Has the same contexts as the fps variable, and reads the track's codec id.
	 */
	public static final Variable videoCodecVariable = new VideoCodecVariable("videoCodec",
			Resources.getString("Variables.VideoCodec.Title"),
			Resources.getString("Variables.VideoCodec.Description"),
			ImmutableSet.of(Context.VIDEO, Context.BATCH_RENAME, Context.TRANSCODING, Context.SUBCLIP_TRANSCODING));

	/**
	 * Built from ClipNameVariable and offered in audio contexts instead of video ones.
	 */
	public static final Variable audioCodecVariable = new ClipNameVariable("audioCodec",
			Resources.getString("Variables.AudioCodec.Title"),
			Resources.getString("Variables.AudioCodec.Description"),
			ImmutableSet.of(Context.AUDIO, Context.BATCH_RENAME, Context.TRANSCODING, Context.SUBCLIP_TRANSCODING));

	/**
	 * Built from DecimalVariable. It is offered in both video and audio contexts but not in
	 * subclip transcoding.
	 */
	public static final Variable durationVariable = new DecimalVariable("duration",
			Resources.getString("Variables.Duration.Title"),
			Resources.getString("Variables.Duration.Description"),
			ImmutableSet.of(Context.VIDEO, Context.AUDIO, Context.BATCH_RENAME, Context.TRANSCODING));

	/**
	 * Declares INDEX_START and INDEX_DIGITS as its options.
	 */
	public static final Variable indexVariable = new IndexVariable("index",
			Resources.getString("Variables.Index.Title"),
			Resources.getString("Variables.Index.Description"), allVariables,
			ImmutableSet.of(VariableDefinition.INDEX_START, VariableDefinition.INDEX_DIGITS));

	public static final Variable customNameVariable = new CustomNameVariable("customName",
			Resources.getString("Variables.CustomName.Title"),
			Resources.getString("Variables.CustomName.Description"), allVariables,
			ImmutableSet.of(VariableDefinition.CUSTOM_NAME));

	/**
	 * Declares SEPARATOR, whose value evaluation returns wrapped in Boxed.
	 */
	public static final Variable separatorVariable = new SeparatorVariable("separator",
			Resources.getString("Variables.Separator.Title"),
			Resources.getString("Variables.Separator.Description"), allVariables,
			ImmutableSet.of(VariableDefinition.SEPARATOR));

	/**
	 * Width and height are limited to image and still-export contexts.
	 */
	public static final Variable widthVariable = new WidthVariable("width",
			Resources.getString("Variables.Width.Title"),
			Resources.getString("Variables.Width.Description"),
			ImmutableSet.of(Context.IMAGE, Context.BATCH_IMAGE_TRANSFORM, Context.EXPORT_MARKERS_AS_STILLS, Context.EXPORT_SELECTION_AS_STILLS));

	public static final Variable heightVariable = new HeightVariable("height",
			Resources.getString("Variables.Height.Title"),
			Resources.getString("Variables.Height.Description"),
			ImmutableSet.of(Context.IMAGE, Context.BATCH_IMAGE_TRANSFORM, Context.EXPORT_MARKERS_AS_STILLS, Context.EXPORT_SELECTION_AS_STILLS));

	/**
	 * Dimensions adds video, batch rename and both transcoding contexts to the image contexts that
	 * width and height use.
	 */
	public static final Variable dimensionsVariable = new DimensionsVariable("dimensions",
			Resources.getString("Variables.Dimension.Title"),
			Resources.getString("Variables.Dimension.Description"),
			ImmutableSet.of(Context.IMAGE, Context.VIDEO, Context.BATCH_IMAGE_TRANSFORM, Context.BATCH_RENAME, Context.EXPORT_MARKERS_AS_STILLS, Context.EXPORT_SELECTION_AS_STILLS, Context.TRANSCODING, Context.SUBCLIP_TRANSCODING));

	/**
	 * Uses titleKey, so this variable's key equals the attribute name the title-attribute
	 * variables read.
	 */
	public static final Variable titleVariable = new TitleVariable(titleKey,
			Resources.getString("Variables.Title.Title"),
			Resources.getString("Variables.Title.Description"), allVariables);

	/**
	 * Scene, shot, take and angle all apply in every context and declare no options.
	 */
	public static final Variable sceneVariable = new SceneVariable("scene",
			Resources.getString("Variables.Scene.Title"),
			Resources.getString("Variables.Scene.Description"), allVariables);

	public static final Variable shotVariable = new ShotVariable("shot",
			Resources.getString("Variables.Shot.Title"),
			Resources.getString("Variables.Shot.Description"), allVariables);

	public static final Variable takeVariable = new TakeVariable("take",
			Resources.getString("Variables.Take.Title"),
			Resources.getString("Variables.Take.Description"), allVariables);

	public static final Variable angleVariable = new AngleVariable("angle",
			Resources.getString("Variables.Angle.Title"),
			Resources.getString("Variables.Angle.Description"), allVariables);

	/**
	 * Declares TRANSCODING_SETTINGS; evaluation throws when the context lacks that option.
	 */
	public static final Variable presetVariable = new PresetVariable("preset",
			Resources.getString("Variables.TranscodingPreset.Title"),
			Resources.getString("Variables.TranscodingPreset.Description"),
			ImmutableSet.of(Context.VIDEO, Context.TRANSCODING, Context.SUBCLIP_TRANSCODING),
			ImmutableSet.of(VariableDefinition.TRANSCODING_SETTINGS));

	/**
	 * Declares USE_DROP_FRAME, which evaluation reads to choose drop-frame formatting.
	 */
	public static final Variable timecodeVariable = new TimecodeVariable("timecode",
			Resources.getString("Variables.Timecode.Title"),
			Resources.getString("Variables.Timecode.Description"),
			ImmutableSet.of(Context.VIDEO, Context.SUBCLIP_TRANSCODING, Context.EXPORT_MARKERS_AS_STILLS, Context.EXPORT_SELECTION_AS_STILLS),
			ImmutableSet.of(VariableDefinition.USE_DROP_FRAME));

	/**
	 * Marker and subclip title variables evaluate the same way and differ only in key, labels and
	 * contexts.
	 */
	public static final Variable markerTitleVariable = new MarkerTitleVariable("markerTitle",
			Resources.getString("Variables.MarkerTitle.Title"),
			Resources.getString("Variables.MarkerTitle.Description"),
			ImmutableSet.of(Context.VIDEO, Context.EXPORT_MARKERS_AS_STILLS));

	public static final Variable subclipTitleVariable = new SubclipTitleVariable("subclipTitle",
			Resources.getString("Variables.SubclipTitle.Title"),
			Resources.getString("Variables.SubclipTitle.Description"),
			ImmutableSet.of(Context.VIDEO, Context.SUBCLIP_TRANSCODING));
}
