/*
 * Callback receiving a source node and its matching target node.
 */
package de.lanteno.content;

public interface PairHandler {
    void handlePair(FsNode from, FsNode to);
}
