/*
 * Maps H.264 and ProRes profile constants to the short profile strings that ffmpeg options take,
 * comparing by identity rather than equals.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.av.bitrate.DnxhdProfile;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.prores.ProResProfile;

/**
 * Converts {@link de.lanteno.media.codec.NamedEntity} profiles into ffmpeg profile option strings.
 */
public class ProfileNames {

    public static String toProfileString(final NamedEntity profile) {
        // A null profile throws NullPointerException here, before any type check runs.
        Preconditions.checkNotNull(profile);
        if (profile instanceof H264Profile) {
            if (profile == H264Profile.BASELINE) {
                return "baseline";
            } else if (profile == H264Profile.MAIN) {
                return "main";
            } else if (profile == H264Profile.EXTENDED) {
                return "extended";
            } else if (profile == H264Profile.HIGH) {
                return "high";
            } else if (profile == H264Profile.HIGH10) {
                return "high10";
            } else if (profile == H264Profile.HIGH422) {
                return "high422";
            } else if (profile == H264Profile.HIGH444) {
                return "high444";
            }
        } else if (profile instanceof ProResProfile) {
            // For example, ProResProfile.LT returns lt and ProResProfile.STANDARD returns std.
            if (profile == ProResProfile.HQ) {
                return "hq";
            } else if (profile == ProResProfile.STANDARD) {
                return "std";
            } else if (profile == ProResProfile.LT) {
                return "lt";
            } else if (profile == ProResProfile.PROXY) {
                return "proxy";
            }
        } else if (profile instanceof DnxhdProfile) {
            // DNxHD profiles get no string at all: callers receive null and must handle that case.
            return null;
        } else {
            // Any other NamedEntity type is rejected here, before any per-constant comparison.
            throw new IllegalArgumentException("unknown profile type " + profile.getClass().getName());
        }
        // Reached only when the profile is an H264Profile or ProResProfile instance that matches
        // none of the constants listed above.
        throw new IllegalStateException("could not find CL string for profile " + profile );
    }
}
