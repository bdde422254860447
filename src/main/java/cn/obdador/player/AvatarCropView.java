/*
 * Draws a square preview of the avatar bitmap held in the shared AvatarEditorViewModel and lets
 * the user pan it with one finger. Pinch gestures go to a ScaleGestureDetector whose
 * PlayerScaleListener is given the same model. The model's offsetX, offsetY and zoom select a
 * source rectangle, and onDraw maps it onto the largest centered square. It then darkens the area
 * outside the inscribed circle and outlines the circle. Touch input is handled only while the
 * model's state is 3 and a bitmap is loaded.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class AvatarCropView extends View {
    public final AvatarEditorViewModel cropState;
    public final ScaleGestureDetector scaleDetector;
    public final Paint cropPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public float lastTouchX;
    public float lastTouchY;
    /**
     * This is the pointer whose movement drives panning. It stays INVALID_POINTER_ID while no drag
     * is active, so ACTION_MOVE does nothing until the next ACTION_DOWN.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public AvatarCropView(AccountActivity owner, AvatarEditorViewModel cropState) {
        super(owner);
        this.cropState = cropState;
        setTag("avatar-crop-preview");
        setContentDescription("头像预览，可拖动或双指缩放");
        scaleDetector = new ScaleGestureDetector(owner, new PlayerScaleListener(this, cropState));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF15191E);
        if (cropState.bitmap == null) {
            return;
        }
        // The target is the largest square centered in the view. For example, a 1080x600 view
        // gives a 600 px square that starts at x=240.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        RectF target = new RectF(left, top, left + side, top + side);
        RectF source = AvatarEditorViewModel.computeCropRect(
                cropState.bitmap,
                cropState.offsetX,
                cropState.offsetY,
                cropState.zoom);
        Matrix matrix = new Matrix();
        // FILL stretches the crop rectangle onto the target square, and the clip below keeps any
        // overflow inside the square.
        matrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);
        cropPaint.setAlpha(255);
        int save = canvas.save();
        canvas.clipRect(target);
        canvas.drawBitmap(cropState.bitmap, matrix, cropPaint);
        canvas.restoreToCount(save);

        // Darken everything outside the circular crop area
        Path mask = new Path();
        // EVEN_ODD turns the circle into a hole in the rectangle, so only the corners outside the
        // circle are tinted.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(target, Path.Direction.CW);
        mask.addCircle(getWidth() / 2f, getHeight() / 2f, side / 2f, Path.Direction.CW);
        cropPaint.setColor(0x88000000);
        canvas.drawPath(mask, cropPaint);
        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        cropPaint.setColor(0xFFFFFFFF);
        // The radius is reduced by the stroke width so the white outline stays inside the square.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                side / 2f - cropPaint.getStrokeWidth(), cropPaint);
        // Puts the style back to FILL so the next frame fills the mask instead of stroking it. The
        // paint is shared across frames.
        cropPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Height is the available width capped at 300 dp, and the measure spec modes are ignored.
        // For example, 1080 px wide at density 3 gives min(1080, 900) = 900 px tall.
        int height = Math.min(width, Math.round(300f * getResources().getDisplayMetrics().density));
        setMeasuredDimension(width, height);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false here lets the touch pass on when the model is not in state 3 or has no
        // bitmap.
        if (cropState.state != 3 || cropState.bitmap == null) {
            return false;
        }
        // Every event goes to the scale detector first, so it tracks all pointers even while
        // panning is skipped.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Stops a scrolling parent from taking over the drag. The lock is released on
                // ACTION_UP or ACTION_CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return true;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // cropSize is the side of the source square in bitmap pixels, and scale is the
                    // number of bitmap pixels per view pixel. Example: a 2000x1000 bitmap at zoom
                    // 2 in a 500 px view gives cropSize 500 and scale 1, so a 100 px drag to the
                    // right lowers offsetX by 100/2000 = 0.05. Offsets are clamped to 0..1.
                    // Math.max(1, …) avoids dividing by zero on a view of size zero.
                    float cropSize = Math.min(cropState.bitmap.getWidth(), cropState.bitmap.getHeight()) / cropState.zoom;
                    float scale = cropSize / Math.max(1, Math.min(getWidth(), getHeight()));
                    cropState.offsetX = Math.max(0f, Math.min(1f,
                            cropState.offsetX - (x - lastTouchX) * scale / cropState.bitmap.getWidth()));
                    cropState.offsetY = Math.max(0f, Math.min(1f,
                            cropState.offsetY - (y - lastTouchY) * scale / cropState.bitmap.getHeight()));
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                return true;
            }
            // Lifting any pointer ends the drag rather than passing it to the remaining finger.
            // Panning resumes only after a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                return true;
            case MotionEvent.ACTION_UP:
                super.performClick();
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
