/*
 * Builds a tree of caller-defined folder nodes and leaf items while a folder walk reports its
 * events, keeping the nodes of the folders currently open on a stack. visitFolder pushes a node,
 * visitFile adds a mapped leaf to the node on top, and postVisitFolder pops the node and hands it
 * to its parent. Every mapping, attaching and filtering step is supplied as a function, so the
 * class knows nothing about the node or item types.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;
import de.lanteno.content.Visitor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderTreeBuilder<F, I> implements Visitor {

  private static final Logger LOG = LoggerFactory.getLogger(FolderTreeBuilder.class);

  private final Supplier<F> nodeFactory;
  private final Function<Folder, F> folderMapper;
  private final Function<RegularFile, I> itemMapper;
  private final BiConsumer<F, I> leafAdder;
  private final BiConsumer<F, F> nodeAdder;
  private final Predicate<Folder> folderFilter;
  private final Predicate<RegularFile> itemFilter;
  private final Predicate<F> nodeFilter;

  /**
   * Holds the nodes of the folders entered and not yet left, innermost last; each push in
   * visitFolder must pair with a pop in postVisitFolder.
   */
  private final Deque<F> stack = new ArrayDeque<>();

  public FolderTreeBuilder(
      Supplier<F> nodeFactory,
      Function<Folder, F> folderMapper,
      Function<RegularFile, I> itemMapper,
      BiConsumer<F, I> leafAdder,
      BiConsumer<F, F> nodeAdder,
      Predicate<Folder> folderFilter,
      Predicate<RegularFile> itemFilter,
      Predicate<F> nodeFilter) {
    this.nodeFactory = nodeFactory;
    this.folderMapper = folderMapper;
    this.itemMapper = itemMapper;
    this.leafAdder = leafAdder;
    this.nodeAdder = nodeAdder;
    this.folderFilter = folderFilter;
    this.itemFilter = itemFilter;
    this.nodeFilter = nodeFilter;
  }

  @Override
  public VisitResult visitFolder(Folder folder) {

    LOG.debug("Entering folder {}", folder);
    // The first folder visited becomes the root: it is built by nodeFactory instead of
    // folderMapper and is not tested by folderFilter.
    if (stack.size() == 0) {
      F node = nodeFactory.get();
      stack.addLast(node);
      LOG.debug("Created root node {}", node);
      return VisitResult.CONTINUE;
    }
    if (folderFilter.test(folder)) {
      F node = folderMapper.apply(folder);
      stack.addLast(node);
      LOG.debug("Mapped folder {} to node {}", folder, node);
      return VisitResult.CONTINUE;
    }
    LOG.debug("Skipping folder {}", folder);
    return VisitResult.SKIP;
  }

  @Override
  public VisitResult visitError(IOException exc) {
    LOG.debug("Entering folder failed {}", exc);
    return VisitResult.CONTINUE;
  }

  @Override
  public VisitResult visitFile(RegularFile item) {

    LOG.debug("Visiting item {}", item);
    if (itemFilter.test(item)) {
      I leaf = itemMapper.apply(item);
      // The top of the stack is the folder being walked; if no folder has been entered yet,
      // getLast throws NoSuchElementException.
      F parent = stack.getLast();
      leafAdder.accept(parent, leaf);
      LOG.debug("Mapped item {} to leaf {} and added it to node {}", item, leaf, parent);
      return VisitResult.CONTINUE;
    }
    LOG.debug("Skipping item {}", item);
    return VisitResult.SKIP;
  }

  @Override
  public VisitResult postVisitFolder(Folder folder) {

    LOG.debug("Leaving folder {}", folder);
    F node = stack.removeLast();
    // Nodes are attached at post-visit, after their contents were added, so nodeFilter sees the
    // filled node and can, for example, drop one with no leaves.
    if (nodeFilter.test(node)) {
      // The root has no parent left on the stack, so it is not attached anywhere.
      if (stack.size() > 0) {
        F parent = stack.getLast();
        nodeAdder.accept(parent, node);
        LOG.debug("Added node {} to parent node {}", node, parent);
      }
    } else {
      LOG.debug("Ignoring node {}", node);
    }
    return VisitResult.CONTINUE;
  }
}
