package de.lanteno.media.components.export.excel;

/**
 * Columns in display order; wide ones grow the row height instead of being auto-sized.
 */
enum ExportColumn {
		THUMBNAIL,
		TITLE,
		FILE,
		DESCRIPTION,
		FRAME_RATE,
		FORMAT,
		TIMECODE,
		DURATION,
		RATING, 
		TAGS;
		
		public boolean isWide() {
			return equals(THUMBNAIL) || equals(DESCRIPTION) || equals(TAGS);
		}
	};
