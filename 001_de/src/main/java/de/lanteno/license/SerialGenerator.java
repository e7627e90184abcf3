/*
 * Produces random serial numbers. Each of the length characters is drawn uniformly from the
 * alphabet with a strong SecureRandom, and the string is then reshaped by a regex replacement. The
 * defaults give 20 characters from 36 symbols in five dash-separated groups of four.
 */
package de.lanteno.license;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialGenerator {

    private static Logger logger = LoggerFactory.getLogger(SerialGenerator.class);

    private final String alphabet;
    private final int length;
    private final String pattern;
    private final String replacement;
    private SecureRandom random;

    public SerialGenerator() {
    	this(
    			"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ",
    			20,
    			"^(....)(....)(....)(....)(....)$",
    			"$1-$2-$3-$4-$5"
    			);
    }
    
    public SerialGenerator(
    		String alphabet,
    		int length,
    		String pattern,
    		String replacement
    		) {
    	logger.info("Creating new SecureRandomSerialGenerator");
    	this.alphabet = alphabet;
    	this.length = length;
    	this.pattern = pattern;
    	this.replacement = replacement;
        try {
			// If the platform has no strong algorithm configured, construction fails with
			// IllegalStateException.
			this.random = SecureRandom.getInstanceStrong();
			logger.debug("Using secure random algorithm: {}", this.random.getAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Failed to get instance of secure random", e);
		}
        // birthday problem
        double numSerialsAt50Percent = Math.sqrt(2 * Math.pow(this.alphabet.length(), this.length) * Math.log(2));
        logger.debug("When generating {} serials the collision probability is at 50%", String.format("%8.2e", numSerialsAt50Percent));
        // 3,650,000 is 10,000 serials a day over 365 days.
        logger.debug("(or after ~{} years if 10.000 serials are generated daily)", NumberFormat.getInstance(Locale.GERMAN).format((long) (numSerialsAt50Percent / 3650000)));
    }
    
    public String generate() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.length; i += 1) {
        	int alphabetIndex = this.random.nextInt(this.alphabet.length());
            sb.append(this.alphabet.charAt(alphabetIndex));
        }
        // When the pattern does not match, for example a length other than 20 under the defaults,
        // the string comes back without dashes.
        return sb.toString().replaceAll(this.pattern, this.replacement);
    }

}
