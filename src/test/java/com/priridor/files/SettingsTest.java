/*
 * Robolectric tests that drive the settings screen by clicking views found by their visible text,
 * then check the screen's views and what Secrets holds. Each test starts by installing the
 * in-memory keystore provider so Secrets can create and read its key. assertNoPlainKey scans every
 * shared preferences file, both as raw bytes and as read back, for the key in clear. The tests
 * cover saving and clearing, refusing a short key, the browser link, the main screen's offline
 * default and the Secrets rules.
 */
package com.priridor.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priridor.stubs.KeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Twenty characters long; the masked display checked below shows only its last four, "7654".
     */
    static final String KEY = "AIzaSyTestKey-987654";
    Context ctx;

    @Before public void setUp() {
        // Must run before any screen touches Secrets; install returns at once when the provider is
        // already there, so calling it before every test is harmless.
        KeyStoreProvider.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text equals the
     * given text exactly, or null when none matches.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Fails with the text as the message when no view shows it, and fails again if performClick
     * returns false, which means the view had no click listener.
     */
    static void click(android.app.Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, t);
        assertTrue(t.performClick());
    }

    /** Every preferences file, raw and as read back, is free of the plain key. */
    void assertNoPlainKey(String key) throws Exception {
        // The test fails if no preferences file exists yet, so a save that wrote nothing cannot
        // pass by default.
        File[] files = new File(ctx.getDataDir(), "shared_prefs").listFiles();
        assertNotNull(files);
        assertTrue(files.length > 0);
        for (File f : files) {
            assertFalse(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(key));
            String name = f.getName().replace(".xml", "");
            // The file name minus ".xml" is the preferences name; reading the parsed values too
            // catches the key even where XML escaping would split it in the raw bytes.
            assertFalse(name, ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().toString().contains(key));
        }
    }

    /** Save stores the key encrypted and shows it masked; clear removes it. */
    @Test public void saveEncryptedMaskedThenClear() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the first check.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("أضف مفتاح", a.changeBtn.getText().toString());
        click(a, "أضف مفتاح");
        assertEquals(View.VISIBLE, a.keyEditor.getVisibility());
        // Surrounding spaces and a newline make the save trim; the stored value must equal KEY
        // exactly.
        a.keyField.setText("  " + KEY + "\n");
        click(a, "حفظ");

        assertEquals(View.GONE, a.keyEditor.getVisibility());
        assertEquals(View.VISIBLE, a.changeBtn.getVisibility());
        assertEquals("اتحفظ مشفّر على الجهاز.", a.testResult.getText().toString());
        // Four bullets followed by the last four characters of the 20-character key.
        assertEquals("مفتاح محفوظ: ••••7654", a.keyState.getText().toString());
        assertEquals(KEY, Secrets.get(ctx));
        assertNoPlainKey(KEY);
        // A second screen reads the stored key back through the keystore.
        SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("مفتاح محفوظ: ••••7654", b.keyState.getText().toString());

        // Clearing from the second screen removes the key that the first screen stored.
        click(b, "مسح");
        assertNull(Secrets.get(ctx));
        assertEquals("مفيش مفتاح محفوظ — التطبيق بيشتغل بالمحرك المجاني.", b.keyState.getText().toString());
        assertEquals("أضف مفتاح", b.changeBtn.getText().toString());
    }

    /** A key under 10 characters after trimming is refused and the editor stays; cancel closes it. */
    @Test public void shortKeyRefusedThenCancel() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a, "أضف مفتاح");
        // Trims to "abcdefghi", 9 characters, one under the 10-character minimum, so the save is
        // refused.
        a.keyField.setText("  abcdefghi  ");
        click(a, "حفظ");
        assertEquals("المفتاح قصير أو فاضي.", a.testResult.getText().toString());
        assertEquals(View.VISIBLE, a.keyEditor.getVisibility());
        // A refused save leaves the field's untrimmed text as it was.
        assertEquals("  abcdefghi  ", a.keyField.getText().toString());
        assertNull(Secrets.get(ctx));

        click(a, "إلغاء");
        assertEquals(View.GONE, a.keyEditor.getVisibility());
        assertEquals(View.VISIBLE, a.changeBtn.getVisibility());
        // Cancel empties the field as well as hiding the editor.
        assertEquals("", a.keyField.getText().toString());
        assertNull(Secrets.get(ctx));
    }

    /** The AI Studio link opens the key page in a browser. */
    @Test public void aiStudioLinkOpensBrowser() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a, "هات مفتاح مجاني من Google AI Studio ↗");
        // Robolectric records the started intent instead of launching a browser, so only the
        // action and the address can be checked.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://aistudio.google.com/apikey", i.getDataString());
    }

    /** offline_default is applied to the main screen's box on every resume. */
    @Test public void offlineDefaultAppliedOnResume() {
        // The controller is kept so the same activity instance can later be paused and resumed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(c.get().offline.isChecked());
        // commit writes synchronously, so the value is in place before onResume reads it.
        ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putBoolean("offline_default", true).commit();
        c.pause().resume();
        assertTrue(c.get().offline.isChecked());
    }

    /** Rules: round trip, nothing after clear, short keys fully masked, plain key migrated. */
    @Test public void secretsRules() throws Exception {
        Secrets.put(ctx, KEY);
        assertEquals(KEY, Secrets.get(ctx));
        Secrets.clear(ctx);
        assertNull(Secrets.get(ctx));
        // A key of four characters or fewer is shown as bullets only, with no characters revealed.
        assertEquals("••••", Secrets.mask("abcd"));

        // Puts the key in clear under "gemini_key" in "cfg"; migrate must move it to encrypted
        // storage and delete the plain entry.
        ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString("gemini_key", KEY).commit();
        Secrets.migrate(ctx);
        assertEquals(KEY, Secrets.get(ctx));
        assertFalse(ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).contains("gemini_key"));
        assertNoPlainKey(KEY);
    }
}
