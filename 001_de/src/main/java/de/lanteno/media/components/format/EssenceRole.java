package de.lanteno.media.components.format;

/**
 * An enum describing the role of an entry within a shot.
 * 
 */
public enum EssenceRole {

    /**
     * The first essence of a shot.
     */
    PRIMARY_ESSENCE,
    /**
     * Any further essence of a shot.
     */
    SECONDARY_ESSENCE,
    /**
     * ShotInfoHandler.findShot only ever returns PRIMARY_ESSENCE or SECONDARY_ESSENCE.
     */
    PROXY,
    PROXY_SECONDARY,
    THUMBNAIL
    
}
