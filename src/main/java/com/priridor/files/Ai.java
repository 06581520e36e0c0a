/*
 * Turns a user's free-text request into a structured Spec for one of the kinds named by the KIND_
 * constants. make asks Gemini when a key is configured, or otherwise, with the user's consent, the
 * free Pollinations text endpoint, retrying when it is throttled. The reply text passes through
 * jsonSlice and parse, and when every route fails, local shapes the request text itself without
 * adding content. post and get carry all HTTP traffic and raise Limited on 402/429 so callers can
 * wait, while scrub and brief mask key-like tokens in messages shown to the user. image is a
 * separate path: the free engine writes an English picture description, and the rendered bytes are
 * then downloaded.
 */
package com.priridor.files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** بيولّد محتوى الملفات من طلب المستخدم عن طريق Gemini أو المحرك المجاني، ولو فشلوا بيبنيه من الكلام نفسه. */
public class Ai {

    /** تقدّم العملية للواجهة. */
    public interface Progress { void status(String msg); }

    /**
     * Outcome of make. spec is set on every return, ai is true only when spec was parsed from a
     * service reply, raw keeps that reply text in that case, and note holds a user-facing
     * explanation when a fallback was used.
     */
    public static class Result {
        public Spec spec;
        public boolean ai;
        public String note = "";
        public String raw = "";
    }

    /**
     * Encodes POST bodies and decodes responses, so Arabic text survives the round trip.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Kinds are compared with equals; systemPrompt and local branch on these values, so a new kind
     * needs matching branches in both.
     */
    public static final String KIND_DOCX = "docx";
    public static final String KIND_XLSX = "xlsx";
    public static final String KIND_PDF = "pdf";
    public static final String KIND_PPTX = "pptx";
    public static final String KIND_IMAGE = "image";
    public static final String KIND_MIND = "mindmap";

    /** مطالبة النظام المناسبة لكل نوع ملف. */
    static String systemPrompt(String kind) {
        // Asks for an English imagePrompt and an Arabic caption; parse reads only the imagePrompt
        // key from such a reply.
        final String IMAGE_PROMPT =
                "أنت مصمم صور. أرجع JSON فقط: {\"imagePrompt\":\"a short English description of the picture, style words included\",\"caption\":\"وصف عربي قصير\"} "
                        + "الوصف الإنجليزي يكون تفصيلي وبسيط بدون نصوص مكتوبة داخل الصورة.";
        // The nested checks reduce to one mapping. docx and pdf get the sections/table shape, xlsx
        // gets sheet/headers/rows, mindmap gets root/branches, and image gets IMAGE_PROMPT. Every
        // other kind, pptx included, gets the slides shape. The JSON keys named in each shape are
        // the ones parse reads, so renaming a key here needs the same change in parse.
        if (!KIND_DOCX.equals(kind) && !KIND_PDF.equals(kind)) {
            if (KIND_XLSX.equals(kind)) {
                if (KIND_MIND.equals(kind)) {
                    return "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                            + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                            + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                            + "الشكل المطلوب: "
                            + "{\"title\":\"عنوان الخريطة\",\"root\":\"الفكرة المركزية\",\"branches\":[{\"title\":\"فرع\",\"children\":[\"تفصيل\",\"تفصيل\"]}]} "
                            + "من 4 إلى 7 فروع، ومن 2 إلى 4 تفاصيل قصيرة جداً في كل فرع.";
                }
                return !KIND_IMAGE.equals(kind)
                        ? "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                        + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                        + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                        + "الشكل المطلوب: "
                        + "{\"sheet\":\"اسم الورقة\",\"title\":\"عنوان الجدول\",\"headers\":[\"عمود 1\",\"عمود 2\"],\"rows\":[[\"قيمة\",\"قيمة\"]]} "
                        + "كل صف في rows لازم يكون بنفس عدد الأعمدة. اعمل بيانات حقيقية من 8 إلى 20 صفاً حسب الطلب."
                        : IMAGE_PROMPT;
            } else if (KIND_MIND.equals(kind)) {
                return "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                        + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                        + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                        + "الشكل المطلوب: "
                        + "{\"title\":\"عنوان الخريطة\",\"root\":\"الفكرة المركزية\",\"branches\":[{\"title\":\"فرع\",\"children\":[\"تفصيل\",\"تفصيل\"]}]} "
                        + "من 4 إلى 7 فروع، ومن 2 إلى 4 تفاصيل قصيرة جداً في كل فرع.";
            } else {
                return !KIND_IMAGE.equals(kind)
                        ? "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                        + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                        + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                        + "الشكل المطلوب: "
                        + "{\"title\":\"عنوان العرض\",\"slides\":[{\"title\":\"عنوان الشريحة\",\"bullets\":[\"نقطة\"]}]} "
                        + "من 5 إلى 10 شرائح، ومن 3 إلى 5 نقاط في كل شريحة، كل نقطة قصيرة."
                        : IMAGE_PROMPT;
            }
        } else {
            if (KIND_MIND.equals(kind)) {
                return "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                        + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                        + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                        + "الشكل المطلوب: "
                        + "{\"title\":\"عنوان الخريطة\",\"root\":\"الفكرة المركزية\",\"branches\":[{\"title\":\"فرع\",\"children\":[\"تفصيل\",\"تفصيل\"]}]} "
                        + "من 4 إلى 7 فروع، ومن 2 إلى 4 تفاصيل قصيرة جداً في كل فرع.";
            }
            return !KIND_IMAGE.equals(kind)
                    ? "أنت مساعد محترف لإنشاء ملفات الأوفيس. أرجع JSON فقط بدون أي شرح وبدون ``` . "
                    + "اكتب المحتوى بنفس لغة طلب المستخدم. اجعل المحتوى مفيداً ومرتباً وجاهزاً للاستخدام مباشرة. "
                    + "ممنوع تمنام البيانات مثل \"بيانات 1\" أو \"العنصر الأول\" أو نصوص عامة فارغة؛ اكتب محتوى حقيقي مبني على طلب المستخدم بالضبط. "
                    + "الشكل المطلوب: "
                    + "{\"title\":\"...\",\"sections\":[{\"heading\":\"...\",\"paragraphs\":[\"...\"],\"bullets\":[\"...\"]}],"
                    + "\"table\":{\"headers\":[\"...\"],\"rows\":[[\"...\"]]}} "
                    + "الجدول اختياري ويكون فقط لو الطلب يحتاجه. من 3 إلى 6 أقسام."
                    : IMAGE_PROMPT;
        }
    }

    /** يرجع Spec من Gemini أو المحرك المجاني، ولو فشلوا يبنيه من كلام المستخدم نفسه. */
    public static Result make(String kind, String requirement, String geminiKey,
                              Progress p, boolean freeAllowed) {
        Result r = new Result();
        // A key of ten characters or fewer after trimming counts as absent, so a blank or very
        // short entry goes to the free-engine path instead.
        boolean hasKey = geminiKey != null && geminiKey.trim().length() > 10;
        if (hasKey) {
            try {
                if (p != null) p.status("بكلم Gemini وبجهز المحتوى...");
                // An unparseable reply and a thrown exception both fall through to local below. A
                // configured key never falls back to the free engine; the reason is reported in
                // note instead.
                String raw = gemini(kind, requirement, geminiKey.trim());
                Spec s = parse(kind, raw);
                if (s != null) {
                    r.spec = s; r.ai = true; r.raw = raw; return r;
                }
                r.note = "Gemini رجّع رد مش مفهوم. ";
            } catch (Exception e) {
                // brief masks key-like text first, which matters here because the Gemini key
                // travels in the request URL.
                r.note = "مفتاح Gemini ماشتغلش (" + brief(e) + "). ";
            }
            if (p != null) p.status("بجهز الملف...");
            r.spec = local(kind, requirement);
            r.ai = false;
            // += appends to whichever reason was stored above, so note reads as reason, then
            // advice.
            r.note += "الملف اتعمل من كلامك زي ما هو. صلّح المفتاح من الإعدادات أو امسحه وجرب المحرك المجاني.";
            return r;
        }
        // Without a key and without explicit consent, no network call is made at all.
        if (!freeAllowed) {
            r.spec = local(kind, requirement);
            r.ai = false;
            r.note = "الوضع ده محتاج مفتاح Gemini، أو موافقة صريحة على استخدام المحرك المجاني على الإنترنت.";
            return r;
        }
        String raw = null;
        // Up to three attempts, and the loop ends at the first non-null reply. A Limited exception
        // waits before the next try, while any other failure retries immediately.
        for (int i = 0; i < 3 && raw == null; i++) {
            try {
                if (p != null) p.status("بتكتب المحتوى...");
                raw = pollinations(kind, requirement);
            } catch (Limited ql) {
                // Server hint plus one second, clamped to 5..90 seconds: a hint of 45 waits 46, a
                // hint of 0 waits 5, and a hint of 200 waits 90. An interrupt only ends the sleep
                // early.
                int wait = Math.min(Math.max(ql.wait + 1, 5), 90);
                if (p != null) p.status("المحرك مشغول دلوقتي، هستنى " + wait + " ثانية وأعيد...");
                try { Thread.sleep(wait * 1000L); } catch (InterruptedException ignored) { }
            } catch (Exception ignored) {
            }
        }
        // A reply that fails parse is not retried; it goes straight to the local draft.
        if (raw != null) {
            Spec s = parse(kind, raw);
            if (s != null) {
                r.spec = s; r.ai = true; r.raw = raw; return r;
            }
        }
        if (p != null) p.status("بجهز الملف...");
        r.spec = local(kind, requirement);
        r.ai = false;
        r.note = "المحرك المجاني ماجابش رد دلوقتي، فالملف اتعمل من كلامك زي ما هو. جرب تاني بعد شوية.";
        return r;
    }

    // ===== Networking =====

    /** يمحي أي جزء شبه مفتاح من رسالة الخطأ قبل عرضها. */
    static String scrub(String m) {
        if (m == null) return "";
        // Three passes. First, keep "key=" but mask its value up to &, whitespace or a quote.
        // Second, mask tokens starting with AIza followed by ten or more key characters. Third,
        // mask any run of 30 or more letters, digits, underscores or hyphens, which also hides
        // long harmless identifiers.
        return m.replaceAll("(?i)(key=)[^&\\s\"']+", "$1***")
                .replaceAll("AIza[0-9A-Za-z_\\-]{10,}", "***")
                .replaceAll("[0-9A-Za-z_\\-]{30,}", "***");
    }

    /**
     * Gives the scrubbed message, or the exception's simple class name when the message is empty,
     * cut to 70 characters for use in notes.
     */
    static String brief(Exception e) {
        String m = scrub(e.getMessage());
        if (m == null || m.length() == 0) m = e.getClass().getSimpleName();
        return m.length() > 70 ? m.substring(0, 70) : m;
    }

    /** POST عام، يرجع جسم الرد، ويرمي Limited لو السيرفر رجّع 402 أو 429. */
    static String post(String urlStr, String json, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        // 20 s to connect and 75 s to read, since a model reply can take a while.
        c.setConnectTimeout(20000);
        c.setReadTimeout(75000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "application/json");
        if (bearer != null) c.setRequestProperty("Authorization", bearer);
        OutputStream os = c.getOutputStream();
        os.write(json.getBytes(UTF8));
        os.close();
        int code = c.getResponseCode();
        // Non-2xx responses are read from the error stream, so the body can feed the retry-after
        // match and the error text. getErrorStream can return null, hence the check.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, UTF8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            br.close();
        }
        // 402 is handled like 429. The wait comes from a "Retry after N" phrase in the body, or is
        // 45 seconds when none is found.
        if (code == 429 || code == 402) {
            Matcher rm = Pattern.compile("[Rr]etry after (\\d+)").matcher(sb.toString());
            int w = rm.find() ? Integer.parseInt(rm.group(1)) : 45;
            throw new Limited(w);
        }
        // Other failures carry at most the first 120 body characters, scrubbed before they can
        // reach a note.
        if (code < 200 || code >= 300)
            throw new Exception(scrub("HTTP " + code + " "
                    + sb.toString().substring(0, Math.min(120, sb.length()))));
        // Lines are re-joined with '\n', so a non-empty body always ends in a newline.
        return sb.toString();
    }

    /**
     * The system property ai.base, when set, replaces the scheme and host of the three service
     * addresses (tests point them at a local stand-in); unset, addresses pass through unchanged.
     */
    static String at(String url) {
        String b = System.getProperty("ai.base");
        return b == null ? url : b + url.replaceFirst("^https://[^/]+", "");
    }

    /** رمي لما المحرك يقول "استنى شوية". */
    static class Limited extends Exception {
        /**
         * Seconds the server asked for; callers add one and clamp the result to 5..90.
         */
        int wait;
        Limited(int w) { super("limited"); wait = w; }
    }

    static String pollinations(String kind, String requirement) throws Exception {
        JSONObject req = new JSONObject();
        req.put("model", "openai");
        req.put("temperature", 0.5);
        req.put("private", true);
        JSONArray msgs = new JSONArray();
        msgs.put(new JSONObject().put("role", "system").put("content", systemPrompt(kind)));
        // The random eight-character ref tag makes each request text differ even when the same
        // requirement is sent again.
        msgs.put(new JSONObject().put("role", "user")
                .put("content", requirement + "\n\n[ref:" + UUID.randomUUID().toString().substring(0, 8) + "]"));
        req.put("messages", msgs);
        String body = post(at("https://text.pollinations.ai/openai"), req.toString(), null);
        JSONObject root = new JSONObject(body);
        // Expects the chat-completion shape. A missing key throws a JSONException, which make
        // counts as a failed attempt.
        return root.getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content");
    }

    static String gemini(String kind, String requirement, String key) throws Exception {
        JSONObject req = new JSONObject();
        JSONArray contents = new JSONArray();
        // Gemini receives the system prompt and the requirement joined in a single user part.
        contents.put(new JSONObject().put("role", "user")
                .put("parts", new JSONArray().put(new JSONObject()
                        .put("text", systemPrompt(kind) + "\n\n" + requirement))));
        req.put("contents", contents);
        JSONObject gen = new JSONObject();
        gen.put("temperature", 0.5);
        // Asks for JSON output; jsonSlice still trims anything around the object.
        gen.put("responseMimeType", "application/json");
        req.put("generationConfig", gen);
        // The key rides in the query string, which is why scrub masks key= values.
        String url = "https://generativelanguage.googleapis.com/v1beta/models/"
                + "gemini-2.0-flash:generateContent?key=" + key;
        String body = post(at(url), req.toString(), null);
        JSONObject root = new JSONObject(body);
        // Only the first candidate's first part is used.
        return root.getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts")
                .getJSONObject(0).getString("text");
    }

    /** توليد صورة: المحرك يكتب وصف إنجليزي مفصل، وبعدين الصورة تترسم منه. */
    public static byte[] image(String userPrompt, Progress p) throws Exception {
        String descr = "";
        // Any failure here is swallowed and the user's own prompt is drawn instead. image always
        // uses the free engine; it takes no key or consent flag.
        try {
            if (p != null) p.status("بتكتب وصف الصورة...");
            String raw = pollinations(KIND_IMAGE, userPrompt);
            Spec s = parse(KIND_IMAGE, raw);
            if (s != null && s.imagePrompt != null) descr = s.imagePrompt;
        } catch (Exception ignored) {
        }
        // A description shorter than four characters falls back to the user prompt.
        if (descr == null || descr.trim().length() < 4) descr = userPrompt;
        if (p != null) p.status("برسم الصورة...");
        // The seed is a random integer in 0..999998, so each call asks for a fresh seed even for
        // the same prompt.
        String url = "https://image.pollinations.ai/prompt/" + URLEncoder.encode(descr, "UTF-8")
                + "?width=1024&height=1024&nologo=true&seed=" + ((int) (Math.random() * 999999));
        return get(at(url));
    }

    static byte[] get(String urlStr) throws Exception {
        // لو رمز التقييد جالك، استنى بالمدة اللي رجعها السيرفر وجرب تاني مرتين.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(90000);
            c.setRequestProperty("Accept", "image/jpeg,image/png,*/*");
            int code = c.getResponseCode();
            if (code == 429 || code == 402) {
                // The wait comes from the Retry-After header, parsed as a number and truncated
                // ("12.7" becomes 12). It is 45 when the header is absent or unreadable, then
                // clamped to 5..90 like in make.
                String ra = c.getHeaderField("Retry-After");
                int wait = 45;
                try { if (ra != null) wait = (int) Double.parseDouble(ra.trim()); } catch (Exception ignored) { }
                c.disconnect();
                wait = Math.min(Math.max(wait + 1, 5), 90);
                try { Thread.sleep(wait * 1000L); } catch (InterruptedException ignored) { }
                continue;
            }
            // Any other non-200 status fails at once with no retry.
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            byte[] bytes = bo.toByteArray();
            // A body under 2000 bytes is treated as no image rather than returned.
            if (bytes.length < 2000) throw new Exception("الصورة ماجتش");
            return bytes;
        }
        // Reached only after three throttled responses in a row.
        throw new Exception("المحرك مشغول، جرب تاني بعد دقيقة");
    }

    /** اختبار سريع للمفتاح. يرجع تفسير الفشل، أو null لو المفتاح شغال. */
    public static String testKey(String key) {
        try {
            // Success means only that Gemini answered with the expected JSON path; the reply text
            // is not parsed.
            gemini(KIND_DOCX, "اكتب كلمة واحدة فقط", key);
            return null;
        } catch (Exception e) {
            return brief(e);
        }
    }

    // ===== Parsing =====

    static String jsonSlice(String raw) {
        if (raw == null) return null;
        // Takes the text from the first '{' through the last '}', so "```json\n{\"a\":1}\n```"
        // becomes {"a":1}. Null is returned when there is no such pair.
        int a = raw.indexOf('{');
        int b = raw.lastIndexOf('}');
        if (a < 0 || b <= a) return null;
        return raw.substring(a, b + 1);
    }

    /**
     * kind is not consulted; every recognized key is read, so one reply can fill sections, table,
     * slides and mind map at once.
     */
    static Spec parse(String kind, String raw) {
        String js = jsonSlice(raw);
        if (js == null) return null;
        try {
            JSONObject o = new JSONObject(js);
            Spec s = new Spec();
            s.title = o.optString("title", "");
            s.sheet = o.optString("sheet", "");

            JSONArray secs = o.optJSONArray("sections");
            if (secs != null) {
                for (int i = 0; i < secs.length(); i++) {
                    Object so = secs.get(i);
                    Sec sec = new Sec();
                    if (so instanceof JSONObject) {
                        JSONObject so2 = (JSONObject) so;
                        // The heading falls back to a "title" key and then to an empty string.
                        sec.heading = so2.optString("heading", so2.optString("title", ""));
                        addAll(sec.paragraphs, so2.optJSONArray("paragraphs"));
                        addAll(sec.bullets, so2.optJSONArray("bullets"));
                        // text or content is used only when neither list yielded anything, and
                        // then becomes a single paragraph.
                        if (sec.paragraphs.isEmpty() && sec.bullets.isEmpty()) {
                            String t = so2.optString("text", so2.optString("content", ""));
                            if (t.length() > 0) sec.paragraphs.add(t);
                        }
                    } else {
                        // A non-object entry, such as a plain string, becomes a section whose
                        // heading is its string form.
                        sec.heading = String.valueOf(so);
                    }
                    s.secs.add(sec);
                }
            }
            JSONObject table = o.optJSONObject("table");
            if (table != null) {
                addAll(s.headers, table.optJSONArray("headers"));
                JSONArray rows = table.optJSONArray("rows");
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONArray r = rows.optJSONArray(i);
                        List<String> row = new ArrayList<>();
                        // Cells keep blanks and are not trimmed, unlike addAll, so column
                        // positions stay aligned. A non-array row becomes an empty row.
                        if (r != null) for (int j = 0; j < r.length(); j++) row.add(str(r.opt(j)));
                        s.rows.add(row);
                    }
                }
            }
            // Root-level headers and rows are appended to the same lists as the nested table's, so
            // a reply with both gets them concatenated.
            addAll(s.headers, o.optJSONArray("headers"));
            JSONArray rootRows = o.optJSONArray("rows");
            if (rootRows != null) {
                for (int i = 0; i < rootRows.length(); i++) {
                    JSONArray r = rootRows.optJSONArray(i);
                    List<String> row = new ArrayList<>();
                    if (r != null) for (int j = 0; j < r.length(); j++) row.add(str(r.opt(j)));
                    s.rows.add(row);
                }
            }

            // Built whenever a root or branches key exists; root falls back to the title key.
            if (o.has("root") || o.has("branches")) {
                MindMap mm = new MindMap();
                mm.root = o.optString("root", o.optString("title", ""));
                JSONArray br = o.optJSONArray("branches");
                if (br != null) {
                    for (int i = 0; i < br.length(); i++) {
                        JSONObject bo = br.optJSONObject(i);
                        Branch b = new Branch();
                        if (bo != null) {
                            // The title falls back to a "name" key. A non-empty "text" key is used
                            // as the only child when the children list is empty.
                            b.title = bo.optString("title", bo.optString("name", ""));
                            addAll(b.children, bo.optJSONArray("children"));
                            if (b.children.isEmpty()) {
                                String t = bo.optString("text", "");
                                if (t.length() > 0) b.children.add(t);
                            }
                        } else {
                            // A non-object branch keeps only a title taken from its string form.
                            b.title = str(br.opt(i));
                        }
                        mm.branches.add(b);
                    }
                }
                s.mm = mm;
            }
            if (o.has("imagePrompt")) s.imagePrompt = o.optString("imagePrompt", "");

            JSONArray slides = o.optJSONArray("slides");
            if (slides != null) {
                for (int i = 0; i < slides.length(); i++) {
                    JSONObject so = slides.optJSONObject(i);
                    Sld sld = new Sld();
                    if (so != null) {
                        sld.title = so.optString("title", "");
                        addAll(sld.bullets, so.optJSONArray("bullets"));
                        if (sld.bullets.isEmpty()) {
                            // Multi-line text or content is split into one trimmed entry per
                            // non-blank line.
                            String x = so.optString("text", so.optString("content", ""));
                            if (x.length() > 0)
                                for (String ln : x.split("\n")) if (ln.trim().length() > 0) sld.bullets.add(ln.trim());
                        }
                    } else {
                        sld.title = str(slides.opt(i));
                    }
                    s.slides.add(sld);
                }
            }

            // Null tells make the reply is unusable. That covers a title alone, or headers without
            // rows, as well as a reply with nothing recognized.
            if (s.secs.isEmpty() && s.slides.isEmpty() && s.rows.isEmpty()
                    && s.mm == null && s.imagePrompt.length() == 0) return null;
            return s;
        } catch (Exception e) {
            // Any JSON error also yields null, the same as an unusable reply.
            return null;
        }
    }

    /**
     * Both Java null and JSONObject.NULL become ""; other values use String.valueOf, so the number
     * 3.5 becomes "3.5".
     */
    static String str(Object o) { return (o == null || o == JSONObject.NULL) ? "" : String.valueOf(o); }

    /**
     * Appends each entry trimmed and skips blank ones; a null array adds nothing.
     */
    static void addAll(List<String> out, JSONArray a) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            String s = str(a.opt(i)).trim();
            if (s.length() > 0) out.add(s);
        }
    }

    // ===== Local draft fallback =====

    public static class MindMap {
        /**
         * Mind-map model filled by parse from root/branches, or by local from sections.
         */
        public String root = "";
        public List<Branch> branches = new ArrayList<>();
    }

    public static class Branch {
        public String title = "";
        public List<String> children = new ArrayList<>();
        public Branch() { }
        /**
         * A null list keeps the empty default; a given list is stored as is, not copied.
         */
        public Branch(String t, List<String> c) { title = t; if (c != null) children = c; }
    }

    /** الرجوع الأخير: لو كل المصادر فشلت، ندي الكلام شكل ملف من غير ما نضيف معلومة. */
    public static Spec local(String kind, String requirement) {
        Spec s = new Spec();
        // \r is removed first so CRLF input splits into clean lines.
        String[] lines = requirement.replace("\r", "").split("\n");
        String title = "";
        // The title is the first non-blank line, trimmed and then capped at 90 characters.
        for (String ln : lines) { if (ln.trim().length() > 0) { title = ln.trim(); break; } }
        if (title.length() > 90) title = title.substring(0, 90);
        s.title = title;
        // This untitled section collects lines that appear before the first heading.
        Sec cur = new Sec();
        s.secs.add(cur);
        boolean anyBody = false;
        for (String ln : lines) {
            String t = ln.trim();
            // Blank lines and lines equal to the title are skipped, so the title is not repeated
            // as body text.
            if (t.length() == 0 || t.equals(title)) continue;
            // ترويسة صريحة: بتقفل القسم الحالي وتفتح قسم جديد.
            if (t.startsWith("#") || (t.endsWith(":") && t.length() < 80) || (t.startsWith("**") && t.endsWith("**"))) {
                cur = new Sec();
                // All '#' and '*' characters are removed and then a trailing colon: "## Goals:"
                // becomes "Goals". Because the colon rule needs fewer than 80 characters, long
                // sentences ending in a colon stay paragraphs.
                cur.heading = t.replace("#", "").replace("*", "").trim();
                if (cur.heading.endsWith(":")) cur.heading = cur.heading.substring(0, cur.heading.length() - 1);
                s.secs.add(cur);
                anyBody = true;
                continue;
            }
            // النقطة هي السطر اللي بيبدأ بعلامة، والسطر اللي فيه | يبقى صف جدول، والباقي فقرة.
            if (t.startsWith("-") || t.startsWith("*") || t.startsWith("•")) {
                // Only the first marker character is dropped: "- item" becomes "item".
                cur.bullets.add(t.substring(1).trim());
                anyBody = true;
            } else if (t.contains("|")) {
                // "a | b | c" gives the cells a, b and c. Table rows go to the spec's rows, not to
                // the current section.
                String[] cells = t.split("\\|");
                List<String> row = new ArrayList<>();
                for (String c : cells) row.add(c.trim());
                s.rows.add(row);
                anyBody = true;
            } else {
                cur.paragraphs.add(t);
                anyBody = true;
            }
        }
        // anyBody stays false only when no line besides the title remained, so the whole request
        // becomes the first paragraph.
        if (!anyBody) s.secs.get(0).paragraphs.add(requirement.trim());
        // The leading untitled section is dropped only when it is empty and another section
        // follows it.
        if (s.secs.size() > 0 && s.secs.get(0).heading.length() == 0
                && s.secs.get(0).paragraphs.isEmpty() && s.secs.get(0).bullets.isEmpty()
                && s.secs.size() > 1) s.secs.remove(0);
        if (!s.rows.isEmpty()) {
            List<String> first = s.rows.get(0);
            // الصف الأول يبقى ترويسة لو مفيش خلية فيه رقمية
            boolean header = !first.isEmpty();
            for (String c : first) {
                String d = c.replaceAll("[^0-9]", "");
                // A cell counts as numeric when it has digits and at most one non-digit character:
                // "150" and "12.5" are numeric, "Name" is not. One numeric cell rules out a header
                // row.
                if (d.length() > 0 && d.length() >= c.trim().length() - 1) { header = false; break; }
            }
            // A second row is required, so a single-row table is never emptied into headers alone.
            if (header && s.rows.size() > 1) { s.headers = new ArrayList<>(first); s.rows.remove(0); }
        }
        if (!s.rows.isEmpty() && s.headers.isEmpty()) {
            // Default headers are numbered up to the widest row: rows of 3 and 2 cells give
            // "column 1" to "column 3".
            int maxc = 0;
            for (List<String> r : s.rows) maxc = Math.max(maxc, r.size());
            List<String> hs = new ArrayList<>();
            for (int i = 0; i < maxc; i++) hs.add("عمود " + (i + 1));
            s.headers = hs;
            // Table-only input leaves one empty section, which is cleared so only the table
            // remains.
            if (s.secs.size() == 1 && s.secs.get(0).paragraphs.isEmpty()
                    && s.secs.get(0).bullets.isEmpty()) s.secs.clear();
        }
        // الإكسل مينفعش يفضى خالص: كل بند يبقى صف في عمود واحد.
        if (KIND_XLSX.equals(kind) && s.rows.isEmpty()) {
            // Each section heading, paragraph and bullet (prefixed with "• ") becomes a one-cell
            // row. singletonList rows are immutable, so later code must not edit them in place.
            s.headers = new ArrayList<>();
            s.headers.add("البند");
            for (Sec sc : s.secs) {
                if (sc.heading.length() > 0) s.rows.add(Collections.singletonList(sc.heading));
                for (String p : sc.paragraphs) s.rows.add(Collections.singletonList(p));
                for (String b : sc.bullets) s.rows.add(Collections.singletonList("• " + b));
            }
        }
        // تحت المايند ماب لازم يكون فيه فروع
        if (KIND_MIND.equals(kind)) {
            // Each section becomes a branch titled by its heading, or by the document title if it
            // has none. Its children are bullets first, then paragraphs.
            MindMap mm = new MindMap();
            mm.root = s.title;
            for (Sec sc : s.secs) {
                Branch b = new Branch();
                b.title = sc.heading.length() > 0 ? sc.heading : s.title;
                for (String bl : sc.bullets) b.children.add(bl);
                for (String p : sc.paragraphs) b.children.add(p);
                // Sections with neither children nor a heading are dropped.
                if (!b.children.isEmpty() || sc.heading.length() > 0) mm.branches.add(b);
            }
            // At least one branch is guaranteed, titled like the root.
            if (mm.branches.isEmpty()) {
                Branch b = new Branch();
                b.title = s.title;
                mm.branches.add(b);
            }
            s.mm = mm;
        }
        // تحت العرض كل قسم فيه محتوى يبقى شريحة
        if (KIND_PPTX.equals(kind)) {
            // Sections with any bullets or paragraphs become slides, with paragraphs appended
            // after the bullets; sections stay in place as well.
            for (Sec sc : s.secs) {
                Sld sld = new Sld();
                sld.title = sc.heading.length() > 0 ? sc.heading : s.title;
                sld.bullets.addAll(sc.bullets);
                for (String p : sc.paragraphs) sld.bullets.add(p);
                if (!sld.bullets.isEmpty()) s.slides.add(sld);
            }
            // All table rows go onto one extra slide, each row as one bullet with cells joined by
            // " | ".
            if (!s.rows.isEmpty()) {
                Sld sld = new Sld();
                sld.title = "الجدول";
                for (List<String> r : s.rows) {
                    StringBuilder sb = new StringBuilder();
                    for (String c : r) { if (sb.length() > 0) sb.append(" | "); sb.append(c); }
                    sld.bullets.add(sb.toString());
                }
                s.slides.add(sld);
            }
            // With nothing else to show, a single slide carries the whole request under the title.
            if (s.slides.isEmpty()) {
                Sld sld = new Sld();
                sld.title = s.title;
                sld.bullets.add(requirement.trim());
                s.slides.add(sld);
            }
        }
        return s;
    }
}
