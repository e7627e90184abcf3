package de.lanteno.media.isom.boxes;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds the major brand and minor version, followed by compatible brands that fill the rest of the
 * box. Not a full box, so it has no version or flags.
 */
public class FTYP extends Box2 {

	public static final FourCC TYPE = FourCC.of("ftyp");
	
	private int majorBrand;
	private int minorVersion;
	private int[] compatibleBrands;
	
	/**
	 * Creates a new FTYP box instance.
	 */
	public FTYP( final MovieFile movieFile) {
		super(movieFile, TYPE);
		// major brand + minor version (2 int values)
		setSize(headerSize() + 8); 
	}

	/**
	 * @return the majorBrand
	 */
	@BoxField @Bits(bits = 32)
	public int getMajorBrand() {
		return majorBrand;
	}
	
	/**
	 * @param majorBrand the majorBrand to set
	 */
	public void setMajorBrand(int majorBrand) {
		this.majorBrand = majorBrand;
	}
	
	/**
	 * @return the minorVersion
	 */
	@BoxField @Bits(bits = 32)
	public int getMinorVersion() {
		return minorVersion;
	}
	/**
	 * @param minorVersion the minorVersion to set
	 */
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * @return the compatibleBrands
	 */
	@BoxField @Bits(bits = 32)
	public int[] getCompatibleBrands() {
		return compatibleBrands;
	}

	/**
	 * @param compatibleBrands the compatibleBrands to set
	 */
	public void setCompatibleBrands(int[] compatibleBrands) {
		this.compatibleBrands = compatibleBrands;
		// major brand + minor version + n compatible brands
		setSize(headerSize() + 8 + (compatibleBrands.length * 4)); 
	}
	
	/**
	 * Describe the container based on the major and compatible brands
	 * 
	 * @return the attributes describing the FTYP
	 */
	public ContainerFormat describe() {
		// Gives the major brand as a four-character code, plus the compatible brands as codes
		// joined by single spaces.
		return ContainerFormat.of(BoxReader.toFourCC(getMajorBrand()), IntStream.of(getCompatibleBrands()).mapToObj(BoxReader::toFourCC).collect(Collectors.joining(" ")));
	}
	
	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(final ByteReader reader) {
		this.majorBrand = reader.readInt();
		this.minorVersion = reader.readInt(); 
		// Calculate remaining payload bytes to parse as compatible brands.
		long brandCount = (getSize() - (super.headerSize() + 8)) / 4;
		// The brand count is whatever 4-byte words remain after the header and the two fixed ints.
		// For example, a 16-byte remainder gives 2 brands. A box too small for the fixed fields
		// yields a negative count and is rejected.
		if (brandCount < 0 || brandCount > Integer.MAX_VALUE) {
			throw new IllegalStateException("Invalid ftyp compatible brand count: " + brandCount);
		}
		int nCompatibleBrands = (int) brandCount;
		this.compatibleBrands = new int[nCompatibleBrands];
		for (int i = 0; i < nCompatibleBrands; i++) {
			this.compatibleBrands[i] = reader.readInt();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		// Fields are written in the same order read() expects them.
		super.write(writer);
		writer.writeInt(this.majorBrand);
		writer.writeInt(this.minorVersion);
		for (int i = 0; i < this.compatibleBrands.length; i++) {
			writer.writeInt(this.compatibleBrands[i]);
		}
	}
}
