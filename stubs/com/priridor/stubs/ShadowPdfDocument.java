/*
 * Stand-in for the device's android.graphics.pdf.PdfDocument (the platform's PDF writer), which
 * Robolectric does not have. Each started page gets a Canvas drawing onto a bitmap of the page's
 * size in points; writeTo writes a real PDF through Apache PDFBox, one page of that size per
 * finished page, carrying the page's bitmap as an image (so drawn text is not extractable). As on
 * the device, a page must be finished before the next starts or the document is written. Install
 * with @Config(shadows = ShadowPdfDocument.class).
 */
package com.priridor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    final List<Bitmap> done = new ArrayList<>();
    PdfDocument.Page current;
    Bitmap currentBitmap;
    boolean closed;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentBitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        done.add(currentBitmap);
        current = null; currentBitmap = null;
    }

    /** The bitmap's width and height are the page size in points, so they size the PDF page too. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        try (PDDocument pd = new PDDocument()) {
            for (Bitmap b : done) {
                int w = b.getWidth(), h = b.getHeight();
                int[] px = new int[w * h];
                b.getPixels(px, 0, w, 0, 0, w, h);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                img.setRGB(0, 0, w, h, px, 0, w);
                PDPage page = new PDPage(new PDRectangle(w, h));
                pd.addPage(page);
                PDImageXObject x = LosslessFactory.createFromImage(pd, img);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) { cs.drawImage(x, 0, 0, w, h); }
            }
            pd.save(out);
        }
    }

    @Implementation
    protected void close() {
        if (closed) return;
        closed = true;
        for (Bitmap b : done) b.recycle();
        done.clear();
        current = null; currentBitmap = null;
    }

    void throwIfClosed() { if (closed) throw new IllegalStateException("document is closed!"); }

    void throwIfCurrentPageNotFinished() { if (current != null) throw new IllegalStateException("Current page not finished!"); }
}
