/*
 * Draws a scan overlay. Everything outside the question's filter rectangle is covered with a
 * translucent fill, and the rectangle gets a blue border. The overlay is rendered once into a
 * bitmap at the view's size on the first draw and reused on every later draw.
 */
package com.britetix.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

import com.britetix.android.forms.data.questions.BarcodeQuestion;

public final class BarcodeOverlayView extends View
{
    public BarcodeQuestion question;
    public Paint overlayPaint;
    public Bitmap overlayBitmap;

    public BarcodeOverlayView(final BarcodeQuestion question, final Context context)
    {
        super(context);

        this.question = question;
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        // Built on the first draw because width and height are known only after layout; later size
        // changes keep the first bitmap.
        if (overlayBitmap == null) {
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayPaint = new Paint();

            final Canvas overlayCanvas = new Canvas(overlayBitmap);
            final Rect imageFilterArea = question.imageFilterArea(getWidth(), getHeight());
            overlayCanvas.save();
            // Clipping with DIFFERENCE limits the fill to the area outside the rectangle, leaving
            // the scan window clear; restore drops the clip before the border is drawn.
            overlayCanvas.clipRect(imageFilterArea, Region.Op.DIFFERENCE);
            overlayCanvas.drawColor(0xAF000100);
            overlayCanvas.restore();

            Paint borderPaint = new Paint(Paint.DITHER_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(10F);
            borderPaint.setColor(0xFF005FFD);
            overlayCanvas.drawRect(imageFilterArea, borderPaint);
        }

        canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
    }
}
