/*
 * Builds the settings screen entirely in code as one scroll view of cards: one for an optional
 * stored API key, one with two boolean defaults, and two with fixed text. In the key card, the
 * buttons, editor and status label share fields: changeBtn and keyEditor are switched as a pair so
 * only one shows, and refreshKeyState rewrites the status from Secrets after each change. Saving
 * goes through Secrets.put. Testing reads the stored key and runs Ai.testKey on a single
 * background thread, then posts the result back to the UI thread. The checkboxes write to the
 * "cfg" preferences on every click.
 */
package com.priridor.files;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings: Gemini key entry and storage state (only a masked form is shown),
 * key test, offline/open defaults, and the About section.
 */
public class SettingsActivity extends Activity {

    /**
     * ARGB colours; smallButton compares its background against TEAL to decide whether the label
     * is bold.
     */
    static final int DARK = 0xFF10201E, TEAL = 0xFF0D9488, GREY = 0xFF5F6B6A;

    /**
     * These are assigned during onCreate and read later by click handlers and refreshKeyState, so
     * they must exist before refreshKeyState first runs.
     */
    TextView keyState, changeBtn, testResult;
    LinearLayout keyEditor;
    EditText keyField;
    SharedPreferences sp;
    /**
     * A single thread means repeated taps on the test button queue up and run one after another
     * rather than at the same time.
     */
    final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = getSharedPreferences("cfg", MODE_PRIVATE);
        // Forces right-to-left layout whatever the device locale, so rows fill from the right to
        // suit the Arabic labels.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFF6F8F8);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 28));
        // Full width, and the height grows with the content so the view can scroll.
        sv.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView back = Ui.text(this, "‹ رجوع", 15, TEAL, false);
        back.setPadding(0, 0, 0, Ui.dp(this, 6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ finish(); }});
        root.addView(back);
        root.addView(Ui.text(this, "الإعدادات", 24, DARK, true));

        /* ---------- API key section ---------- */
        LinearLayout api = card(root);
        api.addView(heading("مفتاح Gemini (اختياري)"));
        api.addView(body("المفتاح بيتخزن مشفّر بمفتاح جوه Android Keystore على الجهاز، ومش بيتزامن مع أي نسخة احتياطية، ومش بيتكتب في أي لوج. بعد الحفظ مبيظهرش تاني — هتشوف آخر ٤ حروف بس.\n"
               + "زرار «اختبار المفتاح» بيبعت طلب صغير لجوجل عشان يتأكد إن المفتاح شغال."));
        keyState = Ui.text(this, "", 13, DARK, true);
        keyState.setPadding(0, Ui.dp(this, 10), 0, 0);
        api.addView(keyState);

        LinearLayout row1 = Ui.row(this);
        row1.setPadding(0, Ui.dp(this, 10), 0, 0);
        changeBtn = smallButton("غيّر المفتاح", TEAL, 0xFFFFFFFF);
        changeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openEditor(); }});
        row1.addView(changeBtn);
        TextView test = smallButton("اختبار المفتاح", 0xFFFFFFFF, TEAL);
        test.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ testKey(); }});
        row1.addView(test);
        TextView clear = smallButton("مسح", 0xFFFFFFFF, GREY);
        // The handler refers to keyField and keyEditor, which are built further down; this works
        // because clicks only arrive after onCreate has assigned them. It deletes the stored key,
        // collapses the editor, and calls refreshKeyState so the label reverts to the no-key text.
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            Secrets.clear(SettingsActivity.this);
            keyField.setText(""); keyEditor.setVisibility(View.GONE); changeBtn.setVisibility(View.VISIBLE);
            refreshKeyState(); testResult.setText(""); Toast.makeText(SettingsActivity.this,"اتمسح", Toast.LENGTH_SHORT).show();
        }});
        row1.addView(clear);
        api.addView(row1);

        keyEditor = Ui.col(this);
        keyEditor.setVisibility(View.GONE);
        keyEditor.setPadding(0, Ui.dp(this, 10), 0, 0);
        keyField = Ui.field(this, "الصق المفتاح هنا");
        // Multi-line input lets a long key wrap; saveKey trims whitespace, including stray
        // newlines, from both ends before checking and storing.
        keyField.setSingleLine(false);
        keyField.setMinLines(2);
        keyEditor.addView(keyField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row2 = Ui.row(this);
        row2.setPadding(0, Ui.dp(this, 8), 0, 0);
        TextView save = smallButton("حفظ", TEAL, 0xFFFFFFFF);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ saveKey(); }});
        row2.addView(save);
        TextView cancel = smallButton("إلغاء", 0xFFFFFFFF, GREY);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            keyField.setText(""); keyEditor.setVisibility(View.GONE); changeBtn.setVisibility(View.VISIBLE);
        }});
        row2.addView(cancel);
        keyEditor.addView(row2);
        api.addView(keyEditor);

        testResult = Ui.text(this, "", 13, GREY, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        api.addView(testResult);

        TextView getkey = Ui.text(this, "هات مفتاح مجاني من Google AI Studio ↗", 13, TEAL, false);
        getkey.setPadding(0, Ui.dp(this, 14), 0, 0);
        getkey.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // The catch covers the case where no app can handle the view intent, and shows a toast
            // instead of crashing.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://aistudio.google.com/apikey"))); }
            catch (Throwable t){ Toast.makeText(SettingsActivity.this, "مفيش متصفح", Toast.LENGTH_SHORT).show(); }
        }});
        api.addView(getkey);
        // Must come after keyState and changeBtn are created, because it writes to both.
        refreshKeyState();

        /* ---------- defaults ---------- */
        LinearLayout def = card(root);
        def.addView(heading("خيارات التشغيل"));
        final CheckBox off = new CheckBox(this);
        off.setText("وضع بدون إنترنت افتراضي"); off.setTextSize(14); off.setTextColor(DARK);
        // An absent preference reads as false, so the box starts unchecked on first run.
        off.setChecked(sp.getBoolean("offline_default", false));
        // Stores the box's state after the click on every tap; apply writes in the background
        // without blocking the UI.
        off.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ sp.edit().putBoolean("offline_default", off.isChecked()).apply(); }});
        def.addView(off);
        final CheckBox oa = new CheckBox(this);
        oa.setText("افتح الملف بعد ما يتحفظ"); oa.setTextSize(14); oa.setTextColor(DARK);
        oa.setChecked(sp.getBoolean("open_after", false));
        oa.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ sp.edit().putBoolean("open_after", oa.isChecked()).apply(); }});
        def.addView(oa);

        /* ---------- privacy ---------- */
        LinearLayout pv = card(root);
        pv.addView(heading("الخصوصية والإنترنت"));
        pv.addView(body(
            "القراءة والتعديل والقوالب كلها على الجهاز — مفيش أي حاجة بتطلع للإنترنت.\n"
          + "اللي بيطلع بره الجهاز هو نص طلبك بس، ووقت ما تطلب ملف بالذكاء الاصطناعي التطبيق بيقولك قبلها الطلب رايح فين: خدمة Gemini (لو حاطط مفتاح) أو المحرك المجاني على الإنترنت.\n"
          + "أي ملف بتفتحه أو تعدّله (PDF / Word / P.P / Excel) مبيتبعتش لأي جهة — بيتقري ويتكتب على الجهاز بس.\n"
          + "النسخ الاحتياطي للتطبيق مقفول، فالمفتاح مش بيتزامن على السحابة."));

        /* ---------- about ---------- */
        LinearLayout about = card(root);
        about.addView(heading("عن التطبيق"));
        TextView who = Ui.text(this,
            "فكرة وبرمجة: Sami K. Nour\nسامي كامل نور", 14, DARK, true);
        who.setLineSpacing(Ui.dp(this, 3), 1f); who.setPadding(0, 0, 0, Ui.dp(this, 10));
        about.addView(who);

        ImageView shot = new ImageView(this);
        // If the asset is missing or cannot be decoded, the image is simply left empty and the
        // error is swallowed.
        try (InputStream in = getAssets().open("bar_screen.png")) { shot.setImageBitmap(BitmapFactory.decodeStream(in)); } catch (Throwable ignored) {}
        shot.setAdjustViewBounds(true);
        // Width is fixed at 210dp and height wraps; with adjustViewBounds the height follows the
        // bitmap's aspect ratio.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 210), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER; lp.topMargin = Ui.dp(this, 6); lp.bottomMargin = Ui.dp(this, 12);
        about.addView(shot, lp);

        about.addView(body(
            "منشئ المحتوى — النسخة 3.0.2. بيقرأ ويعرض ملفات PDF وWord وP.P وExcel، ويعدّل أي PDF "
          + "(نص وتظليل ورسم وصور وعمليات صفحات)، وفيه قوالب جاهزة للأربعة، وبيحوّل طلبك بالعربي لملف "
          + "Word أو Excel أو P.P أو PDF أو MindMap، أو Image.\n\n"
          + "اللي بيتبعت للمحرك الخارجي: نص طلبك بس. مفيش ملفات ولا بيانات جهاز ولا حساب.\n"
          + "المفتاح (لو حطيته) بيتحفظ مشفّر على الموبايل بس، وبيروح لجوجل وقت الطلب.\n"
          + "في وضع «بدون إنترنت» التطبيق مش بيفتح أي اتصال شبكة خالص."));
        setContentView(sv);
    }

    /**
     * The unsupported check comes first, so on such devices any stored key is ignored and the
     * change button is hidden. Callers that set changeBtn visible (save, clear) call this
     * afterwards, which hides it again in that case. A null key gives the "add" label; otherwise
     * only Secrets.mask of the key is shown.
     */
    void refreshKeyState() {
        String k = Secrets.get(this);
        if (!Secrets.supported()) {
            keyState.setText("التخزين المشفّر محتاج أندرويد 6 أو أحدث — على الجهاز ده مينفعش يتحفظ مفتاح، والتطبيق بيشتغل بالمحرك المجاني.");
            changeBtn.setVisibility(View.GONE);
        } else if (k == null) {
            keyState.setText("مفيش مفتاح محفوظ — التطبيق بيشتغل بالمحرك المجاني.");
            changeBtn.setText("أضف مفتاح");
        } else {
            keyState.setText("مفتاح محفوظ: " + Secrets.mask(k));
            changeBtn.setText("غيّر المفتاح");
        }
    }

    /**
     * Clears the field so earlier text never reappears, and hides the change button while the
     * editor is open; the test result is wiped so stale messages don't linger.
     */
    void openEditor() {
        keyField.setText(""); keyEditor.setVisibility(View.VISIBLE); changeBtn.setVisibility(View.GONE);
        keyField.requestFocus(); testResult.setText("");
    }

    void saveKey() {
        String k = keyField.getText().toString().trim();
        // Length is checked after trimming: for example "  abc  " becomes 3 characters and is
        // rejected without touching storage.
        if (k.length() < 10) { testResult.setText("المفتاح قصير أو فاضي."); return; }
        // If Secrets.put throws, the editor stays open with the text still in it so the user can
        // retry; the exception message is shown in testResult.
        try {
            Secrets.put(this, k);
            keyField.setText(""); keyEditor.setVisibility(View.GONE); changeBtn.setVisibility(View.VISIBLE);
            refreshKeyState(); testResult.setText("اتحفظ مشفّر على الجهاز.");
        } catch (Throwable t) {
            testResult.setText("مش قادر أحفظ المفتاح مشفّر: " + t.getMessage());
        }
    }

    /**
     * Tests the stored key, not the editor text, so unsaved input is never sent. As used here,
     * Ai.testKey returns null on success and an error string otherwise.
     */
    void testKey() {
        final String k = Secrets.get(this);
        if (k == null) { testResult.setText("مفيش مفتاح محفوظ تختبره."); return; }
        testResult.setText("بختبر المفتاح...");
        // The request runs off the main thread; the result goes through runOnUiThread because
        // views may only be changed on the UI thread.
        pool.execute(new Runnable() { public void run() {
            final String err = Ai.testKey(k);
            runOnUiThread(new Runnable() { public void run() {
                if (err == null) testResult.setText("المفتاح شغال ✓");
                else testResult.setText("المفتاح مش شغال: " + err);
            }});
        }});
    }

    /** The test thread ends with the screen, after a test already asked for. */
    @Override protected void onDestroy() { super.onDestroy(); pool.shutdown(); }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating, e.g. 14 at
     * density 2.75 gives 38.5, which becomes 38.
     */
    int dp(int v){ return (int)(v*(getResources().getDisplayMetrics().density)); }

    /**
     * Each call adds a new white rounded card to the parent with a 14dp top margin and returns it
     * for the caller to fill, so the order of card calls sets the order on screen.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout c = Ui.col(this);
        c.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));
        c.setBackground(Ui.round(0xFFFFFFFF, 14, 0xFFDDE5E4, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(this,14), 0, 0);
        parent.addView(c, lp);
        return c;
    }
    TextView heading(String s) { TextView t = Ui.text(this,s,16,DARK,true); t.setPadding(0,0,0,Ui.dp(this,6)); return t; }
    TextView body(String s) { TextView t = Ui.text(this,s,13,GREY,false); t.setLineSpacing(Ui.dp(this,3), 1.05f); return t; }
    /**
     * Width 0 with weight 1 makes the buttons in a row share its width equally. White buttons get
     * a light grey border, and coloured ones a border matching their fill.
     */
    TextView smallButton(String s, int bg, int fg) {
        TextView b = Ui.text(this,s,13.5f,fg,bg==TEAL); b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,10));
        b.setBackground(Ui.round(bg,11, bg==0xFFFFFFFF?0xFFDDE5E4:bg, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0); b.setLayoutParams(lp); return b;
    }
}
