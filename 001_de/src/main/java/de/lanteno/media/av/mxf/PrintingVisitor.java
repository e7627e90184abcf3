package de.lanteno.media.av.mxf;

class PrintingVisitor implements MetadataVisitor {
    @Override
    public boolean visit(Metadata metadata) {
        if (metadata instanceof Fill)
            return true;

        System.out.println(metadata);
        return true;
    }
}
