/*
 * Builds Office Open XML packages in memory from XML strings, inserts them through the MediaStore
 * stub, opens them in ReaderActivity and reads back the TextViews it shows. read() idles the
 * looper until the loading message is replaced, and find() and bold() then check single views. The
 * Word test goes through the main screen's picker to check that path too. The others open Intents
 * directly to check slide order, sheet selection through relationships, shared and inline strings
 * with column gaps, and the messages for old or unknown types. put() is also used by PdfTest to
 * store its PDFs.
 */
package com.priridor.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.priridor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Namespace declarations spliced into the root elements: W for Word, PA for PowerPoint with
     * the drawing prefix, and S as the default namespace for spreadsheets.
     */
    static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";
    static final String PA = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
            + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
    static final String S = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

    @Before public void setUp() { MediaStoreProvider.install(); }

    /**
     * Arguments alternate entry name and XML body, so the count must be even; each body is
     * prefixed with an XML declaration and written as UTF-8.
     */
    static byte[] zip(String... nameXml) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (int i = 0; i < nameXml.length; i += 2) {
            z.putNextEntry(new ZipEntry(nameXml[i]));
            z.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nameXml[i + 1]).getBytes("UTF-8"));
        }
        z.close();
        return b.toByteArray();
    }

    /**
     * A null MIME type is allowed, which the pptx and xlsx tests use. The content is written
     * through the resolver and the new Uri is returned.
     */
    static Uri put(String name, String mime, byte[] data) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri u = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(u);
        o.write(data); o.close();
        return u;
    }

    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Starts the reader and idles until the worker thread has replaced the loading message. */
    static List<TextView> read(Intent i) throws Exception {
        Activity a = Robolectric.buildActivity(ReaderActivity.class, i).setup().get();
        List<TextView> out = new ArrayList<>();
        // A 10 s deadline with 20 ms sleeps; the first TextView in the body no longer being the
        // loading message shows the worker has finished.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            out.clear(); texts(((ReaderActivity) a).body, out);
            if (!out.isEmpty() && !"بفتح الملف...".contentEquals(out.get(0).getText())) return out;
        }
        throw new AssertionError("reader never showed the file");
    }

    static TextView find(List<TextView> l, String s) {
        // Needs the whole text to match, so a test fails when runs are split or extra text is
        // added.
        for (TextView t : l) if (s.contentEquals(t.getText())) return t;
        throw new AssertionError("not on screen: " + s);
    }

    /** Bold either through the typeface or, where the font has no bold face, the fake-bold paint. */
    static boolean bold(TextView t) {
        return (t.getTypeface() != null && (t.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0) || t.getPaint().isFakeBoldText();
    }

    static Intent view(Uri u) { return new Intent(Intent.ACTION_VIEW, u); }

    /**
     * xml:space="preserve" keeps edge spaces such as the trailing one in "الفقرة ".
     */
    static String run(String t, String rPr) { return "<w:r>" + rPr + "<w:t xml:space=\"preserve\">" + t + "</w:t></w:r>"; }

    @Test public void docxPickedFromMainShowsHeadingParagraphAndTable() throws Exception {
        // The second paragraph mixes a bold run with sz 28, a plain run, a proofErr marker and a
        // run with bold switched off, and the price cell is split into "12" and "00" runs.
        String doc = "<w:document " + W + "><w:body>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/><w:jc w:val=\"center\"/></w:pPr>" + run("تقرير الشهر", "") + "</w:p>"
                + "<w:p><w:pPr><w:jc w:val=\"left\"/></w:pPr>" + run("الفقرة ", "<w:rPr><w:b/><w:sz w:val=\"28\"/></w:rPr>")
                + run("مقسومة", "") + "<w:proofErr w:type=\"spellStart\"/>" + run(" على أجزاء", "<w:rPr><w:b w:val=\"0\"/></w:rPr>") + "</w:p>"
                + "<w:tbl><w:tr><w:tc><w:p>" + run("البند", "") + "</w:p></w:tc><w:tc><w:p>" + run("القيمة", "") + "</w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p>" + run("إيجار", "") + "</w:p></w:tc><w:tc><w:p>" + run("12", "") + run("00", "") + "</w:p></w:tc></w:tr></w:tbl>"
                + "<w:p>" + run("خاتمة", "") + "</w:p></w:body></w:document>";
        // The generic octet-stream type means only the name and content mark this as a Word file.
        Uri u = put("report.docx", "application/octet-stream", zip("word/document.xml", doc));

        // The reader button asks the system picker for a document, and its result opens the reader.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TextView> all = new ArrayList<>();
        texts(main.getWindow().getDecorView(), all);
        find(all, "📂  افتح ملف").performClick();
        ShadowActivity sm = shadowOf(main);
        ShadowActivity.IntentForResult pick = sm.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker uses ACTION_OPEN_DOCUMENT with request code 41, and an OK result with the Uri
        // starts the reader.
        assertEquals(41, pick.requestCode);
        sm.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
        Intent toReader = sm.getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), toReader.getComponent().getClassName());

        List<TextView> l = read(toReader);
        TextView h = find(l, "تقرير الشهر");
        // The heading has no w:b run; its bold comes from the Heading1 style.
        assertTrue(bold(h));
        assertEquals(Gravity.CENTER, h.getGravity() & Gravity.CENTER);
        // The three runs join into one view, and the proofErr marker adds no text.
        TextView p = find(l, "الفقرة مقسومة على أجزاء");
        assertEquals(Gravity.LEFT, p.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(bold(p));
        // sz counts half-points, so 28 is 14 pt; dividing by scaledDensity turns pixels back to
        // sp, and 17.5 is 14 × 1.25.
        assertEquals(17.5f, p.getTextSize() / p.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertTrue(find(l, "إيجار").getParent() instanceof TableRow);
        // The two runs of one cell join into "1200".
        find(l, "1200");
        // A paragraph with no jc is aligned right.
        assertEquals(Gravity.RIGHT, find(l, "خاتمة").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    /**
     * One title placeholder, one body placeholder with a paragraph per line, and a final empty
     * paragraph.
     */
    static String slide(String title, String... lines) {
        StringBuilder sb = new StringBuilder("<p:sld " + PA + "><p:cSld><p:spTree>");
        sb.append("<p:sp><p:nvSpPr><p:cNvPr id=\"2\" name=\"t\"/><p:cNvSpPr/><p:nvPr><p:ph type=\"title\"/></p:nvPr></p:nvSpPr>")
          .append("<p:txBody><a:p><a:r><a:t>").append(title).append("</a:t></a:r></a:p></p:txBody></p:sp>");
        sb.append("<p:sp><p:nvSpPr><p:cNvPr id=\"3\" name=\"b\"/><p:cNvSpPr/><p:nvPr><p:ph idx=\"1\"/></p:nvPr></p:nvSpPr><p:txBody>");
        for (String s : lines) sb.append("<a:p><a:r><a:t>").append(s).append("</a:t></a:r></a:p>");
        return sb.append("<a:p/></p:txBody></p:sp></p:spTree></p:cSld></p:sld>").toString();
    }

    @Test public void pptxShowsSlidesInNumericOrder() throws Exception {
        // Entries are stored as slide10, slide2, slide1 plus a layout. The expected order 1, 2, 10
        // is numeric, since text order would put slide10 before slide2. Slides are renumbered 1 to
        // 3, the layout is not shown, and the empty paragraph gives no bullet.
        byte[] z = zip("ppt/slides/slide10.xml", slide("العاشرة", "ي"), "ppt/slides/slide2.xml", slide("الثانية", "ب"),
                "ppt/slides/slide1.xml", slide("الأولى", "أ١", "أ٢"), "ppt/slideLayouts/slideLayout1.xml", slide("تخطيط"));
        List<TextView> l = read(view(put("deck.pptx", null, z)));
        List<String> seen = new ArrayList<>();
        for (TextView t : l) seen.add(t.getText().toString());
        assertEquals(List.of("شريحة 1", "الأولى", "•  أ١", "•  أ٢", "شريحة 2", "الثانية", "•  ب",
                "شريحة 3", "العاشرة", "•  ي"), seen);
    }

    @Test public void xlsxShowsFirstSheetWithSharedStringsInColumns() throws Exception {
        // The first listed sheet points to rId7, which the rels map to data.xml, while sheet1.xml
        // belongs to the second sheet, so the reader has to follow the relationship, not the file
        // name.
        String wb = "<workbook " + S + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                + "<sheets><sheet name=\"المبيعات\" sheetId=\"1\" r:id=\"rId7\"/><sheet name=\"أخرى\" sheetId=\"2\" r:id=\"rId8\"/></sheets></workbook>";
        String rels = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId8\" Type=\"ws\" Target=\"worksheets/sheet1.xml\"/>"
                + "<Relationship Id=\"rId7\" Type=\"ws\" Target=\"worksheets/data.xml\"/></Relationships>";
        // Strings 0 and 1 are plain; string 2 is two rich runs that must join into "قلم".
        String sst = "<sst " + S + "><si><t>الصنف</t></si><si><t>العدد</t></si><si><r><t>قل</t></r><r><t>م</t></r></si></sst>";
        // B1 is absent, B2 has only a style, C2 is a plain number, and row 3 holds only an inline
        // string in B.
        String data = "<worksheet " + S + "><sheetData>"
                + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>"
                + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\" s=\"1\"/><c r=\"C2\"><v>3.5</v></c></row>"
                + "<row r=\"3\"><c r=\"B3\" t=\"inlineStr\"><is><t>مباشر</t></is></c></row></sheetData></worksheet>";
        byte[] z = zip("xl/workbook.xml", wb, "xl/_rels/workbook.xml.rels", rels, "xl/sharedStrings.xml", sst,
                "xl/worksheets/data.xml", data, "xl/worksheets/sheet1.xml", "<worksheet " + S + "/>");
        List<TextView> l = read(view(put("book.xlsx", null, z)));
        find(l, "الورقة: المبيعات");
        List<String> rows = new ArrayList<>();
        // Each TableRow becomes one string with "|" before every cell, begun at the row's first
        // child, so an empty cell shows as "||".
        for (TextView t : l) if (t.getParent() instanceof TableRow) {
            TableRow r = (TableRow) t.getParent();
            if (r.getChildAt(0) == t) rows.add("");
            rows.set(rows.size() - 1, rows.get(rows.size() - 1) + "|" + t.getText());
        }
        // Missing and empty cells keep their columns: A, B, C in the first two rows, and an empty
        // A before B in the third.
        assertEquals(List.of("|الصنف||العدد", "|قلم||3.5", "||مباشر"), rows);
    }

    @Test public void oldAndUnknownTypesGetMessages() throws Exception {
        // ACTION_SEND with EXTRA_STREAM, an upper-case .XLS extension and no MIME type still gets
        // the message for the old format.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, put("قديم.XLS", null, new byte[]{1}));
        assertTrue(read(send).get(0).getText().toString().startsWith("الملف ده من النسخة القديمة"));
        // An unknown extension with a generic type gets the unsupported-type message.
        List<TextView> l = read(view(put("notes.bin", "application/octet-stream", new byte[]{1})));
        assertTrue(l.get(0).getText().toString().startsWith("الملف ده مش من الأنواع"));
    }
}
