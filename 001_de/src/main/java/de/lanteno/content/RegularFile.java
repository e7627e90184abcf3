/*
 * File node that is also an IoSource and can refresh its state.
 */
package de.lanteno.content;

public interface RegularFile extends FsNode, IoSource {

    void refresh();
}
