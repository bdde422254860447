/*
 * Lays out a window's insets over a root view and three child views, following flags that the
 * caller sets. applyWindowInsets reads the inset masks 15, 128 and 48, raises the mask-128 insets
 * to the display cutout's safe insets, adds waterfall insets from API 30, and on API 31 adds
 * rounded-corner insets. hidden zeroes everything; otherwise, when not fullscreen, only the root
 * gets padding; in fullscreen the top frame gets margins, and the bottom view does too if
 * keepBottom is set. The child views must be assigned before a pass; any left null are skipped.
 */
package cn.obdador.player;

import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class WindowInsetsApplier
{
    public final Window window;
    /**
     * Read once in the constructor; below API 28 it holds the default cutout mode.
     */
    public final int cutoutMode;
    public final LayoutChangeListener2 layoutListener=new LayoutChangeListener2(this,1);
    public LinearLayout rootLayout;
    public FrameLayout topFrame;
    public View bottomView;
    public FrameLayout overlayFrame;
    /**
     * Holds the last insets passed to applyWindowInsets.
     */
    public androidx.core.view.WindowInsetsCompat insetsCompat;
    public boolean fullscreen;
    public boolean hidden;
    public boolean keepBottom;

    public WindowInsetsApplier(Window window)
    {
        this.window=window;
        cutoutMode=Build.VERSION.SDK_INT>=28?window.getAttributes().layoutInDisplayCutoutMode:WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
    }

    public static Insets toEdgeInsets(androidx.core.graphics.Insets i)
    {
        return new Insets(i.left,i.top,i.right,i.bottom);
    }

    public static void applyMargins(View v,Insets i)
    {
        // Margins apply only to views with FrameLayout.LayoutParams; a null view or any other
        // params type is left as is.
        if(v==null||!(v.getLayoutParams() instanceof FrameLayout.LayoutParams lp))
            return;
        // Returning early when nothing changed avoids setLayoutParams, which would request another
        // layout on every inset pass.
        if(lp.leftMargin==i.left&&lp.topMargin==i.top&&lp.rightMargin==i.right&&lp.bottomMargin==i.bottom)
            return;
        lp.setMargins(i.left,i.top,i.right,i.bottom);
        v.setLayoutParams(lp);
    }

    public static void applyPadding(View v,Insets i)
    {
        // The same no-change check, here for padding.
        if(v.getPaddingLeft()==i.left&&v.getPaddingTop()==i.top&&v.getPaddingRight()==i.right&&v.getPaddingBottom()==i.bottom)
            return;
        v.setPadding(i.left,i.top,i.right,i.bottom);
    }

    public final void applyWindowInsets(View r,androidx.core.view.WindowInsetsCompat c)
    {
        if(r==null||c==null)
            return;
        var s=c;
        insetsCompat=c;
        var bars=s.getInsets(15);
        var cutout=s.getInsets(128);
        var cutoutCompat=s.getDisplayCutout();
        var waterfall=androidx.core.graphics.Insets.NONE;
        if(cutoutCompat!=null)
        {
            int sdk=Build.VERSION.SDK_INT;
            // Each side becomes the larger of the mask-128 inset and the cutout's safe inset;
            // below API 28 the safe insets are taken as 0.
            cutout=androidx.core.graphics.Insets.max(cutout,androidx.core.graphics.Insets.of(
                sdk>=28?cutoutCompat.getSafeInsetLeft():0,
                sdk>=28?cutoutCompat.getSafeInsetTop():0,
                sdk>=28?cutoutCompat.getSafeInsetRight():0,
                sdk>=28?cutoutCompat.getSafeInsetBottom():0));
            if(sdk>=30)
                waterfall=cutoutCompat.getWaterfallInsets();
        }
        var gestures=s.getInsets(48);
        Insets rounded=Insets.ZERO;
        if(Build.VERSION.SDK_INT>=31)
        {
            WindowInsets windowInsets=c.toWindowInsets();
            // Corners can only be placed on a view that has a size and a window position, so
            // before its first layout the rounded insets stay zero.
            if(windowInsets!=null&&r.getWidth()>0&&r.getHeight()>0)
            {
                int[] location=new int[2];
                r.getLocationInWindow(location);
                // Keep content clear of each rounded display corner that overlaps this view.
                for(int i=0;i<4;i++)
                {
                    RoundedCorner corner=windowInsets.getRoundedCorner(i);
                    if(corner!=null)
                    {
                        int width=r.getWidth();
                        int height=r.getHeight();
                        // Corner centers come in window coordinates; subtracting the view's window
                        // location turns them into view coordinates.
                        int centerX=corner.getCenter().x-location[0];
                        int centerY=corner.getCenter().y-location[1];
                        int radius=corner.getRadius();
                        Insets cornerInsets;
                        if(width>0&&height>0&&radius>0&&i>=0&&i<=3)
                        {
                            // radius divided by the square root of 2 is the distance from the
                            // center to the arc's 45-degree point, e.g. radius 40 gives
                            // floor(28.28)=28.
                            int inset=(int)Math.floor(radius/Math.sqrt(2.0));
                            // Index order follows RoundedCorner: 0 top-left, 1 top-right, 2
                            // bottom-right, 3 bottom-left.
                            boolean left=i==0||i==3;
                            boolean top=i==0||i==1;
                            // A corner counts only if its circle reaches into the view past both
                            // edges it touches.
                            if((!left||centerX+radius>0)&&(left||centerX-radius<width)&&(!top||centerY+radius>0)&&(top||centerY-radius<height))
                            {
                                // For a top-left corner centered at (40,40) with radius 40,
                                // horizontal and vertical are both 40-28=12, giving
                                // Insets(12,12,0,0); right and bottom corners are measured from
                                // the far edge.
                                int horizontal=left?centerX-inset:width-centerX-inset;
                                int vertical=top?centerY-inset:height-centerY-inset;
                                cornerInsets=new Insets(left?horizontal:0,top?vertical:0,left?0:horizontal,top?0:vertical);
                            }
                            else
                                cornerInsets=Insets.ZERO;
                        }
                        else
                            cornerInsets=Insets.ZERO;
                        // Each present corner is merged in, so corners on opposite sides fill
                        // different edges.
                        rounded=Insets.combine(rounded,cornerInsets);
                    }
                }
            }
        }
        boolean full=fullscreen;
        boolean hide=hidden;
        boolean keep=keepBottom;
        var barInsets=toEdgeInsets(bars);
        var cutoutInsets=toEdgeInsets(cutout);
        var waterfallInsets=toEdgeInsets(waterfall);
        var gestureInsets=toEdgeInsets(gestures);
        Insets[] layout;
        // Entries are the root padding, the top frame margins and the bottom view margins, in that
        // order.
        if(hide)
            layout=new Insets[]{Insets.ZERO,Insets.ZERO,Insets.ZERO};
        else if(!full)
            layout=new Insets[]{Insets.combine(barInsets,cutoutInsets),Insets.ZERO,Insets.ZERO};
        else
            layout=new Insets[]{Insets.ZERO,Insets.combine(barInsets,cutoutInsets,waterfallInsets,gestureInsets,rounded),keep?Insets.combine(cutoutInsets,waterfallInsets):Insets.ZERO};
        var rootMargins=layout[1];
        var rootPadding=layout[0];
        applyPadding(r,rootPadding);
        applyMargins(topFrame,rootMargins);
        applyMargins(bottomView,layout[2]);
        // The overlay matches the top frame in visible fullscreen, and otherwise matches the root
        // padding.
        applyMargins(overlayFrame,fullscreen&&!hidden?rootMargins:rootPadding);
    }
}
