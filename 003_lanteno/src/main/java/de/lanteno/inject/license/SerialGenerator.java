package de.lanteno.inject.license;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Random keys over an alphabet, formatted by a regex replacement. Each instance uses its own
 * SecureRandom.
 */
public class SerialGenerator {

    private static Logger LOG = LoggerFactory.getLogger(SerialGenerator.class);

    private final String alphabet;
    private final int length;
    private final String pattern;
    private final String replacement;

    private SecureRandom random;

    /**
     * Creates a new secure random serial generator that generates serial keys
     * of 20 characters in length (without separators). Using only
     * [0..9] and [A..Z] as key characters. After every 4th character a separator is
     * added as a pattern:
     * <pre>^(....)(....)(....)(....)(....)$ -&gt; $1-$2-$3-$4-$5</pre>
     */
    public SerialGenerator() {
        // 36 characters in 20 positions give 36^20, about 1.3e31 possible keys.
        this("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", 20, "^(....)(....)(....)(....)(....)$", "$1-$2-$3-$4-$5");
    }

    /**
     * Creates a new secure random "char key" sequencer instance.
     *
     * @param alphabet    The set of characters to choose from.<br />As an example, using character set
     *                    <code>"0123456789"</code> and key length <code>10</code> generates keys like <code>1979286338</code> or <code>0476312985</code>.
     * @param length      The length of its keys.
     * @param pattern     Pattern applied to the key when calling generate().
     * @param replacement Replacement when calling generate(). See
     *                    <code>String.replaceAll(pattern, replacement)</code> for details.
     */
    public SerialGenerator(String alphabet, int length, String pattern, String replacement) {
        LOG.info("Creating new SecureRandomSerialGenerator");

        this.alphabet = alphabet;
        this.length = length;
        this.pattern = pattern;
        this.replacement = replacement;

        try {
            // The strong instance may block on some platforms while gathering entropy. A missing
            // algorithm fails construction.
            this.random = SecureRandom.getInstanceStrong();
            LOG.debug("Using secure random algorithm: {}", this.random.getAlgorithm());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Failed to get instance of secure random", ex);
        }

        // Birthday bound: about sqrt(2 ln 2 * N) draws give a 50% chance of a repeat. For N =
        // 36^20 that is roughly 4.3e15. Very large inputs make pow return Infinity, which affects
        // only these log lines.
        double size = Math.sqrt(2 * Math.pow(alphabet.length(), length) * Math.log(2));
        LOG.debug("When generating {} serials the collision probability is at 50%", String.format("%8.2e", size));
        // At 10000 keys a day: 4.3e15 / 3.65e6 is about 1.18e9 years.
        LOG.debug("(or after ~{} years if 10.000 serials are generated daily)", NumberFormat.getInstance(Locale.GERMAN).format((long) (size/(365*10000))));
    }

    /**
     * Generate a new random key.
     *
     * @return The key.
     */
    public String generate() {
        StringBuilder key = new StringBuilder();
        // Each character is drawn independently and uniformly; nextInt(bound) avoids modulo bias.
        for (int i = 0; i < this.length; i++) {
            final int idx = this.random.nextInt(this.alphabet.length());
            key.append(this.alphabet.charAt(idx));
        }
        // If the pattern does not match the key, replaceAll returns it unformatted, so the pattern
        // must fit the length.
        return key.toString().replaceAll(pattern, replacement);
    }

}
