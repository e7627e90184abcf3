/*
 * Maps a codec profile to the name string ffmpeg uses for it. It covers three profile families:
 * AttributeLevel, ArriProperty and DnxProfile. The name comes from a chain of identity comparisons
 * against known constants, and an unknown type and an unlisted constant each fail with a different
 * exception.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.CodecProfile;
import de.lanteno.media.av.dnx.DnxProfile;
import de.lanteno.media.av.h264.AttributeLevel;
import de.lanteno.media.av.prores.ArriProperty;

public class FfmpegProfiles {

    public static String profileName(CodecProfile profile) {
        // A null profile fails here with NullPointerException, before any type test.
        Preconditions.checkNotNull(profile);

        // Each constant is matched with ==, so only the exact listed instances are found; for
        // example, AttributeLevel.HIGH10 yields "high10".
        if (profile instanceof AttributeLevel) {
            if (profile == AttributeLevel.BASELINE) {
                return "baseline";
            } else if (profile == AttributeLevel.MAIN) {
                return "main";
            } else if (profile == AttributeLevel.EXTENDED) {
                return "extended";
            } else if (profile == AttributeLevel.HIGH) {
                return "high";
            } else if (profile == AttributeLevel.HIGH10) {
                return "high10";
            } else if (profile == AttributeLevel.HIGH422) {
                return "high422";
            } else if (profile == AttributeLevel.HIGH444) {
                return "high444";
            }

        } else if (profile instanceof ArriProperty) {
            // ArriProperty names drop the P prefix: P4444_XQ yields "4444xq" and P4444 yields
            // "4444".
            if (profile == ArriProperty.HQ) {
                return "hq";
            } else if (profile == ArriProperty.STANDARD) {
                return "standard";
            } else if (profile == ArriProperty.LT) {
                return "lt";
            } else if (profile == ArriProperty.PROXY) {
                return "proxy";
            } else if (profile == ArriProperty.P4444) {
                return "4444";
            } else if (profile == ArriProperty.P4444_XQ) {
                return "4444xq";
            }

        } else if (profile instanceof DnxProfile) {
            if (profile == DnxProfile.DNXHD) {
                return "dnxhd";
            } else if (profile == DnxProfile.DNXHR_LB) {
                return "dnxhr_lb";
            } else if (profile == DnxProfile.DNXHR_SQ) {
                return "dnxhr_sq";
            } else if (profile == DnxProfile.DNXHR_HQ) {
                return "dnxhr_hq";
            } else if (profile == DnxProfile.DNXHR_HQX) {
                return "dnxhr_hqx";
            } else if (profile == DnxProfile.DNXHR_444) {
                return "dnxhr_444";
            }

        } else {
            // A profile of any type other than the three families is rejected as an argument
            // error.
            throw new IllegalArgumentException("unknown profile type " + profile.getClass().getName());
        }

        // Reached only when the type is one of the three families but the constant is not in its
        // chain, so this raises IllegalStateException rather than an argument error.
        throw new IllegalStateException("could not find CL string for profile " + profile);
    }

}
