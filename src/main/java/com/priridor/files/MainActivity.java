/*
 * Builds the whole screen in code, right to left, and turns a typed Arabic prompt into a saved
 * file of the chosen kind. The user picks a kind with the tabs, which sets `kind`. Pressing the
 * button runs through `start`, a consent dialog when online, then `run`. `run` does the work on a
 * single background thread: `Ai.local` or `Ai.make` (or `Ai.image`) output goes to `DocPdf` or
 * `Gen`, and `save` writes the bytes to Downloads. `save` records `lastUri`/`lastPath`/`lastMime`,
 * which `openLast` later reads. A second path lets the user pick an existing document and hands
 * its URI to `ReaderActivity`.
 */
package com.priridor.files;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * ARGB colours shared by text, tab backgrounds and the dark strip drawn under generated
     * images.
     */
    static final int DARK = 0xFF10201E;
    static final int TEAL = 0xFF0D9488;
    static final int GREY = 0xFF5F6B6A;

    /**
     * Parallel arrays: `LABELS[i]` is the tab text for `KINDS[i]`. `tabs` is sized from `LABELS`
     * while `setKind` loops over `KINDS`, so both must keep the same length.
     */
    static final String[] LABELS = {"Word", "Excel", "P.P", "PDF", "MindMap", "Image"};
    static final String[] KINDS = {"docx", "xlsx", "pptx", "pdf", "mindmap", "image"};

    /**
     * One worker thread, so generations queue and never overlap. The cached `Shaper` fonts are
     * only built from this thread. Static, so TemplateActivity's generations queue on it too.
     */
    static final ExecutorService pool = Executors.newSingleThreadExecutor();
    EditText input;
    Button go;
    TextView status;
    TextView openBtn;
    /**
     * Compared by string in `run`. Any value other than image, pdf, mindmap, docx or xlsx falls
     * through to the pptx branch.
     */
    String kind = "docx";
    TextView[] tabs = new TextView[LABELS.length];
    /**
     * Reset from the `offline_default` preference in every `onResume`.
     */
    CheckBox offline;

    // state of the last generated file (for the open button)
    static Uri lastUri = null;
    /**
     * `lastUri` is set only on the API 29+ save path. There `lastPath` holds just the display
     * name; on older devices it holds an absolute path.
     */
    static String lastPath = null, lastMime = null;

    // shaping engine + fonts, loaded lazily once and reused
    static Shaper reg, bold, latinFont;

    /**
     * Builds every view by hand, then asks for the legacy storage permission where the save path
     * needs it.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any view is built, so the `Secrets.get` call in `start` comes after it.
        Secrets.migrate(this);
        // Right-to-left layout so the Arabic labels and the Word/Excel/P.P tab order read from the
        // right.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFF6F8F8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(18), dp(20), dp(18), dp(28));
        // Full width, height from content, so the scroll view can scroll a long form.
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---------- title row + settings ----------
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView title = new TextView(this);
        title.setText("منشئ المحتوى");
        title.setTextSize(25);
        title.setTextColor(DARK);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the title take all space the settings link leaves.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView settings = new TextView(this);
        settings.setText("⚙ الإعدادات");
        settings.setTextSize(14);
        settings.setTextColor(TEAL);
        settings.setPadding(dp(8), dp(6), 0, 0);
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        titleRow.addView(settings);
        root.addView(titleRow);

        // ---------- open file + quick template ----------
        LinearLayout openRow = new LinearLayout(this);
        openRow.setOrientation(LinearLayout.HORIZONTAL);
        openRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        openRow.setPadding(0, dp(14), 0, dp(2));

        TextView openFile = new TextView(this);
        openFile.setText("📂  افتح ملف");
        openFile.setTextSize(14.5f);
        openFile.setTextColor(DARK);
        openFile.setGravity(Gravity.CENTER);
        openFile.setPadding(0, dp(13), 0, dp(13));
        openFile.setBackground(round(0xFFFFFFFF, 13, TEAL));
        // The two buttons share the row equally by weight. The 5dp inner margins add up to a 10dp
        // gap between them.
        LinearLayout.LayoutParams opLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        opLp.setMargins(0, 0, dp(5), 0);
        openFile.setLayoutParams(opLp);
        openFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickFile(); }
        });

        TextView tplBtn = new TextView(this);
        tplBtn.setText("📋  قوالب جاهزة");
        tplBtn.setTextSize(14.5f);
        tplBtn.setTextColor(DARK);
        tplBtn.setGravity(Gravity.CENTER);
        tplBtn.setPadding(0, dp(13), 0, dp(13));
        tplBtn.setBackground(round(0xFFFFFFFF, 13, TEAL));
        LinearLayout.LayoutParams tpLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tpLp.setMargins(dp(5), 0, 0, 0);
        tplBtn.setLayoutParams(tpLp);
        tplBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TemplateActivity.class));
            }
        });
        openRow.addView(openFile);
        openRow.addView(tplBtn);
        root.addView(openRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---------- intro ----------
        TextView info = new TextView(this);
        info.setText("اقرأ وعدّل ملفات PDF وWord وP.P وExcel، "
                + "ابدأ من قالب جاهز، أو اكتب طلبك بالعربي واختار النوع — "
                + "والملف يطلعلك جاهز في التنزيلات.");
        info.setTextSize(14);
        info.setTextColor(GREY);
        info.setPadding(0, dp(6), 0, dp(16));
        root.addView(info);

        // ---------- prompt ----------
        input = new EditText(this);
        input.setHint("مثال: أسباب ضغط الدم المرتفع وطرق الوقاية");
        input.setHintTextColor(0xFF9AA5A4);
        input.setTextColor(DARK);
        input.setTextSize(16);
        input.setGravity(Gravity.RIGHT | Gravity.TOP);
        input.setMinLines(5);
        input.setMaxLines(12);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(round(0xFFFFFFFF, 14, 0xFFDDE5E4));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---------- type selector: two rows ----------
        TextView tl = new TextView(this);
        tl.setText("نوع الملف");
        tl.setTextSize(14);
        tl.setTextColor(GREY);
        tl.setPadding(0, dp(16), 0, dp(8));
        root.addView(tl);
        LinearLayout trow1 = new LinearLayout(this);
        trow1.setOrientation(LinearLayout.HORIZONTAL);
        trow1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout trow2 = new LinearLayout(this);
        trow2.setOrientation(LinearLayout.HORIZONTAL);
        trow2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        trow2.setPadding(0, dp(6), 0, 0);
        root.addView(trow1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(trow2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each tab captures its own `k`, so a click selects that kind without looking up the index
        // again.
        for (int i = 0; i < LABELS.length; i++) {
            final String k = KINDS[i];
            final TextView t = new TextView(this);
            t.setText(LABELS[i]);
            t.setTextSize(14);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(11), 0, dp(11));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            t.setLayoutParams(lp);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { setKind(k); }
            });
            tabs[i] = t;
            // Word, Excel, P.P on the first line; PDF, MindMap, Image on the second
            (i < 3 ? trow1 : trow2).addView(t);
        }
        // Must run after the loop: `setKind` styles every entry of `tabs`, which are null until
        // created.
        setKind("docx");

        // ---------- AI disclosure ----------
        TextView disclosure = new TextView(this);
        disclosure.setText("المحرك اللي بيجهّز المحتوى بياخد نص طلبك بس "
                + "(Gemini لو حاطط مفتاح، أو محرك مجاني على الإنترنت) "
                + "— مفيش أي ملف بتفتحه أو تعدّله بيتبعت لأي جهة.");
        disclosure.setTextSize(12);
        disclosure.setTextColor(GREY);
        disclosure.setPadding(0, dp(10), 0, 0);
        root.addView(disclosure);

        offline = new CheckBox(this);
        offline.setText("وضع بدون إنترنت (كلامك يتنسّق زي ما هو، ومش يتبعت لأي جهة)");
        offline.setTextSize(14);
        offline.setTextColor(DARK);
        offline.setPadding(0, dp(10), 0, 0);
        root.addView(offline);

        // ---------- go ----------
        go = new Button(this);
        go.setText("أنشئ الملف");
        go.setTextSize(17);
        go.setTextColor(0xFFFFFFFF);
        go.setBackground(round(TEAL, 14, TEAL));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        glp.setMargins(0, dp(16), 0, dp(10));
        root.addView(go, glp);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { start(); }
        });

        // ---------- status ----------
        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(GREY);
        status.setGravity(Gravity.RIGHT);
        status.setPadding(0, dp(6), 0, dp(6));
        root.addView(status);

        // ---------- open file ----------
        openBtn = new Button(this);
        openBtn.setText("افتح الملف");
        openBtn.setTextSize(15);
        openBtn.setTextColor(TEAL);
        openBtn.setBackground(round(0xFFFFFFFF, 14, TEAL));
        openBtn.setVisibility(View.GONE);
        root.addView(openBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        openBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openLast(); }
        });

        // ---------- screenshot ----------
        ImageView shot = new ImageView(this);
        // The screenshot is decoration; if the asset is missing or fails to decode, the image view
        // simply stays empty.
        try (InputStream ins = getAssets().open("bar_screen.png")) {
            shot.setImageBitmap(BitmapFactory.decodeStream(ins));
        } catch (Exception ignored) { }
        shot.setAdjustViewBounds(true);
        LinearLayout.LayoutParams slp =
                new LinearLayout.LayoutParams(dp(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.CENTER_HORIZONTAL;
        slp.topMargin = dp(28);
        root.addView(shot, slp);

        setContentView(scroll);

        // Only API 23–28 need the runtime grant, because `save` writes straight to the public
        // Downloads folder there. API 29+ goes through MediaStore, and below 23 the grant comes at
        // install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        }
    }

    // ---------------- helpers ----------------

    @Override
    protected void onResume() {
        // Re-read on every return to this screen, so a default changed in `SettingsActivity` takes
        // effect at once. It also overwrites a box the user ticked by hand.
        super.onResume();
        SharedPreferences cfg = getSharedPreferences("cfg", MODE_PRIVATE);
        offline.setChecked(cfg.getBoolean("offline_default", false));
    }

    /**
     * Converts density-independent pixels to pixels, truncating. For example, at density 2.75,
     * `dp(18)` = 49.5 → 49.
     */
    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable each time, so views never share one mutable background.
     */
    GradientDrawable round(int color, int radiusDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        g.setStroke(dp(1), strokeColor);
        return g;
    }

    /**
     * Restyles all tabs, not just the old and new one, so exactly the tab matching `k` is
     * highlighted. A `k` missing from `KINDS` leaves none highlighted.
     */
    void setKind(String k) {
        kind = k;
        for (int i = 0; i < KINDS.length; i++) {
            boolean sel = KINDS[i].equals(k);
            tabs[i].setTextColor(sel ? 0xFFFFFFFF : DARK);
            tabs[i].setBackground(round(sel ? TEAL : 0xFFFFFFFF, 12,
                    sel ? TEAL : 0xFFDDE5E4));
            tabs[i].setTypeface(null, sel
                    ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);
        }
    }

    /**
     * Callable from the worker thread; the text change is posted to the UI thread, where views may
     * be touched.
     */
    void setStatus(final String s) {
        runOnUiThread(new Runnable() {
            public void run() { status.setText(s); }
        });
    }

    /**
     * Brand images passed to the generators. Through `readAsset`, a missing asset becomes an empty
     * array rather than an exception.
     */
    static byte[] barDoc(Context c) { return readAsset(c, "bar_doc.png"); }

    static byte[] barPdf(Context c) { return readAsset(c, "bar_pdf.jpg"); }

    static byte[] barPdfCompact(Context c) { return readAsset(c, "bar_pdf_compact.jpg"); }

    /**
     * Built once on first use and then reused by every later PDF or mind-map generation.
     */
    static Shaper latin(Context c) {
        if (latinFont == null)
            latinFont = new Shaper(readAsset(c, "LiberationSans-Regular.ttf"));
        return latinFont;
    }

    /**
     * Keeps separate caches for regular and bold faces. Each is created on first request only, so
     * a docx-only session never loads the Arabic fonts.
     */
    static Shaper font(Context c, boolean bold) {
        if (bold) {
            if (MainActivity.bold == null)
                MainActivity.bold = new Shaper(readAsset(c, "NotoSansArabic-Bold.ttf"));
            return MainActivity.bold;
        }
        if (reg == null)
            reg = new Shaper(readAsset(c, "NotoSansArabic-Regular.ttf"));
        return reg;
    }

    /**
     * Copies an asset fully into memory in 16 KB chunks. Any failure, including a missing file,
     * returns a zero-length array, which callers such as `loadAssets` test for.
     */
    static byte[] readAsset(Context c, String name) {
        try {
            InputStream is = c.getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int n;
            while ((n = is.read(tmp)) > 0) bo.write(tmp, 0, n);
            is.close();
            return bo.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ---------------- generation ----------------

    void start() {
        // Prompts shorter than three characters after trimming are refused with a toast before
        // anything else happens.
        final String prompt = input.getText().toString().trim();
        if (prompt.length() < 3) {
            Toast.makeText(this, "اكتب طلبك الأول", Toast.LENGTH_SHORT).show();
            return;
        }
        final String k = kind;
        // Offline mode skips every dialog: nothing leaves the device, so no consent is asked and
        // no key is read.
        if (offline.isChecked()) { run(prompt, k, null, true, false); return; }
        final String key = Secrets.get(this);
        // Online requests need explicit user consent before the prompt is sent.
        if ("image".equals(k)) {
            consent("Image: هيتبعت طلبك النصي لمحرك مجاني على الإنترنت (pollinations.ai) "
                    + "عشان يوصف الصورة ويرسمها. مفيش أي ملف بتفتحه بيتبعت.",
                    new Runnable() {
                public void run() { MainActivity.this.run(prompt, k, null, false, true); }
            });
            return;
        }
        // A stored key sends the request to Gemini after one consent dialog.
        if (key != null) {
            consent("هيتبعت طلبك النصي لخدمة Gemini على الإنترنت. "
                    + "مفيش أي ملف بتفتحه بيتبعت.", new Runnable() {
                public void run() { MainActivity.this.run(prompt, k, key, false, true); }
            });
            return;
        }
        // No Gemini key: offer the free web engine, the settings, or cancel
        new AlertDialog.Builder(this)
                .setTitle("مفيش مفتاح Gemini محفوظ")
                .setMessage("الوضع ده محتاج مفتاح Gemini. تقدر تكمّل بالمحرك "
                        + "المجاني على الإنترنت (نص طلبك بس)، أو تحط مفتاحك من الإعدادات.")
                .setPositiveButton("كمّل بالمحرك المجاني", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        consent("هيتبعت طلبك النصي لمحرك مجاني على الإنترنت "
                                + "(text.pollinations.ai). مفيش أي ملف بتفتحه بيتبعت.",
                                new Runnable() {
                            public void run() { MainActivity.this.run(prompt, k, null, false, true); }
                        });
                    }
                })
                .setNeutralButton("الإعدادات", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                })
                .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Runs `then` only on the positive button; cancelling or dismissing drops the request
     * silently.
     */
    void consent(String message, final Runnable then) {
        new AlertDialog.Builder(this)
                .setTitle("الطلب هيروح على الإنترنت")
                .setMessage(message)
                .setPositiveButton("كمّل", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { then.run(); }
                })
                .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Called on the UI thread: it locks the button and hides the stale open button, then moves all
     * work to `pool`. Every outcome, success or error, re-enables `go` on the UI thread.
     */
    void run(final String prompt, final String k, final String key,
             final boolean offline, final boolean allowWeb) {
        final SharedPreferences cfg =
                getSharedPreferences("cfg", MODE_PRIVATE);
        go.setEnabled(false);
        openBtn.setVisibility(View.GONE);
        setStatus(offline ? "بجهز الملف من كلامك (بدون إنترنت)..."
                          : "بجهز الطلب...");
        pool.execute(new Runnable() {
            public void run() {
                try {
                    byte[] data;
                    String name, mime;
                    // An array so the anonymous class can fill it. It stays empty unless an online
                    // result comes back with `r.ai` false, and then carries `r.note` into the
                    // final status.
                    final String[] note = {""}; // shown in the status text only
                    if ("image".equals(k)) {
                        // Reached when the image kind is chosen with the offline box ticked:
                        // `start` calls `run` with `offline` true. The thrown message ends up in
                        // the status text.
                        if (offline) throw new Exception(
                                "Image محتاج إنترنت — شيل علامة وضع بدون إنترنت");
                        byte[] png = Ai.image(prompt,
                                new Ai.Progress() {
                            public void status(String m) { setStatus(m); }
                        });
                        // The file is named from the prompt here, because image generation yields
                        // no spec title.
                        data = creditStrip(png);
                        name = fileName(prompt, "jpg");
                        mime = "image/jpeg";
                    } else {
                        Ai.Result r;
                        // Locally built spec, marked non-AI; no progress callbacks and no network.
                        if (offline) {
                            // Offline mode: the typed prompt is formatted locally
                            r = new Ai.Result();
                            r.spec = Ai.local(k, prompt);
                            r.ai = false;
                        } else {
                            r = Ai.make(k, prompt, key,
                                    new Ai.Progress() {
                                public void status(String m) { setStatus(m); }
                            }, allowWeb);
                            if (!r.ai) note[0] = r.note;
                        }
                        setStatus("بجمع الملف...");
                        Object[] f = build(MainActivity.this, k, r.spec);
                        data = (byte[]) f[0];
                        name = (String) f[1];
                        mime = (String) f[2];
                    }
                    // save straight to the Downloads folder (no picker);
                    // returns the user-visible location/name for the status text
                    final String saved = save(MainActivity.this, data, name, mime);
                    // Read after saving, so auto-open only happens once a file exists and a URI
                    // was recorded.
                    final boolean autoOpen =
                            cfg.getBoolean("open_after", false);
                    final String msg = saved + (note[0].length() > 0
                            ? "\n\n" + note[0] : "");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            status.setText(msg);
                            go.setEnabled(true);
                            // Off API 29, `lastUri` stays null, so the open button stays hidden
                            // even after a successful save.
                            if (lastUri != null)
                                openBtn.setVisibility(View.VISIBLE);
                            if (autoOpen && lastUri != null) openLast();
                        }
                    });
                } catch (final Throwable e) {
                    final String m = String.valueOf(e.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            status.setText("حصلت مشكلة: " + m);
                            go.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Generates `spec` as kind `k` and returns {bytes, file name, MIME type}. Any `k` other than
     * pdf, mindmap, docx or xlsx gives pptx. Shared with TemplateActivity; call it on `pool`,
     * where the cached fonts are built.
     */
    static Object[] build(Context c, String k, Spec spec) {
        byte[] data;
        String name, mime;
        // Each kind picks its generator, file extension and MIME type. Both PDF
        // kinds share the three fonts but use different brand images.
        if ("pdf".equals(k)) {
            data = DocPdf.doc(spec, font(c, false), font(c, true),
                    latin(c), barPdf(c));
            name = fileName(spec.title, "pdf");
            mime = "application/pdf";
        } else if ("mindmap".equals(k)) {
            data = DocPdf.mind(spec, font(c, false), font(c, true),
                    latin(c), barPdfCompact(c));
            name = fileName(spec.title, "pdf");
            mime = "application/pdf";
        } else if ("docx".equals(k)) {
            data = Gen.docx(spec, barDoc(c));
            name = fileName(spec.title, "docx");
            mime = "application/vnd.openxmlformats-officedocument"
                    + ".wordprocessingml.document";
        } else if ("xlsx".equals(k)) {
            data = Gen.xlsx(spec);
            name = fileName(spec.title, "xlsx");
            mime = "application/vnd.openxmlformats-officedocument"
                    + ".spreadsheetml.sheet";
        } else {
            data = Gen.pptx(spec, loadAssets(c), barDoc(c));
            name = fileName(spec.title, "pptx");
            mime = "application/vnd.openxmlformats-officedocument"
                    + ".presentationml.presentation";
        }
        return new Object[]{data, name, mime};
    }

    /**
     * Loads the pptx template parts: 6 fixed parts plus a layout and its rels for each of 11
     * layouts, 28 keys in all. Asset names use `__` for `/`, so
     * `ppt__slideMasters___rels__slideMaster1.xml.rels` becomes
     * `ppt/slideMasters/_rels/slideMaster1.xml.rels`. Missing assets are left out of the map.
     */
    static Map<String, String> loadAssets(Context c) {
        Map<String, String> m = new HashMap<>();
        List<String> keys = new ArrayList<>();
        keys.add("ppt__theme__theme1.xml");
        keys.add("ppt__presProps.xml");
        keys.add("ppt__viewProps.xml");
        keys.add("ppt__tableStyles.xml");
        keys.add("ppt__slideMasters__slideMaster1.xml");
        keys.add("ppt__slideMasters___rels__slideMaster1.xml.rels");
        for (int i = 1; i <= 11; i++) {
            keys.add("ppt__slideLayouts__slideLayout" + i + ".xml");
            keys.add("ppt__slideLayouts___rels__slideLayout" + i + ".xml.rels");
        }
        for (String k : keys) {
            byte[] bs = readAsset(c, k);
            if (bs.length > 0)
                m.put(k.replace("__", "/"),
                        new String(bs, Charset.forName("UTF-8")));
        }
        return m;
    }

    /**
     * Cuts to 40 characters before cleaning, then swaps characters not allowed in file names and
     * control whitespace for spaces, and collapses runs of spaces. An empty or null title falls
     * back to a fixed word. The epoch-seconds suffix keeps repeated titles apart: "a/b: c" with
     * ext pdf gives "a b c - 1234567890.pdf".
     */
    static String fileName(String title, String ext) {
        String t = title == null ? "" : title.trim();
        if (t.length() > 40) t = t.substring(0, 40);
        t = t.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", " ")
             .replaceAll("\\s+", " ").trim();
        if (t.length() == 0) t = "ملف";
        return t + " - " + (System.currentTimeMillis() / 1000) + "." + ext;
    }

    /** Saves to Downloads (or the app's external files dir) and returns the status text. */
    static String save(Context c, byte[] data, String name, String mime) throws Exception {
        // Cleared first, so a save that takes an older-API path never leaves the open button
        // pointing at a previous file.
        lastUri = null;
        // API 29+ inserts a row into MediaStore Downloads and writes through its URI, which needs
        // no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            Uri u = c.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // A null URI means the row could not be created; throwing sends the message to the
            // error status in `run`.
            if (u == null) throw new Exception("مش قادر أكتب في التنزيلات");
            // A failed write closes the stream and takes the row out again.
            try (OutputStream os = c.getContentResolver().openOutputStream(u)) {
                os.write(data);
            } catch (Exception e) { c.getContentResolver().delete(u, null, null); throw e; }
            // Only this path records a URI, so only here can `openLast` launch a viewer.
            lastUri = u; lastPath = name; lastMime = mime;
            return "تم الحفظ في مجلد التنزيلات: " + name;
        }
        // Legacy public Downloads folder; writing here relies on the permission requested in
        // `onCreate`.
        File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && (dir.exists() || dir.mkdirs())) {
            File out = new File(dir, name);
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(data);
            }
            lastPath = out.getAbsolutePath();
            lastMime = mime;
            return "تم الحفظ في: " + lastPath;
        }
        // Used when the public folder can neither be found nor created; app-specific storage needs
        // no permission.
        File fb = new File(c.getExternalFilesDir(null), name);
        try (FileOutputStream os = new FileOutputStream(fb)) {
            os.write(data);
        }
        lastPath = fb.getAbsolutePath();
        lastMime = mime;
        return "تم الحفظ في: " + lastPath;
    }

    /**
     * Appends a dark strip with the app credit under the generated image and
     * re-encodes it as JPEG; returns the input unchanged on failure.
     */
    byte[] creditStrip(byte[] png) {
        // Returns the original bytes when they fail to decode or when anything throws, so image
        // generation never fails because of the strip.
        try {
            Bitmap src = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (src == null) return png;
            // Strip height scales with width, with a 34-pixel floor. For example, a
            // 1024-pixel-wide image gives h = max(34, 73) = 73.
            int h = Math.max(34, src.getWidth() / 14);
            Bitmap out = Bitmap.createBitmap(src.getWidth(),
                    src.getHeight() + h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            cv.drawBitmap(src, 0, 0, null);
            Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
            bar.setColor(DARK);
            cv.drawRect(0, src.getHeight(), out.getWidth(), out.getHeight(), bar);
            Bitmap credit = null;
            try {
                InputStream is = getAssets().open("bar_white.png");
                credit = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ignored) {}
            if (credit != null) {
                // Credit image is first sized to 55% of the width, then shrunk to 82% of the strip
                // height if taller, keeping its aspect ratio. With h = 73 and a 400×80 asset on
                // 1024 pixels: 563.2 wide would need 112.6 high, so the height is capped at 59.86,
                // the width becomes 299.3, and x = 362.35 centres it.
                float textW = out.getWidth() * 0.55f;
                float textH = credit.getHeight() * textW / credit.getWidth();
                float maxH = h * 0.82f;
                if (textH > maxH) {
                    textH = maxH;
                    textW = credit.getWidth() * textH / credit.getHeight();
                }
                float x = (out.getWidth() - textW) / 2f;
                float y = src.getHeight() + (h - textH) / 2f;
                RectF dst = new RectF(x, y, x + textW, y + textH);
                cv.drawBitmap(credit, null, dst,
                        new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 92, which matches the `.jpg` name and `image/jpeg`
            // type chosen in `run`.
            out.compress(Bitmap.CompressFormat.JPEG, 92, bo);
            return bo.toByteArray();
        } catch (Throwable ignored) {
            return png;
        }
    }

    /**
     * With a URI it opens a chooser and grants read access on that URI. Without one (older APIs)
     * it can only show the saved path. If no activity can handle the intent, the user gets a
     * toast.
     */
    void openLast() {
        try {
            if (lastUri != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(lastUri, lastMime);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(i, "افتح الملف بـ"));
            } else if (lastPath != null) {
                Toast.makeText(this, "الملف في: " + lastPath,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "مفيش تطبيق يفتح النوع ده",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---------------- open & edit an existing file ----------------

    void pickFile() {
        // Opens the system document picker for any MIME type. Request code 41 ties the result to
        // `onActivityResult`.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            startActivityForResult(i, 41);
        } catch (Throwable t) {
            Toast.makeText(this, "مفيش تطبيق ملفات على الجهاز",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful pick with a URI is forwarded, and the read grant passes access to the
        // picked document on to `ReaderActivity`.
        if (req == 41 && res == RESULT_OK && data != null && data.getData() != null) {
            Intent r = new Intent(this, ReaderActivity.class);
            r.setData(data.getData());
            r.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(r);
        }
    }
}
