/*
 * Reads the text out of docx, pptx and xlsx files for ReaderActivity. Each file is a zip of XML
 * parts: the zip is read into memory with java.util.zip and each part parsed with the platform's
 * namespace-aware DOM parser. Only text and the little formatting the reader shows are kept.
 */
package com.priridor.files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

class DocRead {
    static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    static final String S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String PR = "http://schemas.openxmlformats.org/package/2006/relationships";

    /** kind 0 is a paragraph, kind 2 a table whose cells are in rows. */
    static class Block {
        int kind;
        List<List<String>> rows = new ArrayList<>();
        String text = "";
        /** In points; 0 when the paragraph sets none, which the reader treats as its default. */
        float size;
        boolean bold;
        /** 1 for a title or first-level heading, 2 for a second-level one, 0 otherwise. */
        int level;
        /** The paragraph's w:jc value as written ("center", "left", "right", "both", ...). */
        String align = "";
    }

    static class Slide { String title = ""; List<String> lines = new ArrayList<>(); }

    static class Sheet { String name = ""; List<List<String>> grid = new ArrayList<>(); }

    // ------------------- zip + xml -------------------
    static Map<String, byte[]> unzip(byte[] b) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b));
        ZipEntry e; byte[] buf = new byte[1 << 14];
        while ((e = z.getNextEntry()) != null) {
            if (e.isDirectory()) continue;
            ByteArrayOutputStream o = new ByteArrayOutputStream(); int r;
            while ((r = z.read(buf)) > 0) o.write(buf, 0, r);
            m.put(e.getName(), o.toByteArray());
        }
        z.close();
        if (m.isEmpty()) throw new Exception("الملف مش مضغوط بصيغة Office");
        return m;
    }

    static Element xml(Map<String, byte[]> z, String part) throws Exception {
        byte[] b = z.get(part);
        if (b == null) return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
        return d.getDocumentElement();
    }

    static List<Element> kids(Node n, String ns, String local) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && ns.equals(c.getNamespaceURI()) && local.equals(c.getLocalName())) l.add((Element) c);
        return l;
    }

    static Element kid(Node n, String ns, String local) {
        List<Element> l = kids(n, ns, local);
        return l.isEmpty() ? null : l.get(0);
    }

    /** All text elements under n, in document order, joined. */
    static String texts(Element n, String ns, String local) {
        StringBuilder sb = new StringBuilder();
        NodeList l = n.getElementsByTagNameNS(ns, local);
        for (int i = 0; i < l.getLength(); i++) sb.append(l.item(i).getTextContent());
        return sb.toString();
    }

    /** Word's on/off properties: present means on unless w:val turns it off. */
    static boolean on(Element e) {
        if (e == null) return false;
        String v = e.getAttributeNS(W, "val");
        return !("0".equals(v) || "false".equals(v) || "off".equals(v));
    }

    // ------------------- DOCX -------------------
    static List<Block> docx(byte[] b) throws Exception {
        Map<String, byte[]> z = unzip(b);
        Element doc = xml(z, "word/document.xml");
        if (doc == null) throw new Exception("مفيش word/document.xml");
        // Localised Word writes style ids such as "1" whose names are still "heading 1", so
        // the names are looked up in styles.xml.
        Map<String, String> styleNames = new HashMap<>();
        Element st = xml(z, "word/styles.xml");
        if (st != null) for (Element s : kids(st, W, "style")) {
            Element n = kid(s, W, "name");
            if (n != null) styleNames.put(s.getAttributeNS(W, "styleId"), n.getAttributeNS(W, "val"));
        }
        List<Block> out = new ArrayList<>();
        Element body = kid(doc, W, "body");
        if (body != null) addBlocks(body, styleNames, out);
        return out;
    }

    static void addBlocks(Element parent, Map<String, String> styleNames, List<Block> out) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element) || !W.equals(c.getNamespaceURI())) continue;
            Element e = (Element) c;
            String n = e.getLocalName();
            if ("p".equals(n)) out.add(paragraph(e, styleNames));
            else if ("tbl".equals(n)) out.add(table(e));
            // Content controls wrap ordinary paragraphs and tables.
            else if ("sdt".equals(n)) { Element sc = kid(e, W, "sdtContent"); if (sc != null) addBlocks(sc, styleNames, out); }
        }
    }

    static Block paragraph(Element p, Map<String, String> styleNames) {
        Block bl = new Block();
        bl.text = texts(p, W, "t");
        Element pPr = kid(p, W, "pPr");
        Element rPr = null;
        if (pPr != null) {
            Element ps = kid(pPr, W, "pStyle");
            if (ps != null) {
                String id = ps.getAttributeNS(W, "val");
                String nm = styleNames.containsKey(id) ? styleNames.get(id) : id;
                String k = nm.toLowerCase().replace(" ", "");
                if (k.equals("title") || k.equals("heading1")) bl.level = 1;
                else if (k.equals("subtitle") || k.equals("heading2")) bl.level = 2;
            }
            Element jc = kid(pPr, W, "jc");
            if (jc != null) bl.align = jc.getAttributeNS(W, "val");
            rPr = kid(pPr, W, "rPr");
        }
        // Size and bold come from the first run that has text, else from the paragraph mark.
        NodeList runs = p.getElementsByTagNameNS(W, "r");
        for (int i = 0; i < runs.getLength(); i++) {
            Element r = (Element) runs.item(i);
            if (r.getElementsByTagNameNS(W, "t").getLength() > 0) { rPr = kid(r, W, "rPr"); break; }
        }
        if (rPr != null) {
            bl.bold = on(kid(rPr, W, "b"));
            Element sz = kid(rPr, W, "sz");
            // w:sz is in half-points.
            if (sz != null) try { bl.size = Integer.parseInt(sz.getAttributeNS(W, "val")) / 2f; } catch (NumberFormatException x) {}
        }
        return bl;
    }

    static Block table(Element tbl) {
        Block bl = new Block();
        bl.kind = 2;
        for (Element tr : kids(tbl, W, "tr")) {
            List<String> row = new ArrayList<>();
            for (Element tc : kids(tr, W, "tc")) {
                StringBuilder sb = new StringBuilder();
                for (Element p : kids(tc, W, "p")) { if (sb.length() > 0) sb.append('\n'); sb.append(texts(p, W, "t")); }
                row.add(sb.toString());
            }
            bl.rows.add(row);
        }
        return bl;
    }

    // ------------------- PPTX -------------------
    static List<Slide> pptx(byte[] b) throws Exception {
        Map<String, byte[]> z = unzip(b);
        // Sorted by the number in the name, so slide10 comes after slide9 and not after slide1.
        TreeMap<Integer, String> parts = new TreeMap<>();
        Pattern pat = Pattern.compile("ppt/slides/slide(\\d+)\\.xml");
        for (String n : z.keySet()) { Matcher m = pat.matcher(n); if (m.matches()) parts.put(Integer.parseInt(m.group(1)), n); }
        List<Slide> out = new ArrayList<>();
        for (String part : parts.values()) {
            Element root = xml(z, part);
            Slide s = new Slide();
            NodeList ps = root.getElementsByTagNameNS(A, "p");
            for (int i = 0; i < ps.getLength(); i++) {
                Element p = (Element) ps.item(i);
                String t = texts(p, A, "t").trim();
                if (t.length() == 0) continue;
                if (inTitle(p)) s.title = s.title.length() == 0 ? t : s.title + " " + t;
                else s.lines.add(t);
            }
            out.add(s);
        }
        return out;
    }

    /** True when the paragraph sits in a shape whose placeholder is a title or centred title. */
    static boolean inTitle(Node n) {
        for (; n != null; n = n.getParentNode()) {
            if (P.equals(n.getNamespaceURI()) && "sp".equals(n.getLocalName())) {
                Element nv = kid(n, P, "nvSpPr");
                Element pr = nv == null ? null : kid(nv, P, "nvPr");
                Element ph = pr == null ? null : kid(pr, P, "ph");
                if (ph == null) return false;
                String t = ph.getAttribute("type");
                return "title".equals(t) || "ctrTitle".equals(t);
            }
        }
        return false;
    }

    // ------------------- XLSX -------------------
    static Sheet xlsx(byte[] b) throws Exception {
        Map<String, byte[]> z = unzip(b);
        Sheet sh = new Sheet();
        String part = "xl/worksheets/sheet1.xml";
        Element wb = xml(z, "xl/workbook.xml");
        Element sheets = wb == null ? null : kid(wb, S, "sheets");
        Element first = sheets == null ? null : kid(sheets, S, "sheet");
        if (first != null) {
            sh.name = first.getAttribute("name");
            // The first sheet's part is found through its relationship id.
            String rid = first.getAttributeNS(R, "id");
            Element rels = xml(z, "xl/_rels/workbook.xml.rels");
            if (rels != null) for (Element rel : kids(rels, PR, "Relationship")) {
                if (!rid.equals(rel.getAttribute("Id"))) continue;
                String t = rel.getAttribute("Target");
                part = t.startsWith("/") ? t.substring(1) : "xl/" + t;
            }
        }
        List<String> shared = new ArrayList<>();
        Element sst = xml(z, "xl/sharedStrings.xml");
        if (sst != null) for (Element si : kids(sst, S, "si")) shared.add(cellText(si));
        Element ws = xml(z, part);
        if (ws == null) throw new Exception("مش لاقي الورقة " + part);
        Element data = kid(ws, S, "sheetData");
        if (data == null) return sh;
        int rowNo = 0;
        for (Element row : kids(data, S, "row")) {
            String ra = row.getAttribute("r");
            rowNo = ra.length() > 0 ? Integer.parseInt(ra) : rowNo + 1;
            int colNo = 0;
            for (Element c : kids(row, S, "c")) {
                colNo = c.hasAttribute("r") ? column(c.getAttribute("r")) : colNo + 1;
                String t = c.getAttribute("t"), v;
                Element ve = kid(c, S, "v");
                if ("inlineStr".equals(t)) { Element is = kid(c, S, "is"); v = is == null ? null : cellText(is); }
                else if (ve == null) v = null;
                else if ("s".equals(t)) v = shared.get(Integer.parseInt(ve.getTextContent().trim()));
                else v = ve.getTextContent();
                // Cells that only carry a style hold no value and do not stretch the grid.
                if (v == null) continue;
                while (sh.grid.size() < rowNo) sh.grid.add(new ArrayList<String>());
                List<String> cells = sh.grid.get(rowNo - 1);
                while (cells.size() < colNo) cells.add("");
                cells.set(colNo - 1, v);
            }
        }
        return sh;
    }

    /** A shared or inline string: its plain t, or its rich runs' t, leaving out phonetic runs. */
    static String cellText(Element si) {
        StringBuilder sb = new StringBuilder();
        for (Element t : kids(si, S, "t")) sb.append(t.getTextContent());
        for (Element r : kids(si, S, "r")) for (Element t : kids(r, S, "t")) sb.append(t.getTextContent());
        return sb.toString();
    }

    /** "C7" gives 3, "AA1" gives 27. */
    static int column(String ref) {
        int n = 0;
        for (int i = 0; i < ref.length(); i++) {
            char ch = Character.toUpperCase(ref.charAt(i));
            if (ch < 'A' || ch > 'Z') break;
            n = n * 26 + (ch - 'A' + 1);
        }
        return n;
    }
}
