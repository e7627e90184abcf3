/*
 * Prints Java enum constant text for the video format names listed in a bundled text resource.
 * main reads each line and splits it with one regex into size, scan letter, rate digits and an
 * optional underscore suffix. Three lookup tables map the parts to constant names, and the results
 * are joined into one block for copying into source. Lines that fail the regex, and parts without
 * a table entry, are logged and emit "null" or a fallback expression.
 */
package de.lanteno.apple.fcpx;

import com.google.common.base.Joiner;
import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpxVideoFormatGenerator {
	
	public static void main(String[] args) throws IOException {
		Logger logger = LoggerFactory.getLogger(FcpxVideoFormatGenerator.class);
		// Read from the class path as UTF-8, one format name per list entry.
		List<String> formatStrings = Resources.readLines(FcpxVideoFormatGenerator.class.getClassLoader().getResource("de/lanteno/apple/fcpx/fcpx-video-formats.txt"),
				Charset.forName("UTF-8"));
		
		// For example, FFVideoFormat1080i5994 gives group 1 "1080", group 2 absent, group 3 "i",
		// group 4 "5994" and group 5 absent.
		final String regexString = "FFVideoFormat(\\d*)(x\\d*)?(.)(\\d*)(_.*)?";
		Pattern regex = Pattern.compile(regexString);
		
		List<String> constants = new ArrayList<String>();
		// Keys are either width x height or a bare height, matching the two forms that groups 1
		// and 2 can take.
		Map<String, String> dimensionConstants = new HashMap<String, String>();
		
		// true resolution
		dimensionConstants.put("4096x2160", "CINEMA_4K");
		dimensionConstants.put("3840x2160", "UHTDV_4K");
		dimensionConstants.put("2048x1080", "HD_2K");
		dimensionConstants.put("1080", "HD_1080");
		dimensionConstants.put("1440x1080", "HD_1080_ANAMORPHIC");
		dimensionConstants.put("720", "HD_720");
		dimensionConstants.put("720x576", "Resolution.PAL");
		dimensionConstants.put("768x576", "PAL_4_3");
		dimensionConstants.put("1024x576", "PAL_16_9");
		dimensionConstants.put("720x480", "NTSC");
		dimensionConstants.put("640x480", "NTSC_4_3");
		
		// Keys are the rate digits exactly as they appear after the scan letter.
		Map<String, String> frameRateConstantsProgressive = new HashMap<String, String>();
		frameRateConstantsProgressive.put("24", "FILM");
		frameRateConstantsProgressive.put("25", "PAL");
		frameRateConstantsProgressive.put("30", "FPS30");
		frameRateConstantsProgressive.put("48", "FILM_HFR");
		frameRateConstantsProgressive.put("50", "FPS50");
		frameRateConstantsProgressive.put("60", "FPS60");
		frameRateConstantsProgressive.put("2398", "NTSC_FILM");
		frameRateConstantsProgressive.put("2997", "NTSC_TV");
		frameRateConstantsProgressive.put("5994", "NTSC_TV_FPS60");
		
		Map<String, String> frameRateConstantsInterlaced = new HashMap<String, String>();
		frameRateConstantsInterlaced.put("50", "PAL");
		frameRateConstantsInterlaced.put("60", "FPS30");
		frameRateConstantsInterlaced.put("5994", "NTSC_TV");
		
		for (String fcpxVideoFormatString : formatStrings) {
			Matcher matcher = regex.matcher(fcpxVideoFormatString);
			if (matcher.matches()) {
				List<String> arguments = new ArrayList<String>();
				// These are source text, not Java values: "null" is printed literally when no
				// constant is found.
				String resolutionConstant = "null";
				String frameRateConstant = "null";
				String pixelAspectRatioConstant = "-";
				String audioLayoutConstant = "A1_1";
				
				// resolution
				if (matcher.group(1) != null && matcher.group(2) != null) {
					String directDimensionConstant = matcher.group(1) + matcher.group(2);
					resolutionConstant = dimensionConstants.getOrDefault(directDimensionConstant,
							"Resolution.valueOf(\"" + directDimensionConstant + "\")");
				} else if (matcher.group(1) != null) {
					String directDimensionConstant = matcher.group(1);
					if (dimensionConstants.containsKey(directDimensionConstant)) {
						resolutionConstant = dimensionConstants.get(directDimensionConstant);
					} else {
						logger.warn("Could not parse dimension: {}", fcpxVideoFormatString);
					}
				} else {
					logger.warn("Could not parse dimension: {}", fcpxVideoFormatString);
				}
				if (matcher.group(4) != null) {
					frameRateConstant = frameRateConstantsProgressive
							.getOrDefault(matcher.group(4), "null");
				} else {
					logger.warn("Could not parse frame rate: {}", fcpxVideoFormatString);
				}
				boolean progressive = false;
				// Only "p" counts as progressive. Any other letter switches to the interlaced
				// table and overrides the progressive lookup, so 1080i5994 ends with NTSC_TV.
				if (matcher.group(3) != null) {
					progressive = matcher.group(3).contentEquals("p");
					if (!progressive && matcher.group(4) != null) {
						// for interlaced formats the number is the field rate,
						// so the frame rate is half of it
						frameRateConstant = frameRateConstantsInterlaced.getOrDefault(
								matcher.group(4), "null");
					}
				} else {
					logger.warn("Could not parse interlacing method: {}", fcpxVideoFormatString);
				}
				
				if (matcher.group(5) != null) {
					// pixel aspect ratio suffix, not part of the output
					pixelAspectRatioConstant = matcher.group(5).substring(1);
				}
				
				// Arguments run in this order: format name, resolution, frame rate, progressive
				// flag, audio layout. The traced example prints
				// FFVIDEOFORMAT1080I5994("FFVideoFormat1080i5994", HD_1080, NTSC_TV, false, A1_1).
				arguments.add("\"" + fcpxVideoFormatString + "\"");
				arguments.add(resolutionConstant);
				arguments.add(frameRateConstant);
				arguments.add(String.valueOf(progressive));
				arguments.add(audioLayoutConstant);
				
				String formatConstantName = fcpxVideoFormatString.toUpperCase();
				String formatConstant = formatConstantName + "(" + Joiner.on(", ").join(arguments) + ")";
				constants.add(formatConstant);
			} else {
				logger.warn("Could not parse video format string: {}", fcpxVideoFormatString);
			}
		}
		
		System.out.println("------ copy below ------");
		// Constants are separated by a comma and newline and end with a semicolon, as an enum body
		// expects.
		String enumBlock = Joiner.on(",\n").join(constants) + ";";
		System.out.println(enumBlock);
		
	}
	
}
