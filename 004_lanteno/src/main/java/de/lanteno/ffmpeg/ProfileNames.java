/*
 * Maps H.264, ProRes and DNxHD profile constants to the profile strings ffmpeg expects, and
 * rejects null, unmapped constants and other profile types.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.CodecProfile;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.prores.ProResProfile;

public class ProfileNames {
    /**
     * convert the interface CodecProfile implementation to
     * the command line string needed by ffmpeg.
     */
    public static String getProfileName(final CodecProfile profile) {
        // A null profile fails here with a NullPointerException.
        Preconditions.checkNotNull(profile);
        // Holds the result for all three profile families, not only H.264.
        String h264Profile;
        // Constants are matched by identity, so only the profile instances themselves map; for
        // example, H264Profile.HIGH10 gives "high10". A known type whose constant has no branch
        // throws IllegalStateException.
        if (profile instanceof H264Profile) {
            if (profile == H264Profile.BASELINE) {
                h264Profile = "baseline";
            } else if (profile == H264Profile.MAIN) {
                h264Profile = "main";
            } else if (profile == H264Profile.EXTENDED) {
                h264Profile = "extended";
            } else if (profile == H264Profile.HIGH) {
                h264Profile = "high";
            } else if (profile == H264Profile.HIGH10) {
                h264Profile = "high10";
            } else if (profile == H264Profile.HIGH422) {
                h264Profile = "high422";
            } else if (profile == H264Profile.HIGH444) {
                h264Profile = "high444";
            } else {
                // Reached by any H264Profile constant other than the seven listed above.
                throw new IllegalStateException("could not find CL string for profile " + profile);
            }
        } else if (profile instanceof ProResProfile) {
            if (profile == ProResProfile.HQ) {
                h264Profile = "hq";
            } else if (profile == ProResProfile.STANDARD) {
                h264Profile = "standard";
            } else if (profile == ProResProfile.LT) {
                h264Profile = "lt";
            } else if (profile == ProResProfile.PROXY) {
                h264Profile = "proxy";
            } else if (profile == ProResProfile.PRORES_4444) {
                // Numeric ProRes names come back as digit strings; for example, PRORES_4444_XQ
                // gives "4444xq".
                h264Profile = "4444";
            } else if (profile == ProResProfile.PRORES_4444_XQ) {
                h264Profile = "4444xq";
            } else {
                throw new IllegalStateException("could not find CL string for profile " + profile);
            }
        } else if (profile instanceof de.lanteno.media.av.dnxhd.DnxhdProfile) {
            // DNxHD profiles keep their dnxhd or dnxhr_ prefix in the returned string.
            if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHD) {
                h264Profile = "dnxhd";
            } else if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHR_LB) {
                h264Profile = "dnxhr_lb";
            } else if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHR_SQ) {
                h264Profile = "dnxhr_sq";
            } else if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHR_HQ) {
                h264Profile = "dnxhr_hq";
            } else if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHR_HQX) {
                h264Profile = "dnxhr_hqx";
            } else if (profile == de.lanteno.media.av.dnxhd.DnxhdProfile.DNXHR_444) {
                h264Profile = "dnxhr_444";
            } else {
                throw new IllegalStateException("could not find CL string for profile " + profile);
            }
        } else {
            // A profile of any other CodecProfile type is an argument error, unlike an unmapped
            // constant of a known type.
            throw new IllegalArgumentException("unknown profile type " + profile.getClass().getName());
        }
        return h264Profile;
    }
}
