/*
 * Renders one page of a PdfDoc into a bitmap sized from the view width, then draws it through one
 * matrix built from a fit factor, a zoom and a pixel offset. Every touch event passes through the
 * scale detector first, and a running pinch owns the gesture. Other input either goes to the Touch
 * handler as points mapped back through the inverted matrix, or pans, double-tap zooms and flips
 * pages. setDoc, setSource, gotoPage and load each reset zoom and offset, and clamp runs after
 * every zoom or pan change so the page stays in view.
 */
package com.priridor.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

// Zoomable, pannable page renderer. Pinch always zooms; when a Touch handler is set,
// single-finger input goes to it in bitmap coordinates; otherwise drag pans,
// double-tap zooms and a horizontal swipe at 1× turns the page.
class PageView extends View {

    interface OnPageListener { void onPage(int index, int total); }
    interface Touch { void down(float x, float y); void move(float x, float y); void up(float x, float y); }
    interface Painter { void paint(Canvas c, Matrix m); }   // draws on top of the page with the page matrix

    private final float density;

    PdfDoc doc;
    int index;
    OnPageListener listener;
    Painter painter;
    Touch touch;                                  // when set, receives single-finger input

    Bitmap bmp;
    private final Paint bgPaint = new Paint();
    private final Matrix m = new Matrix();

    float scale = 1f;        // zoom on top of the fit
    private float base = 1f; // fit factor
    /**
     * Screen-pixel offsets applied after scaling in buildMatrix; clamp bounds them against the
     * scaled page size.
     */
    private float tx, ty;

    private ScaleGestureDetector sgd;
    /**
     * zooming holds only between onScaleBegin and onScaleEnd; pinched stays set until the next
     * ACTION_UP, so the finger lifted after a pinch is not read as a tap or swipe.
     */
    private boolean zooming, pinched;
    private float downX, downY, lastX, lastY;
    /**
     * moved turns true once the finger leaves a 10dp box around the down point and separates taps
     * from drags.
     */
    private boolean dragging, moved;
    private long lastTapAt;
    private float lastTapX, lastTapY;
    boolean paging = true;   // swipe to flip pages at 1×

    PageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        bgPaint.setColor(0xFFE9EDEC);
        sgd = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // px, py anchor the pinch where it began; lastFx, lastFy track focus motion between
            // events so dragging two fingers also pans.
            private float px, py, lastFx, lastFy;
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                zooming = true; pinched = true;
                px = d.getFocusX(); py = d.getFocusY();
                lastFx = px; lastFy = py; return true;
            }
            @Override public boolean onScale(ScaleGestureDetector d) {
                // The factor is the span change since the previous event, so it compounds.
                float s = scale * d.getScaleFactor();
                if (s < 1f) s = 1f;        // never scale out below fit
                if (s > 6f) s = 6f;
                // Rescales the offset around the anchor so the page point under it stays put:
                // scale 1 to 2, px 100, tx 0 gives tx = 100 - 100*2 = -100.
                float k = s / scale;
                tx = px - (px - tx) * k;
                ty = py - (py - ty) * k;
                scale = s;
                tx += d.getFocusX() - lastFx; ty += d.getFocusY() - lastFy;
                lastFx = d.getFocusX(); lastFy = d.getFocusY();
                clamp(); invalidate();
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) { zooming = false; }
        });
    }

    void setDoc(PdfDoc d) {
        if (bmp != null) { bmp.recycle(); bmp = null; }
        doc = d; index = 0; scale = 1f; tx = ty = 0;
        // Before layout the width is 0, so rendering waits for onSizeChanged, since the render
        // size comes from the width.
        if (getWidth() > 0) load();
    }

    // Point this view at a (possibly different) document + page without tearing it down.
    void setSource(PdfDoc d, int page) {
        // The old page bitmap is released before switching. With no width yet the view stays blank
        // until onSizeChanged loads.
        if (bmp != null) { bmp.recycle(); bmp = null; }
        doc = d; index = page; scale = 1f; tx = ty = 0;
        if (getWidth() > 0) load(); invalidate();
    }

    void gotoPage(int i) {
        if (doc == null) return;
        // Out-of-range indexes snap to the first or last page.
        if (i < 0) i = 0;
        if (i >= doc.count) i = doc.count - 1;
        index = i; scale = 1f; tx = ty = 0; load();
    }

    private void load() {
        if (doc == null || getWidth() == 0) return;
        // The requested render size is twice the view width, bounded to 900..2400: width 1080
        // gives 2160, 1440 gives 2400, 400 gives 900.
        int target = Math.min(2400, Math.max(900, getWidth() * 2));
        Bitmap b = doc.render(index, target);
        // A failed render keeps the previous bitmap, page and zoom.
        if (b == null) return;
        // The previous bitmap is recycled only when render returned a different object.
        if (bmp != null && bmp != b) bmp.recycle();
        bmp = b;
        // base maps bitmap width to view width: a 2160px bitmap in a 1080px view gives 0.5.
        base = (float) getWidth() / bmp.getWidth();
        scale = 1f; tx = ty = 0;
        if (listener != null) listener.onPage(index, doc.count);
        invalidate();
    }

    private void buildMatrix() {
        m.reset();
        // Bitmap pixel (x, y) lands on screen at (x*f + tx, y*f + ty).
        float f = base * scale;
        m.setScale(f, f);
        m.postTranslate(tx, ty);
    }

    // Keep the page from being panned out of view; center when it fits the width.
    private void clamp() {
        if (bmp == null) return;
        float w = bmp.getWidth() * base * scale;
        float h = bmp.getHeight() * base * scale;
        // A narrower page is centered; a wider one keeps tx in [width - w, 0] so no gap shows at
        // either edge, e.g. view 1080, w 2160 gives [-1080, 0].
        if (w <= getWidth()) tx = (getWidth() - w) / 2f;
        else {
            if (tx > 0) tx = 0;
            if (tx < getWidth() - w) tx = getWidth() - w;
        }
        // A page shorter than the view is pinned to the top.
        if (h <= getHeight()) ty = 0;
        else {
            if (ty > 0) ty = 0;
            if (ty < getHeight() - h) ty = getHeight() - h;
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // On resize only the fit factor is recomputed; zoom and offsets are kept and clamped, and
        // no re-render happens.
        if (bmp == null) load(); else { base = (float) w / bmp.getWidth(); clamp(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE9EDEC);
        if (bmp == null) return;
        buildMatrix();
        canvas.drawBitmap(bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The painter draws after the page with the same matrix, so overlays can use bitmap
        // coordinates.
        if (painter != null) painter.paint(canvas, m);
    }

    // screen → bitmap-pixel coordinates for tool input
    private float[] toBitmap(float sx, float sy) {
        buildMatrix();
        Matrix inv = new Matrix();
        // A non-invertible matrix falls back to the bitmap origin.
        if (!m.invert(inv)) return new float[]{0, 0};
        float[] pt = {sx, sy};
        inv.mapPoints(pt);
        return pt;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        sgd.onTouchEvent(e);
        if (zooming) return true;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX(); downY = lastY = e.getY();
                dragging = true; moved = false; return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the drag and marks a pinch, so the later ACTION_UP is
                // swallowed.
                dragging = false; pinched = true; return true;
            case MotionEvent.ACTION_MOVE: {
                if (e.getPointerCount() > 1) return true;
                float dx = e.getX() - lastX, dy = e.getY() - lastY;
                // Distance is measured from the down point, so slow drift still counts as
                // movement.
                if (Math.abs(e.getX() - downX) > 10 * density || Math.abs(e.getY() - downY) > 10 * density)
                    moved = true;
                lastX = e.getX(); lastY = e.getY();
                if (touch != null) {
                    // Moves inside the 10dp box never reach the handler. Without a handler,
                    // panning happens only when zoomed past fit, leaving swipes at fit to flip
                    // pages.
                    if (moved) {
                        float[] p = toBitmap(e.getX(), e.getY());
                        touch.move(p[0], p[1]);
                    }
                } else if (scale > 1.01f) {
                    tx += dx; ty += dy; clamp();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                dragging = false;
                if (pinched) { pinched = false; return true; }   // tail of a pinch — swallow
                if (touch != null) {
                    float[] p = toBitmap(e.getX(), e.getY());
                    // A still tap sends down then up at one point; a drag sends moves and up but
                    // no down.
                    if (!moved) touch.down(p[0], p[1]);
                    touch.up(p[0], p[1]);
                    invalidate();
                    return true;
                }
                if (!moved) {
                    // double-tap zooms in/out; a single tap only records its time and place
                    long now = System.currentTimeMillis();
                    float ddx = e.getX() - lastTapX, ddy = e.getY() - lastTapY;
                    // A second tap within 320 ms and 40dp counts as a double tap; resetting
                    // lastTapAt stops a third tap from pairing with it.
                    if (now - lastTapAt < 320 && Math.abs(ddx) < 40 * density && Math.abs(ddy) < 40 * density) {
                        lastTapAt = 0;
                        // Past 1.5× it returns to fit; otherwise it zooms to 2.4× around the tap,
                        // using the same anchor formula as the pinch.
                        if (scale > 1.5f) { scale = 1f; tx = ty = 0; }
                        else {
                            float tgt = 2.4f;
                            float fx = e.getX(), fy = e.getY();
                            float k = tgt / scale;
                            tx = fx - (fx - tx) * k; ty = fy - (fy - ty) * k;
                            scale = tgt;
                        }
                        clamp(); invalidate();
                    } else {
                        lastTapAt = now; lastTapX = e.getX(); lastTapY = e.getY();
                    }
                } else if (paging && scale <= 1.05f && doc != null) {
                    float drag = e.getX() - downX;
                    // The drag must exceed 22% of the width (about 238px on a 1080px view). A
                    // leftward drag goes to the next page, a rightward one to the previous, and
                    // nothing happens at either end.
                    if (Math.abs(drag) > getWidth() * 0.22f) {
                        if (drag < 0) { if (index < doc.count - 1) gotoPage(index + 1); }
                        else { if (index > 0) gotoPage(index - 1); }
                    }
                }
                return true;
            }
        }
        // Unhandled actions such as ACTION_POINTER_UP and ACTION_CANCEL fall through to the
        // default View handling.
        return super.onTouchEvent(e);
    }
}
