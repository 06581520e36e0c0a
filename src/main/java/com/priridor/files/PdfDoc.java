package com.priridor.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Opens a PDF from a content Uri for reading and renders its pages to bitmaps through PdfRenderer.
 * open must be called first, and close releases the renderer and then the file descriptor. Each
 * page is opened and closed within a single call, since PdfRenderer allows only one open page at a
 * time.
 */
class PdfDoc {
    private PdfRenderer renderer;
    private ParcelFileDescriptor pfd;
    int count;

    static PdfDoc open(Context ctx, Uri uri) throws Exception {
        PdfDoc d = new PdfDoc();
        d.pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
        if (d.pfd == null) throw new Exception("مش قادر أفتح الملف");
        try { d.renderer = new PdfRenderer(d.pfd); } catch (Exception e) { d.close(); throw e; }
        d.count = d.renderer.getPageCount();
        return d;
    }
    int[] size(int i) {
        PdfRenderer.Page p = renderer.openPage(i);
        int[] wh = {p.getWidth(), p.getHeight()}; p.close(); return wh;
    }
    /**
     * Returns null for an index out of range. Otherwise it scales the page to targetW pixels, at
     * least 120, keeping the aspect ratio: a 612 by 792 page at width 300 gives height 388. The
     * long product avoids int overflow, and an RGB_565 bitmap is tried if ARGB_8888 allocation
     * throws. The bitmap is filled white first because rendering draws only the page content. The
     * page is closed even when allocation or rendering throws, so later pages still open.
     */
    Bitmap render(int i, int targetW) {
        if (i < 0 || i >= count) return null;
        PdfRenderer.Page p = renderer.openPage(i);
        try {
            int w = Math.max(120, targetW), h = (int) ((long) p.getHeight() * w / Math.max(1, p.getWidth()));
            Bitmap b; try { b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); } catch (Throwable t) { b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565); }
            b.eraseColor(Color.WHITE);
            p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return b;
        } finally { p.close(); }
    }
    /**
     * Errors while closing are ignored, and both fields are set to null, so repeated calls do
     * nothing.
     */
    void close() { try { if (renderer != null) renderer.close(); } catch (Throwable ignored) {} try { if (pfd != null) pfd.close(); } catch (Throwable ignored) {} renderer = null; pfd = null; }
}
