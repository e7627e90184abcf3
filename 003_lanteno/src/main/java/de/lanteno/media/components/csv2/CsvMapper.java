/*
 * Maps rows of a CSV export whose first line is a header onto DescriptiveMetaData fields. Each
 * CsvColumn holds the header text used to look up a cell. MAPPER chains plain cell-to-setter
 * mappings with three computed ones: a context info built from file name, clip directory and an
 * optional modification time; keyword ids split from one comma-separated cell; and a rating taken
 * from the good-take cell. When a computed mapping lacks its input, it logs and yields null or an
 * empty array instead of failing.
 */
package de.lanteno.media.components.csv2;

import com.google.common.base.Strings;

import de.lanteno.media.components.csv.ColumnMapping;
import de.lanteno.media.components.csv.CsvRecordMapper;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsvMapper.class);
    public static final String FORMAT_NAME = "csv";
    public static final Charset ENCODING = StandardCharsets.UTF_16;
    /**
     * The first row is read as the header, which is what lets each record be queried by the
     * CsvColumn labels below.
     */
    public static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.withFirstRecordAsHeader();

    /**
     * Expects English weekday and month names, the day, a 24-hour time and a four-digit year.
     * SimpleDateFormat keeps mutable parse state, so the parse below locks on this shared
     * instance.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    /**
     * Header label of each column the mapper reads. FILE_NAME, CLIP_DIRECTORY, DATE_MODIFED,
     * KEYWORDS and GOOD_TAKE have no plain setter and feed only the computed mappings.
     */
    public enum CsvColumn {

        FILE_NAME("File Name"),
        CLIP_DIRECTORY("Clip Directory"),
        DATE_MODIFED("Date Modified"),

        KEYWORDS("Keywords"),

        DESCRIPTION("Description"),
        SHOT("Shot"),
        TAKE("Take"),
        SCENE("Scene"),
        ANGLE("Angle"),
        REEL_NUMBER("Reel Number"),
        CAMERA_NUMBER("Camera #"),

        GOOD_TAKE("Good Take");

        private final String label;

        CsvColumn(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each withMapping call returns the mapper, so the whole table is built in one expression.
     * Entries given a label bind that column to the named setter, while ColumnMapping entries
     * compute a value from the whole record and pass it to their consumer.
     */
    public static CsvRecordMapper MAPPER = new CsvRecordMapper()

            .withMapping(CsvColumn.DESCRIPTION.getLabel(), DescriptiveMetaData::setDescription)
            .withMapping(CsvColumn.TAKE.getLabel(), DescriptiveMetaData::setTake)
            .withMapping(CsvColumn.SHOT.getLabel(), DescriptiveMetaData::setShot)
            .withMapping(CsvColumn.SCENE.getLabel(), DescriptiveMetaData::setScene)
            .withMapping(CsvColumn.ANGLE.getLabel(), DescriptiveMetaData::setAngle)
            .withMapping(CsvColumn.REEL_NUMBER.getLabel(), DescriptiveMetaData::setReel)
            .withMapping(CsvColumn.CAMERA_NUMBER.getLabel(), DescriptiveMetaData::setCamera)

            .withMapping(new ColumnMapping<>(record -> {
                // isSet is false when the header lacks the column or the row is too short, and get
                // throws for an unmapped name. Both required columns are therefore checked before
                // reading them.
                if (!record.isSet(CsvColumn.FILE_NAME.getLabel())) {
                    LOGGER.warn("{} is not mapped, cannot map context info", CsvColumn.FILE_NAME.getLabel());
                    return null;
                }
                if (!record.isSet(CsvColumn.CLIP_DIRECTORY.getLabel())) {
                    LOGGER.warn("{} is not mapped, cannot map context info", CsvColumn.CLIP_DIRECTORY.getLabel());
                    return null;
                }

                var fileName = record.get(CsvColumn.FILE_NAME.getLabel());
                var clipDirectory = record.get(CsvColumn.CLIP_DIRECTORY.getLabel());
                // A cell that is present but empty also aborts, since no path can be built from
                // it.
                if (Strings.isNullOrEmpty(fileName)) {
                    LOGGER.warn("{} has no column value, cannot map context info", CsvColumn.FILE_NAME.getLabel());
                    return null;
                }
                if (Strings.isNullOrEmpty(clipDirectory)) {
                    LOGGER.warn("{} has no column value, cannot map context info", CsvColumn.CLIP_DIRECTORY.getLabel());
                    return null;
                }

                // The date stays null when the column is absent, empty or unparsable.
                Date date = null;
                if (record.isSet(CsvColumn.DATE_MODIFED.getLabel())) {
                    var dateModified = record.get(CsvColumn.DATE_MODIFED.getLabel());
                    if (!Strings.isNullOrEmpty(dateModified)) {
                        try {
                            synchronized (DATE_FORMAT) {
                                date = DATE_FORMAT.parse(dateModified);
                            }
                        } catch (ParseException e) {
                            // The parse error is only logged at debug level, so a bad timestamp
                            // still yields a context info, just with a null date.
                            LOGGER.debug("Cannot parse {} column value {}", CsvColumn.DATE_MODIFED.getLabel(), dateModified, e);
                        }
                    }
                }

                try {
                    // Example: clip directory /media/clips and file name A001.mov give the file
                    // URL of /media/clips/A001.mov. toUri resolves a relative directory against
                    // the working directory.
                    var url = Path.of(clipDirectory, fileName)
                            .toUri()
                            .toURL();
                    return new DescriptiveMetaData.ContextInfo(url, date, 0L);
                } catch (MalformedURLException e) {
                    LOGGER.debug("Cannot build context info url. fileName={}, clipDirectory={}", fileName, clipDirectory, e);
                    return null;
                }
            }, DescriptiveMetaData::setContextInfo))

            .withMapping(new ColumnMapping<>(record -> {
                // A missing column and an empty cell both end in an empty array, so no keyword ids
                // are added.
                var column = CsvColumn.KEYWORDS.getLabel();
                var value = (record.isSet(column)) ?
                        record.get(column) :
                        null;
                // The pattern also swallows spaces around each comma: "rain , night,city" yields
                // rain, night and city. Spaces before the first word or after the last one are
                // kept.
                return (Strings.isNullOrEmpty(value)) ?
                        new String[0] :
                        value.split("\\s*,\\s*");
            }, (metaData, val) -> {
                // Each keyword becomes its own MediaItemId.
                Arrays.stream(val)
                        .map(MediaItemId::new)
                        .forEach(metaData::addAll);
            }))

            .withMapping(new ColumnMapping<>(record -> {
                // Yields the raw cell text, or null when the column is not set.
                var column = CsvColumn.GOOD_TAKE.getLabel();
                return (record.isSet(column)) ?
                        record.get(column) :
                        null;
            }, (metaData, val) -> {
                // Any non-empty text, whatever it says, sets five stars. An empty or missing cell
                // leaves the rating as it was.
                if (!Strings.isNullOrEmpty(val)) {
                    metaData.setRating(Rating.FIVE_STARS);
                }
            }));
}
