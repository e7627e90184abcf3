/*
 * Combines readable channel access with file-object operations and adds a validation step.
 */
package de.lanteno.content;

public interface Entry extends ChannelSource, FileObject
{

    void validate();


}
