package de.lanteno.media.av;

import java.util.List;

/**
 * Declaration order is part of the behavior. nextOfSameLayout and previousOfSameLayout step by
 * ordinal, so packed and planar formats must each stay in one contiguous block ordered by width.
 */
public enum SampleFormat 
{
	UNSIGNED_8_BIT(8, false,true),
	SIGNED_16_BIT(16, false,true),
	SIGNED_32_BIT(32, false,true),
	FLOAT(32,false,false),
	DOUBLE(64,false,false),
	UNSIGNED_8_BIT_P(8, true, true),
	SIGNED_16_BIT_P(16, true, true),
	SIGNED_32_BIT_P(32, true, true),
	FLOAT_P(32, true,false),
	DOUBLE_P(64, true,false),
	// Packed 24-bit PCM of raw camera clips. Declared last, so the neighbour search of negotiate
	// among the formats above is unchanged.
	SIGNED_24_BIT(24, false, true),
	;

	private final int bitWidth;
	private final boolean planar;
	private final boolean integer;
	
	private SampleFormat(int bitWidth, boolean planar, boolean integer) 
	{
		this.bitWidth = bitWidth;
		this.planar = planar;
		this.integer = integer;
	}
	
	public int getBitWidth() {
		return bitWidth;
	}

	/** The library layer's name for the bit width. */
	public int getBitsPerSample() {
		return bitWidth;
	}
	
	public boolean isPlanar() {
		return this.planar;
	}
	
	public boolean isInteger() {
		return this.integer;
	}
	
	public static SampleFormat toPacked(SampleFormat sf) {
		if(!sf.isPlanar()) {
			return sf;
		}
		
		switch(sf) {
		case DOUBLE_P: return DOUBLE;
		case FLOAT_P: return FLOAT;
		case SIGNED_16_BIT_P: return SIGNED_16_BIT;
		case SIGNED_32_BIT_P: return SIGNED_32_BIT;
		case UNSIGNED_8_BIT_P: return UNSIGNED_8_BIT;
		default:
			throw new IllegalArgumentException("unsupported sample format " + sf);
		}
	}

	public static SampleFormat toPlanar(SampleFormat sf) {
		if(sf.isPlanar()) {
			return sf;
		}
		
		switch(sf) {
		case DOUBLE: return DOUBLE_P;
		case FLOAT: return FLOAT_P;
		case SIGNED_16_BIT: return SIGNED_16_BIT_P;
		case SIGNED_32_BIT: return SIGNED_32_BIT_P;
		case UNSIGNED_8_BIT: return UNSIGNED_8_BIT_P;
		default:
			throw new IllegalArgumentException("unsupported sample format " + sf);
		}
	}
	
	/*
	 * Picks a sample format from the given list that is compatible with this one.
	 * First this format and the following formats of the same layout are searched,
	 * then the same for this format with the other planar flag.
	 * If still nothing is found, the preceding formats are searched in the same order.
	 */
	public SampleFormat negotiate(List<SampleFormat> sfs) {
		// Returns null when no candidate is found, including for an empty list. Example:
		// SIGNED_16_BIT against [FLOAT_P, UNSIGNED_8_BIT] finds nothing searching upward among
		// packed formats, then finds FLOAT_P searching upward from SIGNED_16_BIT_P. So
		// UNSIGNED_8_BIT is never reached.
		SampleFormat foundSf = null;
		foundSf = searchUp(this, sfs);
		// SIGNED_24_BIT has no neighbours and no planar counterpart, so it continues from the next wider width.
		if(foundSf == null && this == SIGNED_24_BIT) {
			return SIGNED_32_BIT.negotiate(sfs);
		}
		if(foundSf == null) {
			foundSf = searchUp(this.isPlanar() ? SampleFormat.toPacked(this) : SampleFormat.toPlanar(this), sfs);
		}
		if(foundSf == null) {
			foundSf = searchDown(this, sfs);
		}
		if(foundSf == null) {
			foundSf = searchDown(this.isPlanar() ? SampleFormat.toPacked(this) : SampleFormat.toPlanar(this), sfs);
		}
		return foundSf;
	}
	
	private static SampleFormat searchUp(SampleFormat sfToFind, List<SampleFormat> sfs) {
		SampleFormat foundSf = null;
		// The starting format itself is accepted first, before any neighbor.
		if(sfs.contains(sfToFind)) {
			return sfToFind;
		}
		SampleFormat sf = sfToFind;
		while((sf = sf.nextOfSameLayout()) != null) {
			if(sfs.contains(sf)) {
				return sf;
			}
		}
		return foundSf;
	}
	
	private static SampleFormat searchDown(SampleFormat sfToFind, List<SampleFormat> sfs) {
		SampleFormat foundSf = null;
		if(sfs.contains(sfToFind)) {
			return sfToFind;
		}
		SampleFormat sf = sfToFind;
		while((sf = sf.previousOfSameLayout()) != null) {
			if(sfs.contains(sf)) {
				return sf;
			}
		}
		return foundSf;
	}
	
	/**
	 * Linear scan for ordinal + 1. Returns null past the last constant, or when the next constant
	 * has the other planar flag, as after DOUBLE.
	 */
	public SampleFormat nextOfSameLayout() {
		int thisOrdinal = ordinal(); 
		for(SampleFormat sf : SampleFormat.values()) {
			if(sf.ordinal() == thisOrdinal + 1 && this.isPlanar() == sf.isPlanar()) {
				return sf;
			}
		}
		return null;
	}
	
	/**
	 * Mirror of nextOfSameLayout. Returns null for UNSIGNED_8_BIT and UNSIGNED_8_BIT_P, the first
	 * constant of each block.
	 */
	public SampleFormat previousOfSameLayout() {
		int thisOrdinal = ordinal(); 
		for(SampleFormat sf : SampleFormat.values()) {
			if(sf.ordinal() == thisOrdinal - 1 && this.isPlanar() == sf.isPlanar()) {
				return sf;
			}
		}
		return null;
	}
	
}
