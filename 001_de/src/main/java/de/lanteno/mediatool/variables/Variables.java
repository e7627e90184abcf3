/*
 * Builds, once at class initialization, the shared Variable instances that naming templates draw
 * on. Each instance pairs a token name with the VariableContext kinds where it applies, and some
 * also get the VariableDefinition settings they read. Most get a label and description looked up
 * here through Resources.getText. The date and time ones get only a bare key string that is passed
 * on unresolved. Static fields initialize in textual order, so the kind sets must stay above every
 * variable that uses them. Resources must also be able to answer lookups when this class first
 * loads.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.mediatool.Resources;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Variables {
    public static final String TITLE_KEY = "title";
    public static final String MARKER_ID_KEY = "markerID";

    /**
     * Holds every VariableContext constant; Guava's copyOf keeps the order of values(), so
     * iteration follows enum declaration order.
     */
    public static final ImmutableSet<VariableContext> ALL_KINDS =
            ImmutableSet.copyOf(VariableContext.values());
    /**
     * Holds every kind except SINGLE. Collectors.toSet gives no defined order, so unlike ALL_KINDS
     * this set's iteration order is not tied to the enum declaration.
     */
    public static final ImmutableSet<VariableContext> NON_SINGLE_KINDS =
            ImmutableSet.copyOf(
                    Arrays.stream(VariableContext.values())
                            .filter(kind -> kind != VariableContext.SINGLE)
                            .collect(Collectors.toSet()));

    /**
     * Lists VariableDefinition.extension, the context value ExtensionVariable.evaluate checks
     * before falling back to the source file's own extension.
     */
    public static final Variable EXTENSION =
            new ExtensionVariable(
                    "extension",
                    Resources.getText("Variables.Extension.Title"),
                    Resources.getText("Variables.Extension.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(VariableDefinition.extension));

    /**
     * Takes no definitions set; BasenameVariable's constructor forwards only name, texts and kinds
     * to FileVariable.
     */
    public static final Variable BASENAME =
            new BasenameVariable(
                    "basename",
                    Resources.getText("Variables.Basename.Title"),
                    Resources.getText("Variables.Basename.Description"),
                    ALL_KINDS);

    /**
     * Lists VariableDefinition.folderLevels as its only definition and applies in every kind.
     */
    public static final Variable FOLDER_NAME =
            new ParentFolderVariable(
                    "folderName",
                    Resources.getText("Variables.FolderName.Title"),
                    Resources.getText("Variables.FolderName.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(VariableDefinition.folderLevels));

    /**
     * From here to CURRENT_DATE_YEAR the second argument is a plain key string handed to the
     * superclass unresolved, unlike the variables above, whose label and description are fetched
     * here.
     */
    public static final Variable CURRENT_TIME =
            new CurrentDateTimeVariable(
                    "currentTime",
                    "Variables.CurrentTime");

    public static final Variable CURRENT_TIME_HOURS =
            new CurrentTimeVariable(
                    "currentTimeHours",
                    "Variables.CurrentTimeHours");

    public static final Variable CURRENT_TIME_MINUTES =
            new CurrentDateVariable(
                    "currentTimeMinutes",
                    "Variables.CurrentTimeMinutes");

    public static final Variable CURRENT_TIME_SECONDS =
            new CurrentClockVariable(
                    "currentTimeSeconds",
                    "Variables.CurrentTimeSeconds");

    public static final Variable CURRENT_DATE =
            new CurrentStampVariable(
                    "currentDate",
                    "Variables.CurrentDate");

    public static final Variable CURRENT_DATE_DAY =
            new CurrentInstantVariable(
                    "currentDateDay",
                    "Variables.CurrentDateDay");

    /**
     * CurrentDateMonthVariable and CurrentDateYearVariable each call LocalDateTime.now() on their
     * own evaluation, so month and year in one name come from separate clock reads, not a shared
     * snapshot.
     */
    public static final Variable CURRENT_DATE_MONTH =
            new CurrentDateMonthVariable(
                    "currentDateMonth",
                    "Variables.CurrentDateMonth");

    public static final Variable CURRENT_DATE_YEAR =
            new CurrentDateYearVariable(
                    "currentDateYear",
                    "Variables.CurrentDateYear");

    /**
     * The whole-time variable overrides DateTimeFormatVariable.resolveTime, while the hour,
     * minute, second, date, day, month and year variables below override getDateTime. All of them
     * convert getLastModified() through the default zone.
     */
    public static final Variable LAST_MODIFIED_TIME =
            new LastModifiedTimeVariable(
                    "lastModifiedTime",
                    "Variables.LastModifiedTime");

    /**
     * Unlike the field name, the key string omits "Time"; it is passed exactly as written, so any
     * text lookup uses "Variables.LastModifiedHours".
     */
    public static final Variable LAST_MODIFIED_TIME_HOURS =
            new LastModifiedTimeHoursVariable(
                    "lastModifiedTimeHours",
                    "Variables.LastModifiedHours");

    public static final Variable LAST_MODIFIED_TIME_MINUTES =
            new LastModifiedTimeMinutesVariable(
                    "lastModifiedTimeMinutes",
                    "Variables.LastModifiedMinutes");

    public static final Variable LAST_MODIFIED_TIME_SECONDS =
            new LastModifiedTimeSecondsVariable(
                    "lastModifiedTimeSeconds",
                    "Variables.LastModifiedSeconds");

    /**
     * Uses the key "Variables.LastModified" with no "Date" suffix; a lookup built from it must
     * match that exact string.
     */
    public static final Variable LAST_MODIFIED_DATE =
            new LastModifiedDateVariable(
                    "lastModifiedDate",
                    "Variables.LastModified");

    public static final Variable LAST_MODIFIED_DATE_DAY =
            new LastModifiedDateDayVariable(
                    "lastModifiedDateDay",
                    "Variables.LastModifiedDay");

    public static final Variable LAST_MODIFIED_DATE_MONTH =
            new LastModifiedDateMonthVariable(
                    "lastModifiedDateMonth",
                    "Variables.LastModifiedMonth");

    public static final Variable LAST_MODIFIED_DATE_YEAR =
            new LastModifiedDateYearVariable(
                    "lastModifiedDateYear",
                    "Variables.LastModifiedYear");

    /**
     * CreatedTimeVariable reads getCreationTime() instead of getLastModified(), with the same zone
     * conversion, and like LAST_MODIFIED_TIME it overrides resolveTime.
     */
    public static final Variable CREATED_TIME =
            new CreatedTimeVariable(
                    "createdTime",
                    "Variables.CreationTime");

    public static final Variable CREATED_TIME_HOURS =
            new CreatedTimeHoursVariable(
                    "createdTimeHours",
                    "Variables.CreationTimeHours");

    public static final Variable CREATED_TIME_MINUTES =
            new CreatedTimeMinutesVariable(
                    "createdTimeMinutes",
                    "Variables.CreationTimeMinutes");

    public static final Variable CREATED_TIME_SECONDS =
            new CreatedTimeSecondsVariable(
                    "createdTimeSeconds",
                    "Variables.CreationTimeSeconds");


    public static final Variable CREATED_DATE =
            new CreatedDateVariable(
                    "createdDate",
                    "Variables.CreationDate");

    public static final Variable CREATED_DATE_DAY =
            new CreatedDateDayVariable(
                    "createdDateDay",
                    "Variables.CreationDateDay");

    public static final Variable CREATED_DATE_MONTH =
            new CreatedDateMonthVariable(
                    "createdDateMonth",
                    "Variables.CreationDateMonth");

    public static final Variable CREATED_DATE_YEAR =
            new CreatedDateYearVariable(
                    "createdDateYear",
                    "Variables.CreationDateYear");

    /**
     * Applies in six kinds: the video, rename, transcoding and single/multi ones, with no AUDIO or
     * IMAGE kind, so those contexts do not offer it.
     */
    public static final Variable FPS =
            new FrameRateVariable(
                    "fps",
                    Resources.getText("Variables.Fps.Title"),
                    Resources.getText("Variables.Fps.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.BATCH_RENAME,
                            VariableContext.TRANSCODING, VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE, VariableContext.MULTI));

    /**
     * Uses exactly the same six kinds as FPS; a kind added to one set must be added to the other
     * separately.
     */
    public static final Variable VIDEO_CODEC =
            new StreamNameVariable(
                    "videoCodec",
                    Resources.getText("Variables.VideoCodec.Title"),
                    Resources.getText("Variables.VideoCodec.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.BATCH_RENAME,
                            VariableContext.TRANSCODING, VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE, VariableContext.MULTI));

    /**
     * Differs from VIDEO_CODEC's kinds only by AUDIO, giving seven kinds in all.
     */
    public static final Variable AUDIO_CODEC =
            new StreamValueVariable(
                    "audioCodec",
                    Resources.getText("Variables.AudioCodec.Title"),
                    Resources.getText("Variables.AudioCodec.Description"),
                    ImmutableSet.of(
                            VariableContext.AUDIO, VariableContext.VIDEO,
                            VariableContext.BATCH_RENAME, VariableContext.TRANSCODING,
                            VariableContext.SUBCLIP_TRANSCODING, VariableContext.SINGLE,
                            VariableContext.MULTI));

    /**
     * Lists indexStart and indexDigits, so the counter's starting value and its digit count come
     * from separate settings.
     */
    public static final Variable INDEX =
            new PaddedCounterVariable(
                    "index",
                    Resources.getText("Variables.Index.Title"),
                    Resources.getText("Variables.Index.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(
                            VariableDefinition.indexStart,
                            VariableDefinition.indexDigits));

    /**
     * Shares indexDigits with INDEX but lists globalIndex instead of indexStart. A change to the
     * indexDigits definition therefore affects both counters.
     */
    public static final Variable GLOBAL_INDEX =
            new PaddedOffsetCounterVariable(
                    "globalIndex",
                    Resources.getText("Variables.GlobalIndex.Title"),
                    Resources.getText("Variables.GlobalIndex.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(
                            VariableDefinition.globalIndex,
                            VariableDefinition.indexDigits));

    /**
     * Lists only VariableDefinition.customName and applies in every kind.
     */
    public static final Variable CUSTOM_NAME =
            new ContextValueVariable(
                    "customName",
                    Resources.getText("Variables.CustomName.Title"),
                    Resources.getText("Variables.CustomName.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(VariableDefinition.customName));

    /**
     * Lists VariableDefinition.separator, a different definition from the tagsSeparator that TAGS
     * lists.
     */
    public static final Variable SEPARATOR =
            new StringWrapperVariable(
                    "separator",
                    Resources.getText("Variables.Separator.Title"),
                    Resources.getText("Variables.Separator.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(VariableDefinition.separator));

    /**
     * Applies in ten kinds covering image, video, stills export, transform, rename and transcoding
     * contexts; HEIGHT and DIMENSIONS list the same ten.
     */
    public static final Variable WIDTH =
            new WidthVariable(
                    "width",
                    Resources.getText("Variables.Width.Title"),
                    Resources.getText("Variables.Width.Description"),
                    ImmutableSet.of(
                            VariableContext.IMAGE,
                            VariableContext.VIDEO,
                            VariableContext.BATCH_IMAGE_TRANSFORM,
                            VariableContext.BATCH_RENAME,
                            VariableContext.EXPORT_MARKERS_AS_STILLS,
                            VariableContext.EXPORT_SELECTION_AS_STILLS,
                            VariableContext.TRANSCODING,
                            VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE,
                            VariableContext.MULTI));

    /**
     * Lists the same ten kinds as WIDTH in a different order; membership is identical, and only
     * the set's iteration order differs.
     */
    public static final Variable HEIGHT =
            new HeightVariable(
                    "height",
                    Resources.getText("Variables.Height.Title"),
                    Resources.getText("Variables.Height.Description"),
                    ImmutableSet.of(
                            VariableContext.IMAGE,
                            VariableContext.VIDEO,
                            VariableContext.BATCH_IMAGE_TRANSFORM,
                            VariableContext.BATCH_RENAME,
                            VariableContext.EXPORT_MARKERS_AS_STILLS,
                            VariableContext.EXPORT_SELECTION_AS_STILLS,
                            VariableContext.SINGLE,
                            VariableContext.MULTI,
                            VariableContext.TRANSCODING,
                            VariableContext.SUBCLIP_TRANSCODING));

    /**
     * Repeats WIDTH's ten kinds in the same order; each set is a separate literal, so edits must
     * be made in all three.
     */
    public static final Variable DIMENSIONS =
            new DimensionsVariable(
                    "dimensions",
                    Resources.getText("Variables.Dimension.Title"),
                    Resources.getText("Variables.Dimension.Description"),
                    ImmutableSet.of(
                            VariableContext.IMAGE,
                            VariableContext.VIDEO,
                            VariableContext.BATCH_IMAGE_TRANSFORM,
                            VariableContext.BATCH_RENAME,
                            VariableContext.EXPORT_MARKERS_AS_STILLS,
                            VariableContext.EXPORT_SELECTION_AS_STILLS,
                            VariableContext.TRANSCODING,
                            VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE,
                            VariableContext.MULTI));

    /**
     * The token "title" equals TITLE_KEY's value but is written as a literal, so changing either
     * one leaves the other unchanged.
     */
    public static final Variable TITLE_VARIABLE =
            new ItemIndexVariable(
                    "title", Resources.getText("Variables.Title.Title"),
                    Resources.getText("Variables.Title.Description"), ALL_KINDS);

    /**
     * Like TITLE_VARIABLE and the five fields after it, this uses the four-argument form with
     * ALL_KINDS and no definitions set.
     */
    public static final Variable REEL =
            new ItemTotalVariable(
                    "reel", Resources.getText("Variables.Reel.Title"),
                    Resources.getText("Variables.Reel.Description"), ALL_KINDS);

    public static final Variable SCENE =
            new ItemTypeVariable(
                    "scene", Resources.getText("Variables.Scene.Title"),
                    Resources.getText("Variables.Scene.Description"), ALL_KINDS);

    public static final Variable SHOT =
            new ItemStateVariable(
                    "shot", Resources.getText("Variables.Shot.Title"),
                    Resources.getText("Variables.Shot.Description"), ALL_KINDS);

    public static final Variable TAKE =
            new ItemSizeVariable(
                    "take", Resources.getText("Variables.Take.Title"),
                    Resources.getText("Variables.Take.Description"), ALL_KINDS);

    public static final Variable ANGLE =
            new ItemNameVariable(
                    "angle", Resources.getText("Variables.Angle.Title"),
                    Resources.getText("Variables.Angle.Description"), ALL_KINDS);

    public static final Variable CAMERA =
            new ItemPathVariable(
                    "camera", Resources.getText("Variables.Camera.Title"),
                    Resources.getText("Variables.Camera.Description"), ALL_KINDS);

    public static final Variable RATING =
            new ItemSourceNameVariable(
                    "rating", Resources.getText("Variables.Rating.Title"),
                    Resources.getText("Variables.Rating.Description"), ALL_KINDS);

    /**
     * Applies in six kinds, including both VIDEO and AUDIO, and lists transcodingSettings as its
     * only definition.
     */
    public static final Variable PRESET =
            new TranscodingSettingsVariable(
                    "preset",
                    Resources.getText("Variables.TranscodingPreset.Title"),
                    Resources.getText("Variables.TranscodingPreset.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.AUDIO,
                            VariableContext.TRANSCODING, VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE, VariableContext.MULTI),
                    ImmutableSet.of(VariableDefinition.transcodingSettings));

    /**
     * Limited to five kinds; EXPORT_MARKERS_AS_STILLS appears here but not in SUBCLIP_TITLE.
     */
    public static final Variable MARKER_TITLE =
            new MetadataTitleVariable(
                    "markerTitle",
                    Resources.getText("Variables.MarkerTitle.Title"),
                    Resources.getText("Variables.MarkerTitle.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.AUDIO,
                            VariableContext.EXPORT_MARKERS_AS_STILLS,
                            VariableContext.SINGLE, VariableContext.MULTI));

    /**
     * Also five kinds, with SUBCLIP_TRANSCODING in place of MARKER_TITLE's
     * EXPORT_MARKERS_AS_STILLS.
     */
    public static final Variable SUBCLIP_TITLE =
            new TitleVariable(
                    "subclipTitle",
                    Resources.getText("Variables.SubclipTitle.Title"),
                    Resources.getText("Variables.SubclipTitle.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.AUDIO,
                            VariableContext.SUBCLIP_TRANSCODING,
                            VariableContext.SINGLE, VariableContext.MULTI));

    /**
     * Declared between variables, so it is still null while the constructors above it run during
     * class initialization. Only DURATION, TIMECODE and TAGS are built after it is set.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(Variables.class);

    /**
     * Applies in seven kinds, covering audio and video alongside rename, transcoding and the
     * single/multi kinds.
     */
    public static final Variable DURATION =
            new DurationVariable(
                    "duration",
                    Resources.getText("Variables.Duration.Title"),
                    Resources.getText("Variables.Duration.Description"),
                    ImmutableSet.of(
                            VariableContext.VIDEO, VariableContext.AUDIO,
                            VariableContext.BATCH_RENAME, VariableContext.TRANSCODING,
                            VariableContext.SINGLE, VariableContext.MULTI,
                            VariableContext.SUBCLIP_TRANSCODING));

    /**
     * Lists two definitions, useDropFrame and useZeroBasedTimeCode, and applies in every kind.
     */
    public static final Variable TIMECODE =
            new TimecodeVariable(
                    "timecode",
                    Resources.getText("Variables.Timecode.Title"),
                    Resources.getText("Variables.Timecode.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(
                            VariableDefinition.useDropFrame,
                            VariableDefinition.useZeroBasedTimeCode));

    /**
     * Lists tagsSeparator, which is independent of the separator definition used by SEPARATOR.
     */
    public static final Variable TAGS =
            new ListVariable(
                    "tags",
                    Resources.getText("Variables.Tags.Title"),
                    Resources.getText("Variables.Tags.Description"),
                    ALL_KINDS,
                    ImmutableSet.of(VariableDefinition.tagsSeparator));

}
