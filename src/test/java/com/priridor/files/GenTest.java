package com.priridor.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priridor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GenTest {

    MediaStoreProvider media;

    @Before
    public void setUp() {
        media = MediaStoreProvider.install();
    }

    /** Every entry of the zip as text, each XML part parsed to prove it is well formed. */
    static Map<String, String> unzip(byte[] data) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            z.transferTo(bo);
            m.put(e.getName(), bo.toString("UTF-8"));
            if (e.getName().endsWith(".xml") || e.getName().endsWith(".rels"))
                f.newDocumentBuilder().parse(new ByteArrayInputStream(bo.toByteArray()));
        }
        assertTrue(m.keySet().iterator().next().equals("[Content_Types].xml"));
        return m;
    }

    /** Picks the kind chip, types the request, ticks offline, presses generate, unzips the file. */
    Map<String, String> make(String kind, String request) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.tabs[Arrays.asList(MainActivity.KINDS).indexOf(kind)].performClick();
        a.input.setText(request);
        a.offline.setChecked(true);
        a.go.performClick();
        long end = System.currentTimeMillis() + 20000;
        while (!a.go.isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String st = a.status.getText().toString();
        assertTrue(st, st.startsWith("تم الحفظ") && a.lastPath.endsWith("." + kind));
        return unzip(Files.readAllBytes(new File(media.dir(), a.lastPath).toPath()));
    }

    static final String REQ = "رحلة الصيف\n# الأهداف\n- زيارة الأهرام\nنقضي أسبوعا & نرتاح\n"
            + "المدينة | الأيام\nالقاهرة | ثلاثة\nأسوان | اثنان";

    @Test
    public void docxFromOfflineRequest() throws Exception {
        Map<String, String> z = make("docx", REQ);
        String doc = z.get("word/document.xml");
        for (String w : new String[]{"رحلة الصيف", "الأهداف", "• زيارة الأهرام",
                "نقضي أسبوعا &amp; نرتاح", "أسوان", "<w:tbl>", "<w:bidi/>", "<w:rtl/>", "r:embed=\"rId1\""})
            assertTrue(w, doc.contains(w));
        assertTrue(z.containsKey("word/media/bar.png"));
        assertTrue(z.get("[Content_Types].xml").contains("Extension=\"png\""));
        assertTrue(z.get("word/_rels/document.xml.rels").contains("Target=\"media/bar.png\""));
    }

    @Test
    public void xlsxFromOfflineRequest() throws Exception {
        // The title has a colon and runs past 31 characters, both of which Excel refuses.
        Map<String, String> z = make("xlsx", "تقرير: مبيعات الفرع الرئيسي في القاهرة\n"
                + "الصنف | الكمية\nقلم | عشرة\nكراسة | خمسة");
        String sheet = z.get("xl/worksheets/sheet1.xml");
        assertTrue(sheet.contains("rightToLeft=\"1\""));
        assertTrue(sheet.contains("<c r=\"A1\" t=\"inlineStr\" s=\"1\"><is><t xml:space=\"preserve\">الصنف<"));
        assertTrue(sheet.contains("<c r=\"B3\" t=\"inlineStr\"><is><t xml:space=\"preserve\">خمسة<"));
        assertTrue(z.get("xl/workbook.xml").contains("name=\"تقرير مبيعات الفرع الرئيسي في ا\""));
    }

    @Test
    public void pptxFromOfflineRequest() throws Exception {
        Map<String, String> z = make("pptx", REQ);
        // Title slide, the section's slide and the table's slide, on all 28 template parts.
        assertTrue(z.get("ppt/slides/slide1.xml").contains("رحلة الصيف"));
        String s2 = z.get("ppt/slides/slide2.xml");
        assertTrue(s2.contains(">الأهداف<") && s2.contains(">زيارة الأهرام<") && s2.contains("rtl=\"1\""));
        assertTrue(z.containsKey("ppt/slides/slide3.xml"));
        assertFalse(z.containsKey("ppt/slides/slide4.xml"));
        for (int i = 1; i <= 11; i++) {
            assertTrue(z.containsKey("ppt/slideLayouts/slideLayout" + i + ".xml"));
            assertTrue(z.get("ppt/slideMasters/_rels/slideMaster1.xml.rels")
                    .contains("slideLayouts/slideLayout" + i + ".xml"));
        }
        for (String k : new String[]{"ppt/theme/theme1.xml", "ppt/presProps.xml", "ppt/viewProps.xml",
                "ppt/tableStyles.xml", "ppt/slideLayouts/_rels/slideLayout11.xml.rels", "ppt/media/bar.png"})
            assertNotNull(k, z.get(k));
        String pres = z.get("ppt/_rels/presentation.xml.rels");
        assertTrue(pres.contains("theme/theme1.xml") && pres.contains("slides/slide3.xml"));
        assertTrue(z.get("ppt/slides/_rels/slide2.xml.rels").contains("slideLayout2.xml"));
        assertTrue(z.get("[Content_Types].xml").contains("/ppt/slides/slide3.xml"));
    }

    @Test
    public void noTableAndNoPictureLeaveThoseParts() throws Exception {
        Spec s = new Spec();
        s.title = "a <b>";
        Sec sec = new Sec();
        sec.heading = "قسم";
        sec.paragraphs.add("فقرة\u0001");
        s.secs.add(sec);
        // Headers without rows is no table, as in the PDF.
        s.headers.add("عمود");
        Map<String, String> d = unzip(Gen.docx(s, new byte[0]));
        assertTrue(d.get("word/document.xml").contains("a &lt;b&gt;"));
        assertFalse(d.get("word/document.xml").contains("<w:tbl>"));
        assertFalse(d.get("word/document.xml").contains("<w:drawing>"));
        assertFalse(d.get("word/_rels/document.xml.rels").contains("image"));
        assertFalse(d.get("[Content_Types].xml").contains("png"));
        assertEquals(5, d.size());
        // A short row is padded to the header width; a missing part is not linked.
        s.rows.add(Collections.singletonList("x"));
        s.headers.add("عمود 2");
        String tbl = unzip(Gen.docx(s, new byte[0])).get("word/document.xml");
        assertEquals(4, tbl.split("<w:tc>", -1).length - 1);
        Map<String, String> p = unzip(Gen.pptx(s, Collections.singletonMap(
                "ppt/theme/theme1.xml", "<a:theme xmlns:a=\"" + Gen.A + "\"/>"), new byte[0]));
        assertFalse(p.keySet().stream().anyMatch(k -> k.startsWith("ppt/media/")));
        assertFalse(p.get("ppt/slides/slide1.xml").contains("<p:pic>"));
        assertFalse(p.get("ppt/_rels/presentation.xml.rels").contains("presProps"));
    }
}
