/*
 * Builds the predefined Variable instances once, as static constants, when the class is
 * initialised. Each constant pairs a key with a title and, for the generic ones, a description
 * resolved through Resources. Each also carries the set of ItemKinds it applies to and, where
 * given, the VariableOption entries it reads. Date and time variables come in four families
 * (current, last modified, created, recorded), each with time, hours, minutes, seconds, date, day,
 * month and year members. Because static fields are assigned top to bottom, the kind sets and the
 * separator pattern sit above the variables and helpers that use them.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.core.MediaItem;
import de.lanteno.core.MetadataNotSupportedException;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.mediatool.Resources;
import de.lanteno.platform.AppDirectories;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members. If any initializer here throws, whether in Resources, AppDirectories
 * or a variable constructor, the error surfaces as ExceptionInInitializerError, and later uses of
 * the class fail with NoClassDefFoundError.
 */
public final class VariableDefinitions {

	/////////////////
	// constants
	////////////////
	public static final String TITLE_KEY = "title";
	public static final String MARKER_ID_KEY = "markerID";

	/**
	 * Copies every ItemKind constant at initialisation, so a kind added to the enum is picked up
	 * by every variable declared with this set. It must stay above those variables: a variable
	 * declared earlier would see null here.
	 */
	public static final ImmutableSet<ItemKind> ALL_MEDIA_TYPES = ImmutableSet.copyOf(ItemKind.values());

	/**
	 * Holds every kind except SINGLE. Collectors.toSet gives no ordering guarantee and
	 * ImmutableSet.copyOf keeps the source's iteration order, so iterating this set need not
	 * follow enum declaration order.
	 */
	public static final ImmutableSet<ItemKind> NON_SINGLE_MEDIA_TYPES = ImmutableSet.copyOf(Arrays.stream(ItemKind.values()).filter((mt) -> { return mt != ItemKind.SINGLE; }).collect(Collectors.toSet()));

	// runs of forbidden characters and path separators, including surrounding whitespace
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s*[" + AppDirectories.getForbiddenChars().stream().map(String::valueOf).collect(Collectors.joining("")) + "/\\\\]+\\s*");

	/////////////////
	// variables
	////////////////

	/////////
	// generic variables
	public static final Variable EXTENSION = new ExtensionVariable("extension", Resources.getString("Variables.Extension.Title"), Resources.getString("Variables.Extension.Description"), VariableDefinitions.ALL_MEDIA_TYPES,
			ImmutableSet.of(VariableOption.EXTENSION));
	/**
	 * Takes no option set, unlike EXTENSION and FOLDER_NAME, so it uses the four-argument
	 * constructor.
	 */
	public static final Variable BASENAME = new BasenameVariable("basename", Resources.getString("Variables.Basename.Title"), Resources.getString("Variables.Basename.Description"), VariableDefinitions.ALL_MEDIA_TYPES);
	/**
	 * Carries VariableOption.FOLDER_NAME in the same way that EXTENSION carries the EXTENSION
	 * option, which ExtensionVariable checks before it falls back to the source file name.
	 */
	public static final Variable FOLDER_NAME = new FolderNameVariable("folderName", Resources.getString("Variables.FolderName.Title"), Resources.getString("Variables.FolderName.Description"), VariableDefinitions.ALL_MEDIA_TYPES,
			ImmutableSet.of(VariableOption.FOLDER_NAME));

	///////////
	// current time and date
	public static final Variable CURRENT_TIME = new CurrentTimeVariable("currentTime", "Variables.CurrentTime");
	/**
	 * The date and time families receive a bare resource-style name as their second argument
	 * instead of a Resources.getString result, and get no description or kind set here.
	 */
	public static final Variable CURRENT_TIME_HOURS = new CurrentHoursVariable("currentTimeHours", "Variables.CurrentTimeHours");
	public static final Variable CURRENT_TIME_MINUTES = new CurrentMinutesVariable("currentTimeMinutes", "Variables.CurrentTimeMinutes");
	public static final Variable CURRENT_TIME_SECONDS = new CurrentSecondsVariable("currentTimeSeconds", "Variables.CurrentTimeSeconds");

	/**
	 * The current-date members ignore the item: CurrentMonthVariable and CurrentYearVariable call
	 * LocalDateTime.now() each time. Two items evaluated either side of midnight on New Year's Eve
	 * can therefore get different years.
	 */
	public static final Variable CURRENT_DATE = new CurrentDateVariable("currentDate", "Variables.CurrentDate");
	public static final Variable CURRENT_DATE_DAY = new CurrentDayVariable("currentDateDay", "Variables.CurrentDateDay");
	public static final Variable CURRENT_DATE_MONTH = new CurrentMonthVariable("currentDateMonth", "Variables.CurrentDateMonth");
	public static final Variable CURRENT_DATE_YEAR = new CurrentYearVariable("currentDateYear", "Variables.CurrentDateYear");

	///////////
	// last modified
	public static final Variable LAST_MODIFIED_TIME = new LastModifiedTimeVariable("lastModifiedTime", "Variables.LastModifiedTime");
	/**
	 * Keys follow the form lastModifiedTime…, while the resource names follow
	 * Variables.LastModified…; the two schemes differ, so neither can be derived from the other.
	 */
	public static final Variable LAST_MODIFIED_HOURS = new LastModifiedHoursVariable("lastModifiedTimeHours", "Variables.LastModifiedHours");
	public static final Variable LAST_MODIFIED_MINUTES = new LastModifiedMinutesVariable("lastModifiedTimeMinutes", "Variables.LastModifiedMinutes");
	public static final Variable LAST_MODIFIED_SECONDS = new LastModifiedSecondsVariable("lastModifiedTimeSeconds", "Variables.LastModifiedSeconds");

	/**
	 * Each shown last-modified member converts the source's instant through the system default
	 * zone. The same file can therefore show a different date on another machine; for example,
	 * 23:30 UTC is 00:30 on the next day at UTC+1.
	 */
	public static final Variable LAST_MODIFIED_DATE = new LastModifiedDateVariable("lastModifiedDate", "Variables.LastModified");
	public static final Variable LAST_MODIFIED_DAY = new LastModifiedDayVariable("lastModifiedDateDay", "Variables.LastModifiedDay");
	public static final Variable LAST_MODIFIED_MONTH = new LastModifiedMonthVariable("lastModifiedDateMonth", "Variables.LastModifiedMonth");
	public static final Variable LAST_MODIFIED_YEAR = new LastModifiedYearVariable("lastModifiedDateYear", "Variables.LastModifiedYear");

	///////////
	// creation
	public static final Variable CREATED_TIME = new CreatedTimeVariable("createdTime", "Variables.CreationTime");
	/**
	 * CREATED_TIME above reads getCreationDate instead of getLastModified but converts it through
	 * the system default zone in the same way.
	 */
	public static final Variable CREATED_TIME_HOURS = new CreatedHoursVariable("createdTimeHours", "Variables.CreationTimeHours");
	public static final Variable CREATED_TIME_MINUTES = new CreatedMinutesVariable("createdTimeMinutes", "Variables.CreationTimeMinutes");
	public static final Variable CREATED_TIME_SECONDS = new CreatedSecondsVariable("createdTimeSeconds", "Variables.CreationTimeSeconds");

	public static final Variable CREATED_DATE = new CreatedDateVariable("createdDate", "Variables.CreationDate");
	public static final Variable CREATED_DATE_DAY = new CreatedDayVariable("createdDateDay", "Variables.CreationDateDay");
	public static final Variable CREATED_DATE_MONTH = new CreatedMonthVariable("createdDateMonth", "Variables.CreationDateMonth");
	public static final Variable CREATED_DATE_YEAR = new CreatedYearVariable("createdDateYear", "Variables.CreationDateYear");

	////////////
	// recording
	public static final Variable RECORDED_TIME = new RecordedTimeVariable("recordedTime", "Variables.RecordingTime");
	public static final Variable RECORDED_TIME_HOURS = new RecordedHoursVariable("recordedTimeHours", "Variables.RecordingTimeHours");
	public static final Variable RECORDED_TIME_MINUTES = new RecordedMinutesVariable("recordedTimeMinutes", "Variables.RecordingTimeMinutes");
	public static final Variable RECORDED_TIME_SECONDS = new RecordedSecondsVariable("recordedTimeSeconds", "Variables.RecordingTimeSeconds");

	public static final Variable RECORDED_DATE = new RecordedDateVariable("recordedDate", "Variables.RecordingDate");
	public static final Variable RECORDED_DATE_DAY = new RecordedDayVariable("recordedDateDay", "Variables.RecordingDateDay");
	public static final Variable RECORDED_DATE_MONTH = new RecordedMonthVariable("recordedDateMonth", "Variables.RecordingDateMonth");
	public static final Variable RECORDED_DATE_YEAR = new RecordedYearVariable("recordedDateYear", "Variables.RecordingDateYear");

	/////////
	// generic file variables
	public static final Variable FPS = new FpsVariable("fps", Resources.getString("Variables.Fps.Title"), Resources.getString("Variables.Fps.Description"), ImmutableSet.of(ItemKind.VIDEO, ItemKind.BATCH_RENAME, ItemKind.TRANSCODING,
			ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));
	/**
	 * Uses the same six kinds as FPS: video plus the rename, transcoding and single/multi kinds,
	 * with none of the image or still-export kinds.
	 */
	public static final Variable VIDEO_CODEC = new VideoCodecVariable("videoCodec", Resources.getString("Variables.VideoCodec.Title"), Resources.getString("Variables.VideoCodec.Description"), ImmutableSet.of(ItemKind.VIDEO,
			ItemKind.BATCH_RENAME, ItemKind.TRANSCODING, ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));
	/**
	 * Uses the FPS kinds plus AUDIO, so it also applies to audio-only items.
	 */
	public static final Variable AUDIO_CODEC = new AudioCodecVariable("audioCodec", Resources.getString("Variables.AudioCodec.Title"), Resources.getString("Variables.AudioCodec.Description"), ImmutableSet.of(ItemKind.AUDIO, ItemKind.VIDEO,
			ItemKind.BATCH_RENAME, ItemKind.TRANSCODING, ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));

	/**
	 * Declares NUMBER_FORMAT alongside its own INDEX option. GLOBAL_INDEX pairs the same
	 * NUMBER_FORMAT option with GLOBAL_INDEX.
	 */
	public static final Variable INDEX = new IndexVariable("index", Resources.getString("Variables.Index.Title"), Resources.getString("Variables.Index.Description"), ALL_MEDIA_TYPES, ImmutableSet.of(VariableOption.INDEX, VariableOption.NUMBER_FORMAT));
	public static final Variable GLOBAL_INDEX = new GlobalIndexVariable("globalIndex", Resources.getString("Variables.GlobalIndex.Title"), Resources.getString("Variables.GlobalIndex.Description"), ALL_MEDIA_TYPES,
			ImmutableSet.of(VariableOption.GLOBAL_INDEX, VariableOption.NUMBER_FORMAT));

	/////////
	// generic text modifiers
	public static final Variable CUSTOM_NAME = new CustomNameVariable("customName", Resources.getString("Variables.CustomName.Title"), Resources.getString("Variables.CustomName.Description"), ALL_MEDIA_TYPES, ImmutableSet.of(VariableOption.CUSTOM_NAME));
	public static final Variable SEPARATOR = new SeparatorVariable("separator", Resources.getString("Variables.Separator.Title"), Resources.getString("Variables.Separator.Description"), ALL_MEDIA_TYPES, ImmutableSet.of(VariableOption.SEPARATOR));

	/////////////////
	// image & video
	/////////
	public static final Variable WIDTH = new WidthVariable("width", Resources.getString("Variables.Width.Title"), Resources.getString("Variables.Width.Description"),
			ImmutableSet.of(ItemKind.IMAGE, ItemKind.VIDEO, ItemKind.BATCH_IMAGE_TRANSFORM, ItemKind.BATCH_RENAME, ItemKind.EXPORT_MARKERS_AS_STILLS, ItemKind.EXPORT_SELECTION_AS_STILLS, ItemKind.TRANSCODING,
					ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));
	/**
	 * Lists the same ten kinds as WIDTH and DIMENSIONS in a different order; as sets they are
	 * equal, so the order here has no effect.
	 */
	public static final Variable HEIGHT = new HeightVariable("height", Resources.getString("Variables.Height.Title"), Resources.getString("Variables.Height.Description"),
			ImmutableSet.of(ItemKind.IMAGE, ItemKind.VIDEO, ItemKind.BATCH_IMAGE_TRANSFORM, ItemKind.BATCH_RENAME, ItemKind.EXPORT_MARKERS_AS_STILLS, ItemKind.EXPORT_SELECTION_AS_STILLS, ItemKind.SINGLE,
					ItemKind.MULTI, ItemKind.TRANSCODING, ItemKind.SUBCLIP_TRANSCODING));
	/**
	 * Covers image, video and still-export kinds, whereas DURATION below leaves the image kinds
	 * out.
	 */
	public static final Variable DIMENSIONS = new DimensionsVariable("dimensions", Resources.getString("Variables.Dimension.Title"), Resources.getString("Variables.Dimension.Description"),
			ImmutableSet.of(ItemKind.IMAGE, ItemKind.VIDEO, ItemKind.BATCH_IMAGE_TRANSFORM, ItemKind.BATCH_RENAME, ItemKind.EXPORT_MARKERS_AS_STILLS, ItemKind.EXPORT_SELECTION_AS_STILLS, ItemKind.TRANSCODING,
					ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));

	//////////////////
	// video streams
	//////
	public static final Variable TITLE = new TitleVariable("title", Resources.getString("Variables.Title.Title"), Resources.getString("Variables.Title.Description"), ALL_MEDIA_TYPES);
	/**
	 * TITLE above spells its key as the literal "title" instead of using TITLE_KEY; the two values
	 * match, but nothing ties them together.
	 */
	public static final Variable REEL = new ReelVariable("reel", Resources.getString("Variables.Reel.Title"), Resources.getString("Variables.Reel.Description"), ALL_MEDIA_TYPES);
	public static final Variable SCENE = new SceneVariable("scene", Resources.getString("Variables.Scene.Title"), Resources.getString("Variables.Scene.Description"), ALL_MEDIA_TYPES);
	public static final Variable SHOT = new ShotVariable("shot", Resources.getString("Variables.Shot.Title"), Resources.getString("Variables.Shot.Description"), ALL_MEDIA_TYPES);
	public static final Variable TAKE = new TakeVariable("take", Resources.getString("Variables.Take.Title"), Resources.getString("Variables.Take.Description"), ALL_MEDIA_TYPES);
	public static final Variable ANGLE = new AngleVariable("angle", Resources.getString("Variables.Angle.Title"), Resources.getString("Variables.Angle.Description"), ALL_MEDIA_TYPES);
	public static final Variable CAMERA = new CameraVariable("camera", Resources.getString("Variables.Camera.Title"), Resources.getString("Variables.Camera.Description"), ALL_MEDIA_TYPES);
	public static final Variable RATING = new RatingVariable("rating", Resources.getString("Variables.Rating.Title"), Resources.getString("Variables.Rating.Description"), ALL_MEDIA_TYPES);
	/**
	 * Limited to audio, video and transcoding-related kinds and carries the PRESET option; unlike
	 * FPS, it does not include BATCH_RENAME.
	 */
	public static final Variable PRESET = new PresetVariable("preset", Resources.getString("Variables.TranscodingPreset.Title"), Resources.getString("Variables.TranscodingPreset.Description"),
			ImmutableSet.of(ItemKind.VIDEO, ItemKind.AUDIO, ItemKind.TRANSCODING, ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI), ImmutableSet.of(VariableOption.PRESET));

	/**
	 * MARKER_TITLE adds EXPORT_MARKERS_AS_STILLS, and SUBCLIP_TITLE below adds
	 * SUBCLIP_TRANSCODING, to the shared VIDEO, AUDIO, SINGLE and MULTI base.
	 */
	public static final Variable MARKER_TITLE = new MarkerTitleVariable("markerTitle", Resources.getString("Variables.MarkerTitle.Title"), Resources.getString("Variables.MarkerTitle.Description"),
			ImmutableSet.of(ItemKind.VIDEO, ItemKind.AUDIO, ItemKind.EXPORT_MARKERS_AS_STILLS, ItemKind.SINGLE, ItemKind.MULTI));
	public static final Variable SUBCLIP_TITLE = new SubclipTitleVariable("subclipTitle", Resources.getString("Variables.SubclipTitle.Title"), Resources.getString("Variables.SubclipTitle.Description"),
			ImmutableSet.of(ItemKind.VIDEO, ItemKind.AUDIO, ItemKind.SUBCLIP_TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI));

	////////////////
	// playable media
	///////////////
	static final Logger LOG = LoggerFactory.getLogger(VariableDefinitions.class);

	/**
	 * LOG is assigned just above, so only initializers from here down can see it set during class
	 * initialisation; one further up that reached it would read null. DURATION covers the audio
	 * and video kinds but no image kinds.
	 */
	public static final Variable DURATION = new DurationVariable("duration", Resources.getString("Variables.Duration.Title"), Resources.getString("Variables.Duration.Description"), ImmutableSet.of(ItemKind.VIDEO, ItemKind.AUDIO, ItemKind.BATCH_RENAME,
			ItemKind.TRANSCODING, ItemKind.SINGLE, ItemKind.MULTI, ItemKind.SUBCLIP_TRANSCODING));
	/**
	 * Applies to every kind and carries both the TIMECODE and TIMECODE_FORMAT options.
	 */
	public static final Variable TIMECODE = new TimecodeVariable("timecode", Resources.getString("Variables.Timecode.Title"), Resources.getString("Variables.Timecode.Description"), ALL_MEDIA_TYPES, ImmutableSet.of(VariableOption.TIMECODE, VariableOption.TIMECODE_FORMAT));

	///////////////////
	// meta data variables
	///////////////////
	public static final Variable TAGS = new TagsVariable("tags", Resources.getString("Variables.Tags.Title"), Resources.getString("Variables.Tags.Description"), ALL_MEDIA_TYPES, ImmutableSet.of(VariableOption.TAGS));

	/**
	 * Replaces each run of forbidden or separator characters, together with the whitespace on both
	 * sides, by a single underscore. For example, "Scene 1 / Take 2" becomes "Scene 1_Take 2" and
	 * "a//b" becomes "a_b". Whitespace on its own is kept, because a match needs at least one
	 * character from the class.
	 */
	private static String replaceSeparators(final String string) {

		// A null input gives an empty string instead of a NullPointerException, so absent values
		// can be passed in directly.
		if (string == null) {
			return "";
		}

		// replaceAll scans left to right over non-overlapping matches, and the greedy \s* on each
		// side pulls adjacent spaces into the match, which is why they disappear along with the
		// separator.
		return SEPARATOR_PATTERN.matcher(string).replaceAll("_");
	}

	/**
	 * Returns the item's AvMetadataHolder timestamp as a local date-time, or null when the item
	 * has no such metadata or does not support it, so callers must handle null.
	 */
	private static LocalDateTime readMediaTime(MediaItem item) {

		try {
			// getMetadata can either return null or throw MetadataNotSupportedException, which is
			// caught below; both cases end in a null result.
			AvMetadataHolder holder = item.getMetadata(AvMetadataHolder.class);

			if (holder == null) {
				return null;
			}

			// The timestamp is read as epoch milliseconds and converted with the system default
			// zone; for example, 0 becomes 1970-01-01T00:00 in UTC but 01:00 in a UTC+1 zone.
			return LocalDateTime.ofInstant(Instant.ofEpochMilli(holder.getTimestamp()), ZoneId.systemDefault());

		} catch (MetadataNotSupportedException ex) {
			return null;
		}
	}
}
