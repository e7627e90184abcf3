/*
 * Specializes TypedBuilder for ColorParams with a new CFTypeFactory as the object being filled;
 * from and populate only narrow the type or forward to the superclass.
 */
package de.lanteno.media.av.g.builder;

import de.lanteno.media.av.info.ColorParams;

public class FrameBuilder extends TypedBuilder<FrameBuilder, CFTypeFactory, ColorParams>
{
    public FrameBuilder()
    {
        super( new CFTypeFactory() );
    }

    @Override
    protected void reset()
    {
    }

    @Override
    public FrameBuilder from( ColorParams c )
    {
        return (FrameBuilder) super.from( c );
    }

    @Override
    public ColorParams populate( ColorParams data, CFTypeFactory impl )
    {
        return super.populate( data, impl );
    }
}
