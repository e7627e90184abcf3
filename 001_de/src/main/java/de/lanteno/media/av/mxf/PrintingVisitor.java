/*
 * Prints every parsed element except Fill packets, and always lets parsing continue.
 */
package de.lanteno.media.av.mxf;

class PrintingVisitor implements MxfPredicate {
    @Override
    public boolean accept(MxfElement metadata) {
        if (metadata instanceof Fill)
            return true;

        System.out.println(metadata);
        return true;
    }
}
