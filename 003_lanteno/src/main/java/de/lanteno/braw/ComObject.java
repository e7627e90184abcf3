/*
 * Plain reference-counted wrapper for a native object handle; only code in this package can
 * construct it.
 */
package de.lanteno.braw;

public class ComObject extends IUnknown {

  ComObject(long handle) {
    super(handle);
  }
}
