/*
 * Opens one document passed in by intent, works out its format from the display name or MIME type,
 * and shows it full screen under a top bar with a back button. onCreate must fill uri, name and
 * kind before buildUi, because the bar shows the name and adds an edit button only for PDFs. load
 * then moves reading and parsing to a worker thread and hands the results to the UI thread for the
 * show methods. The PDF path keeps the open document in pdf until onDestroy closes it, and
 * pageView and pageLabel drive paging.
 */
package com.priridor.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

// =====================================================================
//  ReaderActivity : بيفتح أي ملف مدعوم وبيعرضه + بيفتح PDF للتعديل
// =====================================================================
public class ReaderActivity extends Activity {
    /**
     * Comes from the intent's data, or for a share intent from EXTRA_STREAM; null makes onCreate
     * finish at once.
     */
    Uri uri;
    /**
     * Holds one of the values kindOf returns, where an empty string means unsupported.
     */
    String name = "", kind = ""; // pdf | docx | pptx | xlsx | old | ""
    FrameLayout body;
    LinearLayout root;
    TextView titleView;
    // حالة الـPDF
    PdfDoc pdf;
    /**
     * Built only once a PDF has opened, so it stays null for every other kind.
     */
    PageView pageView;
    TextView pageLabel;
    LinearLayout pageBar;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // اتجاه العربي
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        uri = getIntent() == null ? null : getIntent().getData();
        // Share intents carry the file in EXTRA_STREAM rather than in the data, so this is read
        // only when getData gave nothing.
        if (uri == null && getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            try {
                Object o = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                // The instanceof check drops any extra that is not a Uri.
                if (o instanceof Uri) uri = (Uri) o;
            } catch (Throwable t) { uri = null; }
        }
        // Returns before buildUi, so no view ever refers to a null uri.
        if (uri == null) { Toast.makeText(this, "مفيش ملف", Toast.LENGTH_SHORT).show(); finish(); return; }
        // Only some providers grant persistable permission; the failure is swallowed and the read
        // still uses the intent's own grant.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable t) {}
        name = displayName(uri);
        String mime = getIntent() == null ? null : getIntent().getType();
        kind = kindOf(name, mime);
        buildUi();
        load();
    }

    /** يحدد نوع الملف من الاسم أو الـmime */
    static String kindOf(String fn, String mime) {
        // Lowercasing makes extension matching case-insensitive, so "Report.PDF" gives "pdf"; the
        // extension always wins over the MIME type.
        String n = fn == null ? "" : fn.toLowerCase();
        if (n.endsWith(".pdf")) return "pdf";
        if (n.endsWith(".docx")) return "docx";
        if (n.endsWith(".pptx")) return "pptx";
        if (n.endsWith(".xlsx")) return "xlsx";
        if (n.endsWith(".doc") || n.endsWith(".ppt") || n.endsWith(".xls")) return "old";
        // MIME checks are substring matches, so a type containing "word" maps to "docx", except
        // the old binary "application/msword", and "application/pdf" maps to "pdf".
        if (mime != null) {
            if (mime.contains("pdf")) return "pdf";
            if (mime.contains("msword")) return "old";
            if (mime.contains("word")) return "docx";
            if (mime.contains("presentation")) return "pptx";
            if (mime.contains("spreadsheet")) return "xlsx";
        }
        return "";
    }

    /**
     * Asks the content resolver for the DISPLAY_NAME column and falls back to the last path
     * segment, then to a fixed word, so the result is never null or empty.
     */
    String displayName(Uri u) {
        String n = "";
        try {
            Cursor c = getContentResolver().query(u, null, null, null, null);
            if (c != null) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (c.moveToFirst() && i >= 0) n = c.getString(i);
                c.close();
            }
        } catch (Throwable t) {}
        if (n == null || n.length() == 0) { n = u.getLastPathSegment(); if (n == null) n = "ملف"; }
        return n;
    }

    void buildUi() {
        root = Ui.col(this);
        root.setBackgroundColor(0xFFF6F8F8);
        // شريط علوي
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        TextView back = Ui.text(this, "‹ رجوع", 14.5f, 0xFF0D9488, false);
        back.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        bar.addView(back);
        titleView = Ui.text(this, name, 15f, 0xFF10201E, true);
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all space left between the back button and
        // the right-hand view.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // زر تعديل لو PDF
        if ("pdf".equals(kind)) {
            TextView edit = Ui.text(this, "✎ تعديل", 14.5f, 0xFFFFFFFF, true);
            edit.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
            edit.setBackground(Ui.round(0xFF0D9488, 10, 0xFF0D9488, this));
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(ReaderActivity.this, PdfEditActivity.class);
                    // The editor gets the same uri plus the display name in the "name" extra.
                    i.setData(uri); i.putExtra("name", name);
                    startActivity(i);
                }
            });
            bar.addView(edit);
        } else {
            // An empty label stands in for the edit button so non-PDF bars still end with a third
            // view.
            bar.addView(Ui.text(this, "", 12f, 0xFF5F6B6A, false));
        }
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // الجسم
        body = new FrameLayout(this);
        // Zero height with weight 1 makes the body fill everything below the bar.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(body, bp);
        setContentView(root);
    }

    /**
     * Every screen change goes through here, so the body only ever holds one child view.
     */
    void setBody(View v) { body.removeAllViews(); body.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }

    /**
     * Puts centred, scrollable text in the body; used for progress, unsupported formats and
     * errors.
     */
    void message(String s) {
        ScrollView sc = new ScrollView(this);
        TextView t = Ui.text(this, s, 14f, 0xFF5F6B6A, false);
        t.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24));
        t.setGravity(Gravity.CENTER);
        sc.addView(t); setBody(sc);
    }

    // ------------------- التحميل في ثريد -------------------
    void load() {
        // Shown at once so the screen is not blank while the worker thread runs.
        message("بفتح الملف...");
        // Copied into a final local because the anonymous Runnable needs it.
        final String k = kind;
        new Thread(new Runnable() { public void run() {
            try {
                // openPdf posts its own UI and errors, so this branch returns without touching the
                // code below.
                if ("pdf".equals(k)) { openPdf(); return; }
                // Unsupported and legacy formats get a message without the file ever being read.
                if (k.length() == 0 || "old".equals(k)) {
                    final String msg = "old".equals(k)
                            ? "الملف ده من النسخة القديمة (doc / ppt / xls). افتحه من Word أو P.P أو Excel واحفظه بصيغة x وأنا أفتحه."
                            : "الملف ده مش من الأنواع اللي التطبيق بيفتحها (PDF أو Word أو P.P أو Excel).";
                    runOnUiThread(new Runnable() { public void run() { message(msg); } });
                    return;
                }
                // The whole file is read on this worker thread; readAll throws past its size cap,
                // which lands in the outer catch.
                byte[] data = readAll(uri);
                final Object parsed;
                if ("docx".equals(k)) parsed = DocRead.docx(data);
                else if ("pptx".equals(k)) parsed = DocRead.pptx(data);
                else parsed = DocRead.xlsx(data);
                // Views may be touched only on the UI thread, so parsing stays here and building
                // moves there.
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        // These unchecked casts hold only because the same k chose the parser
                        // above.
                        if ("docx".equals(k)) showDocx((List<DocRead.Block>) parsed);
                        else if ("pptx".equals(k)) showPptx((List<DocRead.Slide>) parsed);
                        else showXlsx((DocRead.Sheet) parsed);
                    } catch (Throwable t) { message("حصلت مشكلة وأنا بعرض الملف: " + t.getMessage()); }
                } });
            } catch (final Throwable t) {
                // Catches failures from reading and parsing, and shows the exception message.
                runOnUiThread(new Runnable() { public void run() { message("مش قادر أفتح الملف ده: " + t.getMessage()); } });
            }
        } }).start();
    }

    // ------------------- PDF -------------------
    void openPdf() {
        // Still on the worker thread; on failure pdf stays null, so onDestroy has nothing to
        // close.
        try { pdf = PdfDoc.open(this, uri); }
        catch (final Throwable t) {
            final String em = "مش قادر أفتح الـPDF: " + t.getMessage();
            runOnUiThread(new Runnable() { public void run() { message(em); } });
            return;
        }
        runOnUiThread(new Runnable() { public void run() {
            // A screen closed while the file was opening may have missed it in onDestroy.
            if (isDestroyed()) { pdf.close(); return; }
            LinearLayout col = Ui.col(ReaderActivity.this);
            pageView = new PageView(ReaderActivity.this);
            pageView.setDoc(pdf);
            // idx is zero-based, so idx 2 with count 10 shows "3 / 10"; the null check covers
            // calls before pageLabel is created below.
            pageView.listener = new PageView.OnPageListener() {
                public void onPage(int idx, int count) {
                    if (pageLabel != null) pageLabel.setText((idx + 1) + " / " + count);
                }
            };
            col.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // شريط تنقل
            pageBar = Ui.row(ReaderActivity.this);
            pageBar.setBackgroundColor(0xFFFFFFFF);
            pageBar.setPadding(Ui.dp(ReaderActivity.this, 8), Ui.dp(ReaderActivity.this, 6),
                    Ui.dp(ReaderActivity.this, 8), Ui.dp(ReaderActivity.this, 6));
            TextView prev = Ui.text(ReaderActivity.this, "‹ السابق", 14f, 0xFF0D9488, false);
            prev.setPadding(Ui.dp(ReaderActivity.this, 12), Ui.dp(ReaderActivity.this, 8),
                    Ui.dp(ReaderActivity.this, 12), Ui.dp(ReaderActivity.this, 8));
            // Passes index minus one straight to gotoPage; the same holds for next with plus one.
            prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pageView.gotoPage(pageView.index - 1); } });
            // Starts at "1 / count" before any page callback arrives.
            pageLabel = Ui.text(ReaderActivity.this, "1 / " + pdf.count, 14f, 0xFF5F6B6A, true);
            pageLabel.setGravity(Gravity.CENTER);
            // Tapping the counter opens the page-number dialog.
            pageLabel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { jumpDialog(); } });
            pageLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView next = Ui.text(ReaderActivity.this, "التالي ›", 14f, 0xFF0D9488, false);
            next.setPadding(Ui.dp(ReaderActivity.this, 12), Ui.dp(ReaderActivity.this, 8),
                    Ui.dp(ReaderActivity.this, 12), Ui.dp(ReaderActivity.this, 8));
            next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pageView.gotoPage(pageView.index + 1); } });
            pageBar.addView(prev); pageBar.addView(pageLabel); pageBar.addView(next);
            col.addView(pageBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setBody(col);
        } });
    }

    void jumpDialog() {
        // Does nothing until a PDF has opened and its viewer exists.
        if (pdf == null || pageView == null) return;
        final EditText in = new EditText(this);
        in.setHint("رقم الصفحة (1 - " + pdf.count + ")");
        in.setHintTextColor(0xFF9AA5A4); in.setTextColor(0xFF10201E);
        in.setInputType(InputType.TYPE_CLASS_NUMBER); in.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(this).setTitle("روح لصفحة").setView(in)
            .setPositiveButton("تمام", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Input is one-based, so typing 5 calls gotoPage(4); empty or non-numeric
                    // input throws and is silently ignored.
                    try { int p = Integer.parseInt(in.getText().toString().trim()); pageView.gotoPage(p - 1); } catch (Throwable t) {}
                }
            }).setNegativeButton("إلغاء", null).show();
    }

    // ------------------- DOCX -------------------
    void showDocx(List<DocRead.Block> blocks) {
        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(0xFFFFFFFF);
        final LinearLayout col = Ui.col(this);
        col.setBackgroundColor(0xFFFFFFFF);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 24));
        for (DocRead.Block bl : blocks) {
            // Blocks of kind 2 that carry rows become a table; every other block is shown as a
            // paragraph.
            if (bl.kind == 2 && bl.rows != null) { col.addView(tableOf(bl.rows), wrapParams(10, 10)); continue; }
            final TextView t = new TextView(this);
            t.setText(bl.text); t.setTextColor(0xFF10201E);
            // A missing size (0 or less) becomes 11.5. The size is scaled by 1.25 and clamped to
            // 9–26, so 0 gives 14.375, 24 gives 30 then 26, and 6 gives 7.5 then 9.
            float sp = bl.size > 0 ? bl.size : 11.5f;
            sp = Math.max(9f, Math.min(26f, sp * 1.25f));
            t.setTextSize(sp);
            // Any block with a level above 0 is bold even if bold is unset.
            if (bl.bold || bl.level > 0) t.setTypeface(null, android.graphics.Typeface.BOLD);
            if (bl.text.length() == 0) t.setText(" ");
            // Anything other than "center" or "left", including null, aligns right to suit the RTL
            // layout.
            if ("center".equals(bl.align)) t.setGravity(Gravity.CENTER);
            else if ("left".equals(bl.align)) t.setGravity(Gravity.LEFT);
            else t.setGravity(Gravity.RIGHT);
            t.setLineSpacing(Ui.dp(this, 3), 1.05f);
            // Top margin in dp depends on level: 14 for level 1, 12 for level 2, 4 otherwise.
            int mt = bl.level == 1 ? 14 : (bl.level == 2 ? 12 : 4);
            col.addView(t, wrapParams(mt, 2));
        }
        if (blocks.isEmpty()) col.addView(Ui.text(this, "الملف مفيش فيه نص أقدر أعرضه.", 14f, 0xFF5F6B6A, false));
        sc.addView(col); setBody(sc);
    }

    /**
     * Full width, wrapped height, with top and bottom margins given in dp.
     */
    LinearLayout.LayoutParams wrapParams(int top, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, Ui.dp(this, top), 0, Ui.dp(this, bottom));
        return p;
    }

    /**
     * Row 0 is styled as a header (bold, tinted); null cells show as empty text.
     */
    TableLayout tableOf(List<List<String>> rows) {
        TableLayout tl = new TableLayout(this);
        tl.setStretchAllColumns(true);
        for (int r = 0; r < rows.size(); r++) {
            TableRow tr = new TableRow(this);
            for (String cell : rows.get(r)) {
                TextView c = new TextView(this);
                c.setText(cell == null ? "" : cell);
                c.setTextSize(11.5f); c.setTextColor(0xFF10201E);
                if (r == 0) c.setTypeface(null, android.graphics.Typeface.BOLD);
                c.setPadding(Ui.dp(this, 6), Ui.dp(this, 5), Ui.dp(this, 6), Ui.dp(this, 5));
                c.setBackground(Ui.round(r == 0 ? 0xFFE8F3F1 : 0xFFFFFFFF, 3, 0xFFDDE5E4, this));
                // Zero width with weight 1 splits each row evenly among its cells, alongside
                // setStretchAllColumns.
                tr.addView(c, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            tl.addView(tr);
        }
        return tl;
    }

    // ------------------- PPTX -------------------
    void showPptx(List<DocRead.Slide> slides) {
        ScrollView sc = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 20));
        // Slide numbers count from 1 in list order.
        int n = 1;
        for (DocRead.Slide s : slides) {
            LinearLayout box = Ui.cardBox(this, s.title, "شريحة " + n);
            for (String line : s.lines) {
                TextView t = Ui.text(this, "•  " + line, 13.5f, 0xFF10201E, false);
                t.setPadding(Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2), 0);
                t.setLineSpacing(Ui.dp(this, 2), 1.03f);
                box.addView(t);
            }
            col.addView(box, wrapParams(0, 10));
            n++;
        }
        if (slides.isEmpty()) col.addView(Ui.text(this, "مفيش شرائح فيها نص.", 14f, 0xFF5F6B6A, false));
        sc.addView(col); setBody(sc);
    }

    // ------------------- XLSX -------------------
    void showXlsx(DocRead.Sheet sh) {
        // A vertical scroll inside a horizontal one lets wide, long sheets scroll both ways.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        ScrollView vs = new ScrollView(this);
        TableLayout tl = new TableLayout(this);
        tl.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 16));
        TextView hdr = Ui.text(this, "الورقة: " + sh.name, 13f, 0xFF5F6B6A, true);
        hdr.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 6));
        LinearLayout wrap = Ui.col(this);
        wrap.addView(hdr); wrap.addView(tl);
        for (int r = 0; r < sh.grid.size(); r++) {
            TableRow tr = new TableRow(this);
            for (String cell : sh.grid.get(r)) {
                TextView c = new TextView(this);
                c.setText(cell == null ? "" : cell);
                c.setTextSize(11.5f); c.setTextColor(0xFF10201E);
                if (r == 0) c.setTypeface(null, android.graphics.Typeface.BOLD);
                // Single-line cells keep each row to one text line inside its fixed width.
                c.setSingleLine(true);
                c.setPadding(Ui.dp(this, 7), Ui.dp(this, 5), Ui.dp(this, 7), Ui.dp(this, 5));
                c.setBackground(Ui.round(r == 0 ? 0xFFE8F3F1 : 0xFFFFFFFF, 2, 0xFFDDE5E4, this));
                // Every column gets the same fixed 96 dp width instead of sizing to its content.
                tr.addView(c, new TableRow.LayoutParams(Ui.dp(this, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            tl.addView(tr);
        }
        // The notice goes below the header and the empty table.
        if (sh.grid.isEmpty()) wrap.addView(Ui.text(this, "الورقة فاضية.", 14f, 0xFF5F6B6A, false));
        vs.addView(wrap); hs.addView(vs); setBody(hs);
    }

    /**
     * Reads in 16384-byte chunks (1 << 14) into memory.
     */
    byte[] readAll(Uri u) throws Exception {
        InputStream in = getContentResolver().openInputStream(u);
        // openInputStream can return null for some providers, so that is reported as an error.
        if (in == null) throw new Exception("مش قادر أقرأ الملف");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 14]; int r;
        // The cap is 45 * 1024 * 1024 = 47,185,920 bytes, checked after each write, so one more
        // chunk may be buffered before the throw.
        try { while ((r = in.read(buf)) > 0) { b.write(buf, 0, r); if (b.size() > 45 * 1024 * 1024) throw new Exception("الملف كبير أوي (أكتر من ٤٥ ميجا)"); } }
        finally { in.close(); }
        return b.toByteArray();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // pdf is null for non-PDF files or when opening failed.
        if (pdf != null) pdf.close();
    }
}
