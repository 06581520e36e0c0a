/*
 * Builds PDFs in memory with PDFBox, inserts them through the MediaStore stub, and drives the
 * reader and the PDF editor under Robolectric's native graphics, with PdfRenderer and PdfDocument
 * replaced by shadows. until() polls the looper for work done off the main thread, answer() fills
 * the latest dialog, and result() feeds a picker's reply back to the activity. Each must follow
 * the step that opens its dialog or picker. Saved output is loaded again with PDFBox to check page
 * counts, media boxes and rendered pixels. It also checks digit shaping in Shaper, a stroked box
 * from Pdf, and the page breaks of an offline table from DocPdf.
 */
package com.priridor.files;

import static com.priridor.files.SettingsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.priridor.stubs.MediaStoreProvider;
import com.priridor.stubs.ShadowPdfDocument;
import com.priridor.stubs.ShadowPdfRenderer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PDF reading, PDF editing, and the offline PDF table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class PdfTest {
    // Opaque ARGB red, green and blue; with three pages each gets its own colour, so one pixel
    // probe tells which page is shown.
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    MediaStoreProvider media;

    @Before public void setUp() { media = MediaStoreProvider.install(); }

    /** A PDF of n pages of w by h points, page i COLORS[i % 3] on its left three quarters, white beside. */
    Uri pdf(String name, int n, float w, float h) throws Exception {
        // The document is closed by try-with-resources after its bytes are saved and inserted.
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < n; i++) {
                PDPage p = new PDPage(new PDRectangle(w, h));
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                    // The true flag keeps the alpha byte of the int, so the 0xFF alpha stays fully
                    // opaque.
                    cs.setNonStrokingColor(new java.awt.Color(COLORS[i % 3], true));
                    // PDF coordinates start at the bottom left; for a 612 pt width the band covers
                    // x 0 to 459 and the right 153 pt stays white.
                    cs.addRect(0, 0, w * 3 / 4, h); cs.fill();
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream(); d.save(b);
            return ReaderTest.put(name, "application/pdf", b.toByteArray());
        }
    }

    // Up to 500 rounds, each moving the looper's clock 20 ms and sleeping 5 ms of real time so
    // background threads can post their results. The final assert makes a timeout fail instead of
    // returning quietly.
    static void until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(c.getAsBoolean());
    }

    // Follows first children down to the first EditText, so the dialog's field must sit on the
    // chain of first children.
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        return edit(((ViewGroup) v).getChildAt(0));
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String s) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        edit(shadowOf(d).getView()).setText(s);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the handlers the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // On a 612 pt page the centre lies at 306, inside the coloured band that ends at 459, so it
    // reads the page's colour.
    static int centre(PageView v) { return v.bmp.getPixel(v.bmp.getWidth() / 2, v.bmp.getHeight() / 2); }

    // Media boxes in page order, read after saving to check sizes and the swap made by a turn.
    static PDRectangle[] read(File f) throws Exception {
        try (PDDocument d = Loader.loadPDF(f)) {
            List<PDRectangle> r = new ArrayList<>();
            for (PDPage p : d.getPages()) r.add(p.getMediaBox());
            return r.toArray(new PDRectangle[0]);
        }
    }

    /** Opens in the reader, pages, jumps, and hands the file to the editor. */
    Intent readAndEdit() throws Exception {
        Uri u = pdf("كتاب.pdf", 3, 612, 792);
        Intent in = new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf");
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, in).setup().get();
        until(() -> r.pageView != null && r.pageView.bmp != null);
        assertEquals("1 / 3", r.pageLabel.getText().toString());
        assertEquals(COLORS[0], centre(r.pageView));
        // Two pixels in from the top-right corner lies in the white quarter beside the band.
        assertEquals(0xFFFFFFFF, r.pageView.bmp.getPixel(r.pageView.bmp.getWidth() - 2, 2));
        click(r, "التالي ›");
        assertEquals("2 / 3", r.pageLabel.getText().toString());
        assertEquals(COLORS[1], centre(r.pageView));
        click(r, "‹ السابق");
        assertEquals(0, r.pageView.index);
        // Tapping the label asks for a page number; "3" is one-based and lands on index 2, the
        // blue page.
        r.pageLabel.performClick();
        answer("3");
        assertEquals("3 / 3", r.pageLabel.getText().toString());
        assertEquals(COLORS[2], centre(r.pageView));
        click(r, "✎ تعديل");
        Intent e = shadowOf(r).getNextStartedActivity();
        assertEquals(PdfEditActivity.class.getName(), e.getComponent().getClassName());
        // The editor receives the reader's own Uri as its data.
        assertEquals(u, e.getData());
        return e;
    }

    PdfEditActivity editor(Intent in) throws Exception {
        PdfEditActivity a = Robolectric.buildActivity(PdfEditActivity.class, in).setup().get();
        until(() -> a.view.bmp != null);
        return a;
    }

    // Takes the newest startActivityForResult, so the step that opened the picker must come just
    // before. It checks the request code and replies RESULT_OK with the Uri as data.
    void result(PdfEditActivity a, int req, Uri u) {
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(req, f.requestCode);
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(u));
    }

    @Test public void readAndEditPdf() throws Exception {
        PdfEditActivity a = editor(readAndEdit());
        // openFirst lists every page of the file.
        assertEquals(3, a.pages.size());
        assertEquals("1 / 3", a.pageLabel.getText().toString());

        click(a, "نص");
        // A tap with no move places a text annotation at 100,100, and answer() supplies its text.
        a.view.touch.down(100, 100); a.view.touch.up(100, 100);
        answer("ملاحظة");
        click(a, "تظليل");
        // The drag from 50,50 to 300,90 gives the highlight whose centre is probed after saving.
        a.view.touch.down(50, 50); a.view.touch.move(300, 90); a.view.touch.up(300, 90);
        click(a, "رسم");
        a.view.touch.down(40, 400); a.view.touch.move(90, 420); a.view.touch.move(150, 470); a.view.touch.up(150, 470);
        click(a, "صورة");
        // Image mode needs only the down event; the picture then comes back through request 21.
        // The new 40 by 20 RGB image is all zero pixels, that is black.
        a.view.touch.down(60, 600);
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        result(a, 21, ReaderTest.put("صورة.png", "image/png", png.toByteArray()));
        List<Integer> types = new ArrayList<>();
        for (PdfEditActivity.Ann n : a.pages.get(0).anns) types.add(n.type);
        assertEquals(Arrays.asList(PdfEditActivity.MODE_TEXT, PdfEditActivity.MODE_MARK, PdfEditActivity.MODE_INK,
                PdfEditActivity.MODE_IMAGE), types);
        assertEquals("ملاحظة", a.pages.get(0).anns.get(0).text);
        // Undo drops the newest annotation only.
        click(a, "تراجع");
        // Four annotations become three, and the ink stroke is now the last one.
        assertEquals(3, a.pages.get(0).anns.size());
        assertEquals(PdfEditActivity.MODE_INK, a.pages.get(0).anns.get(2).type);

        // Deleting the middle page leaves the third in its place, which is then turned.
        click(a, "›");
        // After "›" cur is 1; the delete keeps cur at 1, which now holds source page 2.
        click(a, "حذف الصفحة");
        assertEquals(2, a.pages.size());
        assertEquals(1, a.cur);
        assertEquals(2, a.pages.get(1).page);
        // Rotation is kept in degrees, one turn adding 90.
        click(a, "تدوير");
        assertEquals(90, a.pages.get(1).rot);

        // The merge appends every page of the second file and shows the last.
        click(a, "دمج PDF");
        // The appended file has two pages of 400 by 300, so two plus two gives four.
        result(a, 22, pdf("ملحق.pdf", 2, 400, 300));
        assertEquals(4, a.pages.size());
        assertEquals("4 / 4", a.pageLabel.getText().toString());

        // The current page is the first appended one, so the extracted file is one page 400 wide,
        // named from the source name and the page number.
        click(a, "استخراج الصفحة");
        PDRectangle[] one = read(new File(media.dir(), "كتاب.pdf - صفحة 4 - معدل.pdf"));
        assertEquals(1, one.length);
        assertEquals(400, one[0].getWidth(), 0.5);

        click(a, "حفظ PDF");
        PDRectangle[] all = read(new File(media.dir(), "كتاب - معدل.pdf"));
        assertEquals(4, all.length);
        // The first page keeps 612; the turned page swaps to 792 by 612, and the last appended
        // page keeps its 300 height.
        assertEquals(612, all[0].getWidth(), 0.5);
        // The turned page comes out landscape.
        assertEquals(792, all[1].getWidth(), 0.5);
        assertEquals(612, all[1].getHeight(), 0.5);
        assertEquals(300, all[3].getHeight(), 0.5);
        // The kept highlight and ink are drawn on the red band, which stays red elsewhere, and
        // the page's white stays white.
        try (PDDocument d = Loader.loadPDF(new File(media.dir(), "كتاب - معدل.pdf"))) {
            // renderImage at its default scale draws one pixel per point, top row first. Row 780
            // is near the bottom of the 792 pt page, x 20 is inside the red band, and x 600 is
            // past its 459 edge. The test reads annotation coordinates as pixels of this render.
            BufferedImage p = new PDFRenderer(d).renderImage(0);
            PdfEditActivity.Ann mark = a.pages.get(0).anns.get(1);
            float[] ink = a.pages.get(0).anns.get(2).pts.get(1);
            assertEquals(COLORS[0], p.getRGB(20, 780));
            assertEquals(0xFFFFFFFF, p.getRGB(600, 780));
            assertNotEquals(COLORS[0], p.getRGB((int) (mark.x + mark.w / 2), (int) (mark.y + mark.h / 2)));
            assertNotEquals(COLORS[0], p.getRGB(Math.round(ink[0]), Math.round(ink[1])));
        }
    }

    /** Edge rules: last-entry delete, the one-page floor, full turn, empty undo, cancelled merge. */
    @Test public void pageRules() throws Exception {
        Uri u = pdf("ب.pdf", 2, 300, 400);
        // Two pages of 300 by 400.
        PdfEditActivity a = editor(new Intent(Intent.ACTION_VIEW, u));
        click(a, "›");
        click(a, "حذف الصفحة");
        // Deleting the last entry moves cur back to the page before it.
        assertEquals(0, a.cur);
        assertEquals("1 / 1", a.pageLabel.getText().toString());
        // With one page left the delete is refused and only a toast is shown.
        click(a, "حذف الصفحة");
        assertEquals(1, a.pages.size());
        assertEquals("لازم تفضل صفحة واحدة على الأقل", ShadowToast.getTextOfLatestToast());
        // Four turns give 360, which wraps back to 0.
        for (int i = 0; i < 4; i++) click(a, "تدوير");
        assertEquals(0, a.pages.get(0).rot);
        // The page has no annotations, so undo only shows a toast.
        click(a, "تراجع");
        assertEquals("مفيش حاجة أرجّعها في الصفحة دي", ShadowToast.getTextOfLatestToast());
        click(a, "دمج PDF");
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled merge comes back with null data and must leave the page list unchanged.
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, a.pages.size());
    }

    /** Two fingers at a vertical distance of each span in turn. */
    static void pinch(View v, int... spans) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < spans.length; i++) {
            for (int f = 0; f < 2; f++) {
                pp[f] = new MotionEvent.PointerProperties(); pp[f].id = f;
                // Both fingers are at x 100, placed symmetrically about y 300, so their distance
                // equals the span.
                pc[f] = new MotionEvent.PointerCoords(); pc[f].x = 100; pc[f].y = 300 + (f == 0 ? -1 : 1) * spans[i] / 2f;
            }
            // The first step goes down with pointer 0 alone, then puts pointer 1 down at index 1;
            // later steps are moves, 10 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
            v.onTouchEvent(MotionEvent.obtain(0, 10 * i, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** A pinch zooms by its whole spread; a page that fails to render leaves the next one drawable. */
    @Test public void readerPinchAndFailedRender() throws Exception {
        Uri u = pdf("ج.pdf", 2, 612, 792);
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, new Intent(Intent.ACTION_VIEW, u)).setup().get();
        until(() -> r.pageView != null && r.pageView.bmp != null);
        // The pinch starts at 300 px, past the slop, so spreading on to 500 px zooms 5/3.
        pinch(r.pageView, 200, 300, 400, 500);
        // 500 / 300 = 5/3; the 200 px start does not count toward the zoom.
        assertEquals(5 / 3f, r.pageView.scale, 0.01f);
        // No bitmap can be made at this width.
        try { r.pdf.render(0, Integer.MAX_VALUE); fail(); } catch (IllegalArgumentException expected) { }
        click(r, "التالي ›");
        assertEquals(COLORS[1], centre(r.pageView));
    }

    /** Arabic-Indic digits keep their order and font; a stroked box, and a PDF with no bold font. */
    @Test public void pdfTextAndBoxRules() throws Exception {
        // The regular Shaper; the false argument asks for the non-bold font.
        Shaper reg = MainActivity.font(RuntimeEnvironment.getApplication(), false);
        // Glyph ids of the three Arabic-Indic digits in typed order.
        List<Integer> digits = Arrays.asList(reg.glyph('١'), reg.glyph('٢'), reg.glyph('٣'));
        assertEquals(digits, reg.shape("١٢٣"));
        // Inside an Arabic phrase the shaped list starts with the three digit glyphs, still in
        // typed order.
        assertEquals(digits, reg.shape("عدد ١٢٣").subList(0, 3));
        // Null is passed for the bold font, and the page is 595 by 842 points.
        Pdf p = new Pdf(reg, null, MainActivity.latin(RuntimeEnvironment.getApplication()), 595, 842);
        assertEquals(digits, p.segs("صفحة ١٢٣", true).get(0)[1]);
        // Bold text with no bold font must still be drawn without an exception.
        p.text(100, 800, 14, 0, "عنوان ١٢٣", true);
        // A red 6 pt outline with no fill: 2 pt outside the left edge is red, the middle white.
        p.rect(100, 100, 200, 100, -1, 0xFF0000, 6);
        try (PDDocument d = Loader.loadPDF(p.build())) {
            BufferedImage img = new PDFRenderer(d).renderImage(0);
            // The box spans 100 to 200 pt up from the bottom, so row 692 (842 − 150) is its
            // middle. A 6 pt stroke centred on the left edge covers 97 to 103, which includes x
            // 98, while x 200 is inside the unfilled box.
            assertEquals(0xFFFF0000, img.getRGB(98, 692));
            assertEquals(0xFFFFFFFF, img.getRGB(200, 692));
        }
    }

    /** An offline document whose table runs over two page breaks. */
    @Test public void docPdfTable() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Spec s = new Spec();
        s.title = "جدول المبيعات";
        s.headers.addAll(Arrays.asList("الصنف", "الكمية", "السعر"));
        // 80 data rows under three headers, enough to need three pages.
        for (int i = 0; i < 80; i++) s.rows.add(Arrays.asList("صنف " + i, "" + i, "10"));
        byte[] out = DocPdf.doc(s, MainActivity.font(app, false), MainActivity.font(app, true), MainActivity.latin(app), null);
        // 30 rows fit under the title on page 1, 33 on a fresh page, and the last 18 on page 3.
        try (PDDocument d = Loader.loadPDF(out)) {
            assertEquals(3, d.getNumberOfPages());
            // Each page keeps the 842 pt height, including the ones added for the overflow.
            for (PDPage p : d.getPages()) assertEquals(842, p.getMediaBox().getHeight(), 0.5);
        }
    }
}
