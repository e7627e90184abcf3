/*
 * Holds one shared integer status constant, ERROR_CODE, set to -47.
 */
package de.lanteno.apple.frameworks;

public class StatusCodes {
    
    public static final int ERROR_CODE = -47;

}
