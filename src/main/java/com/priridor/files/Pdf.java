/*
 * Builds a multi-page PDF in memory. Drawing calls append PDF content operators to the current
 * page's StringBuilder, newPage archives that page with its size, and build assembles the catalog,
 * page tree, compressed content streams, embedded fonts and JPEG images, followed by a byte-offset
 * cross-reference table. Text passes through clean, then runs and segs, which split it into
 * Arabic, non-Arabic and space runs, reverse their order when any Arabic is present, and shape
 * each run through one of the Shaper fonts. Glyph IDs that are drawn are collected in used, which
 * addFont reads for its width tables, so all text, the footer included, must be drawn before the
 * fonts are written.
 */
package com.priridor.files;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Deflater;

public class Pdf {
    /**
     * newPage runs last, after the defaults are set, so the first page starts at the default size;
     * content is still null here, so nothing is archived.
     */
    public Pdf(Shaper font, Shaper bold, Shaper latin, float w, float h) {
        this.font = font; this.bold = bold; this.latin = latin; this.defaultW = w; this.defaultH = h; newPage();
    }
    /**
     * Returns a zero-based id; image() draws it as /Im(id+1), which matches the XObject names
     * build writes. Dimensions are read now so that build can write /Width and /Height.
     */
    public int addImage(byte[] jpegBytes) { int[] sz = jpegSize(jpegBytes); imgs.add(jpegBytes); imgDims.add(sz); return imgs.size()-1; }
    /**
     * The decorator runs at once on the current page and again from newPage on each later page;
     * passing null stops it.
     */
    public void setDecorator(Runnable r) { decorator = r; if (r != null) r.run(); }
    /**
     * Sets a transform that scales the unit image square to w by h points with its lower-left
     * corner at x, y, wrapped in q/Q so the transform does not leak into later drawing.
     */
    public void image(int id, float x, float y, float w, float h) {
        content.append("q ").append(fmt(w)).append(" 0 0 ").append(fmt(h)).append(" ").append(fmt(x)).append(" ").append(fmt(y)).append(" cm /Im").append(id + 1).append(" Do Q\n");
    }
    /**
     * Scans JPEG markers from offset 2, past the start marker, for a start-of-frame marker C0 to
     * C3 and returns {width, height} from its bytes 7-8 and 5-6. Other segments are skipped by
     * their two-byte length, and stray non-0xFF bytes are stepped one at a time. The i + 9 bound
     * keeps every read inside the array. If no frame is found it returns a fixed {1000, 160}.
     */
    static int[] jpegSize(byte[] d) {
        int i = 2;
        while (i + 9 < d.length) {
            if ((d[i] & 0xFF) != 0xFF) { i++; continue; }
            int m = d[i + 1] & 0xFF;
            if (m == 0xC0 || m == 0xC1 || m == 0xC2 || m == 0xC3)
                return new int[]{((d[i+7] & 0xFF) << 8) | (d[i+8] & 0xFF), ((d[i+5] & 0xFF) << 8) | (d[i+6] & 0xFF)};
            i += 2 + (((d[i+2] & 0xFF) << 8) | (d[i+3] & 0xFF));
        }
        return new int[]{1000, 160};
    }
    public void setFooter(String t) { footerText = t; }

    Shaper font, bold, latin;
    float defaultW, defaultH, pageW, pageH;
    Runnable decorator;
    final List<byte[]> imgs = new ArrayList<>();
    final List<int[]> imgDims = new ArrayList<>();
    String footerText = null;
    final Set<Integer> used = new LinkedHashSet<>();
    final List<String> pages = new ArrayList<>();
    final List<float[]> sizes = new ArrayList<>();
    /**
     * Archives the current page's operators and size, then starts a blank page at the default size
     * and reruns the decorator on it.
     */
    public void newPage() {
        if (content != null) { pages.add(content.toString()); sizes.add(new float[]{pageW, pageH}); }
        content = new StringBuilder();
        pageW = defaultW; pageH = defaultH;
        if (decorator != null) decorator.run();
    }
    /**
     * Counts the archived pages plus the open one, which build also writes.
     */
    public int pageCount() { return pages.size() + (content != null ? 1 : 0); }
    StringBuilder content;
    /**
     * Falls back to the regular font when bold is requested but none was given.
     */
    Shaper pickFont(boolean bld) { return (bld && bold != null) ? bold : font; }

    static boolean hasArabic(String s) { for (int i = 0; i < s.length(); i++) if (Shaper.isArabic(s.charAt(i))) return true; return false; }
    /**
     * Splits s into maximal runs of one class, each as {start, end, type}, with type 0 for other
     * text, 1 for Arabic and 2 for spaces; for example "ab cd" gives {0,2,0}, {2,3,2}, {3,5,0}.
     */
    static List<int[]> runs(String s) {
        List<int[]> r = new ArrayList<>();
        int n = s.length(), i = 0, st, t;
        while (i < n) {
            char c = s.charAt(i);
            t = (c == ' ') ? 2 : (Shaper.isArabic(c) ? 1 : 0); st = i; i++;
            while (i < n) { char d = s.charAt(i); int dt = (d == ' ') ? 2 : (Shaper.isArabic(d) ? 1 : 0); if (dt != t) break; i++; }
            r.add(new int[]{st, i, t});
    }
        return r;
}
    /**
     * Turns s into drawable segments {fontCode, glyphs}: 0 is regular, 1 bold, 2 latin, and 3 a
     * space with null glyphs. When s holds any Arabic, runs are emitted last to first so a
     * right-to-left line can be laid out from its left edge; otherwise they keep their order.
     * Non-Arabic runs use the latin font when one is present and maps the run's first character;
     * others, such as Arabic-Indic digits, use the Arabic font.
     */
    List<Object[]> segs(String s, boolean bld) {
        List<Object[]> out = new ArrayList<>();
        if (s == null || s.length() == 0) return out;
        List<int[]> r = runs(s);
        boolean ar = hasArabic(s);
        int n = r.size();
        List<int[]> order = new ArrayList<>();
        for (int pass = 0; pass < n; pass++) order.add(r.get(ar ? n - 1 - pass : pass));
        for (int[] run : order) {
            if (run[2] == 2) { out.add(new Object[]{3, null}); continue; }
            String sub = s.substring(run[0], run[1]);
            if (sub.length() == 0) continue;
            if (run[2] != 1 && latin != null && latin.glyph(sub.charAt(0)) != 0) out.add(new Object[]{2, latin.shape(sub)});
            else out.add(new Object[]{(bld && bold != null) ? 1 : 0, pickFont(bld).shape(sub)});
        }
        return out;
    }
    /**
     * Sums the segment advances at the given size, counting each space segment as 0.26 of the
     * size, the same step text and the footer use, so measured and drawn widths agree.
     */
    float segWidth(List<Object[]> s, float size) {
        float tot = 0;
        for (Object[] sg : s) {
            int font = (Integer) sg[0];
            if (font == 3) { tot += 0.26f * size; continue; }
            List<Integer> gg = (List<Integer>) sg[1];
            // Code 2 selects latin; code 1 goes to bold through pickFont and code 0 to regular.
            Shaper sh = font == 2 ? latin : pickFont(font == 1);
            tot += sh.width(gg, size);
        }
        return tot;
    }
    public float measure(String s, float size, boolean bld) {
        return segWidth(segs(clean(s), bld), size);
    }
    /**
     * Drops zero-width, direction-mark, byte-order-mark and soft-hyphen characters, and turns
     * non-breaking and thin spaces and control characters such as newline and tab into plain
     * spaces, so they fall into space runs.
     */
    static String clean(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x200B || c == 0x200C || c == 0x200D || c == 0x200E || c == 0x200F || c == 0xFEFF || c == 0x061C || c == 0x00AD) continue;
            if (c == 0x00A0 || c == 0x202F || c == 0x2009) c = ' ';
            if (c < 0x20) c = ' ';
            sb.append(c);
        }
        return sb.toString();
    }
    /**
     * Writes one BT/ET text object per segment at that segment's own x, advancing x by the segment
     * width so mixed-font runs line up; each glyph ID is added to used for the width table. y is
     * the baseline in points from the page bottom, and color is 0xRRGGBB.
     */
    public void text(float x, float y, float size, int color, String text, boolean b) {
        text = clean(text);
        if (text == null || text.length() == 0) return;
        for (Object[] sg : segs(text, b)) {
            int font = (Integer) sg[0];
            if (font == 3) { x += 0.26f * size; continue; }
            List<Integer> gs = (List<Integer>) sg[1];
            if (gs.isEmpty()) continue;
            Shaper sh = font == 2 ? latin : pickFont(font == 1);
            for (int g : gs) used.add(g);
            // F1, F2 and F3 are the resource names that every page maps to the regular, bold and
            // latin font objects in build.
            String fontRes = font == 2 ? "F3" : (font == 1 ? "F2" : "F1");
            content.append("BT ").append(color(color)).append(" rg /").append(fontRes)
                   .append(' ').append(fmt(size)).append(" Tf 1 0 0 1 ").append(fmt(x)).append(' ').append(fmt(y))
                   .append(" Tm <").append(sh.hex(gs)).append("> Tj ET\n");
            x += sh.width(gs, size);
        }
    }
    /**
     * Right-aligns by starting at rightX minus the measured width; measure applies the same clean
     * step that text does.
     */
    public void textRight(float rightX, float y, float size, int color, String s, boolean bld) {
        text(rightX - measure(s, size, bld), y, size, color, s, bld);
    }
    public void textCenter(float cx, float y, float size, int color, String s, boolean bld) {
        text(cx - measure(s, size, bld) / 2f, y, size, color, s, bld);
    }
    /**
     * A fill or stroke below zero means none. With a stroke, its colour and width are set before
     * the path, which is filled and stroked with B, or only stroked with S when there is no fill;
     * otherwise it is only filled.
     */
    public void rect(float x, float y, float w, float h, int fill, int stroke, float lw) {
        if (stroke >= 0) content.append(color(stroke)).append(" RG ").append(fmt(lw)).append(" w ");
        content.append(fill >= 0 ? color(fill) + " rg " : "").append(fmt(x)).append(' ').append(fmt(y))
               .append(' ').append(fmt(w)).append(' ').append(fmt(h)).append(" re ");
        if (stroke >= 0) content.append(fill >= 0 ? "B\n" : "S\n");
        else content.append("f\n");
    }
    public void line(float x1, float y1, float x2, float y2, int color, float lw) {
        content.append(color(color)).append(" RG ").append(fmt(lw)).append(" w ").append(fmt(x1)).append(' ').append(fmt(y1))
               .append(" m ").append(fmt(x2)).append(' ').append(fmt(y2)).append(" l S\n");
    }
    /**
     * Draws one cubic Bézier from x1, y1 to x2, y2 with control points c1 and c2.
     */
    public void curve(float x1, float y1, float x2, float y2, float c1x, float c1y, float c2x, float c2y, int color, float lw) {
        content.append(color(color)).append(" RG ").append(fmt(lw)).append(" w ").append(fmt(x1)).append(' ').append(fmt(y1))
               .append(" m ").append(fmt(c1x)).append(' ').append(fmt(c1y)).append(' ').append(fmt(c2x)).append(' ').append(fmt(c2y))
               .append(' ').append(fmt(x2)).append(' ').append(fmt(y2)).append(" c S\n");
    }

    /**
     * Splits 0xRRGGBB into three fractions from 0 to 1; for example 0xFF8000 gives "1 0.502 0".
     */
    static String color(int c) { return fmt(((c >> 16) & 255) / 255f) + " " + fmt(((c >> 8) & 255) / 255f) + " " + fmt((c & 255) / 255f); }
    /**
     * Formats with three decimals under Locale.US so the separator is always a dot, then trims
     * trailing zeros and any bare dot: 12.5 gives "12.5" and 3.0 gives "3".
     */
    static String fmt(float f) { String s = String.format(Locale.US, "%.3f", f); while (s.endsWith("0")) s = s.substring(0, s.length() - 1); return s.endsWith(".") ? s.substring(0, s.length() - 1) : s; }

    public byte[] build() {
        // وثيقة متعددة الصفحات: كل صفحة /Contents كائن
        List<String> allPages = new ArrayList<>(pages);
        // The open page is added to copies, so build leaves pages and sizes unchanged.
        allPages.add(content.toString());
        List<float[]> allSizes = new ArrayList<>(sizes);
        allSizes.add(new float[]{pageW, pageH});
        int np = allPages.size();
        // تذييل بمقاس 8 يُضاف إلى كل الصفحات
        if (footerText != null && footerText.length() > 0) {
            StringBuilder pf = new StringBuilder();
            List<Object[]> segs = segs(footerText, false);
            float tw = segWidth(segs, 8f);
            // The footer is centred on the first page's width at baseline 26 and drawn in grey
            // with the same segment walk as text; it is then appended to every page's operators.
            float fx = (allSizes.get(0)[0] - tw) / 2f;
            for (Object[] sg : segs) {
                int font = (Integer) sg[0];
                if (font == 3) { fx += 0.26f * 8f; continue; }
                List<Integer> gs = (List<Integer>) sg[1];
                if (gs.isEmpty()) continue;
                Shaper sh = font == 2 ? latin : pickFont(font == 1);
                // Footer glyphs enter used here, before addFont writes the width arrays.
                for (int g : gs) used.add(g);
                pf.append("BT 0.42 0.42 0.42 rg /").append(font == 2 ? "F3" : (font == 1 ? "F2" : "F1"))
                  .append(" 8 Tf 1 0 0 1 ").append(fmt(fx)).append(" 26 Tm <").append(sh.hex(gs))
                  .append("> Tj ET\n");
                fx += sh.width(gs, 8f);
            }
            for (int i = 0; i < allPages.size(); i++) allPages.set(i, allPages.get(i) + pf);
        }
        List<byte[]> objs = new ArrayList<>();
        // الصور تأتي بعد كائنات الخطوط المضافة فعلًا
        int base = 3 + np, fReg = base + np, fBold = fReg + 4, fLatin = fBold + 4, imgBase = latin != null ? fLatin + 4 : fLatin;
        objs.add(bytes("<< /Type /Catalog /Pages 2 0 R >>"));
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < np; i++) kids.append(3 + i).append(" 0 R ");
        objs.add(bytes("<< /Type /Pages /Count " + np + " /Kids [ " + kids.toString().trim() + " ] >>"));
        StringBuilder xob = new StringBuilder("/XObject << ");
        for (int i = 0; i < imgs.size(); i++) xob.append("/Im").append(i + 1).append(' ').append(imgBase + i).append(" 0 R ");
        xob.append(">>");
        String xobRes = imgs.isEmpty() ? "" : xob.toString();
        for (int i = 0; i < np; i++) {
            float[] pz = allSizes.get(i);
            objs.add(bytes("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(pz[0]) + " " + fmt(pz[1])
                + "] /Resources << /Font << /F1 " + fReg + " 0 R /F2 " + fBold + " 0 R /F3 " + fLatin + " 0 R >> " + xobRes
                + " >> /Contents " + (base + i) + " 0 R >>"));
        }
        for (int i = 0; i < np; i++) {
            // Operators are plain text with glyphs written as hex digits, so each char becomes one
            // Latin-1 byte before compression.
            byte[] deflated = deflate(allPages.get(i).getBytes(Charset.forName("ISO-8859-1")));
            ByteArrayOutputStream cs = new ByteArrayOutputStream();
            // /Length is the compressed size, which a reader needs to find the end of the stream.
            byte[] hdr = bytes("<< /Length " + deflated.length + " /Filter /FlateDecode >>\nstream\n");
            cs.write(hdr, 0, hdr.length); cs.write(deflated, 0, deflated.length); byte[] ft = bytes("\nendstream"); cs.write(ft, 0, ft.length);
            objs.add(cs.toByteArray());
        }
        addFont(objs, font, fReg);
        // F2 falls back to the regular font when no bold was given, as pickFont does.
        addFont(objs, pickFont(true), fBold);
        if (latin != null) addFont(objs, latin, fLatin);
        // JPEG bytes are embedded unchanged under DCTDecode, and the color space is declared as
        // DeviceRGB for every image.
        for (int i = 0; i < imgs.size(); i++) {
            byte[] j = imgs.get(i);
            int[] wh = imgDims.get(i);
            ByteArrayOutputStream cs = new ByteArrayOutputStream();
            byte[] ihdr = bytes("<< /Type /XObject /Subtype /Image /Width " + wh[0] + " /Height " + wh[1]
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + j.length + " >>\nstream\n");
            cs.write(ihdr, 0, ihdr.length); cs.write(j, 0, j.length); byte[] ft = bytes("\nendstream"); cs.write(ft, 0, ft.length);
            objs.add(cs.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(bytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
            // off[k] records the byte offset at which object k starts; slot 0 belongs to the free
            // head entry.
            int[] off = new int[objs.size() + 1];
            for (int i = 0; i < objs.size(); i++) {
                off[i + 1] = out.size();
                out.write(bytes((i + 1) + " 0 obj\n"));
                out.write(objs.get(i)); out.write(bytes("\nendobj\n"));
            }
            int xr = out.size();
            out.write(bytes("xref\n0 " + (objs.size() + 1) + "\n"));
            out.write(bytes("0000000000 65535 f \n"));
            // Each cross-reference entry is a 10-digit offset, generation 00000 and n, padded with
            // a space and a newline to a fixed 20-byte line.
            for (int i = 1; i <= objs.size(); i++) out.write(bytes(String.format(Locale.US, "%010d 00000 n \n", off[i])));
            // startxref gives the byte at which the xref section begins, which is how readers
            // locate objects.
            out.write(bytes("trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xr + "\n%%EOF\n"));
        } catch (Exception e) { throw new RuntimeException(e); }
        return out.toByteArray();
    }

    /**
     * Writes four objects starting at number base: a Type0 font using Identity-H, a CIDFontType2
     * child whose CIDs equal glyph IDs, a descriptor, and the deflated font file with /Length1 set
     * to its uncompressed size. /W lists a width for every glyph in used, scaled to 1000 per em,
     * so an advance of 1024 at upem 2048 gives 500. Glyphs not listed fall back to /DW 1000.
     */
    void addFont(List<byte[]> objs, Shaper sh, int base) {
        StringBuilder widths = new StringBuilder();
        for (int g : used) widths.append(g).append(" [").append(Math.round(sh.advance(g) * 1000f / sh.upem)).append("] ");
        objs.add(bytes("<< /Type /Font /Subtype /Type0 /BaseFont /NotoAr /Encoding /Identity-H /DescendantFonts [" + (base + 1) + " 0 R] >>"));
        objs.add(bytes("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /NotoAr /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor " + (base + 2) + " 0 R /DW 1000 /W [ " + widths.toString().trim() + " ] /CIDToGIDMap /Identity >>"));
        objs.add(bytes("<< /Type /FontDescriptor /FontName /NotoAr /Flags 4 /FontBBox [-100 -400 1200 1000] /ItalicAngle 0 /Ascent 900 /Descent -300 /CapHeight 700 /StemV 80 /FontFile2 " + (base + 3) + " 0 R >>"));
        byte[] fontData = sh.font;
        byte[] fdata = deflate(fontData);
        ByteArrayOutputStream cs = new ByteArrayOutputStream();
        byte[] fhdr = bytes("<< /Length " + fdata.length + " /Length1 " + fontData.length + " /Filter /FlateDecode >>\nstream\n");
        cs.write(fhdr, 0, fhdr.length); cs.write(fdata, 0, fdata.length); byte[] ft = bytes("\nendstream"); cs.write(ft, 0, ft.length);
        objs.add(cs.toByteArray());
    }
    /**
     * Compresses at best compression in zlib format, which FlateDecode reads, draining 8 KB at a
     * time until finished; end frees the native state.
     */
    static byte[] deflate(byte[] b) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION); d.setInput(b); d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream(Math.max(64, b.length / 2)); byte[] buf = new byte[8192];
        while (!d.finished()) { int n = d.deflate(buf); o.write(buf, 0, n); } d.end(); return o.toByteArray();
    }
    /**
     * ISO-8859-1 maps each char below 256 to exactly one byte.
     */
    static byte[] bytes(String s) { return s.getBytes(Charset.forName("ISO-8859-1")); }

    // التفاف النص إلى أسطر لا يتجاوز عرض كل منها maxW
    public List<String> wrap(String text, float size, boolean b, float maxW) {
        // Wraps greedily: words split on whitespace are added while the joined line measures
        // within maxW, and a word wider than maxW still gets a line of its own. Blank or
        // whitespace-only text yields an empty list.
        List<String> lines = new ArrayList<>();
        if (text == null) return lines;
        String[] words = text.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String nx = cur.length() == 0 ? w : cur + " " + w;
            if (measure(nx, size, b) <= maxW || cur.length() == 0) { cur.setLength(0); cur.append(nx); }
            else { lines.add(cur.toString()); cur.setLength(0); cur.append(w); }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }
}
