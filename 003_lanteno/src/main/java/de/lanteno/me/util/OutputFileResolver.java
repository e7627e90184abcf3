/*
 * Builds an output file name from a template and the input item's name, then resolves that file in
 * the given folder to a RegularFile through IndexControl. The placeholders {extension},
 * {basename}, {index} and {segment} are substituted first. The extension is then appended if the
 * name lacks it, and {timecode} is filled last from the timestamp and the frame rate.
 */
package de.lanteno.me.util;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.me.exception.MetaDataExtractionFailedException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OutputFileResolver {

    private static final Logger log = LoggerFactory.getLogger(OutputFileResolver.class);
    private static final Pattern TIMECODE_PATTERN = Pattern.compile("\\{timecode}");

    public static RegularFile resolveOutput(
            @Nonnull IndexControl volumeService,
            @Nonnull File folder,
            @Nonnull FsNode item,
            @Nullable String fileNameTemplate,
            @Nonnull String extension,
            int index,
            @Nullable Supplier<FrameRate> frameRateSupplier,
            @Nullable RationalTime timestamp,
            Integer segment
    ) {
        String source = FileHelper.removeExtension(item.getName());
        String fileName;
        String template;
        // Without a template, the default depends on segment. For example, basename 'clip',
        // extension 'mp4' and segment 3 give 'clip-3.mp4'.
        if (fileNameTemplate != null) {
            template = fileNameTemplate;
        } else if (segment != null) {
            template = "{basename}-{segment}.{extension}";
        } else {
            template = "{basename}.{extension}";
        }
        // quoteReplacement keeps $ and backslashes in the extension or basename literal. {index}
        // is one-based, so index 0 becomes '1', and {segment} becomes empty when segment is null.
        fileName = template
        .replaceAll("\\{extension}", Matcher.quoteReplacement(extension))
        .replaceAll("\\{basename}", Matcher.quoteReplacement(source))
        .replaceAll("\\{index}", String.valueOf(index + 1))
        .replaceAll("\\{segment}", segment != null ? String.valueOf(segment) : "");
        // The check ignores case. A name with no extension, or with a different one, gets '.' plus
        // the extension appended.
        String _extension = FileHelper.getExtension(fileName);
        if (_extension == null || !_extension.equalsIgnoreCase(extension)) {
            fileName += "." + extension;
        }
        Matcher timecodePatternMatchResult = TIMECODE_PATTERN.matcher(fileName);
        // {timecode} is empty unless both the timestamp and the frame-rate supplier are present.
        // The supplier is called only in that case.
        if (timecodePatternMatchResult.find()) {
            String timecodeOrNull = "";
            if (timestamp != null && frameRateSupplier != null) {
                Timecode timecode = Timecode.ofSeconds(frameRateSupplier.get(), timestamp.toSeconds());
                timecodeOrNull = timecode.formatNoSeparators(true);
            }
            fileName = timecodePatternMatchResult.replaceAll(Matcher.quoteReplacement(timecodeOrNull));
        }
        File outputImageFile = new File(folder, fileName);
        try {
            // An I/O error (ResourceException) is rethrown as MetaDataExtractionFailedException, whose cause
            // Exceptions.extractCause later returns as that exception.
            return volumeService.getItemForFile(outputImageFile);
        } catch (ResourceException e) {
            log.error("Could not convert {} to item", outputImageFile, e);
            throw new MetaDataExtractionFailedException("Could not convert " + outputImageFile + " to item", e);
        }
    }
}
