/*
 * A custom view that draws a map bitmap scaled to fit with its aspect ratio kept and centred, with
 * marks drawn over it in the bitmap's pixel space. The same scale and offsets turn a tap back into
 * map pixels, so drawing and hit testing agree. Callers fill the marks with clearMarks and addMark
 * and then call refresh, because changing the list alone does not redraw.
 */
package com.pelnezo.ivms8700.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnezo.ivms8700.map.bean.MarkObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a map bitmap fitted to the view and each mark's bitmap centred on its map position,
 * scaled with the map. A tap inside a mark's bitmap goes to that mark's listener; any other tap
 * tells the map listener that the map changed.
 */
public class MyMap extends View {
    public interface OnMapListener {
        void onMapChange();
    }

    private Bitmap bitmap;
    /**
     * Marks are drawn in list order, so a later mark covers an earlier one.
     */
    private List<MarkObject> marks = new ArrayList<MarkObject>();
    private OnMapListener mapListener;

    public MyMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapListener(OnMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void clearMarks() {
        marks.clear();
    }

    public void addMark(MarkObject mark) {
        marks.add(mark);
    }

    public void refresh() {
        invalidate();
    }

    public void release() {
        marks.clear();
        bitmap = null;
    }

    /**
     * Fits the bitmap inside the view: a 1000x500 bitmap in a 500x500 view gives min(0.5, 1.0) =
     * 0.5.
     */
    private float getScale() {
        if (bitmap == null) {
            return 1;
        }
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float getLeftOffset() {
        // Centres the scaled bitmap. In that example the width fills exactly (offset 0) and the
        // top offset is (500 - 250) / 2 = 125.
        return bitmap == null ? 0 : (getWidth() - bitmap.getWidth() * getScale()) / 2;
    }

    private float getTopOffset() {
        return bitmap == null ? 0 : (getHeight() - bitmap.getHeight() * getScale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Translating and then scaling puts each mark, given in bitmap pixels, where that pixel of
        // the map is drawn; restore undoes both.
        canvas.save();
        canvas.translate(getLeftOffset(), getTopOffset());
        canvas.scale(getScale(), getScale());
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (MarkObject mark : marks) {
            Bitmap markBitmap = mark.getmBitmap();
            // Subtracting half the mark bitmap's size centres it on its point, and the mark scales
            // with the map.
            canvas.drawBitmap(markBitmap, mark.getMapX() - markBitmap.getWidth() / 2f,
                    mark.getMapY() - markBitmap.getHeight() / 2f, null);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on DOWN keeps the gesture coming to this view; otherwise no UP would
        // arrive.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Reverses the drawing transform. With scale 0.5 and top offset 125, a tap at (100, 200)
        // is map pixel (200, 150).
        float mapX = (event.getX() - getLeftOffset()) / getScale();
        float mapY = (event.getY() - getTopOffset()) / getScale();
        // The mark drawn last lies on top, so it is hit first.
        for (int i = marks.size() - 1; i >= 0; i--) {
            MarkObject mark = marks.get(i);
            Bitmap markBitmap = mark.getmBitmap();
            // The hit box is the mark bitmap's size in map pixels, centred on the mark.
            if (Math.abs(mapX - mark.getMapX()) <= markBitmap.getWidth() / 2f
                    && Math.abs(mapY - mark.getMapY()) <= markBitmap.getHeight() / 2f) {
                if (mark.getMarkListener() != null) {
                    // The listener gets the tap's view coordinates, not map ones.
                    mark.getMarkListener().onMarkClick(mark, (int) event.getX(), (int) event.getY());
                }
                return true;
            }
        }
        // Any UP that hits no mark counts as a map change, including the end of a drag.
        if (mapListener != null) {
            mapListener.onMapChange();
        }
        return true;
    }
}
