/*
 * Builds and caches the Swing controls around a player component: a scale combo box, a
 * view-options popup menu of rotation, flip, LUT, filter and deinterlace items, and full-screen
 * buttons. Each widget is created on the first call to its getter and reused afterwards. Player
 * access goes through the component cast to StreamSink and its unwrap lookups. ExtensionFilter and
 * RotateAction read the package-private popupMenu and playerComponent fields, and refreshFilters
 * re-syncs the popup's check marks after a player effect changes. LUT listeners registered while
 * building the menu stay until removeLutListeners is called.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.Pair;
import de.lanteno.base.WeakChangeListener2;
import de.lanteno.content.RegularFile;
import de.lanteno.math.MathUtil;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutFolder;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.Flags;
import de.lanteno.media.player.Listenable;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.Rotation;
import de.lanteno.media.player.ScaleListener;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.VideoView;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lut.FlagUpdateCallback;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.LutSelectable;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.Size;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.WindowUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerViewControls {

    private static final Logger LOG = LoggerFactory.getLogger(PlayerViewControls.class.getName());

    protected final AppStore context;
    private final LutManager lutManager;
    private final LutMenuFactory lutMenuFactory;
    /**
     * When null, addLutMenu returns at once and the popup has no LUT groups.
     */
    @Nullable
    private final LutController lutSource;
    private final ControlActionFactory actionFactory;
    private final FullScreenActions fullScreenActions;

    private JComboBox<ScaleOption> sizeCombo;
    private JButton fullScreenButton;
    private JButton exitFullScreenButton;
    private PopupButton viewOptionsButton;
    /**
     * Null until buildPopupMenu runs; refreshFilters and RotateAction scan its direct children for
     * FilterAction buttons.
     */
    JPopupMenu popupMenu;
    /**
     * Cast to StreamSink wherever the player is queried, so it has to implement that interface or
     * those casts throw ClassCastException.
     */
    Component playerComponent;
    private RegularFile settings;
    /**
     * Holds strong references to the LUT change lambdas, since lutManager only receives them
     * wrapped in WeakChangeListener2.
     */
    private Set<ChangeListener2<LutFolder>> lutListeners = new HashSet<>();

    /**
     * The action factory and full-screen actions are created here from the same player component
     * and LUT source, so they share the player the menus control.
     */
    public PlayerViewControls(
            final Component playerComponent,
            @Nullable final LutController lutSource,
            final SwingApplication application,
            final AppStore context,
            final LutManager lutManager,
            final LutMenuFactory lutMenuFactory,
            final RegularFile settings) {

        this.playerComponent = playerComponent;
        this.lutSource = lutSource;
        this.context = context;
        this.lutManager = lutManager;
        this.lutMenuFactory = lutMenuFactory;
        this.settings = settings;
        this.actionFactory = new ControlActionFactory(application, playerComponent, lutSource);
        this.fullScreenActions = new FullScreenActions(this, application);
    }

    private static Icon iconFor(final IconName icon) {
        return SwingResources.getIcon(icon.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    }

    /**
     * keepScaleOnly only matters on the first call, because the combo is built once and then
     * returned as is. If the player has no VideoView, the combo is returned without label
     * function, start selection or listeners.
     */
    public JComboBox getSizeCombo(boolean keepScaleOnly) {
        if (sizeCombo == null) {
            SelectableListModel<ScaleOption> scaleOptions = new SelectableListModel<>(Arrays.asList(ScaleOption.values()));
            sizeCombo = new JComboBox<>(scaleOptions);
            StyleClasses.addStyleClasses(sizeCombo, StyleClass.BUTTON_BAR);
            sizeCombo.setMaximumRowCount(20);
            // Revalidates on enable changes because the label function switches to "--" while
            // disabled, which changes the text to lay out.
            sizeCombo.addPropertyChangeListener("enabled", evt -> sizeCombo.revalidate());

            VideoView v;
            try {
                v = ((StreamSink) playerComponent).unwrap(VideoView.class);
            } catch (final IllegalArgumentException e) {
                LOG.warn("[SizePopup] Cannot find scale extension");
                return sizeCombo;
            }

            // The percent text for FIT and CUSTOM is used only for the -1 index; list rows show
            // plain labels. Example: FIT with getScaleX() 0.5 renders the Fit text plus ": 50%",
            // CUSTOM at 1.3 renders "130%".
            ComboBoxSupport.setIndexedLabelFunction(sizeCombo, (ScaleOption sv, Integer defaultIndex) -> {
                if (sizeCombo.isEnabled() && sv != null) {
                    if ((ScaleOption.FIT.equals(sv) || ScaleOption.CUSTOM.equals(sv)) && defaultIndex == -1) {
                        final StringBuilder out = new StringBuilder();
                        if (ScaleOption.FIT.equals(sv)) {
                            out.append(Resources.getText("Player.SizeControl.Fit")).append(": ");
                        }
                        out.append(Math.round(v.getScaleX() * 100f)).append("%");
                        return out.toString();
                    }
                    return sv.toString();
                }
                return "--";
            });

            // set start option
            if (v.isAutoFit()) {
                sizeCombo.setSelectedItem(ScaleOption.FIT);
            }
            else {
                sizeCombo.setSelectedItem(ScaleOption.fromFactor(v.getScaleX()));
            }

            // listen to scale changes
            ScaleListener scaleListener = (float scale) -> {
                final Object selected = sizeCombo.getSelectedItem();
                if (Objects.equals(ScaleOption.FIT, selected)) {
                    if (!MathUtil.withinTolerance(scale, v.getFitScale(), 0.001)) {
                        sizeCombo.setSelectedItem(ScaleOption.CUSTOM);
                    }
                    SwingUtilities.invokeLater(() -> {
                        sizeCombo.repaint();
                    });
                }
                else if (Objects.equals(ScaleOption.CUSTOM, selected)) {
                    if (MathUtil.withinTolerance(scale, v.getFitScale(), 0.001)) {
                        sizeCombo.setSelectedItem(ScaleOption.FIT);
                    }
                    else {
                        final ScaleOption toSelect = ScaleOption.fromFactor(scale);
                        if (!toSelect.equals(selected)) {
                            sizeCombo.setSelectedItem(toSelect);
                        }
                    }
                    SwingUtilities.invokeLater(() -> {
                        sizeCombo.repaint();
                    });
                }
                else if (selected instanceof ScaleOption) {
                    if (!MathUtil.withinTolerance(scale, ((ScaleOption) selected).getFactor(), 0.001)) {
                        final ScaleOption toSelect;
                        if (v.isAutoFit() && MathUtil.withinTolerance(scale, v.getFitScale(), 0.001)) {
                            toSelect = ScaleOption.FIT;
                        }
                        else {
                            toSelect = ScaleOption.fromFactor(scale);
                        }
                        if (!toSelect.equals(selected)) {
                            sizeCombo.setSelectedItem(toSelect);
                        }
                    }
                }
            };
            v.addScaleListener(scaleListener);

            // Each selection change fires a DESELECTED event for the old item as well, which is
            // skipped. Acting only when the choice differs from the view's current state stops the
            // selections made by the scale listener from changing the scale again.
            sizeCombo.addItemListener(e -> {
                final ScaleOption selected = (ScaleOption) e.getItem();
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                final ScaleOption current = v.isAutoFit() ? ScaleOption.FIT : ScaleOption.fromFactor(v.getScaleX());
                if (!selected.equals(current)) {
                    final float lastScale = v.getScaleX();
                    if (selected.equals(ScaleOption.FIT)) {
                        v.setAutoFit(true);
                    }
                    else {
                        // Outside full screen and without keepScaleOnly, the component is resized
                        // to the stream's display size times the new scale, e.g. 1920x1080 at
                        // PERCENT_50 gives 960x540.
                        v.setScale(selected.getFactor());
                        if (!keepScaleOnly && !WindowUtils.isFullScreen()) {
                            final VideoStream videoStream = ((StreamSink) playerComponent).getStream();
                            final Dimension size = new Dimension(
                                    Math.round(videoStream.getDisplayWidth() * v.getScaleX()),
                                    Math.round(videoStream.getDisplayHeight() * v.getScaleX()));
                            playerComponent.setSize(size);
                            playerComponent.setPreferredSize(size);
                        }
                    }
                    // scale unchanged: update the combo through the listener directly
                    if (MathUtil.withinTolerance(lastScale, v.getScaleX(), 0.001)) {
                        scaleListener.scaleChanged(v.getScaleX());
                    }
                    playerComponent.repaint();
                }
            });
        }
        return sizeCombo;
    }

    /**
     * Each call makes a new action; it finds its rotation items in the popup menu, so that menu
     * must have been built first.
     */
    public RotateAction createRotateAction(boolean clockwise) {
        return new RotateAction(this, clockwise);
    }

    /**
     * A fresh ExtensionFilter per call is fine because its state is read from the player, not held
     * in the filter.
     */
    public FilterToggleAction zebraAction() {
        return new FilterToggleAction(this, new ExtensionFilter(this, Enableable.class));
    }

    public FilterToggleAction widescreenAction() {
        return new FilterToggleAction(this, new ExtensionFilter(this, StreamFilter.class));
    }

    /**
     * Only direct children of the popup whose action is a FilterAction are refreshed; before the
     * popup is built this does nothing. Called at the end of every ExtensionFilter.setActive.
     */
    public void refreshFilters() {
        if (popupMenu != null) {
            for (int i = 0; i < popupMenu.getComponentCount(); i++) {
                Component component = popupMenu.getComponent(i);
                if (component != null
                        && component instanceof AbstractButton
                        && ((AbstractButton) component).getAction() != null
                        && ((AbstractButton) component).getAction() instanceof FilterAction) {
                    ((FilterAction) ((AbstractButton) component).getAction()).refreshSelectedState();
                }
            }
        }
    }

    public JButton getViewOptionsButton() {
        return getViewOptionsButton(null);
    }

    /**
     * The listener is only attached on the call that creates the popup, since buildPopupMenu runs
     * once and later calls reuse viewOptionsButton.
     */
    public JButton getViewOptionsButton(PopupMenuListener popupMenuListener) {
        if (viewOptionsButton == null) {
            viewOptionsButton = new PopupButton(Resources.getText("Player.Actions.ViewOptions"), buildPopupMenu(popupMenuListener));
        }
        return (JButton) viewOptionsButton.getComponent();
    }

    /**
     * Groups are added in the order rotate, flip, LUTs, filters, deinterlace; LinkedHashMap keeps
     * each group's items in insertion order.
     */
    private JPopupMenu buildPopupMenu(PopupMenuListener listener) {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            if (listener != null) {
                popupMenu.addPopupMenuListener(listener);
            }

            // rotate
            Map<String, Action> rotate = new LinkedHashMap<>();
            // One item per Rotation; ExtensionFilter.isActive makes only the item matching the
            // player's current rotation report active.
            rotate.put("PlayerRotate0", actionFactory.createFilterAction(new ExtensionFilter(this, Rotatable.class, Rotation.DEGREE_0)));
            rotate.put("PlayerRotate90", actionFactory.createFilterAction(new ExtensionFilter(this, Rotatable.class, Rotation.DEGREE_90)));
            rotate.put("PlayerRotate180", actionFactory.createFilterAction(new ExtensionFilter(this, Rotatable.class, Rotation.DEGREE_180)));
            rotate.put("PlayerRotate270", actionFactory.createFilterAction(new ExtensionFilter(this, Rotatable.class, Rotation.DEGREE_270)));
            MenuFactory.addCheckBoxMapGroup(popupMenu, false, Resources.getText("GLComponent.Actions.Filters.Rotate"), rotate);

            // flip
            Map<String, Action> flip = new LinkedHashMap<>();
            flip.put("PlayerFlipHorizontally", actionFactory.createFilterAction(new ExtensionFilter(this, Flags.class, "Horizontal")));
            flip.put("PlayerFlipVertically", actionFactory.createFilterAction(new ExtensionFilter(this, Flags.class, "Vertical")));
            MenuFactory.addCheckBoxMapGroup(popupMenu, false, Resources.getText("GLComponent.Actions.Filters.Flip"), flip);

            // LUTs
            addLutMenu(LutCategory.CAMERA_LUTS);
            addLutMenu(LutCategory.CREATIVE_LUTS);

            // filters
            Map<String, Action> filters = new LinkedHashMap<>();
            filters.put("PlayerToggleZebra", actionFactory.createFilterAction(new ExtensionFilter(this, Enableable.class)));
            filters.put("PlayerToggleWidescreen", actionFactory.createFilterAction(new ExtensionFilter(this, StreamFilter.class)));
            // A null stream counts as progressive, so the filter group gets true and no
            // deinterlace items are added; any non-progressive scan type inverts the flag and adds
            // them.
            final VideoStream videoStream = ((StreamSink) playerComponent).getStream();
            boolean disabled = videoStream != null && videoStream.getScanType() != ScanType.PROGRESSIVE /* interlaced check*/;
            MenuFactory.addCheckBoxMapGroup(popupMenu, disabled == false, Resources.getText("GLComponent.Actions.Filters"), filters);

            // deinterlace
            if (disabled) {
                addDeinterlaceItems(popupMenu);
            }
        }
        return popupMenu;
    }

    /**
     * createItems receives the resolver, the finder and the item factory and returns the menu
     * items with a callback that updates their selection. Two listeners follow: one on lutSource
     * for UI changes, and one on lutManager that re-applies the resolved LUT before updating the
     * items with true.
     */
    private void addLutMenu(LutCategory category) {
        if (lutSource == null) {
            return;
        }
        Pair<JMenuItem[], FlagUpdateCallback> items
                = lutMenuFactory.createItems(category, lutSource::resolveLut, this::findLut, this::createLutItem);
        MenuFactory.addItemGroup(
                popupMenu,
                false,
                Resources.getText("GLComponent.Actions.Luts." + category.name() + ".Selected"),
                items.first);

        // ui change listener
        lutSource.addListener(category, (value, flag) -> {
            // check all buttons
            items.second.update(false);
        });

        // context lut change
        // hold reference to lambda to prevent GC of listener
        ChangeListener2<LutFolder> contextLutChange = (pv, nv) -> {
            lutSource.resolveLut(category).ifPresent(lut -> {
                try {
                    lutSource.applyLut(category, lut);
                }
                catch (PlayerActionException ex) {
                    LOG.warn("Unsupported LUT {} set in metadata for category {}", lut, category);
                }
            });
            // check all buttons
            items.second.update(true);
        };
        lutListeners.add(contextLutChange);

        lutManager.addListener(category, new WeakChangeListener2<>(contextLutChange, lutManager::removeListener));
    }

    /**
     * Null or none gives no LUT; automatic and embedded options resolve against the settings file
     * through lutManager; any other option is looked up by its id.
     */
    private Optional<LutItem> findLut(LutCategory category, LutOption option) {
        if (option == null || option.isNone()) {
            return Optional.empty();
        }
        else if (option.isAutomatic()) {
            // find automatic
            return lutManager.getLutForItem(category, settings);
        }
        else if (option.isEmbedded()) {
            // find embedded
            return lutManager.findLutFromItem(category, settings);
        }
        else {
            // find named
            return lutManager.findLutByName(category, option.getId());
        }
    }

    /**
     * Only named options are resolved ahead of time; automatic, embedded and none options pass a
     * null LUT to the action factory together with the option.
     */
    private LutSelectable createLutItem(LutCategory category, LutOption option) {
        LutItem lut = null;
        if (option != null && !option.isAutomatic() && !option.isEmbedded() && !option.isNone()) {
            // find lut by name
            lut = lutManager.findLutByName(category, option.getId()).orElse(null);
        }
        return actionFactory.createLutAction(category, lut, option);
    }

    /**
     * The ButtonGroup makes the three items mutually exclusive, and each item sets its FieldOrder
     * on the player's Listenable. The stream is dereferenced without a null check, so callers pass
     * a player that has a stream. For a progressive stream no item starts selected.
     */
    public void addDeinterlaceItems(final JPopupMenu popupMenu) {
        final ButtonGroup rg = new ButtonGroup();
        final JCheckBoxMenuItem m1 = new JCheckBoxMenuItem(Resources.getText("Player.Actions.Deinterlace.Off"));
        final JCheckBoxMenuItem m2 = new JCheckBoxMenuItem(Resources.getText("Player.Actions.Deinterlace.Top"));
        final JCheckBoxMenuItem m3 = new JCheckBoxMenuItem(Resources.getText("Player.Actions.Deinterlace.Bottom"));
        rg.add(m1);
        rg.add(m2);
        rg.add(m3);
        final boolean disabled = ((StreamSink) playerComponent).getStream().getScanType() != ScanType.PROGRESSIVE;
        final Listenable listenable = ((StreamSink) playerComponent).unwrap(Listenable.class);
        if (disabled) {
            if (listenable.getMode() == FieldOrder.OFF) {
                m1.setSelected(true);
            }
            else if (listenable.getMode() == FieldOrder.TOP_FIELD) {
                m2.setSelected(true);
            }
            else if (listenable.getMode() == FieldOrder.BOTTOM_FIELD) {
                m3.setSelected(true);
            }
        }
        m1.addActionListener((event) -> {
            listenable.setMode(FieldOrder.OFF);
        });
        m2.addActionListener((event) -> {
            listenable.setMode(FieldOrder.TOP_FIELD);
        });
        m3.addActionListener((event) -> {
            listenable.setMode(FieldOrder.BOTTOM_FIELD);
        });
        MenuFactory.addItemGroup(popupMenu, true, Resources.getText("Player.Actions.Deinterlace"), m1, m2, m3);
    }

    public JButton getFullScreenButton() {
        // Built on first call; later calls return the same button with its single listener.
        if (fullScreenButton == null) {
            fullScreenButton = new JButton(iconFor(IconName.EXPAND));
            fullScreenButton.setToolTipText(Resources.getText("Player.Actions.FullScreen.Enter"));
            fullScreenButton.addActionListener(actionFactory.createToggleFullScreenAction());
        }
        return fullScreenButton;
    }

    public JButton getExitFullScreenButton() {
        if (exitFullScreenButton == null) {
            exitFullScreenButton = new JButton(iconFor(IconName.CONTRACT));
            StyleClasses.addStyleClasses(exitFullScreenButton, StyleClass.NAKED);
            exitFullScreenButton.setToolTipText(Resources.getText("Player.Actions.FullScreen.Exit"));
            exitFullScreenButton.addActionListener(actionFactory.createExitFullScreenAction());
        }
        return exitFullScreenButton;
    }

    public ControlActionFactory getActionFactory() {
        return actionFactory;
    }

    public FullScreenActions getFullScreenActions() {
        return fullScreenActions;
    }

    /**
     * Unregisters each held lambda from lutManager and drops the strong references held in
     * lutListeners; the LUT menu items themselves stay in the popup.
     */
    public void removeLutListeners() {
        lutListeners.forEach(lutManager::removeListener);
        lutListeners.clear();
    }
}
