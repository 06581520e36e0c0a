/*
 * Reads a TrueType-style font from bytes and uses it to turn text into glyph ids, widths and a hex
 * string of those ids. The constructor runs parse, which fills the advance table and the segment
 * arrays of one format 4 cmap subtable. glyph and advance read that state, and shape splits text
 * into Arabic, Latin and neutral runs. It maps Arabic letters to contextual presentation-form code
 * points and emits runs right to left. If parsing stops early, the unset fields leave glyph
 * returning 0 and advance returning upem / 2.
 */
package com.priridor.files;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Shaper {

    /**
     * Raw font bytes; every offset computed in parse and glyph indexes into this array.
     */
    byte[] font;

    /**
     * Units per em from the head table; stays 1000 if head is never read, and divides every width.
     */
    int upem = 1000;

    /**
     * Advance width per glyph id in font units; null until parse reaches the hmtx table.
     */
    int[] adv;

    int numGlyphs;

    /**
     * Count of full hmtx records; glyph ids at or above it reuse the last advance.
     */
    int numH;

    /**
     * This array and the next three are parallel, one entry per segment of the chosen format 4
     * subtable.
     */
    int[] cmapEnd;

    int[] cmapStart;

    int[] cmapDelta;

    int[] cmapRange;

    /**
     * Byte offset of the first idRangeOffset entry, from which glyph computes self-relative
     * addresses.
     */
    int cmapRangeBase;

    /**
     * Caches code point to glyph id, including misses stored as 0, so each code point is looked up
     * once.
     */
    final Map<Integer, Integer> cache = new HashMap<>();

    /**
     * Any exception during parse is swallowed, leaving whatever fields were set before it.
     */
    public Shaper(byte[] fontBytes) {
        this.font = fontBytes;
        try {
            parse();
        } catch (Exception ignored) { }
    }

    /**
     * Big-endian unsigned 16-bit read; an offset past the array throws.
     */
    int u16(int off) {
        return ((font[off] & 0xff) << 8) | (font[off + 1] & 0xff);
    }

    /**
     * Two's complement view of u16, e.g. 0xFFFE gives -2.
     */
    int s16(int off) {
        int v = u16(off);
        return v >= 0x8000 ? v - 0x10000 : v;
    }

    /**
     * Returned as long so offsets of 0x80000000 and above stay positive.
     */
    long u32(int off) {
        return ((long)(font[off] & 0xff) << 24) | ((font[off + 1] & 0xff) << 16) | ((font[off + 2] & 0xff) << 8) | (font[off + 3] & 0xff);
    }

    void parse() {
        // The table count sits at offset 4; 16-byte table records start at 12, with the table
        // offset at record byte 8.
        int numTables = u16(4);
        int head = -1, hhea = -1, maxp = -1, hmtx = -1, cmap = -1;
        for (int i = 0; i < numTables; i++) {
            int base = 12 + i * 16;
            String tag = new String(font, base, 4);
            long offset = u32(base + 8);
            if (tag.equals("head")) {
                head = (int)offset;
            } else if (tag.equals("hhea")) {
                hhea = (int)offset;
            } else if (tag.equals("maxp")) {
                maxp = (int)offset;
            } else if (tag.equals("hmtx")) {
                hmtx = (int)offset;
            } else if (tag.equals("cmap")) {
                cmap = (int)offset;
            }
        }
        // Without all five tables, adv and the cmap arrays stay null.
        if (head < 0 || hhea < 0 || maxp < 0 || hmtx < 0 || cmap < 0) {
            return;
        }
        // Reads unitsPerEm at head+18, numGlyphs at maxp+4 and numberOfHMetrics at hhea+34.
        upem = u16(head + 18);
        numGlyphs = u16(maxp + 4);
        numH = u16(hhea + 34);

        adv = new int[numGlyphs];
        int lastAdvance = 0;
        // Each hmtx record is 4 bytes with the advance first, e.g. numH 3 and numGlyphs 5 gives
        // glyphs 3 and 4 the advance of glyph 2.
        for (int i = 0; i < numGlyphs; i++) {
            if (i < numH) {
                lastAdvance = u16(hmtx + i * 4);
            }
            adv[i] = lastAdvance;
        }

        int cmapNumTables = u16(cmap + 2);
        int bestOffset = -1;
        // Encoding records are 8 bytes from cmap+4, and their subtable offsets are relative to the
        // cmap table start.
        for (int i = 0; i < cmapNumTables; i++) {
            int rec = cmap + 4 + i * 8;
            int platform = u16(rec);
            int encoding = u16(rec + 2);
            int subtableOffset = (int)u32(rec + 4);
            int subtable = cmap + subtableOffset;
            int format = u16(subtable);
            // Takes format 4 from platform 3 encoding 1 at once; otherwise the last matching 3/0
            // or platform 0 record is kept.
            if (format == 4 && ((platform == 3 && (encoding == 1 || encoding == 0)) || platform == 0)) {
                if (platform == 3 && encoding == 1) {
                    bestOffset = subtable;
                    break;
                }
                bestOffset = subtable;
            }
        }
        if (bestOffset < 0) {
            return;
        }

        // segCountX2 is at subtable+6, and the endCode array begins at +14 after the header words.
        int segCountX2 = u16(bestOffset + 6);
        int segments = segCountX2 / 2;
        cmapEnd = new int[segments];
        cmapStart = new int[segments];
        cmapDelta = new int[segments];
        cmapRange = new int[segments];
        int p = bestOffset + 14;
        for (int i = 0; i < segments; i++) {
            cmapEnd[i] = u16(p + i * 2);
        }
        // Skip the end codes and the reserved pad word.
        p += segCountX2 + 2;
        for (int i = 0; i < segments; i++) {
            cmapStart[i] = u16(p + i * 2);
        }
        p += segCountX2;
        for (int i = 0; i < segments; i++) {
            // idDelta values are signed, so they are read with s16.
            cmapDelta[i] = s16(p + i * 2);
        }
        p += segCountX2;
        for (int i = 0; i < segments; i++) {
            cmapRange[i] = u16(p + i * 2);
        }
        // p is not advanced past the idRangeOffset array, so this is its start address.
        cmapRangeBase = p;
    }

    /**
     * Scans segments in order and stops at the first with start <= cp <= end. With a zero range
     * offset, the id is (cp + delta) & 0xffff, e.g. cp 0x41 with delta -29 gives 36. Otherwise it
     * reads the word at the range entry's own address plus its offset plus 2 * (cp - start), and
     * adds delta to a nonzero value. An unmatched code point gives 0.
     */
    public int glyph(int cp) {
        Integer cached = cache.get(cp);
        if (cached != null) {
            return cached;
        }
        int result = 0;
        for (int i = 0; cmapStart != null && i < cmapStart.length; i++) {
            if (cp >= cmapStart[i] && cp <= cmapEnd[i]) {
                if (cmapRange[i] == 0) {
                    result = (cp + cmapDelta[i]) & 0xffff;
                } else {
                    int addr = cmapRangeBase + i * 2 + cmapRange[i] + (cp - cmapStart[i]) * 2;
                    // An address past the font leaves the result 0 rather than throwing.
                    if (addr + 1 < font.length) {
                        int gid = u16(addr);
                        result = gid == 0 ? 0 : (gid + cmapDelta[i]) & 0xffff;
                    }
                }
                break;
            }
        }
        cache.put(cp, result);
        return result;
    }

    /**
     * Unknown ids and an unparsed font get half an em, e.g. 500 with the default upem.
     */
    public int advance(int glyphId) {
        if (adv != null && glyphId >= 0 && glyphId < adv.length) {
            return adv[glyphId];
        }
        return upem / 2;
    }

    /**
     * Covers Arabic letters, extended letters and marks, plus the presentation form ranges; it
     * decides run classes in shape. Arabic-Indic digits are not in it, since numbers read left to
     * right.
     */
    static boolean isArabic(int cp) {
        return (cp >= 0x0621 && cp <= 0x064A)
                || (cp >= 0x0671 && cp <= 0x06D3)
                || (cp >= 0x06D5 && cp <= 0x06ED)
                || (cp >= 0xFB50 && cp <= 0xFDFF)
                || (cp >= 0xFE70 && cp <= 0xFEFF);
    }

    static boolean isLetter(int cp) {
        return (cp >= 0x0621 && cp <= 0x063A) || (cp >= 0x0641 && cp <= 0x064A) || (cp >= 0x0671 && cp <= 0x06D3);
    }

    /**
     * Marks are emitted unchanged and skipped when prevCanJoin and nextCanJoin look for a
     * neighbouring letter.
     */
    static boolean isMark(int cp) {
        return (cp >= 0x064B && cp <= 0x0655) || cp == 0x0670 || (cp >= 0x06D6 && cp <= 0x06ED);
    }

    /**
     * 1 joins only to the previous letter, 2 joins on both sides and 0 never joins; -1 means
     * shapeRun passes the character through.
     */
    static int joinType(int cp) {
        switch (cp) {
            case 0x0622: case 0x0623: case 0x0624: case 0x0625:
            case 0x0627: case 0x0629: case 0x062F: case 0x0630:
            case 0x0631: case 0x0632: case 0x0648: case 0x0649:
                return 1;
            case 0x0626: case 0x0628: case 0x062A: case 0x062B:
            case 0x062C: case 0x062D: case 0x062E: case 0x0633:
            case 0x0634: case 0x0635: case 0x0636: case 0x0637:
            case 0x0638: case 0x0639: case 0x063A: case 0x0640:
            case 0x0641: case 0x0642: case 0x0643: case 0x0644:
            case 0x0645: case 0x0646: case 0x0647: case 0x064A:
                return 2;
            case 0x0621:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Returns isolated, final, initial and medial forms in that order, with 0 where none exists.
     * Tatweel 0x0640 has a join type but no entry here, so it stays unchanged.
     */
    static int[] forms(int cp) {
        switch (cp) {
            case 0x0621: return new int[] { 0xFE80, 0, 0, 0 };
            case 0x0622: return new int[] { 0xFE81, 0xFE82, 0, 0 };
            case 0x0623: return new int[] { 0xFE83, 0xFE84, 0, 0 };
            case 0x0624: return new int[] { 0xFE85, 0xFE86, 0, 0 };
            case 0x0625: return new int[] { 0xFE87, 0xFE88, 0, 0 };
            case 0x0626: return new int[] { 0xFE89, 0xFE8A, 0xFE8B, 0xFE8C };
            case 0x0627: return new int[] { 0xFE8D, 0xFE8E, 0, 0 };
            case 0x0628: return new int[] { 0xFE8F, 0xFE90, 0xFE91, 0xFE92 };
            case 0x0629: return new int[] { 0xFE93, 0xFE94, 0, 0 };
            case 0x062A: return new int[] { 0xFE95, 0xFE96, 0xFE97, 0xFE98 };
            case 0x062B: return new int[] { 0xFE99, 0xFE9A, 0xFE9B, 0xFE9C };
            case 0x062C: return new int[] { 0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0 };
            case 0x062D: return new int[] { 0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4 };
            case 0x062E: return new int[] { 0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8 };
            case 0x062F: return new int[] { 0xFEA9, 0xFEAA, 0, 0 };
            case 0x0630: return new int[] { 0xFEAB, 0xFEAC, 0, 0 };
            case 0x0631: return new int[] { 0xFEAD, 0xFEAE, 0, 0 };
            case 0x0632: return new int[] { 0xFEAF, 0xFEB0, 0, 0 };
            case 0x0633: return new int[] { 0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4 };
            case 0x0634: return new int[] { 0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8 };
            case 0x0635: return new int[] { 0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC };
            case 0x0636: return new int[] { 0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0 };
            case 0x0637: return new int[] { 0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4 };
            case 0x0638: return new int[] { 0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8 };
            case 0x0639: return new int[] { 0xFEC9, 0xFECA, 0xFECB, 0xFECC };
            case 0x063A: return new int[] { 0xFECD, 0xFECE, 0xFECF, 0xFED0 };
            case 0x0641: return new int[] { 0xFED1, 0xFED2, 0xFED3, 0xFED4 };
            case 0x0642: return new int[] { 0xFED5, 0xFED6, 0xFED7, 0xFED8 };
            case 0x0643: return new int[] { 0xFED9, 0xFEDA, 0xFEDB, 0xFEDC };
            case 0x0644: return new int[] { 0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0 };
            case 0x0645: return new int[] { 0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4 };
            case 0x0646: return new int[] { 0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8 };
            case 0x0647: return new int[] { 0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC };
            case 0x0648: return new int[] { 0xFEED, 0xFEEE, 0, 0 };
            case 0x0649: return new int[] { 0xFEEF, 0xFEF0, 0, 0 };
            case 0x064A: return new int[] { 0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4 };
            default:     return null;
        }
    }

    /**
     * Gives the isolated lam-alef ligature; the final form is the next code point, e.g. 0x0627
     * gives 0xFEFB and 0xFEFC.
     */
    static int lamAlef(int alefCp) {
        switch (alefCp) {
            case 0x0622: return 0xFEF5;
            case 0x0623: return 0xFEF7;
            case 0x0625: return 0xFEF9;
            case 0x0627: return 0xFEFB;
            default:     return -1;
        }
    }

    static int lamAlefFinal(int alefCp) {
        int iso = lamAlef(alefCp);
        return iso < 0 ? -1 : iso + 1;
    }

    /**
     * Returns glyph ids in visual order with zero ids removed.
     */
    public List<Integer> shape(String text) {
        List<Integer> glyphIds = new ArrayList<>();
        int n = text.length();

        // Split into runs by script while keeping neutrals attached to the current run.
        List<int[]> runs = new ArrayList<>();
        int i = 0;
        while (i < n) {
            char c0 = text.charAt(i);
            // Class 0 is Arabic, 1 is an ASCII letter or digit and 2 is anything else.
            int c0cls = isArabic(c0) ? 0 : (isAsciiLetterOrDigit(c0) ? 1 : 2);
            int j = i;
            // Neutrals always extend the run, the first non-neutral fixes the class of a run that
            // began neutral, and the other class ends it. For "ab " followed by four Arabic
            // letters, the runs are [0,3) Latin and [3,7) Arabic.
            while (j < n) {
                char cj = text.charAt(j);
                int clj = isArabic(cj) ? 0 : (isAsciiLetterOrDigit(cj) ? 1 : 2);
                if (clj == 2) {
                    j++;
                    continue;
                }
                if (c0cls == 2) {
                    c0cls = clj;
                } else if (clj != c0cls) {
                    break;
                }
                j++;
            }
            // A run of only neutrals is recorded as class 0, so it goes through shapeRun and is
            // reversed.
            runs.add(new int[] { i, j, c0cls == 2 ? 0 : c0cls });
            i = j;
        }

        // Neutral-only class 0 runs do not count, so text without Arabic letters keeps logical
        // order.
        boolean hasArabicRun = false;
        for (int[] r : runs) {
            if (r[2] == 0 && containsArabic(text, r[0], r[1])) {
                hasArabicRun = true;
                break;
            }
        }
        if (!hasArabicRun) {
            // No Arabic run: keep logical order.
            for (int k = 0; k < n; k++) {
                int gid = glyph(text.charAt(k));
                if (gid != 0) {
                    glyphIds.add(gid);
                }
            }
            return glyphIds;
        }

        // Visual order: walk runs from last to first.
        for (int k = runs.size() - 1; k >= 0; k--) {
            int[] r = runs.get(k);
            if (r[2] == 1 && !containsArabic(text, r[0], r[1]) && hasLatin(text, r[0], r[1])) {
                for (int q = r[0]; q < r[1]; q++) {
                    glyphIds.add(glyph(text.charAt(q)));
                }
            } else {
                List<Integer> run = shapeRun(text, r[0], r[1]);
                glyphIds.addAll(run);
            }
        }

        // Zero ids from unmapped characters are dropped only after ordering, so they never affect
        // run boundaries.
        List<Integer> filtered = new ArrayList<>(glyphIds.size());
        for (int g : glyphIds) {
            if (g != 0) {
                filtered.add(g);
            }
        }
        return filtered;
    }

    /**
     * Arabic-Indic digits count with the ASCII digits, so a number keeps its order in an Arabic
     * line.
     */
    static boolean isAsciiLetterOrDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 0x0660 && c <= 0x0669) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    static boolean hasLatin(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (isAsciiLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean containsArabic(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (isArabic(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks each character's form in logical order, then reverses the whole run into right-to-left
     * order, which puts each mark before its base letter.
     */
    List<Integer> shapeRun(String text, int from, int to) {
        List<Integer> out = new ArrayList<>();
        int i = from;
        while (i < to) {
            int cp = text.charAt(i);
            if (isMark(cp)) {
                out.add(glyph(cp));
                i++;
                continue;
            }
            // A lam followed directly by one of the four alef variants becomes one ligature and
            // consumes both characters; a mark between them prevents this.
            if (cp == 0x0644 && i + 1 < to && lamAlef(text.charAt(i + 1)) > 0) {
                int alef = text.charAt(i + 1);
                boolean prevJoins = prevCanJoin(text, from, i - 1);
                out.add(glyph(prevJoins ? lamAlefFinal(alef) : lamAlef(alef)));
                i += 2;
                continue;
            }
            int jt = joinType(cp);
            // Characters without a join type, such as digits and spaces, are emitted unchanged.
            if (jt < 0) {
                out.add(glyph(cp));
                i++;
                continue;
            }
            // Neighbours are searched only inside the run, skipping marks; the previous letter
            // must join on both sides, and the next may be type 1 or 2.
            boolean prevJoins = prevCanJoin(text, from, i - 1);
            boolean nextJoins = nextCanJoin(text, to, i + 1);
            int[] f = forms(cp);
            if (f != null) {
                // E.g. beh between two beh letters takes f[3], medial, and alef after beh takes
                // f[1], final.
                if (jt == 0) {
                    cp = f[0];
                } else if (jt == 1) {
                    cp = prevJoins ? f[1] : f[0];
                } else if (prevJoins && nextJoins) {
                    cp = f[3];
                } else if (prevJoins) {
                    cp = f[1];
                } else if (nextJoins) {
                    cp = f[2];
                } else {
                    cp = f[0];
                }
            }
            // If the font lacks the presentation form, this gives 0 and shape drops it.
            out.add(glyph(cp));
            i++;
        }
        List<Integer> rev = new ArrayList<>(out.size());
        for (int j = out.size() - 1; j >= 0; j--) {
            rev.add(out.get(j));
        }
        return rev;
    }

    /**
     * Walks left from i past marks and returns false once it passes from.
     */
    boolean prevCanJoin(String text, int from, int i) {
        while (i >= from && isMark(text.charAt(i))) {
            i--;
        }
        return i >= from && joinType(text.charAt(i)) == 2;
    }

    boolean nextCanJoin(String text, int to, int i) {
        while (i < to && isMark(text.charAt(i))) {
            i++;
        }
        if (i >= to) {
            return false;
        }
        int t = joinType(text.charAt(i));
        return t == 1 || t == 2;
    }

    /**
     * Sums advances in font units and scales by fontSize / upem, e.g. 500 + 600 at size 12 with
     * upem 1000 gives 13.2.
     */
    public float width(List<Integer> glyphIds, float fontSize) {
        int total = 0;
        for (int g : glyphIds) {
            total += advance(g);
        }
        return total * fontSize / upem;
    }

    public float width(String text, float fontSize) {
        return width(shape(text), fontSize);
    }

    /**
     * Each id becomes lowercase hex left-padded to 4 digits, e.g. [36, 418] gives "002401a2"; ids
     * above 0xFFFF give more digits.
     */
    public String hex(List<Integer> glyphIds) {
        StringBuilder sb = new StringBuilder(glyphIds.size() * 4);
        for (int g : glyphIds) {
            String h = Integer.toHexString(g);
            for (int p = h.length(); p < 4; p++) {
                sb.append('0');
            }
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Each call returns a new, empty stream.
     */
    public ByteArrayOutputStream newBuffer() {
        return new ByteArrayOutputStream();
    }
}
