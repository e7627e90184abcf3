package de.lanteno.swing;

import java.util.Arrays;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.BoundSize;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.UnitValue;

/**
 * Pixel sizes and MigLayout constraint factories shared by the layouts.
 */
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
     * Min, preferred and max are all CELL_SIZE, giving "[55:55:55]", a fixed size that does not
     * grow or shrink.
     */
    private static final String EMPTY_SIZE_CONSTRAINT = "["
            + CELL_SIZE + ":"
            + CELL_SIZE + ":"
            + CELL_SIZE
            + "]";

    public static int totalSize(int numCells)
    {
        // Example: 3 cells give 3*55 + 2*10 = 185. Zero cells give -10, so pass at least one.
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
        // hideMode 3 makes hidden components take no space and drops their gaps.
        LC layout = new LC()
                .hideMode(3)
                .gridGap(String.valueOf(CELL_GAP), String.valueOf(GAP_Y))
                .fillX();

        if (bottomInset || topInset)
        {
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
        // Replaces the zero insets. MigLayout order is top, left, bottom, right, so this gives 15
        // top and bottom and 10 left and right.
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
        // A rowCount of 0 gives no row constraints; a negative count throws
        // NegativeArraySizeException.
        DimConstraint[] rows = new DimConstraint[rowCount];
        // Every row shares the same DimConstraint instance, so changing one row's constraint
        // changes them all.
        Arrays.fill(rows, oneRow);

        AC constraints = new AC();
        constraints.setConstaints(rows);
        return constraints;
    }
}
