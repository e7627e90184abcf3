package de.lanteno.media.isom;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.TRAK;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of {@link BoxPredicate} factories for various applications.
 */
public class BoxMatchers {

    private static final String PATH_SEPARATOR = "/";

    /**
     * Matches boxes against a specific path. A path consists of type codes
     * separated by slashes, e.g. '/moov/trak/mdia' or simply 'mdia/sdtp'. The
     * path may also be split across several strings. The following path
     * definitions are thus equivalent:
     * 
     * <pre>
     * '/moov/trak/sdtp'
     * 'moov/trak/sdtp'
     * '/moov/', 'trak/sdtp'
     * '/moov', '/trak', 'sdtp'
     * 'moov', 'trak', 'sdtp'
     * </pre>
     * 
     * @param path
     *            a path definition
     * @return a predicate that matches boxes whose own and ancestor types end
     *         with the specified path
     */
    public static BoxPredicate pathMatcher(String... path) {
        // Rejects an empty array; each element is also checked below.
        EmptyChecks.requireNonEmpty(path);
        List<FourCC> types = new ArrayList<>();
        for (int pathIndex = 0; pathIndex < path.length; pathIndex++) {
            String element = path[pathIndex];
            EmptyChecks.requireNonEmptyWithMessage(element,
                    "empty or null type not allowed");
            // Elements of up to 4 characters go to fromString whole without splitting. Longer ones
            // are split on slashes, and the empty parts from leading or doubled slashes are
            // dropped.
            if (element.length() > 4) {
                for (String part : element.split(PATH_SEPARATOR)) {
                    Preconditions.checkNotNull(element,
                            "null path segment not allowed");
                    if (part.length() > 0) {
                        types.add(FourCC.fromString(part));
                    }
                }
            }
            else {
                types.add(FourCC.fromString(element));
            }
        }
        // The collected types are matched from the last one backwards.
        return typeSequenceMatcher(types.toArray(new FourCC[types.size()]));
    }

    private static BoxPredicate typeSequenceMatcher(FourCC... types) {
        EmptyChecks.requireNonEmpty(types);
        return new BoxPredicate() {
            public boolean matches(Box2 box) {
                // Compares the box's own type with the last path type, then moves to its parent
                // for each earlier type. So 'trak/mdia' matches an mdia directly under a trak at
                // any depth.
                for (int i = types.length - 1; i >= 0; box = box.getParent(), i--) {
                    if (!types[i].equals(box.getType())) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean apply(Box2 input) {
                return matches(input);
            }
        };
    }

    /**
     * Matches trak boxes whose first hdlr in find order has the given handler type code.
     */
    public static BoxPredicate trackHandlerMatcher(final int handlerType) {
        return new BoxPredicate() {
            public boolean matches(Box2 box) {
                if (!TRAK.TYPE.equals(box.getType())) {
                    return false;
                }
                // A one-element path matches an hdlr at any depth below the track, not only as a
                // direct child.
                HDLR hdlr = box.findFirst(pathMatcher("hdlr"));
                if (hdlr != null && hdlr.getHandlerType() == handlerType) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean apply(Box2 input) {
                return matches(input);
            }
        };
    }
}
