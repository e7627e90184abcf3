/*
 * Defines named DNxHD profiles, each with a pixel format and a base bitrate, and resolves the
 * bitrate for a given frame rate, scan type and resolution. getBitrate first looks for a table row
 * for the profile and falls back to scaling the base bitrate when no row matches. The static
 * initializer creates all table rows and profiles, so both lists are filled once the class is
 * initialized.
 */
package de.lanteno.media.av.bitrate;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnxhdProfile extends NamedEntity
{
    private Logger logger = LoggerFactory.getLogger(DnxhdProfile.class);
    /**
     * Declared before the static block, so the list already exists when the BitrateEntry
     * constructors there add to it.
     */
    static final List<BitrateEntry> entries = new ArrayList<BitrateEntry>();

    /**
     * Each constructed profile adds itself here.
     */
    private static final List<DnxhdProfile> profiles = new ArrayList<DnxhdProfile>();
    private final PixelFormat pixelFormat;
    protected final long baseBitrate;

    public static final DnxhdProfile DNXHD_36;
    public static final DnxhdProfile DNXHD_100;
    public static final DnxhdProfile DNXHD_145;
    public static final DnxhdProfile DNXHD_220;
    public static final DnxhdProfile DNXHD_220X;

    static
    {
        // Rows are searched first to last, so an earlier row wins when several match.
        new BitrateEntry( 220, Resolution.FHD, FrameRate.FPS_59_94, false, 440);
        new BitrateEntry( 220, Resolution.FHD, FrameRate.FPS_29_97, false, 220);
        new BitrateEntry( 220, Resolution.FHD, FrameRate.FPS_29_97,  true, 220);
        new BitrateEntry( 145, Resolution.FHD, FrameRate.FPS_29_97,  true, 145);
        new BitrateEntry( 100, Resolution.FHD, FrameRate.FPS_29_97,  true, 100);
        new BitrateEntry(  36, Resolution.FHD, FrameRate.FPS_29_97,  true,  45);
        new BitrateEntry( 220, Resolution.FHD, FrameRate.FPS_25,  true, 184);
        new BitrateEntry( 145, Resolution.FHD, FrameRate.FPS_25,  true, 120);

        DNXHD_36 = new DnxhdProfile("DNxHD 36", PixelFormat.YUV422P, 36000000L);
        DNXHD_100 = new DnxhdProfile("DNxHD 100", PixelFormat.YUV422P, 100000000L);
        DNXHD_145 = new DnxhdProfile("DNxHD 145", PixelFormat.YUV422P, 145000000L);
        DNXHD_220 = new DnxhdProfile("DNxHD 220", PixelFormat.YUV422P, 220000000L);
        DNXHD_220X = new DnxhdProfile("DNxHD 220x", PixelFormat.YUV422P10LE, 220000000L);
    }

    private DnxhdProfile(String name, PixelFormat pixelFormat, long baseBitrate)
    {
        super(name);
        this.pixelFormat = pixelFormat;
        this.baseBitrate = baseBitrate;
        this.profiles.add(this);
    }

    public PixelFormat getPixelFormat()
    {
        return pixelFormat;
    }

    // scales the base bitrate relative to the reference frame rate and the full HD resolution
    long computeBitrate(FrameRate frameRate, ScanType scanTyp, Resolution res){
        // The result is halved for any scan type other than progressive. For example, DNXHD_100 at
        // 29.97 interlaced FHD computes 100000000 * 1 * 0.5 * 1 = 50000000.
        return (long) (baseBitrate * frameRate.doubleValue() / FrameRate.FPS_29_97.doubleValue() * (scanTyp == ScanType.PROGRESSIVE ? 1.0 : 0.5) *
                        res.getPixelCount() / Resolution.FHD.getPixelCount());
    }

    public long getBitrate(FrameRate frameRate, ScanType scanType, Resolution resolution){
        for (BitrateEntry entry : entries)
        {
            // A row matches when its Mbps value times one million equals the profile's base
            // bitrate, its reduced frame rate and resolution are equal, and the scan fits: a
            // progressive request accepts any row, while any other scan type accepts only rows
            // flagged progressive.
            if (baseBitrate == entry.profileMbps * 1000000 &&
                entry.frameRate.reduce().equals(frameRate.reduce()) && (scanType == ScanType.PROGRESSIVE || entry.progressive) &&
                resolution.equals(entry.timebase))
            {
                logger.debug("found matching {}", entry);
                // Table values are in Mbps and are returned in bits per second; for example, the
                // 25 fps progressive FHD row of DNxHD 220 gives 184000000.
                return entry.bitrateMbps * 1000000;
            }
        }
        // No row matched, so the rate is derived from the base bitrate.
        long guessed = computeBitrate(frameRate, scanType, resolution);
        logger.debug("computed bitrate as {}", guessed);
        return guessed;
    }

    @Override
    public String toString(){
        return getName();
    }
}
