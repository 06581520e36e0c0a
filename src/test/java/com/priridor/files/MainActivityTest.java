/*
 * Drives the main screen under Robolectric with a MediaStore stub installed fresh before each
 * test, so every file the screen saves lands in the stub's folder and can be counted and read
 * back. Widgets are found by their visible text through a recursive walk of the window's views.
 * create() fills the request, picks a kind, forces offline mode and polls the main looper until
 * the worker hands control back, and saved() then reads the single file that run produced. The
 * tests cover kind highlighting, the PDF and mind-map output, the open chooser, same-name saves,
 * the offline image failure, too-short input and the open_after setting.
 */
package com.priridor.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priridor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Main screen, offline create (PDF, mind map, image, short request), opening the saved file and open_after. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stub whose dir() is the folder behind saved Downloads entries; the tests count its files to
     * learn what a run saved.
     */
    MediaStoreProvider media;
    MainActivity a;

    /**
     * The stub is installed before the activity is built, so each test starts with a new activity
     * and a new stub.
     */
    @Before public void setUp() {
        media = MediaStoreProvider.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Buttons and EditTexts are TextView subclasses, so labels, buttons and the input field are
     * all collected, depth first in child order.
     */
    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Exact matches are tried first so that "PDF" finds its tab rather than a longer label
     * containing it. The substring pass then finds labels with an icon prefix, such as "📂  افتح
     * ملف" for "افتح ملف". Returns null when nothing matches.
     */
    TextView view(String text) {
        List<TextView> all = new ArrayList<>();
        texts(a.getWindow().getDecorView(), all);
        for (TextView t : all) if (t.getText().toString().equals(text)) return t;
        for (TextView t : all) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    /** Types the request, picks the kind's tab, ticks offline and waits for the worker to finish. */
    String create(String label, String request) throws Exception {
        a.input.setText(request);
        view(label).performClick();
        a.offline.setChecked(true);
        a.go.performClick();
        // The go button stays disabled while the worker runs, so its re-enabling ends the wait. At
        // most 600 rounds of 50 ms gives about 30 s; each round drains the main looper so the
        // worker's posted results can run.
        for (int i = 0; i < 600 && !a.go.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last drain runs anything posted after the button came back on, such as the status
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        return a.status.getText().toString();
    }

    /**
     * Asserts there is exactly one file, so only a test that saved once may call this.
     */
    byte[] saved() throws Exception {
        File[] fs = media.dir().listFiles();
        assertEquals(1, fs.length);
        return Files.readAllBytes(fs[0].toPath());
    }

    @Test public void mainScreenShowsItsControlsAndHighlightsThePickedKind() {
        for (String s : new String[]{"منشئ المحتوى", "الإعدادات", "Word", "Excel", "P.P", "PDF",
                "MindMap", "Image", "قوالب جاهزة", "افتح ملف", "أنشئ الملف"})
            assertNotNull(s, view(s));
        // Word is the picked kind before any click, shown in white text; picking MindMap moves the
        // white to it and turns Word to DARK.
        assertEquals(0xFFFFFFFF, view("Word").getCurrentTextColor());
        view("MindMap").performClick();
        assertEquals("mindmap", a.kind);
        assertEquals(0xFFFFFFFF, view("MindMap").getCurrentTextColor());
        assertEquals(MainActivity.DARK, view("Word").getCurrentTextColor());
        view("قوالب جاهزة").performClick();
        assertEquals(TemplateActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void offlinePdfIsSavedAndOpensInAChooser() throws Exception {
        String st = create("PDF", "أسباب ضغط الدم المرتفع وطرق الوقاية");
        // The status is passed as the assertion message, so a failing run shows the error text the
        // screen printed.
        assertTrue(st, st.startsWith("تم الحفظ في مجلد التنزيلات"));
        byte[] pdf = saved();
        assertTrue(pdf.length > 1000);
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare exactly with the
        // PDF header.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        assertEquals(View.VISIBLE, a.openBtn.getVisibility());
        a.openBtn.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(a.lastUri, view.getData());
        assertEquals("application/pdf", view.getType());
    }

    /**
     * The first content is longer than the second, so a second write over the first file would
     * change its text; both Uris must read back their own bytes, and two files must exist.
     */
    @Test public void twoSavesUnderOneNameKeepEachFileWhole() throws Exception {
        MainActivity.save(a, "الملف الأول أطول".getBytes("UTF-8"), "تقرير - 1.docx", "application/zip");
        android.net.Uri first = a.lastUri;
        MainActivity.save(a, "الثاني".getBytes("UTF-8"), "تقرير - 1.docx", "application/zip");
        assertEquals("الملف الأول أطول", new String(a.getContentResolver().openInputStream(first).readAllBytes(), "UTF-8"));
        assertEquals("الثاني", new String(a.getContentResolver().openInputStream(a.lastUri).readAllBytes(), "UTF-8"));
        assertEquals(2, media.dir().listFiles().length);
    }

    @Test public void offlineMindMapIsAPdf() throws Exception {
        String st = create("MindMap", "خطة مذاكرة الرياضيات للامتحان");
        assertTrue(st, st.contains(".pdf"));
        assertEquals("%PDF", new String(saved(), 0, 4, "ISO-8859-1"));
    }

    @Test public void offlineImageShowsTheErrorAndSavesNothing() throws Exception {
        String st = create("Image", "قطة على شباك وقت الغروب");
        assertTrue(st, st.startsWith("حصلت مشكلة") && st.contains("محتاج إنترنت"));
        assertEquals(0, media.dir().listFiles().length);
        assertEquals(View.GONE, a.openBtn.getVisibility());
    }

    @Test public void aRequestUnderThreeCharactersOnlyShowsTheToast() {
        // Trimmed, this is two letters, under the three-character minimum even though the raw text
        // is five characters long.
        a.input.setText("  أب ");
        a.go.performClick();
        assertEquals("اكتب طلبك الأول", ShadowToast.getTextOfLatestToast());
        // The button staying enabled and the status staying empty show that no worker was started.
        assertTrue(a.go.isEnabled());
        assertEquals("", a.status.getText().toString());
    }

    @Test public void openAfterOpensTheSavedFileOnItsOwn() throws Exception {
        // Writes open_after to the "cfg" preferences before create(), so the chooser is started
        // without a click on openBtn.
        a.getSharedPreferences("cfg", 0).edit().putBoolean("open_after", true).commit();
        create("PDF", "تقرير عن الطاقة الشمسية");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(a.lastPath.isEmpty());
    }
}
