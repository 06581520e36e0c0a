/*
 * Opens a PDF from the launching intent, keeps a flat list of page entries (possibly drawn from
 * several merged documents), and shows one entry at a time in a PageView. Touch input in the
 * non-pan modes goes to a Drawer, which converts preview-bitmap coordinates into page units and
 * appends annotations to the current entry. The preview draws those annotations scaled, and export
 * replays them at page scale on top of a raster of each page, rotated as requested. The result is
 * written as a new PDF to Downloads. The field cur is the shared index that every page operation,
 * the Drawer and the dialogs read, so it must stay within pages.
 */
package com.priridor.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * محرّر على مستوى الصفحة:
 * - بيفتح PDF، أو يدمج أكثر من PDF.
 * - لكل صفحة كتابة، تظليل، رسم بإصبع، صورة، وحذف.
 * - تكبير/تصغير + تحريك + تدوير.
 * - الحفظ بيرسم الكتابة ثابتة على كل صفحة في PDF جديد.
 */
public class PdfEditActivity extends Activity {

    /**
     * One annotation in page units with a top-left origin, typed by the mode that makes it:
     * MODE_TEXT is text at (x, y), MODE_MARK a highlight rectangle x, y, w, h, MODE_INK an ink
     * stroke in pts, and MODE_IMAGE the image img placed in x, y, w, h.
     */
    static class Ann {
        int type;
        float x, y, w, h;
        String text;
        int color = 0xFF000000;
        List<float[]> pts;
        Bitmap img;
    }

    /**
     * One output page: page index inside doc, and a rotation in degrees that the rotate button
     * keeps at 0, 90, 180 or 270. Entries added by one merge share the same doc.
     */
    static class Src {
        PdfDoc doc;
        int page;
        int rot;
        List<Ann> anns = new ArrayList<>();
    }

    Uri uri;
    String name = "ملف";
    LinearLayout root;
    PageView view;
    /**
     * Order of this list is the order of the exported PDF. cur indexes into it and is kept in
     * range by show() and deletePage().
     */
    List<Src> pages = new ArrayList<Src>();
    int cur = 0;
    TextView pageLabel;
    TextView hint;

    /**
     * Values match chip positions 0 to 4 in buildUi, so setMode(idx) can use the tapped chip index
     * directly.
     */
    static final int MODE_PAN = 0;
    static final int MODE_TEXT = 1;
    static final int MODE_MARK = 2;
    static final int MODE_INK = 3;
    static final int MODE_IMAGE = 4;
    int mode = MODE_PAN;
    TextView[] chips;

    /**
     * The image request is asynchronous, so the tap position is stored here in page units until
     * onActivityResult receives the picked image.
     */
    Bitmap pendingImage;
    float pendingX, pendingY;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        uri = (getIntent() == null) ? null : getIntent().getData();
        if (getIntent() != null && getIntent().hasExtra("name")) name = getIntent().getStringExtra("name");
        // Without a data URI there is nothing to edit, so the activity closes before building any
        // UI.
        if (uri == null) { finish(); return; }
        // A persistable grant only succeeds for URIs that offer one. Failure is ignored because
        // the temporary read grant from the intent is enough for this session.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ig) {}
        buildUi();
        openFirst();
    }

    void buildUi() {
        root = Ui.col(this);
        root.setBackgroundColor(0xFFF6F8F8);

        LinearLayout r = Ui.row(this);
        r.setBackgroundColor(Color.WHITE);
        r.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        TextView back = Ui.text(this, "‹ رجوع", 14.5f, 0xFF0D9488, false);
        back.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        r.addView(back);
        TextView title = Ui.text(this, "تعديل: " + name, 14.5f, 0xFF10201E, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(title);
        TextView save = Ui.text(this, "حفظ PDF", 14f, 0xFFFFFFFF, true);
        save.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        save.setBackground(Ui.round(0xFF0D9488, 10, 0xFF0D9488, this));
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { export(); } });
        r.addView(save);
        root.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view = new PageView(this);
        view.paging = false;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(view, lp);

        hint = Ui.text(this, "", 12.5f, 0xFF5F6B6A, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 6), 0, 0);
        root.addView(hint);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setBackgroundColor(Color.WHITE);
        LinearLayout modes = Ui.row(this);
        modes.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 4));
        // Six labels but only five chips are stored. The sixth, undo, is an action, not a mode, so
        // it never gets a selected style.
        String[] mlabels = new String[]{"تحريك وتكبير", "نص", "تظليل", "رسم", "صورة", "تراجع"};
        chips = new TextView[5];
        for (int i = 0; i < 6; i++) {
            // Only index 0 (pan) starts selected, matching the initial mode value.
            TextView c = Ui.chip(this, mlabels[i], i == 0);
            c.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpc.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            c.setLayoutParams(lpc);
            final int idx = i;
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (idx == 5) undo();
                    else setMode(idx);
                }
            });
            if (i < 5) chips[i] = c;
            modes.addView(c);
        }
        hs.addView(modes);
        root.addView(hs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView hs2 = new HorizontalScrollView(this);
        hs2.setBackgroundColor(Color.WHITE);
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 8));
        TextView prev = opButton("‹", new Runnable() { public void run() { if (cur > 0) show(cur - 1); } });
        pageLabel = Ui.text(this, "1 / 1", 13.5f, 0xFF5F6B6A, true);
        pageLabel.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        // Bounds checks stop navigation at both ends. show() clamps again anyway.
        TextView next = opButton("›", new Runnable() { public void run() { if (cur < pages.size() - 1) show(cur + 1); } });
        bar.addView(prev); bar.addView(pageLabel); bar.addView(next);
        bar.addView(opButton("حذف الصفحة", new Runnable() { public void run() { deletePage(); } }));
        bar.addView(opButton("تدوير", new Runnable() { public void run() {
            if (pages.isEmpty()) return;
            // Adding 90 and taking modulo 360 cycles 0, 90, 180, 270, 0. show(cur) reloads the
            // entry so the change is picked up.
            Src s = pages.get(cur); s.rot = (s.rot + 90) % 360; show(cur);
        } }));
        bar.addView(opButton("دمج PDF", new Runnable() { public void run() { pickPdf(); } }));
        bar.addView(opButton("استخراج الصفحة", new Runnable() { public void run() { exportOne(); } }));
        hs2.addView(bar);
        root.addView(hs2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    TextView opButton(String label, final Runnable action) {
        TextView t = Ui.text(this, label, 13f, 0xFF0D9488, false);
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        t.setBackground(Ui.round(0xFFFFFFFF, 10, 0xFFDDE5E4, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        t.setLayoutParams(lp);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        return t;
    }

    void setMode(int m) {
        mode = m;
        // Restyles every mode chip so exactly one, the chip at index m, looks selected.
        for (int i = 0; i < chips.length; i++) {
            boolean on = (i == m);
            chips[i].setTextColor(on ? 0xFFFFFFFF : 0xFF10201E);
            chips[i].setBackground(Ui.round(on ? 0xFF0D9488 : 0xFFFFFFFF, 11,
                    on ? 0xFF0D9488 : 0xFFDDE5E4, this));
            chips[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Pan mode clears the touch handler. Every other mode installs a fresh Drawer, which also
        // drops any gesture that was in progress.
        view.touch = (m == MODE_PAN) ? null : new Drawer();
        String h;
        if (m == MODE_TEXT) h = "دوس في المكان اللي عايز تكتب فيه";
        else if (m == MODE_MARK) h = "اسحب على السطر اللي عايز تظلله";
        else if (m == MODE_INK) h = "ارسم بإصبعك";
        else if (m == MODE_IMAGE) h = "دوس في المكان اللي عايز تحط فيه الصورة";
        else h = "بإصبعين تكبّر، وبإصبع تحرّك";
        hint.setText(h);
    }

    void openFirst() {
        try {
            // Every page of the first document becomes its own entry, as in the merge.
            PdfDoc d = PdfDoc.open(this, uri);
            for (int i = 0; i < d.count; i++) {
                Src s = new Src(); s.doc = d; s.page = i;
                pages.add(s);
            }
            show(0);
        } catch (Throwable t) {
            // Any open failure ends the activity, since there would be no page to show.
            Toast.makeText(this, "مش قادر أفتح الـPDF: " + t.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    void show(int i) {
        // An empty list closes the editor. Out-of-range indexes are clamped, e.g. show(7) with 3
        // entries shows index 2.
        if (pages.isEmpty()) { finish(); return; }
        if (i < 0) i = 0;
        if (i >= pages.size()) i = pages.size() - 1;
        cur = i;
        final Src s = pages.get(i);
        view.setSource(s.doc, s.page);
        // The painter captures this entry s, so annotations drawn on the view always belong to the
        // page shown, even after cur changes.
        view.painter = new PageView.Painter() {
            public void paint(Canvas cv, Matrix m) { drawAnns(cv, m, s); }
        };
        view.listener = new PageView.OnPageListener() {
            // idx and total from the view are ignored. The label is based on this activity's own
            // list, which can span several documents.
            public void onPage(int idx, int total) { pageLabel.setText((cur + 1) + " / " + pages.size()); }
        };
        pageLabel.setText((cur + 1) + " / " + pages.size());
        view.invalidate();
    }

    /** مصفوفة من إحداثيات PDF إلى البكسل في المعاينة */
    Matrix pointMatrix(Matrix m, Src s) {
        // sz is the page size in page units. Scaling first by bitmap-width/page-width and
        // bitmap-height/page-height makes page coordinates land on bitmap pixels, and then m maps
        // those to the screen. Example: a 612-unit-wide page in a 1224-pixel bitmap gives sx = 2.
        int[] sz = s.doc.size(s.page);
        float sx = view.bmp.getWidth() / (float) sz[0];
        float sy = view.bmp.getHeight() / (float) sz[1];
        Matrix pm = new Matrix(m);
        pm.preScale(sx, sy);
        return pm;
    }

    void drawAnns(Canvas cv, Matrix canvasM, Src s) {
        if (s.anns.isEmpty() || view.bmp == null) return;
        Matrix pm = pointMatrix(canvasM, s);
        // mapRadius(1) averages the scale of pm into one factor. Example: at 2 bitmap pixels per
        // unit and zoom 1.5, ppp is 3, so text size becomes 39.
        float ppp = pm.mapRadius(1.0f); // بكسل معاينة لكل نقطة PDF
        for (Ann a : s.anns) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (a.type == MODE_TEXT) {
                p.setColor(a.color);
                // Same 13-unit font, 16-unit line step and 3-unit baseline lift as drawAnnsFlat,
                // so the preview matches the export once scaled. With y = 100 the first two
                // baselines fall at 113 and 129 page units.
                p.setTextSize(13 * ppp);
                String[] lines = a.text.split("\n");
                float lh = 16 * ppp;
                for (int i = 0; i < lines.length; i++) {
                    cv.drawText(lines[i], a.x * ppp, a.y * ppp + lh * (i + 1) - (3 * ppp), p);
                }
            } else if (a.type == MODE_MARK) {
                // A fixed translucent yellow is used and the stored color is ignored, so
                // highlights never hide the text under them.
                p.setColor(0x66FFD54F);
                cv.drawRect(a.x * ppp, a.y * ppp, (a.x + a.w) * ppp, (a.y + a.h) * ppp, p);
            } else if (a.type == MODE_INK && a.pts != null) {
                p.setColor(a.color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * ppp);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                Path path = new Path();
                for (int i = 0; i < a.pts.size(); i++) {
                    float[] pt = a.pts.get(i);
                    // The first point starts the path and every later point adds a straight
                    // segment. A single-point stroke has no segments.
                    if (i == 0) path.moveTo(pt[0] * ppp, pt[1] * ppp);
                    else path.lineTo(pt[0] * ppp, pt[1] * ppp);
                }
                cv.drawPath(path, p);
            } else if (a.type == MODE_IMAGE && a.img != null) {
                RectF rr = new RectF(a.x * ppp, a.y * ppp,
                        (a.x + a.w) * ppp, (a.y + a.h) * ppp);
                cv.drawBitmap(a.img, null, rr, p);
            }
        }
    }

    void askText(final float x, final float y) {
        final EditText et = new EditText(this);
        et.setHint("اكتب النص");
        et.setHintTextColor(0xFF9AA5A4);
        et.setTextColor(0xFF10201E);
        et.setTextSize(15);
        et.setGravity(Gravity.TOP | Gravity.RIGHT);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        FrameLayout fl = new FrameLayout(this);
        fl.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        fl.addView(et);
        new AlertDialog.Builder(this)
                .setTitle("نص جديد")
                .setView(fl)
                .setPositiveButton("حط", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Blank or whitespace-only input adds nothing.
                        String t = et.getText().toString().trim();
                        if (t.length() == 0) return;
                        // The page is read when OK is pressed, using the current cur.
                        Src s = pages.get(cur);
                        int[] sz = s.doc.size(s.page);
                        Ann a = new Ann();
                        a.type = MODE_TEXT;
                        // Available width is the distance from the tap to the right page edge
                        // minus a 6-unit margin. Wrapping happens once here, so the stored text
                        // already has its line breaks.
                        a.text = wrapText(t, sz[0] - x - 6, 13);
                        a.x = x; a.y = y;
                        a.color = 0xFF111111;
                        s.anns.add(a);
                        view.invalidate();
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** تقسيم النص بحسب عرض الصفحة */
    String wrapText(String t, float wpt, float size) {
        // Widths below 40 units are raised to 40, so a tap near the right edge still allows a few
        // characters per line.
        float maxW = wpt < 40 ? 40 : wpt;
        StringBuilder out = new StringBuilder();
        // Existing line breaks are kept. Each paragraph is wrapped separately and ends with a
        // newline.
        for (String para : t.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String test = line.length() == 0 ? word : line + " " + word;
                // Width is estimated, not measured: characters × size × 0.52. At size 13 each
                // character counts as 6.76 units, so a 300-unit limit fits about 44 characters.
                float estW = test.length() * size * 0.52f;
                // A break is only inserted when the line already has words, so one word wider than
                // maxW stays alone on its own line instead of looping.
                if (estW > maxW && line.length() > 0) {
                    out.append(line).append("\n");
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(test);
                }
            }
            out.append(line).append("\n");
        }
        // trim removes the newline added after the last paragraph, along with any leading or
        // trailing spaces.
        return out.toString().trim();
    }

    void undo() {
        if (pages.isEmpty()) return;
        // Undo acts only on the current page and removes its most recent annotation, whatever its
        // type.
        List<Ann> l = pages.get(cur).anns;
        if (l.isEmpty()) {
            Toast.makeText(this, "مفيش حاجة أرجّعها في الصفحة دي", Toast.LENGTH_SHORT).show();
            return;
        }
        l.remove(l.size() - 1);
        view.invalidate();
    }

    void deletePage() {
        // At least one entry must remain, because show() closes the activity when the list is
        // empty.
        if (pages.size() <= 1) {
            Toast.makeText(this, "لازم تفضل صفحة واحدة على الأقل", Toast.LENGTH_SHORT).show();
            return;
        }
        pages.remove(cur);
        // Deleting the last entry moves cur back by one. Otherwise the next entry slides into the
        // same index.
        if (cur >= pages.size()) cur = pages.size() - 1;
        show(cur);
    }

    void pickImage() {
        Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("image/*");
        // Request code 21 tells onActivityResult that this result is an image.
        try { startActivityForResult(in, 21); }
        catch (Throwable t) { Toast.makeText(this, "مفيش تطبيق صور", Toast.LENGTH_SHORT).show(); }
    }

    void pickPdf() {
        Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("application/pdf");
        // Request code 22 marks a PDF to merge.
        try { startActivityForResult(in, 22); }
        catch (Throwable t) { Toast.makeText(this, "مش قادر أفتح ملف تاني", Toast.LENGTH_SHORT).show(); }
    }

    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or a missing URI leaves the document unchanged.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Throwable ig) {}
        if (req == 21) {
            try {
                // عيّنة صغيرة عشان ما تكتمش الذاكرة
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;
                // The first pass only reads dimensions. Its stream is used up, so the second
                // decode below opens the URI again.
                try (InputStream in = getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, bo); }
                int sample = 1;
                while (bo.outWidth / sample > 1400) sample *= 2;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                Bitmap bmp;
                try (InputStream in = getContentResolver().openInputStream(u)) { bmp = BitmapFactory.decodeStream(in, null, o); }
                if (bmp == null) throw new Exception("مش قادر أقرأ الصورة");
                Src s = pages.get(cur);
                int pw = s.doc.size(s.page)[0];
                // Default width is 55% of the page width, cut down so the image does not pass the
                // right edge. Example: page 612 wide, tap at x 400: 336.6 is reduced to 212.
                float wpt = pw * 0.55f;
                if (wpt > pw - pendingX) wpt = pw - pendingX;
                // Height keeps the bitmap's aspect ratio: 212 × 500 / 1000 = 106 for a 1000×500
                // image. Math.max avoids dividing by zero.
                float hpt = wpt * bmp.getHeight() / Math.max(1, bmp.getWidth());
                Ann a = new Ann();
                a.type = MODE_IMAGE; a.img = bmp;
                a.x = pendingX; a.y = pendingY; a.w = wpt; a.h = hpt;
                s.anns.add(a);
                view.invalidate();
            } catch (Throwable t) {
                Toast.makeText(this, "مشكلة في الصورة: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (req == 22) {
            try {
                PdfDoc d = PdfDoc.open(this, u);
                // Every page of the merged file is appended as its own entry, and all of them
                // share the one opened document d.
                for (int i = 0; i < d.count; i++) {
                    Src s = new Src(); s.doc = d; s.page = i;
                    pages.add(s);
                }
                // Jumps to the last added page so the user can see the merge took effect.
                show(pages.size() - 1);
                Toast.makeText(this, "اتضاف " + d.count + " صفحة", Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(this, "مش قادر أضيف الملف: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ------------------------------------------------------------ التصدير

    void export() {
        // Builds the whole document in memory first, so a rendering failure leaves no partial file
        // in Downloads.
        try {
            byte[] out = render(pages, name);
            save(out, name);
        } catch (Throwable t) {
            Toast.makeText(this, "مش قادر أحفظ: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void exportOne() {
        // Only the current entry is exported, with its annotations and rotation, under a title
        // that includes its position in the list.
        List<Src> one = new ArrayList<Src>();
        one.add(pages.get(cur));
        try {
            byte[] out = render(one, name + " - صفحة " + (cur + 1));
            save(out, name + " - صفحة " + (cur + 1));
        } catch (Throwable t) {
            Toast.makeText(this, "مش قادر أحفظ: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * بيولّد PDF نهائي: كل صفحة بتترسم صورة عالية الدقة وكل كتابتها بتترسم فوقها على نفس الصفحة.
     */
    byte[] render(List<Src> list, String title) throws Exception {
        // Output pages are numbered from 1 in list order.
        PdfDocument out = new PdfDocument();
        int no = 1;
        Paint bg = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Src s : list) {
            int[] sz = s.doc.size(s.page);
            // A 90 or 270 rotation swaps the output page's width and height. Example: a 612×792
            // page turned 90 becomes a 792×612 page.
            boolean turned = s.rot % 180 != 0;
            int pw = turned ? sz[1] : sz[0];
            int ph = turned ? sz[0] : sz[1];
            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(pw, ph, no++).create();
            PdfDocument.Page pg = out.startPage(pi);
            Canvas cv = pg.getCanvas();
            cv.drawColor(Color.WHITE);
            // Raster width is the page width × 165 / 72, which is 165 pixels per inch when page
            // units are points. Example: 612 gives 1402 pixels.
            int rw = (int) (sz[0] * 165 / 72.0);
            Bitmap b = s.doc.render(s.page, rw);
            cv.save();
            // Moves the origin to the output page center, rotates there, then shifts back by half
            // the source size. The unrotated page therefore turns around its own center and lands
            // exactly in the swapped frame.
            cv.translate(pw / 2f, ph / 2f);
            if (s.rot != 0) cv.rotate(s.rot);
            cv.translate(-sz[0] / 2f, -sz[1] / 2f);
            // Scaling the raster into the page-unit rectangle makes bitmap resolution independent
            // of output size. If the render returns null, the page stays white but its annotations
            // are still drawn.
            if (b != null) cv.drawBitmap(b, null, new RectF(0, 0, sz[0], sz[1]), bg);
            // Annotations are drawn inside the same save/restore as the page image, so they rotate
            // along with it.
            drawAnnsFlat(cv, s);
            cv.restore();
            out.finishPage(pg);
            // Recycled only after finishPage, once the page canvas no longer needs the bitmap.
            if (b != null) b.recycle();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.writeTo(bos);
        // The byte array is fully written before the document is closed and its bytes are
        // returned.
        out.close();
        return bos.toByteArray();
    }

    void drawAnnsFlat(Canvas cv, Src s) {
        for (Ann a : s.anns) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (a.type == MODE_TEXT) {
                p.setColor(a.color);
                p.setTextSize(13);
                String[] lines = a.text.split("\n");
                for (int i = 0; i < lines.length; i++)
                    cv.drawText(lines[i], a.x, a.y + 16 * (i + 1) - 3, p);
            } else if (a.type == MODE_MARK) {
                p.setColor(0x66FFD54F);
                cv.drawRect(a.x, a.y, a.x + a.w, a.y + a.h, p);
            } else if (a.type == MODE_INK && a.pts != null) {
                p.setColor(a.color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                Path path = new Path();
                for (int i = 0; i < a.pts.size(); i++) {
                    float[] pt = a.pts.get(i);
                    if (i == 0) path.moveTo(pt[0], pt[1]);
                    else path.lineTo(pt[0], pt[1]);
                }
                cv.drawPath(path, p);
            } else if (a.type == MODE_IMAGE && a.img != null) {
                cv.drawBitmap(a.img, null, new RectF(a.x, a.y, a.x + a.w, a.y + a.h), p);
            }
        }
    }

    void save(byte[] out, String title) throws Exception {
        // Drops a trailing .pdf and turns path separators, reserved filename characters and
        // control whitespace into spaces.
        String clean = title.replaceAll("\\.pdf$", "").replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", " ").trim();
        if (clean.length() == 0) clean = "ملف";
        // The base name is capped at 50 characters, and a fixed suffix plus .pdf is then appended.
        if (clean.length() > 50) clean = clean.substring(0, 50);
        clean += " - معدل.pdf";

        // Android 10 and later write through the MediaStore Downloads collection. Older versions
        // write a file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, clean);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("مش قادر أكتب في التنزيلات");
            // A failed write closes the stream and takes the entry out again.
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                os.write(out);
            } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
            done(clean, uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Falls back to the app's own external files folder if the public Downloads folder is
            // missing and cannot be created.
            if (dir == null || (!dir.exists() && !dir.mkdirs())) dir = getExternalFilesDir(null);
            File f = new File(dir, clean);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(out);
            }
            // No content URI exists on this path, so done() shows no open button.
            done(clean, null);
        }
    }

    void done(final String name, final Uri uri) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("اتحفظ")
                .setMessage("الملف اتحفظ في التنزيلات:\n" + name)
                .setPositiveButton("تمام", new DialogInterface.OnClickListener() {
                    // Confirming closes the editor, discarding the in-memory annotations.
                    public void onClick(DialogInterface d, int w) { finish(); }
                });
        if (uri != null) b.setNeutralButton("افتح", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "application/pdf");
                    // Grants the viewer app temporary read access to the new MediaStore entry.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                } catch (Throwable t) {
                    Toast.makeText(PdfEditActivity.this, "مفيش تطبيق يفتح PDF", Toast.LENGTH_SHORT).show();
                }
            }
        });
        b.show();
    }

    protected void onDestroy() {
        super.onDestroy();
        for (Src s : pages) {
            // Frees the decoded images held by image annotations, along with the preview bitmap
            // below.
            if (s.anns != null) for (Ann a : s.anns) if (a.img != null) a.img.recycle();
        }
        if (view != null && view.bmp != null) view.bmp.recycle();
    }

    /**
     * Converts touches into annotations on the current page. It keeps the stroke or highlight
     * being built in active between down, move and up.
     */
    class Drawer implements PageView.Touch {
        Ann active;
        /**
         * Start point of the gesture in page units. The highlight rectangle is always rebuilt from
         * it.
         */
        float sx, sy;
        public void down(float vx, float vy) {
            // Mapping needs the preview bitmap's size, so touches are ignored until a page has
            // been drawn.
            if (view.bmp == null) return;
            final Src s = pages.get(cur);
            int[] sz = s.doc.size(s.page);
            // View coordinates are scaled from bitmap pixels to page units. Example: bitmap 1224
            // wide, page 612, vx 600 gives px 300.
            float px = vx * sz[0] / view.bmp.getWidth();
            float py = vy * sz[1] / view.bmp.getHeight();
            sx = px; sy = py;
            if (mode == MODE_TEXT) {
                // Text and image modes act once on touch-down and leave active null, so later move
                // events do nothing.
                askText(px, py);
            } else if (mode == MODE_IMAGE) {
                pendingX = px; pendingY = py;
                pickImage();
            } else if (mode == MODE_MARK) {
                Ann a = new Ann();
                // The highlight is added at zero size on down and grows as move events arrive.
                a.type = MODE_MARK; a.x = px; a.y = py; a.w = 0; a.h = 0;
                s.anns.add(a);
                active = a;
            } else if (mode == MODE_INK) {
                Ann a = new Ann();
                a.type = MODE_INK; a.color = 0xFF1F6FEB;
                a.pts = new ArrayList<>();
                a.pts.add(new float[]{px, py});
                s.anns.add(a);
                active = a;
            }
        }
        public void move(float vx, float vy) {
            if (active == null || view.bmp == null) return;
            Src s = pages.get(cur);
            int[] sz = s.doc.size(s.page);
            float px = vx * sz[0] / view.bmp.getWidth();
            float py = vy * sz[1] / view.bmp.getHeight();
            if (active.type == MODE_MARK) {
                // Min and abs keep width and height positive when dragging left or up from the
                // start point.
                active.x = Math.min(sx, px);
                active.y = Math.min(sy, py);
                active.w = Math.abs(px - sx);
                active.h = Math.abs(py - sy);
            } else if (active.type == MODE_INK) {
                active.pts.add(new float[]{px, py});
            }
            view.invalidate();
        }
        public void up(float vx, float vy) {
            // Highlights narrower than 4 or shorter than 2 page units, such as a simple tap, are
            // removed instead of kept.
            if (active != null && active.type == MODE_MARK && (active.w < 4 || active.h < 2)) {
                pages.get(cur).anns.remove(active);
            }
            // Clearing active ends the gesture, so a stray move event cannot change a finished
            // annotation.
            active = null;
            view.invalidate();
        }
    }
}
