package de.lanteno.base;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders strings the way people read them: runs of digits compare by their numeric value
 * ("Clip 2" before "Clip 10"), other runs by the locale's collator. Null sorts first.
 */
public class NaturalStringComparator implements Comparator<String> {

    private final Collator collator;

    public NaturalStringComparator() {
        this(Locale.getDefault());
    }

    public NaturalStringComparator(Locale locale) {
        this.collator = Collator.getInstance(locale);
        this.collator.setStrength(Collator.SECONDARY);
    }

    public int compareNatural(String a, String b) {
        return compare(a, b);
    }

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int iEnd = runEnd(a, i);
            int jEnd = runEnd(b, j);
            String runA = a.substring(i, iEnd);
            String runB = b.substring(j, jEnd);
            int result;
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                result = compareNumbers(runA, runB);
            } else {
                result = collator.compare(runA, runB);
            }
            if (result != 0) {
                return result;
            }
            i = iEnd;
            j = jEnd;
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int runEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String a, String b) {
        String x = stripZeros(a);
        String y = stripZeros(b);
        if (x.length() != y.length()) {
            return Integer.compare(x.length(), y.length());
        }
        int result = x.compareTo(y);
        return result != 0 ? result : Integer.compare(a.length(), b.length());
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
