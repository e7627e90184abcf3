/*
 * Factories for two walk visitors, each in a strict and a lenient form. DeletingVisitor deletes
 * files as they are visited and each folder after its contents, while SizeCounter adds up file
 * sizes. The strict form rethrows every IOException and ends the walk, and the lenient form
 * carries on. Each factory call returns a new instance.
 */
package de.lanteno.content;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;

public class Visitors
{

    public static Visitor deletingVisitor()
    {
        return deletingVisitorWithLogger ( null );
    }

    public static Visitor deletingVisitorWithLogger( @Nullable Logger logger )
    {
        return new DeletingVisitor ( logger, true );
    }

    /**
     * Unlike deletingVisitor, the lenient factories return the concrete DeletingVisitor type.
     */
    public static DeletingVisitor lenientDeletingVisitor()
    {
        return lenientDeletingVisitorWithLogger ( null );
    }

    public static DeletingVisitor lenientDeletingVisitorWithLogger( @Nullable Logger logger )
    {
        return new DeletingVisitor ( logger, false );
    }

    public static SizeCounter sizeCounter()
    {
        return new SizeCounter ( true );
    }

    public static SizeCounter lenientSizeCounter()
    {
        return new SizeCounter ( false );
    }
    

    /**
     * Lombok generates a private constructor taking logger and then throwOnError, in field order,
     * so instances are built through the factories above.
     */
    @AllArgsConstructor( access = AccessLevel.PRIVATE )
    public static class DeletingVisitor implements Visitor
    {
        
        /**
         * Optional logger for debug messages.
         */
        private final Logger logger;
        
        /**
         * If set to true, the operation will throw an {@link IOException} for every item that cannot be deleted.
         */
        private final boolean throwOnError;

        @SneakyThrows
        @Override
        public VisitResult visitFile( Entry file )
        {
            try {
                if ( logger != null ) {
                    logger.debug ( "deleting item: {}", file.getName () );
                }
                file.delete ();
            }
            catch ( IOException e ) {
                // Strict mode rethrows undeclared via SneakyThrows and ends the walk. Lenient mode
                // logs a warning when a logger is set, otherwise drops the error, and the walk
                // goes on.
                if ( throwOnError ) {
                    throw e;
                }
                else if ( logger != null ) {
                    logger.warn ( "failed deleting item", e );
                }
            }
            return VisitResult.CONTINUE;
        }

        
        @SneakyThrows
        @Override
        public VisitResult visitFolderPost( Folder folder )
        {
            try {
                if ( logger != null ) {
                    logger.debug ( "deleting folder: {}", folder.getName () );
                }
                folder.delete ();
            }
            catch ( IOException e ) {
                if ( throwOnError ) {
                    throw e;
                }
                else if ( logger != null ) {
                    logger.warn ( "failed deleting folder", e );
                }
            }
            return VisitResult.CONTINUE;
        }
        
        
        @SneakyThrows
        @Override
        public VisitResult onError( IOException e )
        {
            // Errors reported by the walker follow the same strict or lenient rule as failed
            // deletes.
            if ( throwOnError ) {
                throw e;
            }
            else {
                return VisitResult.CONTINUE;
            }
        }
        
        @Override
        public VisitResult visitFolder( Folder folder )
        {
            // Never skips a folder, so all of its contents are visited.
            return VisitResult.CONTINUE;
        }

    }
    
    public static class SizeCounter extends Visitor.DefaultVisitor
    {

        /**
         * AtomicLong keeps concurrent additions from being lost. The total is never reset, so
         * reusing one counter adds up all of its walks.
         */
        final AtomicLong total = new AtomicLong();

        /**
         * If set to true, the operation will throw an {@link IOException} for every item whose size cannot be read.
         */
        private final boolean throwOnError;

        private SizeCounter( boolean throwOnError )
        {
            this.throwOnError = throwOnError;
        }

        @SneakyThrows
        @Override
        public VisitResult visitFile( Entry file )
        {
            try {
                // Files of 10 and 25 bytes leave total at 35.
                total.addAndGet ( file.getSize () );
            }
            catch ( IOException e ) {
                // Lenient mode leaves the file out of the total without logging.
                if ( throwOnError ) {
                    throw e;
                }
            }
            return VisitResult.CONTINUE;
        }

        @SneakyThrows
        @Override
        public VisitResult onError( IOException e )
        {
            if ( throwOnError ) {
                throw e;
            }
            else {
                return VisitResult.CONTINUE;
            }
        }

        public long getTotal()
        {
            return total.get ();
        }

    }
}
