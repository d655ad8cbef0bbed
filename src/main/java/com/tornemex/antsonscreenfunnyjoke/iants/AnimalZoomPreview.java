/*
 * Draws one bitmap, chosen by a styled attribute, scaled and centered inside the view. The
 * constructor fits the bitmap's width to the screen's longer side to get a base scale, and
 * onMeasure takes the view's height from that scale. updateMatrix, run on each layout and each
 * zoom change, scales by the current zoom and centers the result. onDraw paints through that
 * matrix, so any part wider or taller than the view is cropped evenly on both sides.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import app.ants.shared.overlay.StyleableIds;

public class AnimalZoomPreview extends View {
    public float baseScale = 1.0f;
    public Bitmap bitmap;
    public int bitmapWidth;
    public int bitmapHeight;
    public Matrix matrix;
    public int screenSize;
    public float zoom = 1.0f;

    public AnimalZoomPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.AnimalZoomPreview, 0, 0);
        this.bitmap = BitmapFactory.decodeResource(getResources(),
                typedArray.getResourceId(0, -1));
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        typedArray.recycle();

        // Determine screen size
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Get screen size
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // The longer side is used, so the scale is the same in portrait and in landscape.
        this.screenSize = Math.max(point.x, point.y);

        this.matrix = new Matrix();
        this.baseScale = (float) this.screenSize / this.bitmapWidth;
        this.zoom = baseScale;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.updateMatrix();
    }

    // Scales the bitmap by the current zoom and centers it in the view
    public final void updateMatrix() {
        float width = getWidth();
        float height = getHeight();
        float bmWidth = this.bitmapWidth;
        float bmHeight = this.bitmapHeight;

        float bmScaledWidth = bmWidth * zoom;
        float bmScaledHeight = bmHeight * zoom;

        this.matrix.setScale(zoom, zoom);
        // Example: a view 1080 wide and a bitmap 960 wide at zoom 2 give 1920, so the shift is
        // (1080 - 1920) / 2 = -420 and 420 px are cut from each side.
        this.matrix.postTranslate((width - bmScaledWidth) / 2, (height - bmScaledHeight) / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(this.bitmap, this.matrix, null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (this.baseScale * bitmapHeight);
        setMeasuredDimension(width, height);
    }

    public void setZoom(float value) {
        // The argument is relative to the fitted size, so a value of 1 restores it.
        zoom = baseScale * value;
        updateMatrix();
        invalidate();
    }
}
