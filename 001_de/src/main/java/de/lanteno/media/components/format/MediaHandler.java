package de.lanteno.media.components.format;

import com.google.common.base.MoreObjects;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.util.List;

/**
 * Erkennt einen bestimmten Medientyp und nimmt ein Walking-Dir mit Hilfe eines 
 * Shotinfos nach Bestandteilen einer Sequenz vor.
 * Es wird eine Struktur aufgebaut, die die Zugehörigkeit von Medienfiles zu den jeweiligen Shot-Paketen darstellt.
 * 
 */
public abstract class MediaHandler {
    
    protected final MediaFormat format;
    protected final Folder root;

    /**
     * Root and format are fixed at construction. The path handlers cast format to FolderFormat or
     * StructureFormat, so it must match the handler type.
     */
    public MediaHandler(Folder root, MediaFormat format) {
        this.root = root;
        this.format = format;
    }
    
    public Folder getRoot() {
        return root;
    }

    public MediaFormat getFormat() {
        return format;
    }
    
    /**
     * FolderContainerSerializer writes this value as the type attribute.
     */
    public String getFormatName() {
        return format.getName();
    }
    
    /**
     * Check if a file belongs to this handler
     * 
     * @param x a file to check for membership
     * @return true if the file fits with this handler
     */
    public abstract boolean matches4(RegularFile x);
    
    /**
     * 
     * @return short string representation
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("root", root).add("type", getFormatName()).toString();
    }
    
    // application logic

    public abstract void parse();
    
    /**
     * Returns the shot holding f with its role, or null when no shot holds it.
     */
    public abstract Pair<EssenceRole, ShotInfo> findShot(RegularFile f);
    
    /**
     * 
     * @return the list of shot info entries
     */
    public abstract List<ShotInfo> getShots();
    
    /**
     * setup shots
     * 
     * @param shots 
     */
    public abstract void setShots(List<ShotInfo> shots);

}
