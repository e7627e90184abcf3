/*
 * Central spacing values and MigLayout constraint builders. The first group of builders makes LC
 * and AC objects from raw pixel values. The group after the DPI-scaled constants builds the same
 * layouts and passes them through scaled, which rescales the insets and grid gaps with DpiScaler.
 * Widths derive from a grid of fixed-size cells separated by CELL_GAP.
 */
package de.lanteno.swing;

import java.awt.Insets;
import java.util.Arrays;

import de.lanteno.swing.async.DpiScaler;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.BoundSize;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.UnitValue;

public class LayoutConstants
{
    public static final boolean ENABLE_CHECKS = false;

    public static final int INSET_SMALL = 8;
    public static final int GAP_X = 10;
    public static final int CELL_SIZE = 55;
    public static final int CELL_GAP = GAP_X;
    public static final int INSET_PADDING = 8;
    public static final int PADDING_Y_LARGE = 15;
    public static final int BUTTON_GAP = 10;
    public static final int GAP_Y = 5;
    public static final int ROW_GAP = 10;
    public static final int SMALL_PAD = 6;

    /**
     * Evaluates to "[55:55:55]": minimum, preferred and maximum all equal the unscaled cell size.
     */
    private static final String EMPTY_SIZE_CONSTRAINT = "["
            + CELL_SIZE + ":"
            + CELL_SIZE + ":"
            + CELL_SIZE
            + "]";

    public static int totalSize(int numCells)
    {
        // Cells plus one gap between each pair of neighbours; for example, 3 cells give 3*55 +
        // 2*10 = 185, and 0 cells give -10.
        return numCells * CELL_SIZE + (numCells - 1) * CELL_GAP;
    }

    public static LC defaultLayout()
    {
        return createLayout(false, false);
    }

    public static LC layoutWithInsets(boolean bottom)
    {
        return createLayout(bottom, false);
    }

    public static LC createLayout(boolean bottomInset, boolean topInset)
    {
        // hideMode 3 makes invisible components take no space and drops their gaps. Grid gaps
        // start at 10 horizontally and 5 vertically, and the layout fills the available width.
        LC layout = new LC()
                .hideMode(3)
                .gridGap(String.valueOf(CELL_GAP), String.valueOf(GAP_Y))
                .fillX();

        if (bottomInset || topInset)
        {
            // MigLayout reads insets as top, left, bottom, right, so topInset sets top and bottom
            // and bottomInset sets left and right. For example, createLayout(true, false) gives 0,
            // 8, 0, 8.
            layout.insets(topInset ? String.valueOf(INSET_PADDING) : "0",
                    bottomInset ? String.valueOf(INSET_PADDING) : "0",
                    topInset ? String.valueOf(INSET_PADDING) : "0",
                    bottomInset ? String.valueOf(INSET_PADDING) : "0");
        } else
        {
            layout.insets("0");
        }

        return layout;
    }

    public static LC dialogLayout()
    {
        LC layout = createLayout(false, false);
        // Replaces the zero insets with 15 top and bottom and 10 left and right, all unscaled.
        layout.insets(String.valueOf(PADDING_Y_LARGE), String.valueOf(ROW_GAP), String.valueOf(PADDING_Y_LARGE),
                String.valueOf(ROW_GAP));

        return layout;
    }

    public static LC noInsetsLayout()
    {
        return createLayout(false, false);
    }

    public static AC createRowConstraints(int rowCount)
    {
        DimConstraint oneRow = new DimConstraint();
        UnitValue cellUnitValue = new UnitValue(CELL_SIZE);
        oneRow.setSize(new BoundSize(cellUnitValue, cellUnitValue, cellUnitValue, EMPTY_SIZE_CONSTRAINT));
        DimConstraint[] rows = new DimConstraint[rowCount];
        // Arrays.fill puts the same DimConstraint object in every slot, so changing one row's
        // constraint changes all of them. A rowCount of 0 gives no rows, and a negative one throws
        // NegativeArraySizeException.
        Arrays.fill(rows, oneRow);

        AC constraints = new AC();
        constraints.setConstaints(rows);
        return constraints;
    }

    // Sizes below are scaled to the screen (DpiScaler) once, at class load.
    public static final int SMALL_GAP = DpiScaler.scale(4);
    public static final int ICON_GAP = DpiScaler.scale(6);
    public static final int MEDIUM_GAP = DpiScaler.scale(10);
    public static final int PANEL_GAP = DpiScaler.scale(15);
    public static final int TAB_GAP = DpiScaler.scale(15);
    public static final int LARGE_GAP = DpiScaler.scale(20);
    public static final int SECTION_GAP = DpiScaler.scale(20);
    public static final int VERTICAL_INSET = DpiScaler.scale(PADDING_Y_LARGE);
    public static final int BUTTON_PADDING = DpiScaler.scale(BUTTON_GAP);
    public static final int ROW_HEIGHT = DpiScaler.scale(22);
    public static final String ICON_SIZE_STRING = String.valueOf(DpiScaler.scale(18));
    /**
     * Unlike its neighbours, these insets use the unscaled GAP_Y of 5 on all four sides.
     */
    public static final Insets DEFAULT_INSETS = new Insets(GAP_Y, GAP_Y, GAP_Y, GAP_Y);

    private static final int[] GAP_LEVELS = {SMALL_GAP, MEDIUM_GAP, LARGE_GAP};

    /** The gap of the given level (0 small, 1 medium, 2 large) as a constraint value. */
    public static String gapSpec(int level)
    {
        // Levels outside 0 to 2 throw ArrayIndexOutOfBoundsException.
        return String.valueOf(GAP_LEVELS[level]);
    }

    /** Scaled width of numCells grid cells with the gaps between them. */
    public static int spanWidth(int numCells)
    {
        // Scales the finished total rather than each part; for example, 3 cells give
        // DpiScaler.scale(185).
        return DpiScaler.scale(totalSize(numCells));
    }

    /** Scaled width of numCells grid cells plus the left and right insets of a padded layout. */
    public static int spanWidthWithPadding(int numCells)
    {
        // Adds twice the scaled ROW_GAP, matching the left and right insets that
        // createPaddedLayout sets.
        return spanWidth(numCells) + 2 * DpiScaler.scale(ROW_GAP);
    }

    public static LC createLayout()
    {
        return scaled(createLayout(false, false));
    }

    public static LC createDefaultLayout()
    {
        return createLayout();
    }

    public static LC createLayoutWithInsets(boolean bottom)
    {
        return scaled(createLayout(bottom, false));
    }

    public static LC createLayoutWithSideInsets(boolean bottomInset, boolean topInset)
    {
        return scaled(createLayout(bottomInset, topInset));
    }

    public static LC createPaddedLayout()
    {
        LC layout = createLayout();
        // createLayout() already scaled the zero insets; these replace them with scaled 15 and 10
        // values.
        layout.insets(String.valueOf(DpiScaler.scale(PADDING_Y_LARGE)), String.valueOf(DpiScaler.scale(ROW_GAP)),
                String.valueOf(DpiScaler.scale(PADDING_Y_LARGE)), String.valueOf(DpiScaler.scale(ROW_GAP)));
        return layout;
    }

    public static LC padded()
    {
        return createPaddedLayout();
    }

    private static LC scaled(LC layout)
    {
        UnitValue[] insets = layout.getInsets();
        if (insets != null)
        {
            // Each inset's numeric value is rounded and scaled, and the result is passed as a
            // plain number, so the UnitValue's unit is not kept. A layout with no insets set is
            // left without insets.
            layout.insets(scaled(insets[0]), scaled(insets[1]), scaled(insets[2]), scaled(insets[3]));
        }
        // The grid gap is rebuilt from the constants, replacing whatever createLayout set.
        return layout.gridGap(String.valueOf(DpiScaler.scale(CELL_GAP)), String.valueOf(DpiScaler.scale(GAP_Y)));
    }

    private static String scaled(UnitValue value)
    {
        return String.valueOf(DpiScaler.scale(Math.round(value.getValue())));
    }

    /** Column constraints of numCells fixed, scaled grid cells. */
    public static AC createRowsSpec(int numCells)
    {
        int size = DpiScaler.scale(CELL_SIZE);
        DimConstraint[] cells = new DimConstraint[numCells];
        for (int i = 0; i < numCells; i++)
        {
            cells[i] = new DimConstraint();
            // Unlike createRowConstraints, each cell gets its own DimConstraint, fixed at the
            // scaled cell size with the scaled cell gap after it.
            cells[i].setSize(new BoundSize(new UnitValue(size), new UnitValue(size), new UnitValue(size), "[" + size + ":" + size + ":" + size + "]"));
            cells[i].setGapAfter(new BoundSize(new UnitValue(DpiScaler.scale(CELL_GAP)), null));
        }
        AC constraints = new AC();
        constraints.setConstaints(cells);
        return constraints;
    }
}
