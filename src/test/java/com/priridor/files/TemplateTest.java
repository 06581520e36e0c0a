/*
 * Robolectric tests for the templates screen, reached the way the user reaches it: setUp clicks
 * the main screen's templates button and builds TemplateActivity from the intent that click
 * started. pick selects a kind tab and a card and returns that card's placeholder fields. create
 * presses the button, pumps the main looper until the button is enabled again, then reads the
 * saved file from the MediaStore stub's Download folder using MainActivity.lastPath. xml joins a
 * zip's XML parts so tests can look for filled text and for placeholders left as [[name]].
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
import android.widget.EditText;
import android.widget.TextView;

import com.priridor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Templates: kind tabs, template cards, a field per placeholder, filled file in Downloads. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * The stub provider; its dir() is the folder where saved files land.
     */
    MediaStoreProvider media;
    TemplateActivity a;

    /** Opens the screen the way the app does: the main screen's templates button. */
    @Before public void setUp() {
        // Installed before any activity is built, so the app's inserts reach this provider.
        media = MediaStoreProvider.install();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(m.getWindow().getDecorView(), "قوالب جاهزة").performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        a = Robolectric.buildActivity(TemplateActivity.class, i).setup().get();
    }

    /**
     * Unlike SettingsTest.find, this matches text that merely contains the given string; the first
     * match in depth-first order wins.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Picks the kind's tab and the named card, returns the fields shown for it. */
    List<EditText> pick(String tab, String card) {
        find(a.tabs, tab).performClick();
        TextView title = find(a.list, card);
        assertNotNull(card, title);
        ((View) title.getParent()).performClick();
        // Copied in a.fields' iteration order, so f.get(0) belongs to the first name in
        // a.fields.keySet().
        return new ArrayList<>(a.fields.values());
    }

    /** Presses create, waits for the worker, returns the saved file's bytes. */
    byte[] create() throws Exception {
        a.go.performClick();
        // Waits up to 600 × 50 ms = 30 s; each idle runs tasks the worker posted to the main
        // thread, one of which enables the button again.
        for (int i = 0; i < 600 && !a.go.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more pass runs anything posted after the button was enabled, such as the status
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        String st = a.status.getText().toString();
        assertTrue(st, st.startsWith("تم الحفظ في مجلد التنزيلات"));
        // lastPath is resolved against the stub's Download folder.
        return Files.readAllBytes(new File(media.dir(), MainActivity.lastPath).toPath());
    }

    /** All XML parts of an OOXML zip as one string. */
    static String xml(byte[] zip) throws Exception {
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only entries ending in ".xml" are appended, in zip order, so images and other binary
        // parts are left out.
        for (ZipEntry e; (e = z.getNextEntry()) != null; )
            if (e.getName().endsWith(".xml")) z.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Test public void eachKindFillsTheTypedFieldsAndKeepsTheEmptyOnesPlaceholder() throws Exception {
        String[][] cases = {{"Word", "سيرة ذاتية", "docx"}, {"Excel", "ميزانية شهرية", "xlsx"},
                {"P.P", "عرض تقديمي", "pptx"}, {"PDF", "شهادة", "pdf"}};
        for (String[] c : cases) {
            List<EditText> f = pick(c[0], c[1]);
            List<String> names = new ArrayList<>(a.fields.keySet());
            assertEquals(Templates.tokens(Templates.of(c[2]).get(0).spec), names);
            // Only the first two fields are filled; the third stays empty so its placeholder must
            // remain.
            f.get(0).setText("سامي نور");
            f.get(1).setText("٤٢٠٠ جنيه");
            byte[] data = create();
            assertTrue(MainActivity.lastPath, MainActivity.lastPath.endsWith("." + c[2]));
            // The PDF stub draws pages as images, so text cannot be searched; only the header and
            // a page count above zero are checked.
            if (c[2].equals("pdf")) {
                assertEquals("%PDF", new String(data, 0, 4, StandardCharsets.ISO_8859_1));
                Matcher m = Pattern.compile("/Type /Pages /Count (\\d+)")
                        .matcher(new String(data, StandardCharsets.ISO_8859_1));
                assertTrue(m.find());
                assertTrue(Integer.parseInt(m.group(1)) > 0);
                continue;
            }
            String x = xml(data);
            assertTrue(c[1], x.contains("سامي نور") && x.contains("٤٢٠٠ جنيه"));
            assertFalse(c[1], x.contains("[[" + names.get(0) + "]]") || x.contains("[[" + names.get(1) + "]]"));
            assertTrue(c[1], x.contains("[[" + names.get(2) + "]]"));
        }
    }

    /** Blank (spaces only) counts as empty, and each press fills a fresh copy of the template. */
    @Test public void aBlankFieldAfterAFilledPressBringsThePlaceholderBack() throws Exception {
        // This card is the third docx template, the one whose tokens are checked at the end.
        List<EditText> f = pick("Word", "خطاب رسمي");
        f.get(0).setText("وزارة التعليم");
        assertTrue(xml(create()).contains("وزارة التعليم"));
        // Spaces only must count as empty, so the placeholder returns.
        f.get(0).setText("   ");
        String x = xml(create());
        // The second file holds no text from the first press, which shows each press starts from a
        // fresh copy of the template.
        assertFalse(x.contains("وزارة التعليم"));
        for (String n : Templates.tokens(Templates.of("docx").get(2).spec))
            assertTrue(n, x.contains("[[" + n + "]]"));
    }
}
