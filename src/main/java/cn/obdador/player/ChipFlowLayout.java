/*
 * Lays out an optional title and a set of chip children. onMeasure computes a Rect per child into
 * childRects and measures each child exactly to it, and onLayout then places children at those
 * Rects, so onLayout needs a preceding measure pass with the same child count. Everything sits on
 * one line when the title and all chips fit; otherwise the title takes a full line and the chips
 * wrap into evenly spread rows. A change in measured height posts relayoutTask.
 */
package cn.obdador.player;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChipFlowLayout extends ViewGroup {

   public final TextView titleView;
   public final PlayerActionTask relayoutTask;
   public final ArrayList childRects;
   public int lastHeight;

   public ChipFlowLayout(PlayerActivity activity, TextView titleView, PlayerActionTask relayoutTask) {
      super(activity);
      this.childRects = new ArrayList();
      this.titleView = titleView;
      this.relayoutTask = relayoutTask;
      this.setClipChildren(false);
   }

   public final int dpToPx(float dp) {
      return Math.round(dp * this.getResources().getDisplayMetrics().density);
   }

   // Lays out one row, spreading the leftover width evenly between the chips
   public final void layoutRow(ArrayList row, int[] widths, int rowWidth, int available, int top, int height) {
      int spacing;
      if (row.size() > 1) {
         // Leftover width is split among the gaps, so the last chip ends at the right edge. For
         // example, available 300 with widths 80, 80, 80 gives rowWidth 240, spacing 30 and lefts
         // 0, 110, 220. A single chip stays left-aligned.
         spacing = (available - rowWidth) / (row.size() - 1);
      } else {
         spacing = 0;
      }

      int left = this.getPaddingLeft();
      Iterator iterator = row.iterator();

      while(iterator.hasNext()) {
         int index = (Integer)iterator.next();
         ((Rect)this.childRects.get(index)).set(left, top, left + widths[index], top + height);
         left += widths[index] + spacing;
      }

   }

   @Override
   public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
      return new ViewGroup.LayoutParams(-2, -2);
   }

   @Override
   public final void onDetachedFromWindow() {
      // Drops a relayout still queued by onMeasure so it cannot run after the view leaves the
      // window.
      this.removeCallbacks(this.relayoutTask);
      super.onDetachedFromWindow();
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
   for(int index = 0; index < this.getChildCount(); ++index) {
      Rect rect = (Rect)this.childRects.get(index);
      this.getChildAt(index).layout(rect.left, rect.top, rect.right, rect.bottom);
   }

}

   @Override
   public final void onMeasure(int widthSpec, int heightSpec) {
   int widthSize = MeasureSpec.getSize(widthSpec);
   int available = Math.max(1, widthSize - this.getPaddingLeft() - this.getPaddingRight());
   TextView title = this.titleView;
   boolean showTitle;
   // The title counts only while it is a child of this layout and not GONE (visibility 8).
   if (title.getParent() == this && title.getVisibility() != 8) {
      showTitle = true;
   } else {
      showTitle = false;
   }

   // Rows are at least 44dp tall and grow to fit the tallest text child's line height plus 12dp.
   int rowHeight = this.dpToPx(44.0F);
   int titleWidth;
   if (showTitle) {
      titleWidth = (int)Math.ceil((double)title.getPaint().measureText(title.getText().toString()));
      titleWidth = Math.min(available, titleWidth + this.dpToPx(12.0F));
   } else {
      titleWidth = 0;
   }

   int[] widths = new int[this.getChildCount()];
   ArrayList rects = this.childRects;
   rects.clear();
   int chipsWidth = 0;
   int visibleCount = 0;

   for(int index = 0; index < this.getChildCount(); ++index) {
      View child = this.getChildAt(index);
      rects.add(new Rect());
      if (child.getVisibility() != 8) {
         ++visibleCount;
         boolean isText = child instanceof TextView;
         if (isText) {
            rowHeight = Math.max(rowHeight, ((TextView)child).getPaint().getFontMetricsInt(null) + this.dpToPx(12.0F));
         }

         if (child != title) {
            int minWidth = this.dpToPx(44.0F);
            int width;
            if (isText) {
               TextView text = (TextView)child;
               width = (int)Math.ceil((double)text.getPaint().measureText(text.getText().toString())) + this.dpToPx(12.0F);
            } else {
               width = this.dpToPx(44.0F);
            }

            // Chip widths are clamped between 44dp and the available width, so one chip always
            // fits on an empty row.
            widths[index] = Math.min(available, Math.max(minWidth, width));
            chipsWidth += widths[index];
         }
      }
   }

   // In the single-row case the title absorbs all slack. With available 360 and chips of 80 and
   // 90, it gets 360 - 170 = 190 px, at least its own measured width.
   boolean singleRow = titleWidth + chipsWidth <= available;
   int top = this.getPaddingTop();
   int left = this.getPaddingLeft();
   if (singleRow) {
      for(int index = 0; index < this.getChildCount(); ++index) {
         View child = this.getChildAt(index);
         if (child.getVisibility() != 8) {
            int width;
            if (child == title) {
               width = available - chipsWidth;
            } else {
               width = widths[index];
            }

            Rect rect = (Rect)rects.get(index);
            int right = width + left;
            rect.set(left, top, right, top + rowHeight);
            left = right;
         }
      }

      if (visibleCount > 0) {
         top += rowHeight;
      }
   } else {
      if (showTitle) {
         int minHeight = this.dpToPx(24.0F);
         int lineHeight = title.getPaint().getFontMetricsInt(null);
         int titleHeight = Math.max(minHeight, lineHeight + this.dpToPx(12.0F));
         Rect rect = (Rect)rects.get(this.indexOfChild(title));
         int bottom = titleHeight + top;
         rect.set(left, top, left + available, bottom);
         top = bottom;
      }

      ArrayList row = new ArrayList();
      int rowWidth = 0;

      for(int index = 0; index < this.getChildCount(); ++index) {
         if (this.getChildAt(index) != title && this.getChildAt(index).getVisibility() != 8) {
            // Wrapping is greedy: a chip that would overflow closes the current row, but an empty
            // row always takes the chip, so no chip is skipped.
            if (!row.isEmpty() && widths[index] + rowWidth > available) {
               this.layoutRow(row, widths, rowWidth, available, top, rowHeight);
               row.clear();
               top += rowHeight;
               rowWidth = 0;
            }

            row.add(index);
            rowWidth += widths[index];
         }
      }

      if (!row.isEmpty()) {
         this.layoutRow(row, widths, rowWidth, available, top, rowHeight);
         top += rowHeight;
      }
   }

   for(int index = 0; index < this.getChildCount(); ++index) {
      Rect rect = (Rect)rects.get(index);
      // 1073741824 is MeasureSpec.EXACTLY, so each child is sized exactly to its Rect; GONE
      // children keep an empty Rect and are measured 0 by 0.
      this.getChildAt(index).measure(MeasureSpec.makeMeasureSpec(rect.width(), 1073741824), MeasureSpec.makeMeasureSpec(rect.height(), 1073741824));
   }

   int height = this.getPaddingBottom() + top;
   // Only a change in total height reposts relayoutTask, and any earlier posting is removed first
   // so at most one is queued.
   if (this.lastHeight != height) {
      this.lastHeight = height;
      PlayerActionTask task = this.relayoutTask;
      this.removeCallbacks(task);
      this.post(task);
   }

   this.setMeasuredDimension(resolveSize(widthSize, widthSpec), resolveSize(height, heightSpec));
}
}
