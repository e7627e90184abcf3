/*
 * Untyped pointer that wraps a raw native address, such as a returned resource.
 */
package de.lanteno.braw;

import de.lanteno.jni.TypedPointer;

class VoidPointer extends TypedPointer<VoidPointer> {

  VoidPointer(long address) {
    super(address, VoidPointer.class);
  }
}
