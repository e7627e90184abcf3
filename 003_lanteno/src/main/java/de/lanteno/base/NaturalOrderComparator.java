package de.lanteno.base;

import jakarta.annotation.Nonnull;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced natural order comparator.
 *
 * Besides comparing numbers it also considers punctuation (!"/;.,_-+:\<> etc.) and space.
 */
public class NaturalOrderComparator implements Comparator {
	private static final boolean verbose = false;

	private static final Logger logger = LoggerFactory.getLogger(NaturalOrderComparator.class);

	private final Collator primaryCollator;
	private final Collator tertiaryCollator;

	/**
	 * Default Constructor.
	 * Using default locale.
	 */
	public NaturalOrderComparator() {
		this(Locale.getDefault());
	}

	/**
	 * Constructor.
	 *
	 * @param locale the locale to compare in
	 */
	public NaturalOrderComparator(Locale locale) {
		this.primaryCollator = Collator.getInstance(locale);
		this.primaryCollator.setStrength(Collator.PRIMARY);
		this.primaryCollator.setDecomposition(Collator.NO_DECOMPOSITION);

		this.tertiaryCollator = Collator.getInstance(locale);
		this.tertiaryCollator.setStrength(Collator.TERTIARY);
		this.tertiaryCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}

	/**
	 * ASCII only. Other characters, including non-ASCII digits, spaces and punctuation, fall into
	 * the letter type.
	 */
	private static boolean isDigit(char a) {
		return a >= 0x30 && a <= 0x39;
	}

	private static boolean isPunctuation(char a) {
		return a >= 0x21 && a <= 0x2F ||
			   a >= 0x3A && a <= 0x40 ||
			   a >= 0x5B && a <= 0x60 ||
			   a >= 0x7B && a <= 0x7E;
	}

	/**
	 * The same ranges as isPunctuation, plus the space character.
	 */
	private static boolean isPunctuationOrSpace(char a) {
		return a >= 0x20 && a <= 0x2F ||
			   a >= 0x3A && a <= 0x40 ||
			   a >= 0x5B && a <= 0x60 ||
			   a >= 0x7B && a <= 0x7E;
	}

	private static boolean isSpace(char a) {
		return a == 0x20;
	}

	/**
	 * Compares two strings lexicographically.
	 *
	 * <b>space &lt; punctuation &lt; digits &lt; letters (default)</b>.
	 *
	 * Letter chunks are compared with a locale collator; to gain the same
	 * collation behavior on all systems, the {@link #NaturalOrderComparator(Locale)}
	 * constructor with <code>Locale.US</code> should be used. This way the user's
	 * default locale is ignored for this, so a collation based on US rules is used
	 * also if the user has another default language setting like sweden.
	 *
	 * The return value of the comparison is
	 * <br />
	 *
	 * <blockquote>The value
	 * <code>0</code> if the argument string is equal to this string; a value
	 * less than
	 * <code>0</code> if this string is lexicographically less than the string
	 * argument; and a value greater than
	 * <code>0</code> if this string is lexicographically greater
	 * than the string argument.</blockquote>
	 *
	 * The basic idea is to split the string into segments of
	 * <b>differing consecutive types</b> and then compare the <b>first</b> segment and then
	 * the next until there is a difference when the loop breaks.
	 *
	 * @param a String.
	 * @param b String to compare to.
	 * @return int <0 if this String is less than the specified String, 0 if they are equal, and >0 if greater.
	 */
	public int compareStrings(final String a, final String b) {
		// A null string sorts before any other.
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}

		int diff;
		int ia = 0;
		int ib = 0;

		// split the strings into chunks of same-type characters and compare them pairwise until they differ
		do {
			final String chunkA = nextChunk(a, ia);
			final String chunkB = nextChunk(b, ib);
			ia += chunkA.length();
			ib += chunkB.length();

			final boolean hasChunkA = chunkA.length() > 0;
			final boolean hasChunkB = chunkB.length() > 0;

			// both exhausted without difference: compare the whole strings
			if (!(hasChunkA || hasChunkB)) {
				// Reached only when every chunk pair was equal, for example "Abc" and "abc", so
				// the tertiary collator breaks the tie.
				return tertiaryCollator.compare(a, b);
			}

			// one string exhausted: the shorter one is lower
			if (!hasChunkA) {
				return -1;
			}
			if (!hasChunkB) {
				return 1;
			}

			final char chA = chunkA.charAt(0);
			final char chB = chunkB.charAt(0);
			final boolean isDigitA = NaturalOrderComparator.isDigit(chA);
			final boolean isDigitB = NaturalOrderComparator.isDigit(chB);

			if (isDigitA && isDigitB) {
				// 2 < 22
				diff = Double.compare(Double.parseDouble(chunkA), Double.parseDouble(chunkB));

				// equal numbers: shorter chunk (fewer leading zeros) first
				if (diff == 0) {
					// "7" therefore sorts before "007".
					diff = Integer.compare(chunkA.length(), chunkB.length());
				}
			} else {
				final boolean isPunctOrSpaceA = NaturalOrderComparator.isPunctuationOrSpace(chA);
				final boolean isPunctOrSpaceB = NaturalOrderComparator.isPunctuationOrSpace(chB);

				// Digits sort after space and punctuation chunks and before letter chunks.
				if (isDigitA) {
					if (isPunctOrSpaceB) {
						diff = 1;
					} else {
						diff = -1;
					}
				} else if (isDigitB) {
					if (isPunctOrSpaceA) {
						diff = -1;
					} else {
						diff = 1;
					}
				} else if (isPunctOrSpaceA && isPunctOrSpaceB) {
					final boolean isSpaceA = NaturalOrderComparator.isSpace(chA);
					final boolean isSpaceB = NaturalOrderComparator.isSpace(chB);
					if (isSpaceA && isSpaceB) {
						// longer runs of spaces sort first
						diff = Integer.compare(chunkB.length(), chunkA.length());
					} else {
						// A space chunk sorts before any punctuation chunk. Two punctuation chunks
						// compare by char code.
						if (isSpaceA) {
							return -1;
						} else if (isSpaceB) {
							return 1;
						}
						diff = chunkA.compareTo(chunkB);
					}
				} else {
					if (isPunctOrSpaceA) {
						diff = -1;
					} else if (isPunctOrSpaceB) {
						diff = 1;
					} else {
						// Primary strength ignores case and accents. Such differences only count
						// in the tertiary comparison of the whole strings, once every chunk has
						// matched.
						diff = primaryCollator.compare(chunkA, chunkB);
					}
				}
			}
		} while (diff == 0);

		return diff;
	}

	/**
	 * Returns the next chunk starting at position
	 * <code>pos</code> and containing only characters of the
	 * same type (digits, punctuation, space, or the rest).
	 * @param str String.
	 * @param pos start of substring search.
	 * @return Substring in string starting at the position containing a chunk of identical type characters.
	 */
	@Nonnull
	private String nextChunk(@Nonnull final String str, final int pos) {
		int i = pos;
		final int length = str.length();

		if (i >= length) {
			return "";
		}

		// Type 1 is digit, 2 punctuation, 3 space and 4 everything else. The chunk ends at the
		// first character of another type.
		int type = 0; // type of current substring, 0 until the first character is seen

		while (i < length) {
			int t;
			final char c = str.charAt(i);

			if (NaturalOrderComparator.isDigit(c)) {
				t = 1; // digit
			} else {
				if (NaturalOrderComparator.isPunctuation(c)) {
					t = 2; // comma, dash etc
				} else {
					if (NaturalOrderComparator.isSpace(c)) {
						t = 3; // space
					} else {
						t = 4; // default (letters, etc)
					}
				}
			}

			if (type == 0) { // save type as first character type
				type = t;
			}

			if (type != t) { // type has changed, the chunk ends here
				return str.substring(pos, i);
			}
			i++; // next
		}

		if (pos < length) { // is any string left
			return str.substring(pos, length);
		} else {
			return "";
		}
	}

	@Override
	public int compare(final Object a, final Object b) {
		// A non-String argument throws ClassCastException.
		return compareStrings((String) a, (String) b);
	}
}
