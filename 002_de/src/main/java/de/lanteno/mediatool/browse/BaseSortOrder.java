/*
 * Named Comparator over ViewItem that is either a single sort key or a compound of several keys. A
 * single-key instance lists only itself as its component and relies on a subclass overriding
 * compareItems. A compound instance chains its keys with Guava's Ordering.compound and merges the
 * metadata attributes the keys need. compare forwards to compareItems, so both kinds are reached
 * through that one method.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import de.lanteno.media.components.index.MetadataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class BaseSortOrder implements SortOrder2
{
    private String name;
    private List<MetadataType> attributes;
    /**
     * Single-key constructors put this in slot 0, so getPrimary returns the key itself and
     * isCompound sees a length of 1.
     */
    private SortOrder2[] components = new SortOrder2[ 1 ];
    private Comparator<ViewItem> comparator;

    public BaseSortOrder( String name )
    {
        this( name, new MetadataType[ 0 ] );
    }

    public BaseSortOrder( String name, MetadataType... attrs )
    {
        // The colon separates parts in compound names, so a single key's name may not contain one.
        Preconditions.checkArgument( !name.contains( ":" ) );

        this.name = name;
        this.attributes = Arrays.asList( attrs );
        components[ 0 ] = this;
    }

    public BaseSortOrder( SortOrder2... keys )
    {
        // Joiner uses each key's toString, so keys named Name and Size give the name
        // "**Name:**Size". The call then goes to the compound constructor.
        this( Joiner.on( ":" ).join( keys ).toString(), keys );
    }

    public BaseSortOrder( String compoundName, SortOrder2... keys )
    {
        this.name = compoundName;
        this.components = keys;

        // Keys are tried in array order, and the first non-zero result decides.
        comparator = Ordering.compound( Arrays.asList( keys ) );

        // LinkedHashSet drops repeated attributes but keeps them in first-seen order. For example,
        // Duration, Name and DateModified yield just [TECHNICAL_METADATA].
        Set<MetadataType> attrSet = new LinkedHashSet<>();
        for( SortOrder2 p : keys )
        {
            attrSet.addAll( p.getAttributes() );
        }
        this.attributes = new ArrayList<>( attrSet );
    }

    public int compareItems( ViewItem i0, ViewItem i1 )
    {
        return comparator.compare( i0, i1 );
    }

    public SortOrder2 getPrimary()
    {
        if( components != null )
        {
            return components[ 0 ];
        }
        else
        {
            return this;
        }
    }

    public String getName()
    {
        return name;
    }

    public boolean isCompound()
    {
        return components.length > 1;
    }

    @Override
    public List<MetadataType> getAttributes()
    {
        return attributes;
    }

    @Override
    public SortOrder2[] getComponents()
    {
        return components;
    }

    public String toString()
    {
        return "**" + getName();
    }

    @Override
    public int compare( ViewItem o1, ViewItem o2 )
    {
        return compareItems( o1, o2 );
    }
}
