/*
 * Prints every parsed element except fill packets to standard output and accepts them all.
 */
package de.lanteno.media.av.mxf;

final class PrintingVisitor implements MxfPredicate
{
    @Override
    public boolean accept( final MxfElement e )
    {
        if ( !(e instanceof Fill) )
        {
            System.out.println( e );
        }
        return true;
    }
}
