/*
 * File type box holding a major brand, a minor version and a list of compatible brands, each a
 * four-character code packed into an int. applyHeader derives the brand count from the box size,
 * writeContent writes the fields in the same order, and getDescription turns the brands into a
 * ContainerFormat with the compatible brands joined by spaces. Setting the brand list is what
 * grows the size.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * File Type Box.
 */
public class FTYP extends Box {
	public static final BoxType TYPE = BoxType.fromString("ftyp");

	private int majorBrand;
	private int minorVersion;
	private int[] compatibleBrands;

	public FTYP(IsomFile repository) {
		super(repository, TYPE);
		// 8 bytes cover major brand and minor version; brands add to the size only through
		// setCompatibleBrands.
		setSize(headerSize() + 8);
	}

	@MethodMarker
	@Width3(intSize = 32)
	public int getMajorBrand() {
		return majorBrand;
	}

	public void setMajorBrand(int majorBrand) {
		this.majorBrand = majorBrand;
	}

	@MethodMarker
	@Width3(intSize = 32)
	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	@MethodMarker
	@Width3(intSize = 32)
	public int[] getCompatibleBrands() {
		return compatibleBrands;
	}

	/**
	 * Brands as four character codes.
	 * @param compatibleBrands list of four character integers
	 */
	public void setCompatibleBrands(int[] compatibleBrands) {
		this.compatibleBrands = compatibleBrands;
		// Each brand adds 4 bytes, e.g. three brands give header plus 20.
		setSize(headerSize() + 8 + 4 * compatibleBrands.length);
	}

	public ContainerFormat getDescription() {
		// The compatible brand array must be set, by reading or setCompatibleBrands, before this
		// is called; e.g. brands isom and mp42 join as "isom mp42".
		return ContainerFormat.of(
			BoxUtils.intToFourCc(getMajorBrand()),
			IntStream.of(getCompatibleBrands())
				.mapToObj(BoxUtils::intToFourCc)
				.collect(Collectors.joining(" ")));
	}

	@Override
	public void applyHeader(BoxReader reader) {
		this.majorBrand = reader.readInt();
		this.minorVersion = reader.readInt();
		// Brands fill the rest of the box at 4 bytes each; with an 8-byte header a 24-byte box
		// gives (24 - 16) / 4 = 2 brands.
		final int compatibleBrandsCount = (int) ((totalSize() - (headerSize() + 8)) / 4);
		this.compatibleBrands = new int[compatibleBrandsCount];
		for (int i = 0; i < compatibleBrandsCount; i++) {
			this.compatibleBrands[i] = reader.readInt();
		}
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(majorBrand);
		writer.writeInt(minorVersion);
		for (int i = 0; i < compatibleBrands.length; ++i) {
			writer.writeInt(compatibleBrands[i]);
		}
	}
}
