/*
 * Turns a depth-first folder walk into a tree of caller-defined nodes: folders map to nodes of
 * type F, files to leaves of type I, and the two consumers decide how leaves and child nodes
 * attach. A stack holds the nodes of the open folders. The first folder visited gets a root from
 * rootSupplier instead of being mapped, each accepted folder pushes a node, and each folder exit
 * pops one and, if nodeFilter accepts it, hands it to its parent. The root is popped at the end
 * without being passed anywhere, so the caller must keep the reference that rootSupplier returned.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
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

public class TreeBuildingVisitor<F,I> implements Visitor {

    private static final Logger logger = LoggerFactory.getLogger(TreeBuildingVisitor.class);

    private final Supplier<F> rootSupplier;
    private final Function<Folder, F> folderMapper;
    private final Function<Entry, I> itemMapper;
    private final BiConsumer<F,I> leafConsumer;
    private final BiConsumer<F,F> nodeConsumer;
    private final Predicate<Folder> folderFilter;
    private final Predicate<Entry> itemFilter;
    private final Predicate<F> nodeFilter;

    /**
     * Innermost open folder's node is last; an empty stack marks the next folder as the root.
     */
    private final Deque<F> stack = new ArrayDeque<>();

    public TreeBuildingVisitor(
            final Supplier<F> rootSupplier,
            final Function<Folder, F> folderMapper,
            final Function<Entry, I> itemMapper,
            final BiConsumer<F, I> leafConsumer,
            final BiConsumer<F, F> nodeConsumer,
            final Predicate<Folder> folderFilter,
            final Predicate<Entry> itemFilter,
            final Predicate<F> nodeFilter) {
        this.rootSupplier = rootSupplier;
        this.folderMapper = folderMapper;
        this.itemMapper = itemMapper;
        this.leafConsumer = leafConsumer;
        this.nodeConsumer = nodeConsumer;
        this.folderFilter = folderFilter;
        this.itemFilter = itemFilter;
        this.nodeFilter = nodeFilter;
    }

    @Override
    public VisitResult visitFolder(final Folder folder) {
        logger.debug("Entering folder {}", folder);
        // The first folder is never filtered or mapped; it only receives the supplied root node.
        if (stack.size() == 0) {
            final F node = rootSupplier.get();
            stack.addLast(node);
            logger.debug("Created root node {}", node);
            return VisitResult.CONTINUE;
        }
        if(folderFilter.test(folder)) {
            final F node = folderMapper.apply(folder);
            stack.addLast(node);
            logger.debug("Mapped folder {} to node {}", folder, node);
            return VisitResult.CONTINUE;
        }
        logger.debug("Skipping folder {}", folder);
        // The walker must not call visitFolderPost for a folder skipped here, since nothing was
        // pushed and the pop there would remove the parent's node instead.
        return VisitResult.SKIP;
    }

    @Override
    public VisitResult onError(final IOException exc) {
        // Errors are only logged at debug level and CONTINUE is returned, so an unreadable folder
        // is simply missing from the tree.
        logger.debug("Entering folder failed {}", exc);
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFile(final Entry file) {
        logger.debug("Visiting item {}", file);
        if (itemFilter.test(file)) {
            final I leaf = itemMapper.apply(file);
            // Leaves attach to the innermost open node; a file visited before any folder would
            // make getLast throw NoSuchElementException on the empty stack.
            final F parent = stack.getLast();
            leafConsumer.accept(parent, leaf);
            logger.debug("Mapped item {} to leaf {} and added it to node {}", file, leaf, parent);
            return VisitResult.CONTINUE;
        }
        logger.debug("Skipping item {}", file);
        return VisitResult.SKIP;
    }

    @Override
    public VisitResult visitFolderPost(final Folder folder) {
        logger.debug("Leaving folder {}", folder);
        // Pops the node pushed for this folder; for the root the stack then becomes empty, so
        // nodeFilter still tests it but it is never handed on.
        final F node = stack.removeLast();
        // A rejected node is dropped with everything already attached to it. Because children
        // close before their parent, a nodeFilter that rejects empty nodes prunes bottom-up: a
        // folder whose only subfolder was rejected is then empty too.
        if (nodeFilter.test(node)) {
            if (stack.size() > 0) {
                final F parent = stack.getLast();
                nodeConsumer.accept(parent, node);
                logger.debug("Added node {} to parent node {}", node, parent);
            }
        } else {
            logger.debug("Ignoring node {}", node);
        }
        return VisitResult.CONTINUE;
    }
}
