/*
 * Translates an H.264, ProRes or DNxHD profile constant into a short lowercase profile string.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Named2;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.dnxhd.DnxProfile;
import de.lanteno.media.av.prores.ProResProfile;

public class ProfileNames {
   /**
    * Dispatches on the profile's class, then compares by identity with ==, so only the exact
    * constants match, not equal copies. For example, ProResProfile.PRORES_422 yields standard and
    * H264Profile.high10 yields high10. A null argument fails the precondition with
    * NullPointerException, and an unrecognised class throws IllegalArgumentException.
    */
   public static String profileName(Named2 profile) {
      Preconditions.checkNotNull(profile);
      if (profile instanceof H264Profile) {
         if (profile == H264Profile.baseline) {
            return "baseline";
         }
         if (profile == H264Profile.main) {
            return "main";
         }
         if (profile == H264Profile.extended) {
            return "extended";
         }
         if (profile == H264Profile.high) {
            return "high";
         }
         if (profile == H264Profile.high10) {
            return "high10";
         }
         if (profile == H264Profile.high422) {
            return "high422";
         }
         if (profile == H264Profile.high444) {
            return "high444";
         }
      } else if (profile instanceof ProResProfile) {
         if (profile == ProResProfile.PRORES_422_HQ) {
            return "hq";
         }
         if (profile == ProResProfile.PRORES_422) {
            return "standard";
         }
         if (profile == ProResProfile.PRORES_422_LT) {
            return "lt";
         }
         if (profile == ProResProfile.PRORES_422_PROXY) {
            return "proxy";
         }
         if (profile == ProResProfile.PRORES_4444) {
            return "4444";
         }
         if (profile == ProResProfile.PRORES_4444_XQ) {
            return "4444xq";
         }
      } else if (profile instanceof DnxProfile) {
         if (profile == DnxProfile.DNXHD) {
            return "dnxhd";
         }
         if (profile == DnxProfile.DNXHR_LB) {
            return "dnxhr_lb";
         }
         if (profile == DnxProfile.DNXHR_SQ) {
            return "dnxhr_sq";
         }
         if (profile == DnxProfile.DNXHR_HQ) {
            return "dnxhr_hq";
         }
         if (profile == DnxProfile.DNXHR_HQX) {
            return "dnxhr_hqx";
         }
         if (profile == DnxProfile.DNXHR_444) {
            return "dnxhr_444";
         }
      } else {
         throw new IllegalArgumentException("unknown profile type " + profile.getClass().getName());
      }

      // Reached only for a profile of one of the three handled classes whose constant has no
      // branch above.
      throw new IllegalStateException("could not find CL string for profile " + profile);
   }
}
