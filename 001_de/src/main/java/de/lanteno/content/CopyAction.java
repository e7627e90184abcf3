package de.lanteno.content;

class CopyAction extends AbstractPairHandler {
    final LoopPlaybackActionGroup context;

    CopyAction(LoopPlaybackActionGroup context) {
        this.context = context;
    }

    @Override
    protected void handleFiles(RegularFile f1, RegularFile f2) {
        // Both casts fail unless f1 is a CopySource and f2 a CopyTarget.
        context.from((CopySource) f1).to((CopyTarget) f2).build().execute();
    }
}
