/*
 * Helpers over Context: one picks the single primary context out of a set, the other maps a
 * MediaType to the Context of the same name.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MediaType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ContextUtils {

    public static Context primaryContext(Set<Context> contexts) {
        final List<Context> alookup = contexts.stream().filter(Context::isPrimary).collect(
                Collectors.toList());
        // For {TRANSCODING, VIDEO} this yields TRANSCODING; {VIDEO} alone or {BATCH_RENAME,
        // TRANSCODING} throws.
        if(alookup.size() != 1) {
            throw new IllegalArgumentException("Exactly one primary context required");
        }
        return alookup.get(0);
    }

    /**
     * Return the context related to the given media type.
     */
    public static Context contextOf(MediaType mediaCategory) {

        switch(mediaCategory) {
            case VIDEO:
                return Context.VIDEO;
            case AUDIO:
                return Context.AUDIO;
            case IMAGE:
                return Context.IMAGE;
            case TEXT:
                return Context.TEXT;
            case APPLICATION:
                return Context.APPLICATION;
            // Reached for any MediaType constant other than the five listed; a null argument
            // already fails at the switch.
            default:
                throw new IllegalArgumentException("Unknown category " + mediaCategory);
        }
    }
}
