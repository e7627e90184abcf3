/*
 * Maps a native log level number to one of nine SLF4J markers named after the FFmpeg level
 * constants, so output from the native library can be tagged and filtered by severity.
 */
package de.lanteno.ffmpeg.jni.avutil;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogMarkers {

	public static final Marker quiet = MarkerFactory.getMarker("AV_LOG_QUIET"); 
	public static final Marker panic = MarkerFactory.getMarker("AV_LOG_PANIC"); 
	public static final Marker fatal = MarkerFactory.getMarker("AV_LOG_FATAL"); 
	public static final Marker error = MarkerFactory.getMarker("AV_LOG_ERROR");
	public static final Marker warning = MarkerFactory.getMarker("AV_LOG_WARNING"); 
	public static final Marker info = MarkerFactory.getMarker("AV_LOG_INFO"); 
	public static final Marker verbose = MarkerFactory.getMarker("AV_LOG_VERBOSE"); 
	public static final Marker debug = MarkerFactory.getMarker("AV_LOG_DEBUG");
	public static final Marker trace = MarkerFactory.getMarker("AV_LOG_TRACE");
	
	/**
	 * Thresholds are tested from the most verbose downward, so the first one the level reaches
	 * decides: a level between the error and warning thresholds gets error, and anything below the
	 * panic threshold falls through to quiet.
	 */
	public static Marker markerForLevel(int level) {
		if(level >= AVUtilLib.logTrace) {
			return trace;
		}
		if(level >= AVUtilLib.logDebug) {
			return LogMarkers.debug;
		}
		if(level >= AVUtilLib.logVerbose) {
			return verbose;
		}
		if(level >= AVUtilLib.logInfo) {
			return info;
		}
		if(level >= AVUtilLib.logWarning) {
			return warning;
		}
		if(level >= AVUtilLib.logError) {
			return error;
		}
		if(level >= AVUtilLib.logFatal) {
			return fatal;
		}
		if(level >= AVUtilLib.logPanic) {
			return panic;
		}
		return quiet;
	}
}
