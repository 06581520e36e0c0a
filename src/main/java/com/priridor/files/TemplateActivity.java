/*
 * Ready templates screen, built in code like the other screens. Kind tabs pick one of
 * Templates.KINDS; the cards list Templates.of(kind); picking a card shows one field per
 * [[placeholder]] of its Spec. The create button fills a copy of that Spec with the typed values
 * and hands it to MainActivity.build and MainActivity.save, the same generate and save path the
 * main screen uses, on MainActivity's single worker thread.
 */
package com.priridor.files;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateActivity extends Activity {

    static final int DARK = 0xFF10201E, TEAL = 0xFF0D9488, GREY = 0xFF5F6B6A;

    String kind = Templates.KINDS[0];
    LinearLayout tabs, list, form;
    /** The picked template; null until a card is tapped. */
    Templates.Tpl tpl;
    /** Placeholder name -> its field, in the order Templates.tokens lists them. */
    final Map<String, EditText> fields = new LinkedHashMap<>();
    Button go;
    TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFF6F8F8);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 28));
        sv.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView back = Ui.text(this, "‹ رجوع", 15, TEAL, false);
        back.setPadding(0, 0, 0, Ui.dp(this, 6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ finish(); }});
        root.addView(back);
        root.addView(Ui.text(this, "قوالب جاهزة", 24, DARK, true));
        TextView info = Ui.text(this, "اختار قالب واملى الخانات اللي تحبها — اللي تسيبها فاضية "
                + "بتفضل مكانها في الملف عشان تكملها بعدين. كله على الجهاز، من غير إنترنت.",
                13, GREY, false);
        info.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));
        root.addView(info);

        tabs = Ui.row(this);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list = Ui.col(this);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form = Ui.col(this);
        root.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setKind(kind);
        setContentView(sv);
    }

    /**
     * Rebuilds the tabs (a chip's look is fixed when Ui.chip makes it) and the card list, and
     * drops any open form, since it belonged to a template of the previous kind.
     */
    void setKind(String k) {
        kind = k;
        tabs.removeAllViews();
        for (int i = 0; i < Templates.KINDS.length; i++) {
            final String kk = Templates.KINDS[i];
            TextView t = Ui.chip(this, Templates.KIND_LABELS[i], kk.equals(k));
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ setKind(kk); }});
            tabs.addView(t, lp);
        }
        list.removeAllViews();
        for (final Templates.Tpl t : Templates.of(k)) {
            LinearLayout card = Ui.cardBox(this, t.name, t.desc);
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pick(t); }});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 10), 0, 0);
            list.addView(card, lp);
        }
        form.removeAllViews();
        fields.clear();
        tpl = null;
    }

    /** Shows one field per placeholder name of the picked template, then the create button. */
    void pick(Templates.Tpl t) {
        tpl = t;
        form.removeAllViews();
        fields.clear();
        TextView h = Ui.text(this, t.name, 17, DARK, true);
        h.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        form.addView(h);
        for (String name : Templates.tokens(t.spec)) {
            EditText e = Ui.field(this, name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 8), 0, 0);
            form.addView(e, lp);
            fields.put(name, e);
        }
        go = new Button(this);
        go.setText("أنشئ الملف");
        go.setTextSize(17);
        go.setTextColor(0xFFFFFFFF);
        go.setBackground(Ui.round(TEAL, 14, TEAL, this));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54));
        glp.setMargins(0, Ui.dp(this, 16), 0, Ui.dp(this, 10));
        form.addView(go, glp);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ create(); }});
        status = Ui.text(this, "", 14, GREY, false);
        form.addView(status);
    }

    void create() {
        // Only non-empty values go into the map: Templates.sub throws on a null value, and an
        // empty field keeps its [[placeholder]] in the file for the user to fill in later.
        final Map<String, String> vals = new HashMap<>();
        for (Map.Entry<String, EditText> e : fields.entrySet()) {
            String v = e.getValue().getText().toString().trim();
            if (v.length() > 0) vals.put(e.getKey(), v);
        }
        final Templates.Tpl t = tpl;
        // Held locally, so a template picked while this one runs does not get its result.
        final Button b = go;
        final TextView st = status;
        b.setEnabled(false);
        st.setText("بجهز الملف...");
        MainActivity.pool.execute(new Runnable() { public void run() {
            String msg;
            try {
                // fill edits in place, so each press fills a fresh copy and the template keeps
                // its placeholders for the next press.
                Spec s = Templates.copy(t.spec);
                Templates.fill(s, vals);
                Object[] f = MainActivity.build(TemplateActivity.this, t.kind, s);
                msg = MainActivity.save(TemplateActivity.this, (byte[]) f[0], (String) f[1], (String) f[2]);
            } catch (Throwable e) {
                msg = "حصلت مشكلة: " + e.getMessage();
            }
            final String m = msg;
            runOnUiThread(new Runnable() { public void run() {
                st.setText(m);
                b.setEnabled(true);
            }});
        }});
    }
}
