/*
 * Classifies a list of files by content type into flags that the sheet exporter uses to switch
 * columns off. Video, audio and image set hasDefault, hasSubclip and hasOther. The all-flags start
 * true and each branch clears some of them, so an empty list leaves every all-flag true.
 */
package de.lanteno.media.components.export.excel;

import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentFlags {
	private boolean hasDefault = false;
    private boolean hasSubclip = false;
    private boolean hasOther = false;

    private boolean allUnknown = true;
    private boolean allDefault = true;
    private boolean allEmpty = true;
    
    private Logger logger = LoggerFactory.getLogger(getClass());

	public ContentFlags(List<RegularFile> items) {
		for(RegularFile s : items) {
			
			// Once all three has-flags are set, every all-flag is already false, so later items
			// cannot change any result.
			if(hasDefault && hasSubclip && hasOther) {
				break;
			}
			
			try {
				if (s.getContentType().isVideo()) {
					hasDefault = true;
					allDefault = false;
					allEmpty = false;
				} else if(s.getContentType().isAudio()) {
					hasSubclip = true;
					allUnknown = false;
					allEmpty = false;
				}  else if(s.getContentType().isImage()) {
					hasOther = true;
					allUnknown = false;
					allDefault = false;
				} else {
					allUnknown = false;
					allDefault = false;
					allEmpty = false;
				}
			} catch (IOException e) {
				logger.warn("Unable to retrieve content type {}", s);
				allUnknown = false;
				allDefault = false;
				allEmpty = false;
			}
		}
	}

	public boolean getAllUnknown() {
		return allUnknown;
	}
	
	public boolean getAllDefault() {
		return allDefault;
	}
	
	public boolean getAllEmpty() {
		return allEmpty;
	}
	
	public boolean getHasDefault() {
		return hasDefault;
	}

	public boolean getHasSubclip() {
		return hasSubclip;
	}

	public boolean getHasOther() {
		return hasOther;
	}
}
