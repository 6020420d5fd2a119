/*
 * Captures finger drawing. Each stroke is recorded as a DrawingPath with its own copy of the
 * current paint and is drawn into an off-screen bitmap that onDraw then copies to the screen. The
 * bitmap and its canvas are created lazily by the first touch, pen or eraser change, or background
 * set, and clear drops both so that the next interaction rebuilds a blank surface. A background
 * image that arrives before the view has a size is held and applied from the next onDraw.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.britetix.android.forms.presentation.viewmodels.DrawingPath;
import com.britetix.android.forms.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawingCaptureView extends View {

    public static final int BACKGROUND_COLOR = Color.WHITE;
    public static final int INITIAL_LINE_COLOR = Color.BLACK;

    public static final float PEN_WIDTH = 8;
    /**
     * The eraser is 5 × 8 = 40 pixels wide.
     */
    public static final float ERASER_WIDTH = 5 * PEN_WIDTH;

    /**
     * Read only when the touch canvas is created; setDrawing then replaces it with PEN_WIDTH.
     */
    public float initialTouchWidth = PEN_WIDTH;

    /**
     * -1 in lastX or lastY means no stroke is in progress.
     */
    public float lastX;
    public float lastY;

    // the bitmap holds the drawing and is shown as the content of this View
    public Bitmap bitmap;
    /**
     * Bounds of the most recent movement, padded by invalidateView before redrawing.
     */
    public RectF invalidateRect;

    // this canvas draws the strokes onto the above bitmap
    public Canvas touchCanvas;
    public Paint touchPaint;
    public DrawingPath currentPath;

    /**
     * A background that is waiting for the view to be laid out, together with its EXIF
     * orientation.
     */
    public Bitmap newBackground;
    public int newBackgroundExifOrientation;

    public List<DrawingPath> drawingPaths;
    /**
     * Becomes false after any touch event or background set, and true again only through clear().
     */
    public boolean isBlank = true;

    public DrawingCaptureView(final Context context) {
        super(context);

    }

    public DrawingCaptureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingCaptureView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs a laid-out view, because Bitmap.createBitmap rejects a width or height of zero.
     */
    public final void createTouchCanvas() {
        Utils.assertTrue(bitmap == null && touchCanvas == null);

        drawingPaths = new ArrayList<>();

        Bitmap tmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap = tmp.copy(Bitmap.Config.ARGB_8888, true);
        tmp.recycle();

        touchCanvas = new Canvas(bitmap);
        touchCanvas.drawColor(BACKGROUND_COLOR);

        touchPaint = new Paint();
        touchPaint.setColor(INITIAL_LINE_COLOR);
        touchPaint.setStrokeWidth(initialTouchWidth);
        touchPaint.setStrokeCap(Paint.Cap.ROUND);
        touchPaint.setStyle(Paint.Style.STROKE);
        touchPaint.setStrokeJoin(Paint.Join.ROUND);
        touchPaint.setAntiAlias(true);

        currentPath = new DrawingPath();
        invalidateRect = new RectF();
        // Starts in the no-stroke state, so the first move without a down event begins a path.
        lastX = -1;
        lastY = -1;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // paint if existing
        if (newBackground != null) {
            // Applies a postponed background once drawing happens, which is normally after layout.
            setBackground(newBackground, newBackgroundExifOrientation);
        }

        if (touchCanvas == null) {
            return;
        }
        // paint white if there is no bitmap
        if (bitmap == null) {
            touchCanvas.drawColor(BACKGROUND_COLOR);
        } else {
            // paint on previous drawing
            touchCanvas.drawBitmap(bitmap, 0, 0, null);
        }

        // replay previous strokes
        if (drawingPaths != null && !drawingPaths.isEmpty()) {
            // Every recorded stroke is redrawn on each frame, so the cost grows with the stroke
            // count. Eraser strokes paint the background colour over earlier strokes and over any
            // background image.
            for (DrawingPath previousPath : drawingPaths) {
                touchCanvas.drawPath(previousPath.getPath(), previousPath.getPaint());
            }
        }

        // draw that onto the screen
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (touchCanvas == null) {
            createTouchCanvas();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrawing(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move batches earlier points in its history; each one widens the invalidate
                // rectangle and extends the path before the current point is added.
                int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    float historicalX = event.getHistoricalX(i);
                    float historicalY = event.getHistoricalY(i);
                    if (historicalX < invalidateRect.left) {
                        invalidateRect.left = historicalX;
                    } else if (historicalX > invalidateRect.right) {
                        invalidateRect.right = historicalX;
                    }
                    if (historicalY < invalidateRect.top) {
                        invalidateRect.top = historicalY;
                    } else if (historicalY > invalidateRect.bottom) {
                        invalidateRect.bottom = historicalY;
                    }
                    continueDrawing(historicalX, historicalY);
                    invalidateView();
                }

                continueDrawing(event.getX(), event.getY());

                //make sure the rectangle is set before calling invalidateView()
                float right = event.getX();
                float bottom = event.getY();
                // continueDrawing has already set lastX and lastY to the current point, so the
                // rectangle shrinks to that point and relies on invalidateView's padding.
                invalidateRect.left = Math.min(lastX, right);
                invalidateRect.right = Math.max(lastX, right);
                invalidateRect.top = Math.min(lastY, bottom);
                invalidateRect.bottom = Math.max(lastY, bottom);
                break;
            // Only cancel and unlisted actions end the stroke; an up event leaves lastX and lastY
            // set.
            case MotionEvent.ACTION_CANCEL:
            default:
                stopDrawing();
                break;
        }

        // Runs for every event, including cancel.
        isBlank = false;
        invalidateView();
        return true;
    }

    /**
     * Pads by three stroke widths and truncates to int. With an 8-pixel pen, a rect of
     * (100,100,120,110) becomes (76,76,144,134).
     */
    public void invalidateView() {
        invalidate(
                (int) (invalidateRect.left - 3 * touchPaint.getStrokeWidth()),
                (int) (invalidateRect.top - 3 * touchPaint.getStrokeWidth()),
                (int) (invalidateRect.right + 3 * touchPaint.getStrokeWidth()),
                (int) (invalidateRect.bottom + 3 * touchPaint.getStrokeWidth()));
    }

    public final void startDrawing(final float x, final float y) {
        currentPath = new DrawingPath();
        currentPath.getPath().moveTo(x, y);
        lastX = x;
        lastY = y;
        // The paint is copied, so later colour or width changes do not alter strokes already
        // recorded.
        currentPath.setPaint(new Paint(touchPaint));
        drawingPaths.add(currentPath);
    }

    public final void continueDrawing(final float x, final float y) {
        // A point with a negative x or y also counts as "no stroke" and starts a new path.
        if (lastX < 0 || lastY < 0) {
            startDrawing(x, y);
        } else {
            currentPath.getPath().lineTo(x, y);
            lastX = x;
            lastY = y;
        }
    }

    public final void stopDrawing() {
        lastX = -1;
        lastY = -1;
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // The bitmap keeps the size it was created with.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setDrawing(int color) {
        if (touchCanvas == null) {
            createTouchCanvas();
        }
        // Affects only strokes started afterwards, because each path copies the paint.
        touchPaint.setColor(color);
        touchPaint.setStrokeWidth(PEN_WIDTH);
        touchPaint.setAntiAlias(true);
    }

    public void setErasing() {
        if (touchCanvas == null) {
            createTouchCanvas();
        }
        touchPaint.setColor(BACKGROUND_COLOR);
        touchPaint.setStrokeWidth(ERASER_WIDTH);
        touchPaint.setAntiAlias(true);
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBackground(final Bitmap background, final int exifOrientation) {
        if (background == null) {
            return;
        }

        // A size of 1 or less counts as not yet laid out.
        if (getWidth() <= 1 || getHeight() <= 1) {
            // postpone processing until we have view dimensions
            newBackground = background;
            newBackgroundExifOrientation = exifOrientation;
            return;
        }

        if (touchCanvas == null) {
            createTouchCanvas();
        }

        // Maps the background onto the bitmap's size using its EXIF orientation.
        final Matrix matrix = ImageCapture.reorientationMatrix(
                exifOrientation,
                background.getWidth(),
                background.getHeight(),
                bitmap.getWidth(),
                bitmap.getHeight());
        touchCanvas.drawBitmap(background, matrix, null);
        invalidate();
        isBlank = false;

        // Clears the pending state so onDraw does not apply the same background again.
        newBackground = null;
        newBackgroundExifOrientation = 0;
    }

    public void clear() {
        // With touchCanvas null, onDraw returns early; the next interaction creates a white canvas
        // with a new paint in the initial colour and width.
        bitmap = null;
        touchCanvas = null;
        isBlank = true;
        currentPath = null;
        if (drawingPaths != null) {
            drawingPaths.clear();
        }

        invalidate();
    }

    /**
     * Only takes effect the next time the canvas is created.
     */
    public void setInitialTouchWidth(final float initialTouchWidth) {
        this.initialTouchWidth = initialTouchWidth;
    }

}
