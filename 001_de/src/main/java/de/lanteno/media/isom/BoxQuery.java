package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for finding Boxes.
 */
public class BoxQuery {

    private static final String SEPARATOR = "/";

    /**
     * Finds all Boxes that follow the specified path.
     * @param path a sequence of Box types separated by {@value #SEPARATOR}
     */
    public static Query pathOf(String... path) {
        Checks.checkNotEmpty(path);
        List<FourCC> parts = new ArrayList<>();
        for (int i = 0; i < path.length; i++) {
            String p = path[i];
            Checks.checkNotEmpty(p, "empty or null type not allowed");
            if (p.length() > 4) {
                // assume separator syntax
                for (String s : p.split(SEPARATOR)) {
                    Preconditions.checkNotNull(p, "null path segment not allowed");
                    if (s.length() > 0) {
                        parts.add(FourCC.fromString(s));
                    }
                }
            } else {
                parts.add(FourCC.fromString(p));
            }
        }
        return pathOf(parts.toArray(new FourCC[parts.size()]));
    }

    /**
     * Finds all Boxes that follow the specified path.
     */
    private static Query pathOf(FourCC... path) {
        Checks.checkNotEmpty(path);
        return new PathQuery(path);
    }

    /**
     * Finds all trak boxes containing the specified handler type.
     */
    public static Query trackHandler(int handlerType) {
        return new TrackHandlerQuery(handlerType);
    }

}
