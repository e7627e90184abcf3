package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class WIDE extends ContainerBox {
	
	public static final FourCC TYPE = FourCC.of("wide");

	public WIDE(MovieFile movie) {
		super(movie, TYPE);
	}
}
