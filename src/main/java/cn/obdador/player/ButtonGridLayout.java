/*
 * Arranges button children in a grid of at most three equal-width columns, serving two overlays
 * that differ in gap, minimum cell width and how row heights are stored. onMeasure picks the
 * column count from the widest label, sets cellWidth, and records each row's tallest child in
 * rowHeights. onLayout then reads those same fields to place children row by row, so it relies on
 * a measure pass having run first. Kind 0 keeps a fixed three-entry array, while kind 1 resizes
 * the array to the row count whenever that count changes.
 */
package cn.obdador.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;

public final class ButtonGridLayout extends ViewGroup {
    /**
     * Width of every column, written by onMeasure and read by onLayout.
     */
    public int cellWidth;
    public int columns;
    /**
     * Tallest measured child per row; onLayout adds entry row-1 to advance y, so it must hold the
     * values from the latest measure.
     */
    public int[] rowHeights;
    /**
     * 0 selects the display-settings spacing (4dp gap, 44dp minimum) and 1 the player-menu spacing
     * (6dp gap, 76dp minimum).
     */
    public final int kind;
    public final FrameLayout host;

    public ButtonGridLayout(PlayerMenuOverlay g) {
        super(g.activity);
        kind = 1;
        host = g;
        columns = 1;
        rowHeights = new int[0];
    }

    public ButtonGridLayout(DisplaySettingsOverlay v) {
        super(v.activity);
        kind = 0;
        host = v;
        columns = 3;
        rowHeights = new int[3];
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        switch (kind) {
            case 0: {
                int[] heights = rowHeights;
                int gap = ((DisplaySettingsOverlay) host).activity.dp(4.0f);
                boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int y = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    int col = i % columns;
                    int row = i / columns;
                    // Starting a new row moves y down by the previous row's height plus the gap;
                    // the first child stays at y 0.
                    if (i > 0 && col == 0) {
                        y += heights[row - 1] + gap;
                    }
                    int x = col * (cellWidth + gap);
                    if (rtl) {
                        // Mirror the column for right-to-left: with width 300 and cellWidth 96,
                        // column 0 lands at x 204 instead of 0.
                        x = getWidth() - cellWidth - x;
                    }
                    getChildAt(i).layout(x, y, x + cellWidth, y + heights[row]);
                }
                break;
            }
            default: {
                PlayerMenuOverlay g = (PlayerMenuOverlay) host;
                int gap = g.activity.dp(6.0f);
                boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int y = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    int col = i % columns;
                    int row = i / columns;
                    if (i > 0 && col == 0) {
                        y += rowHeights[row - 1] + gap;
                    }
                    int x = col * (cellWidth + gap);
                    if (rtl) {
                        x = getWidth() - cellWidth - x;
                    }
                    getChildAt(i).layout(x, y, x + cellWidth, y + rowHeights[row]);
                }
                break;
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (kind) {
            case 0: {
                int[] heights = rowHeights;
                int available = View.MeasureSpec.getSize(widthMeasureSpec);
                DisplaySettingsOverlay overlay = (DisplaySettingsOverlay) host;
                int gap = overlay.activity.dp(4.0f);
                int minWidth = overlay.activity.dp(44.0f);
                for (int i = 0; i < getChildCount(); i++) {
                    Button button = (Button) getChildAt(i);
                    // Raise the minimum to fit the longest label plus its horizontal padding, so
                    // no column is narrower than any button's text needs.
                    int textW = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
                    minWidth = Math.max(minWidth, button.getPaddingLeft() + textW + button.getPaddingRight());
                }
                // With 320 available, a gap of 8 and a minimum of 88, (320+8)/(88+8) gives 3
                // columns, and a minimum of 120 gives 2; the result is clamped to 1..3, and the
                // inner max keeps the divisor above zero.
                int wanted = Math.max(1, Math.min(3, (available + gap) / Math.max(1, minWidth + gap)));
                columns = wanted;
                // Share the width left after the gaps: with 320 available, a gap of 8 and 3
                // columns, (320-16)/3 gives a cellWidth of 101.
                cellWidth = Math.max(0, (available - gap * (wanted - 1)) / wanted);
                // Clear old heights before taking the per-row maxima.
                Arrays.fill(heights, 0);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Each child gets exactly cellWidth and unbounded height, so each row's height
                    // follows its tallest wrapped label.
                    child.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    heights[i / columns] = Math.max(heights[i / columns], child.getMeasuredHeight());
                }
                // Ceiling division: 7 children in 3 columns give 3 rows.
                int rows = (getChildCount() + columns - 1) / columns;
                int totalH = gap * Math.max(0, rows - 1);
                for (int row = 0; row < rows; row++) {
                    totalH += heights[row];
                }
                // resolveSize lets the parent's spec cap or override the summed height.
                setMeasuredDimension(View.resolveSize(available, widthMeasureSpec), View.resolveSize(totalH, heightMeasureSpec));
                break;
            }
            default: {
                int available = View.MeasureSpec.getSize(widthMeasureSpec);
                BaseActivity activity = ((PlayerMenuOverlay) host).activity;
                int gap = activity.dp(6.0f);
                int minWidth = activity.dp(76.0f);
                for (int i = 0; i < getChildCount(); i++) {
                    Button button = (Button) getChildAt(i);
                    int textW = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
                    minWidth = Math.max(minWidth, button.getPaddingLeft() + textW + button.getPaddingRight());
                }
                int wanted = Math.max(1, Math.min(3, (available + gap) / Math.max(1, minWidth + gap)));
                columns = wanted;
                cellWidth = Math.max(0, (available - gap * (wanted - 1)) / wanted);
                int rows = (getChildCount() + columns - 1) / columns;
                int[] heights = rowHeights;
                // Reallocate only when the row count changes, since a new array already starts at
                // zero.
                if (heights.length != rows) {
                    rowHeights = new int[rows];
                } else {
                    Arrays.fill(heights, 0);
                }
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    rowHeights[i / columns] = Math.max(rowHeights[i / columns], child.getMeasuredHeight());
                }
                int totalH = gap * Math.max(0, rows - 1);
                int[] measured = rowHeights;
                for (int value : measured) {
                    totalH += value;
                }
                setMeasuredDimension(View.resolveSize(available, widthMeasureSpec), View.resolveSize(totalH, heightMeasureSpec));
                break;
            }
        }
    }
}
