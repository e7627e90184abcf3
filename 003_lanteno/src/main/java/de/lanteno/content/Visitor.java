/*
 * Callbacks for a folder walk, each returning CONTINUE, SKIP or TERMINATE. DefaultVisitor
 * continues on every node and lets errors escape.
 */
package de.lanteno.content;

import java.io.IOException;

import lombok.SneakyThrows;

public interface Visitor
{

    public enum VisitResult
    {
        CONTINUE, SKIP, TERMINATE
    }

    public VisitResult visitFolder( Folder folder );

    public VisitResult onError( IOException e );

    public VisitResult visitFile( Entry file );

    public VisitResult visitFolderPost( Folder folder );

    public static class DefaultVisitor implements Visitor
    {

        @Override
        public VisitResult visitFolder( Folder folder )
        {
            return VisitResult.CONTINUE;
        }
        
        /**
         * Per default, every error will terminate visiting the folder structure.
         */
        @Override
        @SneakyThrows
        public VisitResult onError( IOException e )
        {
            // Lombok's SneakyThrows rethrows the checked IOException undeclared, so the error
            // leaves the visitor as an exception rather than as a TERMINATE result.
            throw e;
        }

        @Override
        public VisitResult visitFile( Entry file )
        {
            return VisitResult.CONTINUE;
        }

        @Override
        public VisitResult visitFolderPost( Folder folder )
        {
            return VisitResult.CONTINUE;
        }

    }

}
