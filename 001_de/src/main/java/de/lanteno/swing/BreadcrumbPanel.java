/*
 * Shows a file path as a row of clickable segments with separators between them, laid out by
 * PriorityLayout. showPath clears the panel and walks the path from its root, calling addEntry
 * once per segment with the absolute path up to that segment. addEntry builds a fading icon label,
 * an optional popup that popupBuilder fills on demand, and a separator when more segments follow.
 * The leading component and the two icon suppliers are read on the next showPath call, so set them
 * before it. animateEntry keeps one Animator per segment and drives that segment's animation
 * factor client property.
 */
package de.lanteno.swing;

import de.lanteno.media.components.index.DisplayNames;
import de.lanteno.swing.animation.Animator;
import de.lanteno.swing.animation.Easing;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.icon.FileIconBuilder;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;

import java.awt.Dimension;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class BreadcrumbPanel extends JPanel {
    /**
     * One Animator per segment component, created the first time animateEntry needs it and reused
     * for later animations of the same component.
     */
    @Nonnull
    private final Map<JComponent, Animator> animations = new HashMap<>();

    /**
     * Fills a segment's popup with items for that segment's path; when null, segments get no popup
     * at all. Package-private so BreadcrumbPopupListener can call it.
     */
    @Nullable
    final BiConsumer<Path, JPopupMenu> popupBuilder;
    /**
     * Shown alone when showPath is given null.
     */
    @Nullable
    private JComponent leadingComponent;
    @Nullable
    private Supplier<FileKind> folderIconSupplier;
    @Nullable
    private Supplier<FileKind> fileIconSupplier;

    public BreadcrumbPanel() {
        this(null);
    }

    public BreadcrumbPanel(@Nullable BiConsumer<Path, JPopupMenu> popupBuilder) {
        super(new PriorityLayout());
        this.popupBuilder = popupBuilder;
    }

    private static JComponent createSeparator() {
        final JLabel label = new JLabel(SwingResources.getIcon(IconName.ANGLE_RIGHT.onHoverStart(), Size.X_SMALL,
                ThemeConstants.LIGHT_GRAY_HALF));
        label.setBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(3), 0, DpiScaler.scale(3)));
        return label;
    }

    /**
     * The 15 px minimum width lets the layout squeeze a segment down to a sliver; FadingLabelPane
     * then fades out the text that no longer fits.
     */
    private static JComponent createEntryLabel(String text, FileKind fileKind) {
        final Icon icon = FileIconBuilder.forKind(fileKind).withStates(FileState.READABLE, FileState.WRITEABLE)
                .withStyle(Size.REGULAR).build();
        final JLabel label = new JLabel(text, icon, SwingConstants.TRAILING);
        label.setIconTextGap(DpiScaler.scale(4));
        label.setMinimumSize(new Dimension(15, 0));
        final FadingLabelPane fadingLabelPane = new FadingLabelPane(label);
        fadingLabelPane.setForeground(ThemeConstants.LIGHT_GRAY);
        return fadingLabelPane;
    }


    /**
     * ASCII letters only; together with the following ':' test this spots drive roots such as C:\.
     */
    private static boolean isDriveLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public void setLeadingComponent(@Nullable JComponent leadingComponent) {
        this.leadingComponent = leadingComponent;
    }

    public void setFolderIconSupplier(@Nullable Supplier<FileKind> folderIconSupplier) {
        this.folderIconSupplier = folderIconSupplier;
    }

    public void setFileIconSupplier(@Nullable Supplier<FileKind> fileIconSupplier) {
        this.fileIconSupplier = fileIconSupplier;
    }

    public void showPath(Path path) {
        removeAll();

        if (path == null) {
            if (leadingComponent != null) {
                add(leadingComponent);
            }
        } else {
            // Without suppliers both kinds fall back to FOLDER, so the last segment also shows a
            // folder icon.
            FileKind folderKind = folderIconSupplier != null ? folderIconSupplier.get() : FileKind.FOLDER;
            FileKind fileKind = fileIconSupplier != null ? fileIconSupplier.get() : FileKind.FOLDER;

            boolean driveRoot = false;

            final Iterator<Path> it = path.iterator();

            // Relative paths start from "/", so "docs/a" yields segments for "/docs" and
            // "/docs/a".
            Path pathSoFar = Paths.get("/");

            if (path.isAbsolute()) {
                final Path rootPath = path.getRoot();
                if (rootPath != null) {
                    pathSoFar = rootPath;
                    String rootPathStr = rootPath.toString();
                    // Only a root that begins with a letter and ':' gets its own segment. For "/"
                    // the first test fails, so the second charAt is never reached and that root
                    // gets no segment.
                    if (isDriveLetter(rootPathStr.charAt(0)) && rootPathStr.charAt(1) == ':') {
                        // Special handling of C: root elements on Windows:
                        final Path absolutePath = Paths.get(pathSoFar.toString());
                        addEntry(absolutePath, rootPath, folderKind, it.hasNext());
                        driveRoot = true;
                    }
                }
            }

            // The iterator yields only name elements, not the root. Example for /home/u/a.txt:
            // home gets folderKind because pathSoFar "/" has no names, u gets FOLDER, and a.txt,
            // the last element, gets fileKind. After a drive root, driveRoot forces FOLDER for the
            // first folder as well.
            while (it.hasNext()) {
                final Path element = it.next();
                final FileKind entryKind;

                if (it.hasNext()) {
                    if (!driveRoot && pathSoFar.getNameCount() == 0) {
                        entryKind = folderKind;
                    } else {
                        entryKind = FileKind.FOLDER;
                    }
                } else {
                    entryKind = fileKind;
                }

                pathSoFar = pathSoFar.resolve(element);
                // Rebuilt from its string on the default file system before it serves as the file
                // and popup path.
                final Path absolutePath = Paths.get(pathSoFar.toString());
                addEntry(absolutePath, element, entryKind, it.hasNext());
            }
        }

        revalidate();
        repaint();
    }

    /**
     * If DisplayNames fails with any exception, the raw segment text is shown instead. hasNext
     * decides whether a separator follows, so the last segment has none.
     */
    private void addEntry(Path absolutePath, Path element, FileKind entryKind, boolean hasNext) {
        String name;
        try {
            name = DisplayNames.displayNameOf(absolutePath.toFile());
        } catch (Exception e) {
            name = element.toString();
        }

        final JComponent c = createEntryLabel(name, entryKind);
        c.addMouseListener(new BreadcrumbMouseListener(this));

        if (popupBuilder != null) {
            final JPopupMenu popupMenu = new JPopupMenu();
            // The menu starts empty; BreadcrumbPopupListener fills it each time it is about to
            // appear.
            popupMenu.addPopupMenuListener(new BreadcrumbPopupListener(this, popupMenu, absolutePath));
            c.setComponentPopupMenu(popupMenu);
        }

        add(c);

        if (hasNext) {
            add(createSeparator(), ComponentType.SEPARATOR);
        }
    }

    /**
     * Animates only segments the layout reports as shrunk (SHRUNK_BY_KEY above 0) and leaves the
     * others alone. Each animator step stores its value under ANIMATION_FACTOR_KEY and
     * revalidates, so PriorityLayout reads the new factor. Calling this again for the same
     * component retargets the cached animator instead of starting a second one.
     */
    private void animateEntry(JComponent comp, Double newFactor) {
        final Integer shrunkBy = (Integer) comp.getClientProperty(PriorityLayout.SHRUNK_BY_KEY);
        if (shrunkBy != null && shrunkBy > 0) {
            Animator animator = animations.get(comp);
            if (animator == null) {
                animator = new Animator(0.0, 0, Easing.easeOutCubic, newVal -> {
                    comp.putClientProperty(PriorityLayout.ANIMATION_FACTOR_KEY, newVal);
                    revalidate();
                });
                animations.put(comp, animator);
            }

            animator.animateTo(newFactor, 300);
        }
    }
}
