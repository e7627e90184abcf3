/*
 * Builds one shared CsvRecordMapper that fills a DescriptiveMetaData from a single CSV record,
 * finding each column by its ColumnName label. Seven text columns pass a label and a setter to
 * addColumn3. Three derived columns use a CsvColumn that pairs an extractor over the whole record
 * with a consumer that applies its result. The derived columns build context info from file name,
 * clip directory and modified date, split keywords on commas, and turn any good-take value into a
 * rating. The charset, CSV format and date pattern are kept alongside as public constants.
 */
package de.lanteno.media.components.csv;

import com.google.common.base.Strings;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.cache.csv.CsvColumn;
import de.lanteno.media.components.cache.csv.CsvRecordMapper;

import java.net.MalformedURLException;
import java.net.URL;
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

/**
 * Holds the CSV format constants and the record mapper that fills DescriptiveMetaData from one CSV row.
 * Columns are looked up by their header label from ColumnName.
 */
public class CsvMetadataMapper {

    private static final Logger LOG = LoggerFactory.getLogger(de.lanteno.media.components.csv.CsvMetadataMapper.class);

    public static final String FORMAT_NAME = "csv";

    public static final Charset UTF16_CHARSET = StandardCharsets.UTF_16;

    /**
     * The first row is taken as the header, which is what lets record.isSet and record.get look
     * columns up by label.
     */
    public static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.withFirstRecordAsHeader();

    /**
     * Locale.US keeps English day and month names whatever the default locale is; SimpleDateFormat
     * holds parse state, so every use synchronizes on this instance.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    public static CsvRecordMapper mapper = new CsvRecordMapper()
            .addColumn3(ColumnName.DESCRIPTION.getLabel(), DescriptiveMetaData::setDescription)
            .addColumn3(ColumnName.TAKE.getLabel(), DescriptiveMetaData::setTake)
            .addColumn3(ColumnName.SHOT.getLabel(), DescriptiveMetaData::setShot)
            .addColumn3(ColumnName.SCENE.getLabel(), DescriptiveMetaData::setScene)
            .addColumn3(ColumnName.ANGLE.getLabel(), DescriptiveMetaData::setAngle)
            .addColumn3(ColumnName.REEL_NUMBER.getLabel(), DescriptiveMetaData::setReel)
            .addColumn3(ColumnName.CAMERA_NUMBER.getLabel(), DescriptiveMetaData::setCamera)
            .addColumn2(new CsvColumn<>(record -> {
                // File name and clip directory are both required: a column missing from the header
                // or record, or an empty value, yields null context info with a warning.
                if (!record.isSet(ColumnName.FILE_NAME.getLabel())) {
                    LOG.warn("{} is not mapped, cannot map context info", ColumnName.FILE_NAME.getLabel());
                    return null;
                }
                if (!record.isSet(ColumnName.CLIP_DIRECTORY.getLabel())) {
                    LOG.warn("{} is not mapped, cannot map context info", ColumnName.CLIP_DIRECTORY.getLabel());
                    return null;
                }
                String fileName = record.get(ColumnName.FILE_NAME.getLabel());
                String clipDirectory = record.get(ColumnName.CLIP_DIRECTORY.getLabel());
                if (Strings.isNullOrEmpty(fileName)) {
                    LOG.warn("{} has no column value, cannot map context info", ColumnName.FILE_NAME.getLabel());
                    return null;
                }
                if (Strings.isNullOrEmpty(clipDirectory)) {
                    LOG.warn("{} has no column value, cannot map context info", ColumnName.CLIP_DIRECTORY.getLabel());
                    return null;
                }

                // The modified date is optional; it stays null when the column is absent, empty or
                // unparseable, and context info is still built.
                Date date = null;
                if (record.isSet(ColumnName.DATE_MODIFED.getLabel())) {
                    String dateModified = record.get(ColumnName.DATE_MODIFED.getLabel());
                    if (!Strings.isNullOrEmpty(dateModified)) {
                        try {
                            synchronized (DATE_FORMAT) {
                                date = DATE_FORMAT.parse(dateModified);
                            }
                        }
                        catch (ParseException ex) {
                            LOG.debug("Cannot parse {} column value {}", ColumnName.DATE_MODIFED.getLabel(), dateModified, ex);
                        }
                    }
                }
                try {
                    // Path.of joins directory and file name with the platform separator, and toUri
                    // makes the result absolute, so a relative clip directory resolves against the
                    // working directory.
                    URL url = Path.of(clipDirectory, fileName).toUri().toURL();
                    return new ContextInfo(url, date, 0l);
                }
                catch (MalformedURLException ex) {
                    LOG.debug("Cannot build context info url. fileName={}, clipDirectory={}", fileName, clipDirectory, ex);
                    return null;
                }
            }, DescriptiveMetaData::setContextInfo))
            .addColumn2(new CsvColumn<>(record -> {
                String column = ColumnName.KEYWORDS.getLabel();
                String keywords = record.isSet(column) ? record.get(column) : null;
                // The regex removes spaces around commas only: "dog , cat,bird" gives dog, cat and
                // bird, while leading or trailing spaces of the whole cell stay; an empty or
                // missing cell gives an empty array, so nothing is added.
                return Strings.isNullOrEmpty(keywords) ? new String[0] : keywords.split("\\s*,\\s*");
            }, (metadata, values) -> {
                Arrays.stream(values).map(MediaItemId::new).forEach(metadata::addAll);
            }))
            .addColumn2(new CsvColumn<>(record -> {
                String column = ColumnName.GOOD_TAKE.getLabel();
                return record.isSet(column) ? record.get(column) : null;
            }, (metadata, value) -> {
                // Any non-empty text, whatever it says, sets five stars; an empty or missing cell
                // leaves the rating as it was.
                if (!Strings.isNullOrEmpty(value)) {
                    metadata.setRating(Rating.FIVE_STARS);
                }
            }));

}
