/*
 * Copies a source file onto its paired target by applying the stored options to a copy builder and
 * running the copy at once.
 */
package de.lanteno.content;

class CopyAction extends AbstractPairHandler {
    final CopyOptions context;

    CopyAction(CopyOptions context) {
        this.context = context;
    }

    @Override
    protected void handleFiles(RegularFile f1, RegularFile f2) {
        context.applyTo(CopyBuilder.from(f1).to(f2)).build().run();
    }
}
