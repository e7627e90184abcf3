/*
 * Lists the three color models that a pixel format can belong to.
 */
package de.lanteno.media.av;

public enum ColorSpace2 
{
	YCbCr,
	RGB,
	Gray,
	;
}
