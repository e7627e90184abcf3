package de.lanteno.content;

import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Predicates on files by the media type of their content type.
 */
public final class MediaFilters {

    private MediaFilters() {
    }

    /** Files whose content type is of one of the given media types; a file whose type cannot be read is left out. */
    public static Predicate<RegularFile> ofTypes(MediaType... types) {
        final Set<MediaType> accepted = EnumSet.noneOf(MediaType.class);
        accepted.addAll(Arrays.asList(types));
        return file -> {
            try {
                ContentType2 type = file.getType();
                return type != null && accepted.contains(type.getMediaType());
            } catch (IOException e) {
                return false;
            }
        };
    }
}
