/*
 * Stand-in for the device's android.graphics.pdf.PdfRenderer and its Page (the platform's PDF
 * rasterizer), which Robolectric does not have. The document is read from the ParcelFileDescriptor
 * and parsed by Apache PDFBox; a page reports its size in points and renders with PDFBox into the
 * whole destination bitmap, over what the bitmap already holds. As on the device, only one page
 * may be open at a time, and closing the renderer closes the descriptor. Install both classes with
 * @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class}).
 */
package com.priridor.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    ParcelFileDescriptor input;
    PDDocument doc;
    PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
        if (fd == null) throw new NullPointerException("input cannot be null");
        // Positional reads from 0 leave the descriptor's own offset alone, and the stream is not
        // closed because closing it would close the descriptor the caller still owns.
        FileChannel ch = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buf = ByteBuffer.allocate(1 << 16);
        long pos = 0;
        for (int n; (n = ch.read(buf, pos)) > 0; pos += n) { bytes.write(buf.array(), 0, n); buf.clear(); }
        doc = Loader.loadPDF(bytes.toByteArray());
        input = fd;
    }

    @Implementation
    protected int getPageCount() { throwIfClosed(); return doc.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (open != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        open = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        return open;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (open != null) throw new IllegalStateException("Current page not closed");
        try { doc.close(); } catch (IOException ignored) {}
        try { input.close(); } catch (IOException ignored) {}
        doc = null;
    }

    void throwIfClosed() { if (doc == null) throw new IllegalStateException("Already closed"); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        ShadowPdfRenderer owner;
        int index, width, height;
        boolean closed;

        /** The renderer is the inner class's outer instance; sizes are the crop box in points. */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            PDPage p = owner.doc.getPage(index);
            PDRectangle box = p.getCropBox();
            boolean turned = p.getRotation() % 180 != 0;
            width = Math.round(turned ? box.getHeight() : box.getWidth());
            height = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        @Implementation protected int getWidth() { return width; }
        @Implementation protected int getHeight() { return height; }

        /**
         * Only the form the app uses: no clip and no transform, so the page is scaled to fill the
         * bitmap. The bitmap's pixels are the background, as on the device, where only the page
         * content is drawn.
         */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            if (closed) throw new IllegalStateException("Already closed");
            if (clip != null || transform != null) throw new UnsupportedOperationException("clip and transform are not supported");
            int w = dest.getWidth(), h = dest.getHeight();
            int[] px = new int[w * h];
            dest.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            // PDFBox first clears the page with the background colour, so the page is drawn on a
            // transparent layer, which then goes over the bitmap's pixels.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            try {
                new PDFRenderer(owner.doc).renderPageToGraphics(index, g, w / (float) width, h / (float) height);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                g.dispose();
            }
            g = img.createGraphics();
            g.drawImage(layer, 0, 0, null);
            g.dispose();
            img.getRGB(0, 0, w, h, px, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            if (closed) throw new IllegalStateException("Already closed");
            closed = true;
            owner.open = null;
        }
    }
}
