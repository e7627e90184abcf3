package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public class TreeOperations
{

    public interface PairVisitor
    {
        void visit( FileObject source, FileObject target );
    }

    public static abstract class AbstractPairVisitor implements PairVisitor
    {
        /**
         * A readable target is handled as a folder pair, anything else as a file pair. Only file
         * pairs reach visitFilePair.
         */
        @Override
        public final void visit( FileObject source, FileObject target )
        {
            if ( target.isReadable () ) {
                visitFolderPair ( FileObject.toPath ( source ), FileObject.toPath ( target ) );
            }
            else {
                visitFilePair ( FileObject.toEntry ( source ), FileObject.toEntry ( target ) );
            }
        }

        /**
         * Creates the target folder, unless the target reports itself as a regular file; in that
         * case nothing happens.
         */
        protected void visitFolderPair( Folder source, Folder target )
        {
            if ( !target.isFile () ) {
                target.mkdirs ();
            }
        }

        protected abstract void visitFilePair( Entry source, Entry target );
    }

    /**
     * Copies a given source to a given target with the copy operation configured as submitted.
     * 
     * @param copyOperation the operation to be used for copying.
     * @return a pair visitor copying each visited file pair
     */
    public static PairVisitor copier( final CopyOperation copyOperation )
    {
        Preconditions.checkNotNull ( copyOperation );

        return new AbstractPairVisitor ()
        {

            @Override
            protected void visitFilePair( Entry source, Entry target )
            {
                // The casts throw ClassCastException unless source is a ReadableSource and target
                // is a WritableSource. A new operation is built and run for every file pair.
                copyOperation.from ( (ReadableSource) source ).to ( (WritableSource) target ).build().run ();
            }

        };
    }

    public static Visitor copyTree( Folder sourcePath )
    {
        return copyTreeWithOptions ( sourcePath, (CopyOperation.CopyOption) null );
    }

    public static Visitor copyTreeWithOptions( Folder source, CopyOperation.CopyOption copyOption )
    {
        // A null option means a default CopyOperation builder.
        return copyTreeWithVisitor ( source, copier ( copyOption != null ? //
                CopyOperation.builder ().with ( copyOption ) : CopyOperation.builder () ) );
    }

    public static Visitor copyTreeWithVisitor( final Folder source, final PairVisitor visitor )
    {
        return new Visitor.DefaultVisitor ()
        {
            // Set by the first visitFolder call and never reset. One instance therefore serves a
            // single walk, and that walk must visit a folder before any file.
            private Path2 root;

            @Override
            public VisitResult visitFolder( Folder folder )
            {
                if ( root == null ) {
                    root = folder.getPath ();
                }
                // Targets are resolved through source, with the visited path re-rooted by
                // targetPath.
                Folder target = source.copyTo ( targetPath ( folder ) );
                visitor.visit ( folder, target );

                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult visitFile( Entry file )
            {
                Entry target = source.copyFileTo ( targetPath ( file ) );
                visitor.visit ( file, target );
                return VisitResult.CONTINUE;
            }

            // path of the given file relative to the first visited folder
            private Path2 targetPath( FileObject file )
            {
                // Drops the root's names from the front. A root a/b (2 names) and a file
                // a/b/c/d.txt give subpath(2, 4). A root with no names leaves the path unchanged.
                Path2 path = file.getPath ();
                int rootCount = root.getNameCount ();
                if ( rootCount == 0 ) {
                    return path;
                }
                return path.subpath(1 != 0 ? rootCount : rootCount - 1, file.getPath ().getNameCount ());
            }

        };
    }

    /**
     * Removes everything, the walked root included.
     */
    public static Visitor deleteAll()
    {
        return new Visitor.DefaultVisitor ()
        {
            @Override
            public VisitResult visitFile( Entry file )
            {
                file.delete ();
                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult visitFolderPost( Folder folder )
            {
                folder.delete ();
                return VisitResult.CONTINUE;
            }
        };
    }

    public static Visitor deleteAllButRoot()
    {
        return new Visitor.DefaultVisitor ()
        {
            // The first visited folder is kept and everything beneath it is deleted. The visitor
            // holds state, so use one instance per walk.
            private Folder root;

            @Override
            public VisitResult visitFolder( Folder folder )
            {
                if ( root == null ) {
                    root = folder;
                }
                return super.visitFolder ( folder );
            }

            @Override
            public VisitResult visitFile( Entry file )
            {
                file.delete ();
                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult visitFolderPost( Folder folder )
            {
                if ( !root.equals ( folder ) ) {
                    folder.delete ();
                }
                return VisitResult.CONTINUE;
            }
        };
    }

    public static Visitor deleteEmptyFolders()
    {
        return new Visitor.DefaultVisitor ()
        {
            @Override
            public VisitResult visitFolderPost( Folder folder )
            {
                // Emptiness is checked when visitFolderPost runs. try-with-resources closes the
                // listing even when delete throws.
                try ( CloseableIterable<FileObject> children = folder.listChildren () ) {
                    if ( !children.iterator ().hasNext () ) {
                        folder.delete ();
                    }
                }

                return VisitResult.CONTINUE;
            }
        };
    }

    /**
     * Only visitFile reaches the wrapped visitor. Folders are only filtered, and visitFolderPost
     * and onError come from DefaultVisitor.
     */
    public static Visitor filterVisitor( final Visitor visitor, final Predicate<FileObject> filter )
    {
        return new Visitor.DefaultVisitor ()
        {

            @Override
            public VisitResult visitFolder( Folder folder )
            {
                if ( !filter.apply ( folder ) ) {
                    return Visitor.VisitResult.SKIP;
                }
                else {
                    return Visitor.VisitResult.CONTINUE;
                }
            }

            @Override
            public VisitResult visitFile( Entry file )
            {
                if ( !filter.apply ( file ) ) {
                    return Visitor.VisitResult.SKIP;
                }
                else {
                    return visitor.visitFile ( file );
                }
            }
        };
    }

    /**
     * Walks the folder when run or called. run returns null, and getResultBytes always returns
     * null.
     */
    public static Task asTask( final Folder folder, final Visitor visitor )
    {
        return new Task ()
        {
            @Override
            public Void run()
            {
                folder.walk ( visitor );
                return null;
            }
            
            @Override
            public byte[] getResultBytes()
            {
                return null;
            }
            
        };
    }

}
