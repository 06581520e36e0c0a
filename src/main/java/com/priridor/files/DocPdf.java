/*
 * Lays out a Spec as PDF pages through Pdf, with text right-aligned against the right margin and
 * flowing downward. doc walks the title, then each section's heading, paragraphs and bullets, and
 * starts a new page whenever the cursor y falls below a floor; it finishes with table. mind splits
 * branches into paired column lists by running height, then draws one page per pair, each with the
 * root box and two drawSide calls. heightOf gives the box height that both the column split and
 * drawSide rely on.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a {@link Spec} to PDF via {@link Pdf}: {@link #doc} as an A4 portrait
 * document, {@link #mind} as an A4 landscape mind map. An optional JPEG is painted
 * on every page; without one, the copyright line is used as the footer.
 */
public class DocPdf {

    /**
     * Page width, height and margin in PDF points, where 595 by 842 is A4 portrait.
     */
    static final float PW = 595, PH = 842, M = 46;
    static final int DARK = 0x1B2A28;
    static final int TEAL = 0x0D9488;
    static final int GREY = 0x55605F;
    static final int LINE = 0xB9C6C4;

    /** Document → PDF (A4 portrait): title, sections with headings, paragraphs and bullets, then the table. */
    public static byte[] doc(Spec s, Shaper body, Shaper bold, Shaper latin, final byte[] photo) {
        Pdf pdf = new Pdf(body, bold, latin, PW, PH);
        // A null or empty photo gives -1, which selects the footer branch below.
        int img = photo != null && photo.length > 0 ? pdf.addImage(photo) : -1;
        if (img >= 0) {
            int[] size = Pdf.jpegSize(photo);
            // Scales the JPEG to 164 pt wide: with size {800, 600}, ih is 123, and the image sits
            // at x 215.5.
            final float ih = size[1] * 164f / size[0];
            pdf.setDecorator(new Runnable() { public void run() {
                pdf.image(img, (PW - 164f) / 2f, 30f, 164f, ih);
            }});
        } else {
            pdf.setFooter(Brand.COPYRIGHT);
        }
        float bodySz = 11, headSz = 13.5f, lead = 16.5f, titleSz = 20, titleLead = 26;
        // Text is right-aligned at x 549 within a 503 pt width and starts at y 770. Any line below
        // the floor of 106 moves to a new page back at top.
        float right = PW - M, w = right - M, top = PH - 72, y = top;
        float floor = M + 60;
        if (s.title != null && s.title.length() > 0) {
            for (String line : pdf.wrap(s.title, titleSz, true, w)) {
                pdf.textRight(right, y, titleSz, DARK, line, true);
                y -= titleLead;
            }
            // After the loop y is one titleLead below the last title line, so y + 8 puts the rule
            // 18 pt under that line's baseline.
            pdf.line(M, y + 8, right, y + 8, TEAL, 1.4f);
            y -= 14;
        }
        for (Sec sec : s.secs) {
            // The floor is checked before each section and again before every wrapped line, so a
            // long heading or paragraph can split across pages.
            if (y < floor) { pdf.newPage(); y = top; }
            if (sec.heading != null && sec.heading.length() > 0) {
                y -= 6;
                for (String line : pdf.wrap(sec.heading, headSz, true, w)) {
                    if (y < floor) { pdf.newPage(); y = top; }
                    pdf.textRight(right, y, headSz, TEAL, line, true);
                    y -= 20;
                }
                y -= 2;
            }
            for (String p : sec.paragraphs) {
                for (String line : pdf.wrap(p, bodySz, false, w)) {
                    if (y < floor) { pdf.newPage(); y = top; }
                    pdf.textRight(right, y, bodySz, DARK, line, false);
                    y -= lead;
                }
                y -= 4;
            }
            for (String b : sec.bullets) {
                boolean first = true;
                // Bullets wrap 16 pt narrower and are indented 14 pt from the right edge, which
                // leaves room for the square at x 545.4.
                for (String line : pdf.wrap(b, bodySz, false, w - 16)) {
                    if (y < floor) { pdf.newPage(); y = top; }
                    if (first) {
                        // Bullet square beside the first line only
                        pdf.rect(right - 3.6f, y + 2.6f, 3.4f, 3.4f, DARK, -1, 0);
                        first = false;
                    }
                    pdf.textRight(right - 14, y, bodySz, DARK, line, false);
                    y -= lead;
                }
                y -= 3;
            }
        }
        // The table is drawn only when there is at least one header and one row, and it starts 10
        // pt below the last text.
        if (!s.rows.isEmpty() && !s.headers.isEmpty())
            table(pdf, s, right, y - 10);
        return pdf.build();
    }

    /** The spec table with wrapped, bordered cells, starting a new page when a row
     *  does not fit; returns its bottom edge. */
    static float table(Pdf pdf, Spec s, float right, float y) {
        float left = M;
        int cols = s.headers.size();
        // Columns share the margin-to-margin width equally: four headers give colW 125.75 and a
        // wrap width of 115.75.
        float colW = (PW - 2 * M) / cols, pad = 5, tsz = 9.5f, tlead = 12.5f;
        List<List<String>> all = new ArrayList<List<String>>();
        // The header row is prepended so it is wrapped, measured and paged like a data row, but it
        // is drawn bold on a tinted band.
        all.add(s.headers);
        all.addAll(s.rows);
        for (int r = 0; r < all.size(); r++) {
            List<String> row = all.get(r);
            List<List<String>> cells = new ArrayList<List<String>>();
            int linesMax = 1;
            for (int c = 0; c < cols; c++) {
                // Short rows are padded with empty cells; cells beyond the header count are
                // ignored.
                String cell = c < row.size() ? row.get(c) : "";
                List<String> ls = pdf.wrap(cell, tsz, r == 0, colW - pad * 2);
                cells.add(ls);
                linesMax = Math.max(linesMax, ls.size());
            }
            // Row height follows the tallest cell: three wrapped lines give 3 × 12.5 + 8 = 45.5
            // pt.
            float rowH = linesMax * tlead + 8;
            // A row that would end below 86 pt moves whole to a fresh page at y 770, so rows never
            // split and the header row is drawn only once.
            if (y - rowH < M + 40) { pdf.newPage(); y = PH - 72; }
            float bottom = y - rowH;
            if (r == 0) pdf.rect(left, bottom, PW - 2 * M, rowH, 0xE6F4F1, -1, 0);
            for (int c = 0; c < cols; c++) {
                // Column 0 is the rightmost, and x0 is the column's left edge, where its vertical
                // rule is drawn.
                float x0 = right - (c + 1) * colW;
                float ty = y - 15;
                for (String ln : cells.get(c)) {
                    pdf.textRight(x0 + colW - pad, ty, tsz, DARK, ln, r == 0);
                    ty -= tlead;
                }
                pdf.line(x0, bottom, x0, y, LINE, 0.6f);
            }
            // The table's right edge closes column 0.
            pdf.line(right, bottom, right, y, LINE, 0.6f);
            pdf.line(left, bottom, right, bottom, LINE, 0.6f);
            y = bottom;
        }
        // A closing rule runs along the final bottom edge, which is also the value returned.
        pdf.line(left, y, right, y, LINE, 0.6f);
        return y;
    }

    /** Mind map → PDF (A4 landscape): branches alternate between the two sides of the
     *  centred root, joined to it by curves, and continue on further pages when a
     *  side's column overflows the usable band. */
    public static byte[] mind(Spec s, Shaper body, Shaper bold, Shaper latin, final byte[] photo) {
        Pdf pdf = new Pdf(body, bold, latin, 842, 595);
        int img = photo != null && photo.length > 0 ? pdf.addImage(photo) : -1;
        if (img >= 0) {
            int[] size = Pdf.jpegSize(photo);
            // The landscape photo is 113 pt wide, centred at x 364.5, at y 16.
            final float ih = size[1] * 113f / size[0];
            pdf.setDecorator(new Runnable() { public void run() {
                pdf.image(img, (842f - 113f) / 2f, 16f, 113f, ih);
            }});
        } else {
            pdf.setFooter(Brand.COPYRIGHT);
        }
        // A non-empty mind-map root is used as the root text; otherwise the spec title labels the
        // root.
        String rootText = s.mm != null && s.mm.root.length() > 0 ? s.mm.root : s.title;
        List<Ai.Branch> all = s.mm != null ? s.mm.branches : new ArrayList<Ai.Branch>();
        // With no branches, one placeholder branch with no children is added, so at least one box
        // is drawn.
        if (all.isEmpty()) all.add(new Ai.Branch("\u0641\u0643\u0631\u0629", new ArrayList<String>()));
        float pw = 842, ph = 595;
        float branchW = 200, rootSz = 13;
        // Root width is the bold 13 pt text width plus 40, clamped to 150 to 236, so text
        // measuring 80 gives 150. The text then wraps to rootW - 22 and keeps at most two lines.
        float rootW = Math.min(Math.max(150, pdf.measure(rootText, rootSz, true) + 40), pw - 606);
        List<String> rootLines = pdf.wrap(rootText, rootSz, true, rootW - 22);
        if (rootLines.size() > 2) rootLines = rootLines.subList(0, 2);
        // Two root lines give rootH 56.
        float rootH = rootLines.size() * 17 + 22;
        // gap is the space from the root's edge to a branch box, at least 40; with rootW 150 it is
        // 116.
        float gap = Math.max(40, (pw / 2 - branchW - 20 - rootW / 2) - 10), vgap = 12;
        float band = 477;
        List<List<Ai.Branch>> leftCols = new ArrayList<List<Ai.Branch>>();
        List<List<Ai.Branch>> rightCols = new ArrayList<List<Ai.Branch>>();
        leftCols.add(new ArrayList<Ai.Branch>());
        rightCols.add(new ArrayList<Ai.Branch>());
        float lUsed = 0, rUsed = 0;
        int col = 0;
        // Even indexes go to leftCols and odd ones to rightCols; lUsed tracks the height stacked
        // in the current leftCols column and rUsed that of rightCols. When adding h + 12 would
        // pass the 477 pt band and that column already has a branch, both sides open a new column
        // pair. This keeps pages paired, and a branch taller than the band still gets placed.
        for (int i = 0; i < all.size(); i++) {
            boolean left = i % 2 == 0;
            float h = heightOf(pdf, all.get(i), branchW);
            if (left) {
                if (lUsed + h + vgap > band && !leftCols.get(col).isEmpty()) {
                    col++;
                    leftCols.add(new ArrayList<Ai.Branch>());
                    rightCols.add(new ArrayList<Ai.Branch>());
                    lUsed = 0; rUsed = 0;
                }
                leftCols.get(col).add(all.get(i));
                lUsed += h + vgap;
            } else {
                if (rUsed + h + vgap > band && !rightCols.get(col).isEmpty()) {
                    col++;
                    leftCols.add(new ArrayList<Ai.Branch>());
                    rightCols.add(new ArrayList<Ai.Branch>());
                    lUsed = 0; rUsed = 0;
                }
                rightCols.get(col).add(all.get(i));
                rUsed += h + vgap;
            }
        }
        // cy is 291.5, six points below the vertical middle, and is shared by the root and both
        // sides' curves.
        float cx = pw / 2, cy = ph / 2 - 6;
        for (int c = 0; c < leftCols.size(); c++) {
            if (c > 0) pdf.newPage();
            String t = s.title == null ? "" : s.title;
            // Continuation pages repeat the title with a counter suffix such as (2), and every
            // page redraws the same root box.
            if (c > 0) t = t + "  (" + (c + 1) + ")";
            if (t.length() > 0) pdf.textCenter(cx, ph - 34, 15, DARK, t, true);
            pdf.rect(cx - rootW / 2, cy - rootH / 2, rootW, rootH, TEAL, -1, 0);
            // The first root baseline is raised by half of the 17 pt spacing per extra line: with
            // two lines it is cy + 3.5 and the next is cy - 13.5.
            float ry = cy + (rootLines.size() - 1) * (rootSz + 4) / 2 - 5;
            for (String rl : rootLines) {
                pdf.textCenter(cx, ry, rootSz, 0xFFFFFF, rl, true);
                ry -= rootSz + 4;
            }
            drawSide(pdf, leftCols.get(c), true, cx, cy, rootW, branchW, pw, ph, gap, band);
            drawSide(pdf, rightCols.get(c), false, cx, cy, rootW, branchW, pw, ph, gap, band);
        }
        return pdf.build();
    }

    /**
     * Box height is 26 for the title, 11.5 per wrapped child line with at least one line per
     * child, plus 6. Children of 1, 2 and 1 lines give 78, and no children give 32. The 8.5 size
     * and bw - 20 width must match the wrapping in drawSide.
     */
    static float heightOf(Pdf pdf, Ai.Branch b, float bw) {
        int rows = 0;
        for (String c : b.children)
            rows += Math.max(1, pdf.wrap(c, 8.5f, false, bw - 20).size());
        return 26 + rows * 11.5f + 6;
    }

    /** Draws one side's branch boxes, stacked and vertically centred on the root,
     *  each joined to the root by a curve; box heights are clamped to the usable band. */
    static void drawSide(Pdf pdf, List<Ai.Branch> side, boolean left,
                         float cx, float cy, float rootW, float bw, float pw, float ph,
                         float gap, float maxBand) {
        if (side.isEmpty()) return;
        float lead = 11.5f, vgap = 12;
        List<Float> hs = new ArrayList<Float>();
        float total = 0;
        for (Ai.Branch b : side) {
            // Clamping keeps an oversized branch within the band; its extra lines are cut off in
            // the loop below.
            float hh = Math.min(heightOf(pdf, b, bw), maxBand);
            hs.add(hh);
            total += hh + vgap;
        }
        // This centres the stack on cy, but its top never rises above 517 pt, which leaves room
        // for the page title.
        float top = Math.min(cy + (total - vgap) / 2, ph - 78);
        // With left true, the box starts gap past the root's right edge, capped at 622 to stay 20
        // pt inside the page. Otherwise it ends gap before the root's left edge, no nearer the
        // page edge than 20. For rootW 150 and gap 116 these give 612 and 30.
        float bx = left ? Math.min(cx + rootW / 2 + gap, pw - 20 - bw) : Math.max(cx - rootW / 2 - gap - bw, 20);
        for (int i = 0; i < side.size(); i++) {
            Ai.Branch b = side.get(i);
            float h = hs.get(i), x, y = top - h;
            pdf.rect(bx, y, bw, h, 0xE6F4F1, TEAL, 0.7f);
            x = bx + bw;
            pdf.textRight(x - 8, top - 17, 10.5f, TEAL, b.title, true);
            float ty = top - 31;
            for (String c : b.children) {
                List<String> ls = pdf.wrap(c, 8.5f, false, bw - 20);
                for (String ln : ls) {
                    // Drawing stops once a line would fall within 6 pt of the box bottom; later
                    // children fail the same test, so a clamped box is simply truncated.
                    if (ty < y + 6) break;
                    pdf.textRight(x - 10, ty, 8.5f, DARK, "- " + ln, false);
                    ty -= lead;
                }
            }
            float y2 = top - h / 2, x2 = left ? cx + rootW / 2 : cx - rootW / 2;
            float x3 = left ? bx : x;
            // A cubic curve runs from the root's edge at cy to the box's root-facing edge at its
            // mid-height, with both control points on the midway vertical, which gives an S shape.
            pdf.curve(x2, cy, x3, y2, (x2 + x3) / 2, cy, (x2 + x3) / 2, y2, TEAL, 1.2f);
            // The next box starts 12 pt below this one.
            top = y - vgap;
        }
    }
}
