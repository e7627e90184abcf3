/*
 * Builds Visitor instances for common tree jobs: copying a tree, deleting all of it, deleting all
 * but its top folder, deleting only empty folders, filtering what another visitor sees, and
 * wrapping a walk as a Task. Copying runs in two layers. copyTreeWithVisitor maps each visited
 * node to a path relative to the first visited folder, resolves a counterpart from that path, and
 * hands both nodes to a PairVisitor; copier turns that into one copy operation per file pair.
 * Several visitors keep the first visited folder in a field, so each instance serves one walk.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public class TreeOperations
{

    public interface PairVisitor
    {
        void visit( FsNode source, FsNode target );
    }

    public static abstract class AbstractPairVisitor implements PairVisitor
    {
        @Override
        public final void visit( FsNode source, FsNode target )
        {
            // The kind of the target node, not the source, decides between folder and file
            // handling, and both nodes are converted to that kind.
            if ( target.isDirectory () ) {
                visitFolderPair ( FsNode.toDirectory ( source ), FsNode.toDirectory ( target ) );
            }
            else {
                visitFilePair ( FsNode.toFile ( source ), FsNode.toFile ( target ) );
            }
        }

        protected void visitFolderPair( Folder source, Folder target )
        {
            // Default folder handling creates the target unless the target reports isFile.
            if ( !target.isFile () ) {
                target.create ();
            }
        }

        protected abstract void visitFilePair( RegularFile source, RegularFile target );
    }

    /**
     * Copies a given source to a given target with the copy operation configured as submitted.
     * 
     * @param copyOperation the operation to be used for copying.
     * @return a pair visitor copying each visited file pair
     */
    public static PairVisitor copier( final CopyOptions copyOperation )
    {
        // Fails when the copier is built, not on the first file.
        Preconditions.checkNotNull ( copyOperation );

        return new AbstractPairVisitor ()
        {

            @Override
            protected void visitFilePair( RegularFile source, RegularFile target )
            {
                // The cast throws ClassCastException unless target is a ByteSink. A new operation is built and run for every file pair.
                copyOperation.applyTo ( CopyBuilder.from ( source ).to ( (ByteSink) target ) ).build().run ();
            }

        };
    }

    public static Visitor copyTree( Folder sourcePath )
    {
        // The cast selects the CopyOption overload and passes no option.
        return copyTreeWithOptions ( sourcePath, (CopyOption) null );
    }

    public static Visitor copyTreeWithOptions( Folder source, CopyOption copyOption )
    {
        // A null option means a default CopyOptions builder.
        return copyTreeWithVisitor ( source, copier ( copyOption != null ? //
                CopyOptions.builder ().with ( copyOption ) : CopyOptions.builder () ) );
    }

    public static Visitor copyTreeWithVisitor( final Folder source, final PairVisitor visitor )
    {
        return new SimpleVisitor ()
        {
            // Path of the first visited folder, set once. targetPath reads it, so a folder must be
            // visited before any file.
            private FsPath root;

            @Override
            public VisitResult visitFolder( Folder folder )
            {
                if ( root == null ) {
                    root = folder.getPath ();
                }
                // The counterpart folder is resolved from source using the path below root.
                Folder target = source.resolveFolderPath ( targetPath ( folder ) );
                visitor.visit ( folder, target );

                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult visitFile( RegularFile file )
            {
                RegularFile target = source.resolveFile ( targetPath ( file ) );
                visitor.visit ( file, target );
                return VisitResult.CONTINUE;
            }

            // path of the given file relative to the first visited folder
            private FsPath targetPath( FsNode file )
            {
                FsPath path = file.getPath ();
                // With root a/b (size 2), the file a/b/c/d.txt (size 4) maps to subpath(2, 4),
                // which is c/d.txt. An empty root keeps the full path.
                int rootCount = root.size ();
                if ( rootCount == 0 ) {
                    return path;
                }
                return path.subpath(1 != 0 ? rootCount : rootCount - 1, file.getPath ().size ());
            }

        };
    }

    public static Visitor deleteAll()
    {
        return new SimpleVisitor ()
        {
            @Override
            public VisitResult visitFile( RegularFile file )
            {
                // Files are deleted as they are visited and folders only post-visit, so each
                // folder is emptied before its own delete; the starting folder is deleted too.
                file.delete ();
                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult postVisitFolder( Folder folder )
            {
                folder.delete ();
                return VisitResult.CONTINUE;
            }
        };
    }

    public static Visitor deleteAllButRoot()
    {
        return new SimpleVisitor ()
        {
            // First visited folder, kept so postVisitFolder can spare it; the comparison uses
            // equals, not identity.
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
            public VisitResult visitFile( RegularFile file )
            {
                file.delete ();
                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult postVisitFolder( Folder folder )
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
        return new SimpleVisitor ()
        {
            @Override
            public VisitResult postVisitFolder( Folder folder )
            {
                // Try-with-resources closes the listing whether or not it had children, and
                // checking hasNext once is enough to tell empty from not empty.
                try ( Listing<FsNode> children = folder.listEntries () ) {
                    if ( !children.iterator ().hasNext () ) {
                        folder.delete ();
                    }
                }

                return VisitResult.CONTINUE;
            }
        };
    }

    /**
     * Only visitFile reaches the wrapped visitor. Folders are only filtered, and postVisitFolder
     * and visitError come from SimpleVisitor.
     */
    public static Visitor filterVisitor( final Visitor visitor, final Predicate<FsNode> filter )
    {
        return new SimpleVisitor ()
        {

            @Override
            public VisitResult visitFolder( Folder folder )
            {
                // A rejected folder answers SKIP to the walker.
                if ( !filter.apply ( folder ) ) {
                    return VisitResult.SKIP;
                }
                else {
                    return VisitResult.CONTINUE;
                }
            }

            @Override
            public VisitResult visitFile( RegularFile file )
            {
                if ( !filter.apply ( file ) ) {
                    return VisitResult.SKIP;
                }
                else {
                    // Accepted files return whatever the wrapped visitor decides, so it can still
                    // ask for SKIP or TERMINATE.
                    return visitor.visitFile ( file );
                }
            }
        };
    }

    /**
     * Walks the folder when run or called. run returns null, and getResult always returns
     * null.
     */
    public static Task asTask( final Folder folder, final Visitor visitor )
    {
        return new Task ()
        {
            @Override
            public Void run()
            {
                // The same visitor is used on every run, so any state it keeps, such as a
                // remembered root, carries over between runs.
                folder.accept ( visitor );
                return null;
            }
            
            @Override
            public byte[] getResult()
            {
                return null;
            }
            
        };
    }

}
