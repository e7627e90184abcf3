/*
 * Supplies attributes as a long; ArriMXF turns an IOException into -1.
 */
package de.lanteno.arriraw;

import java.io.IOException;

public interface AttribCallback {

  public long getAttributes() throws IOException;

}
