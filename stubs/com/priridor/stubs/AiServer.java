/*
 * Stand-in for the online AI services that Ai calls: Gemini generateContent, the free engine's
 * chat-completion text call (/openai) and its image call (/prompt/<description>). One local HTTP
 * server on 127.0.0.1 answers all three; start sets the system property ai.base to its address,
 * which Ai puts in place of the real scheme and host. The text answered is JSON in the shape the
 * system prompt asks for, built from the words of the user's request. A Gemini key counts as valid
 * when it is "AIza" and 35 more key characters (the form of a Google API key).
 */
package com.priridor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public class AiServer {
    static HttpServer server;

    /** Set by a test: the next text call answers this instead; "429 <body>" throttles, anything else is the model's text. */
    public static volatile String once;

    /** Starts the server on a free port and points Ai at it; returns the base address. */
    public static String start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AiServer::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ai.base", base);
        return base;
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
        once = null;
        System.clearProperty("ai.base");
    }

    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/prompt/")) {
                send(x, 200, "image/png", picture(path.substring(8), x.getRequestURI().getQuery()));
                return;
            }
            JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String prompt, ask;
            boolean gemini = path.endsWith(":generateContent");
            if (gemini) {
                String key = x.getRequestURI().getQuery().replaceFirst("^key=", "");
                if (!key.matches("AIza[0-9A-Za-z_\\-]{35}")) {
                    send(x, 400, "application/json", ("{\"error\":{\"code\":400,\"message\":\"API key not valid. "
                            + "Please pass a valid API key.\",\"status\":\"INVALID_ARGUMENT\"}}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // Ai joins the one-line system prompt and the request with a blank line.
                String[] t = req.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                        .getJSONObject(0).getString("text").split("\n\n", 2);
                prompt = t[0];
                ask = t.length > 1 ? t[1] : "";
            } else {
                JSONArray m = req.getJSONArray("messages");
                prompt = m.getJSONObject(0).getString("content");
                ask = m.getJSONObject(1).getString("content").replaceFirst("\\s*\\[ref:\\w+\\]\\s*$", "");
            }
            String text = answer(prompt, ask);
            String o = once;
            once = null;
            if (o != null && o.startsWith("429 ")) {
                if (o.matches(".*\\d.*")) x.getResponseHeaders().set("Retry-After", o.replaceAll("\\D", ""));
                send(x, 429, "text/plain", o.substring(4).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (o != null) text = o;
            JSONObject reply = gemini
                    ? new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                            new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", text))))))
                    : new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                            .put("message", new JSONObject().put("role", "assistant").put("content", text))));
            send(x, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }

    /** The JSON shape named in the system prompt, filled from the request's first line and words. */
    static String answer(String prompt, String ask) throws Exception {
        String title = ask.trim().split("\n")[0].trim();
        List<String> words = new ArrayList<>(new LinkedHashSet<>(List.of(ask.split("[^\\p{L}\\p{N}]+"))));
        words.removeIf(w -> w.length() < 2);
        if (words.isEmpty()) words.add(title);
        JSONObject o = new JSONObject().put("title", title);
        if (prompt.contains("\"imagePrompt\"")) {
            return o.put("imagePrompt", "a detailed picture of " + String.join(" ", words)).put("caption", title).toString();
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < words.size() && i < 6; i++) {
            String w = words.get(i);
            JSONArray rest = new JSONArray();
            for (String v : words) if (!v.equals(w) && rest.length() < 4) rest.put(v);
            if (prompt.contains("\"sections\""))
                list.put(new JSONObject().put("heading", w).put("paragraphs", new JSONArray().put(title + ": " + w)).put("bullets", rest));
            else if (prompt.contains("\"branches\""))
                list.put(new JSONObject().put("title", w).put("children", rest));
            else if (prompt.contains("\"slides\""))
                list.put(new JSONObject().put("title", w).put("bullets", rest.put(title)));
            else
                list.put(new JSONArray().put(i + 1).put(w).put(w.length()));
        }
        if (prompt.contains("\"sections\""))
            return o.put("sections", list).put("table", new JSONObject().put("headers", new JSONArray().put("#").put("الكلمة"))
                    .put("rows", new JSONArray().put(new JSONArray().put(1).put(words.get(0))))).toString();
        if (prompt.contains("\"branches\"")) return o.put("root", title).put("branches", list).toString();
        if (prompt.contains("\"slides\"")) return o.put("slides", list).toString();
        return o.put("sheet", words.get(0)).put("headers", new JSONArray().put("#").put("الكلمة").put("الطول")).put("rows", list).toString();
    }

    /** A 1024x1024 PNG whose colours and shapes follow the description and the seed. */
    static byte[] picture(String descr, String query) throws Exception {
        String seed = query == null ? "" : query.replaceFirst("^.*seed=(\\d+).*$", "$1");
        Random r = new Random((URLDecoder.decode(descr, "UTF-8") + "|" + seed).hashCode());
        BufferedImage img = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(r.nextInt(0xFFFFFF)), 1024, 1024, new Color(r.nextInt(0xFFFFFF))));
        g.fillRect(0, 0, 1024, 1024);
        for (int i = 0; i < 80; i++) {
            g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256), 90 + r.nextInt(120)));
            g.fillOval(r.nextInt(1024) - 100, r.nextInt(1024) - 100, 40 + r.nextInt(260), 40 + r.nextInt(260));
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
