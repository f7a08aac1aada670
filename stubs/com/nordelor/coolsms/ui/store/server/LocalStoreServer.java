// Stand-in: replaces the remote theme and sticker store server with a small local one on 127.0.0.1 (for tests and tries).
package com.nordelor.coolsms.ui.store.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A store server on 127.0.0.1 that makes all it serves itself:
 * <ul>
 * <li>GET /CountryInterface/list?category=ID&amp;page=N : one page of a category (100260 themes,
 * 100266 sticker packs, 100276 recommended themes) as JSON, see {@link #listJson};</li>
 * <li>POST /CountryInterface/stickerdesc (form field json with pkgs:[id]) : "1#" and the sticker
 * pack's detail XML;</li>
 * <li>GET /img/NAME.png?c=RRGGBB&amp;w=W&amp;h=H : a solid PNG;</li>
 * <li>GET /theme/ID.coolsmstheme : the theme, an APK built with aapt (package ID, string
 * cooltheme_theme_name, previews, a themed status bar and screen background, the main screen's
 * title bar, list and rows, and the title's colour);</li>
 * <li>GET /sticker/ID.coolsmssticker : the sticker pack zip; GET /sticker/ID/smallface.zip : its
 * small icons as ID/smallface/*.png;</li>
 * <li>GET /D?f=PKG_ICONBIG003IViaGoSMS : the big image of one sticker as JSON
 * [{fileName, isBig, imgData (base64)}], a GIF for icons named gif_*;</li>
 * <li>GET /soft/sms/plugin/emoji/emoji.plugin : the emoji plug-in APK (point AppConfig.emojiPluginUrl
 * here).</li>
 * </ul>
 * Files honour "Range: bytes=a-b". Point the app at it with the system property
 * "coolsms.store.host" (read by StoreHost) set to {@link #getHost()}.
 */
public class LocalStoreServer {

    public static final int CATEGORY_THEMES = 100260;
    public static final int CATEGORY_STICKERS = 100266;
    public static final int CATEGORY_RECOMMEND = 100276;

    static final int PAGE_SIZE = 6;
    static final int THEME_COUNT = 8;
    static final int STICKER_COUNT = 8;
    static final int STICKERS_PER_PACK = 6;
    static final String THEME_PREFIX = "com.nordelor.sms.theme.";
    static final String THEME_PAY_PREFIX = "com.nordelor.sms.theme.pay.";
    static final String STICKER_PREFIX = "com.nordelor.sms.sticker.";
    static final String STICKER_PAY_PREFIX = "com.nordelor.sms.sticker.pay.";

    private static final String[] COLORS = { "E53935", "8E24AA", "1E88E5", "00897B", "43A047",
            "FDD835", "FB8C00", "6D4C41", "546E7A", "D81B60" };

    private static final long ZIP_TIME = 1577836800000L;

    private HttpServer server;
    private String host;
    private final Map<String, byte[]> themeCache = new HashMap<String, byte[]>();

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "127.0.0.1:port", the value for StoreHost. */
    public String getHost() {
        return host;
    }

    public static void main(String[] args) throws Exception {
        LocalStoreServer s = new LocalStoreServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("store server on http://" + s.getHost() + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (path.equals("/CountryInterface/list")) {
            int category = parseInt(query.get("category"), CATEGORY_THEMES);
            int page = Math.max(1, parseInt(query.get("page"), 1));
            send(ex, 200, "application/json; charset=utf-8", listJson(category, page).getBytes("UTF-8"));
        } else if (path.equals("/CountryInterface/stickerdesc")) {
            Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"));
            m = Pattern.compile("\"pkgs\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(String.valueOf(form.get("json")));
            if (!m.find() || stickerIndex(m.group(1)) < 0) {
                send(ex, 200, "text/plain; charset=utf-8", "0#".getBytes("UTF-8"));
                return;
            }
            send(ex, 200, "text/plain; charset=utf-8", ("1#" + stickerDetailXml(m.group(1))).getBytes("UTF-8"));
        } else if ((m = Pattern.compile("/img/([\\w.-]+)\\.png").matcher(path)).matches()) {
            String color = query.containsKey("c") ? query.get("c") : colorFor(m.group(1));
            sendFile(ex, "image/png", png(parseInt(query.get("w"), 96), parseInt(query.get("h"), 96), color));
        } else if ((m = Pattern.compile("/theme/([\\w.]+)\\.coolsmstheme").matcher(path)).matches()
                && themeIndex(m.group(1)) >= 0) {
            sendFile(ex, "application/vnd.android.package-archive", themeApk(m.group(1)));
        } else if ((m = Pattern.compile("/sticker/([\\w.]+)\\.coolsmssticker").matcher(path)).matches()
                && stickerIndex(m.group(1)) >= 0) {
            sendFile(ex, "application/zip", stickerZip(m.group(1)));
        } else if ((m = Pattern.compile("/sticker/([\\w.]+)/smallface\\.zip").matcher(path)).matches()
                && stickerIndex(m.group(1)) >= 0) {
            sendFile(ex, "application/zip", smallFaceZip(m.group(1)));
        } else if (path.equals("/soft/sms/plugin/emoji/emoji.plugin")) {
            sendFile(ex, "application/vnd.android.package-archive", emojiPluginApk());
        } else if (path.equals("/D") && query.get("f") != null) {
            send(ex, 200, "application/json; charset=utf-8", bigFaceJson(query.get("f")).getBytes("UTF-8"));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    // ---- the catalogue ----

    static String themeId(int i) {
        return (i >= THEME_COUNT - 2 ? THEME_PAY_PREFIX : THEME_PREFIX) + "t" + two(i + 1);
    }

    static String stickerId(int i) {
        return (i >= STICKER_COUNT - 2 ? STICKER_PAY_PREFIX : STICKER_PREFIX) + "s" + two(i + 1);
    }

    static int themeIndex(String id) {
        for (int i = 0; i < THEME_COUNT; i++) {
            if (themeId(i).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static int stickerIndex(String id) {
        for (int i = 0; i < STICKER_COUNT; i++) {
            if (stickerId(i).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Every other pack is animated: its stickers are GIFs named gif_NN. */
    static boolean animated(int stickerIndex) {
        return stickerIndex % 2 == 1;
    }

    static String iconName(int stickerIndex, int n) {
        return (animated(stickerIndex) ? "gif_" : "s") + two(n + 1);
    }

    /**
     * One page as JSON: {result:1, category, page, totalPages, total, pageSize,
     * items:[{name: cover URL, description: badge URL (paid items only), detail:{...}}]}. The
     * detail keys are ThemeDetail's fields, filled the way the store screens read them: author =
     * item id, packageName = title, title = sticker icon URL, description = sticker preview URL,
     * category = theme preview URLs joined by "##", iconUrl = size text, downloadUrl = author
     * text, language = package URL, slot -1 free / 0 paid theme, sortOrder 0 free / 1 paid
     * sticker, versionCode 1 = animated pack, free = true for themes (package type), previewUrls =
     * one preview URL per sticker of a pack.
     */
    String listJson(int category, int page) {
        List<String> items = new ArrayList<String>();
        if (category == CATEGORY_STICKERS) {
            for (int i = 0; i < STICKER_COUNT; i++) {
                items.add(stickerItem(i));
            }
        } else if (category == CATEGORY_RECOMMEND) {
            for (int i = 0; i < 4; i++) {
                items.add(themeItem(i));
            }
        } else {
            for (int i = 0; i < THEME_COUNT; i++) {
                items.add(themeItem(i));
            }
        }
        int totalPages = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"result\":1,\"category\":").append(category).append(",\"page\":").append(page)
                .append(",\"totalPages\":").append(totalPages).append(",\"total\":").append(items.size())
                .append(",\"pageSize\":").append(PAGE_SIZE).append(",\"items\":[");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            if (i > (page - 1) * PAGE_SIZE) {
                sb.append(',');
            }
            sb.append(items.get(i));
        }
        return sb.append("]}").toString();
    }

    private String themeItem(int i) {
        String id = themeId(i);
        boolean paid = id.startsWith(THEME_PAY_PREFIX);
        String base = "http://" + host;
        String previews = base + "/img/" + id + ".p1.png?w=180&h=320&c=" + COLORS[i % COLORS.length] + "##"
                + base + "/img/" + id + ".p2.png?w=180&h=320&c=" + COLORS[(i + 3) % COLORS.length] + "##"
                + base + "/img/" + id + ".p3.png?w=180&h=320&c=" + COLORS[(i + 6) % COLORS.length];
        StringBuilder sb = new StringBuilder("{");
        field(sb, "name", base + "/img/" + id + ".cover.png?w=360&h=200&c=" + COLORS[i % COLORS.length]);
        if (paid) {
            field(sb, "description", base + "/img/badge_pay.png?w=40&h=40&c=FFB300");
        }
        sb.append("\"detail\":{");
        field(sb, "author", id);
        field(sb, "packageName", "Theme " + (i + 1));
        field(sb, "themeName", "Theme " + (i + 1));
        field(sb, "category", previews);
        field(sb, "iconUrl", (100 + 10 * i) + " KB");
        field(sb, "downloadUrl", "Local Store");
        field(sb, "language", base + "/theme/" + id + ".coolsmstheme");
        field(sb, "summary", "A plain theme in solid colours.");
        sb.append("\"price\":").append(paid ? 300 : 0).append(",\"slot\":").append(paid ? 0 : -1)
                .append(",\"sortOrder\":0,\"versionCode\":0,\"downloadCount\":").append(1000 - 50 * i)
                .append(",\"free\":true}}");
        return sb.toString();
    }

    private String stickerItem(int i) {
        String id = stickerId(i);
        boolean paid = id.startsWith(STICKER_PAY_PREFIX);
        String base = "http://" + host;
        StringBuilder sb = new StringBuilder("{");
        field(sb, "name", base + "/img/" + id + ".icon.png?w=96&h=96&c=" + COLORS[i % COLORS.length]);
        if (paid) {
            field(sb, "description", base + "/img/badge_pay.png?w=40&h=40&c=FFB300");
        }
        sb.append("\"detail\":{");
        field(sb, "author", id);
        field(sb, "packageName", "Stickers " + (i + 1));
        field(sb, "title", base + "/img/" + id + ".icon.png?w=96&h=96&c=" + COLORS[i % COLORS.length]);
        field(sb, "description", base + "/img/" + id + ".preview.png?w=360&h=200&c=" + COLORS[(i + 2) % COLORS.length]);
        field(sb, "iconUrl", (50 + 5 * i) + " KB");
        field(sb, "downloadUrl", "Local Store");
        field(sb, "language", base + "/sticker/" + id + ".coolsmssticker");
        sb.append("\"previewUrls\":[");
        for (int n = 0; n < STICKERS_PER_PACK; n++) {
            sb.append(n > 0 ? "," : "").append('"').append(base).append("/img/").append(id).append('.')
                    .append(iconName(i, n)).append(".png?w=160&h=160&c=").append(COLORS[(i + n) % COLORS.length])
                    .append('"');
        }
        sb.append("],\"price\":").append(paid ? 300 : 0).append(",\"slot\":-1,\"sortOrder\":").append(paid ? 1 : 0)
                .append(",\"versionCode\":").append(animated(i) ? 1 : 0).append(",\"downloadCount\":")
                .append(800 - 40 * i).append(",\"free\":false}}");
        return sb.toString();
    }

    String stickerDetailXml(String id) {
        int i = stickerIndex(id);
        String base = "http://" + host;
        return "<Stickers versionCode=\"1\"><Sticker type=\"" + (animated(i) ? 1 : 0) + "\">"
                + "<desc_icon>" + base + "/img/" + id + ".icon.png?w=96&amp;h=96&amp;c=" + COLORS[i % COLORS.length] + "</desc_icon>"
                + "<name_language name=\"en\">Stickers " + (i + 1) + "</name_language>"
                + "<introducation_language name=\"en\">" + STICKERS_PER_PACK + " stickers in solid colours.</introducation_language>"
                + "<small_url>" + base + "/sticker/" + id + "/smallface.zip</small_url>"
                + "</Sticker></Stickers>";
    }

    String bigFaceJson(String f) throws IOException {
        // f is PKG_ICON + "BIG003I" + "ViaGoSMS"; the icon name after the last '_' group decides the type.
        String key = f.replace("ViaGoSMS", "").replace("BIG003I", "");
        String icon = key.contains("gif_") ? key.substring(key.lastIndexOf("gif_")) : key.substring(key.lastIndexOf('_') + 1);
        String color = colorFor(key);
        byte[] data = icon.startsWith("gif_") ? gif(64, 64, color) : png(160, 160, color);
        return "[{\"fileName\":\"" + icon + "\",\"isBig\":true,\"imgData\":\""
                + Base64.getEncoder().encodeToString(data) + "\"}]";
    }

    // ---- packages ----

    byte[] stickerZip(String id) throws IOException {
        int i = stickerIndex(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "res/drawable-xhdpi-v4/icon.png", png(96, 96, COLORS[i % COLORS.length]));
        put(zip, "res/drawable-xhdpi-v4/icon_desk.png", png(96, 96, COLORS[(i + 1) % COLORS.length]));
        for (int n = 0; n < STICKERS_PER_PACK; n++) {
            String color = COLORS[(i + n) % COLORS.length];
            put(zip, "assets/bigfacesmall/" + iconName(i, n) + ".png", png(64, 64, color));
            // the picture that is sent: a GIF for an animated pack, else a PNG
            put(zip, "res/raw/" + iconName(i, n) + (animated(i) ? ".gif" : ".png"),
                    animated(i) ? gif(96, 96, color) : png(96, 96, color));
        }
        zip.close();
        return bytes.toByteArray();
    }

    byte[] smallFaceZip(String id) throws IOException {
        int i = stickerIndex(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int n = 0; n < STICKERS_PER_PACK; n++) {
            put(zip, id + "/smallface/" + iconName(i, n) + ".png", png(64, 64, COLORS[(i + n) % COLORS.length]));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Builds the theme APK with aapt (system property "coolsms.aapt", default "aapt", and
     * "coolsms.framework.res", default Debian's framework-res.apk).
     */
    synchronized byte[] themeApk(String id) throws Exception {
        byte[] cached = themeCache.get(id);
        if (cached != null) {
            return cached;
        }
        int i = themeIndex(id);
        File dir = Files.createTempDirectory("storetheme").toFile();
        File res = new File(dir, "res");
        new File(res, "values").mkdirs();
        new File(res, "drawable").mkdirs();
        write(new File(dir, "AndroidManifest.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + id + "\">\n"
                + "    <application android:hasCode=\"false\" android:label=\"@string/cooltheme_theme_name\" />\n"
                + "</manifest>\n").getBytes("UTF-8"));
        String main = COLORS[i % COLORS.length];
        // the title bar's words: dark on a light colour, white on a dark one
        write(new File(res, "values/strings.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "    <string name=\"cooltheme_theme_name\">Theme " + (i + 1) + "</string>\n"
                + "    <color name=\"cooltheme_title_text_color\">#FF" + (light(main) ? "212121" : "FFFFFF") + "</color>\n"
                + "</resources>\n").getBytes("UTF-8"));
        write(new File(res, "drawable/cooltheme_preview.png"), png(90, 160, main));
        write(new File(res, "drawable/cooltheme_preview1_sms.png"), png(180, 320, main));
        write(new File(res, "drawable/cooltheme_preview2_sms.png"), png(180, 320, COLORS[(i + 3) % COLORS.length]));
        write(new File(res, "drawable/cooltheme_preview3_sms.png"), png(180, 320, COLORS[(i + 6) % COLORS.length]));
        write(new File(res, "drawable/cooltheme_top_statusbar_color_bg.png"), png(8, 8, main));
        write(new File(res, "drawable/cooltheme_main_screen_bg.png"), png(8, 8, main));
        // the main screen's title bar in the colour, its list and rows in light tints of it (dark words)
        write(new File(res, "drawable/cooltheme_top_panel.png"), png(8, 8, main));
        write(new File(res, "drawable/cooltheme_inbox_bg_default.png"), png(8, 8, tint(main, 3)));
        write(new File(res, "drawable/cooltheme_conversation_itembg_selector_go.png"), png(8, 8, tint(main, 7)));
        write(new File(res, "drawable/cooltheme_conversation_itembg_top_selector_go.png"), png(8, 8, tint(main, 7)));
        byte[] data = aapt(dir, res);
        themeCache.put(id, data);
        return data;
    }

    /**
     * The emoji plug-in: an APK of package EmojiManager.PLUGIN_PACKAGE with one solid picture for
     * each name of EmojiTable (the emoji and the text smileys), in colours that cycle by row, and
     * the delete cell's picture with its word.
     */
    synchronized byte[] emojiPluginApk() throws Exception {
        byte[] cached = themeCache.get("emoji.plugin");
        if (cached != null) {
            return cached;
        }
        File dir = Files.createTempDirectory("emojiplugin").toFile();
        File res = new File(dir, "res");
        new File(res, "drawable").mkdirs();
        write(new File(dir, "AndroidManifest.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + com.nordelor.coolsms.emoji.EmojiManager.PLUGIN_PACKAGE + "\">\n"
                + "    <application android:hasCode=\"false\" />\n</manifest>\n").getBytes("UTF-8"));
        String[][] emoji = com.nordelor.coolsms.emoji.EmojiTable.getEmojiTable();
        for (int i = 0; i < emoji.length; i++) {
            write(new File(res, "drawable/" + emoji[i][0] + ".png"), png(16, 16, COLORS[i % COLORS.length]));
        }
        // the delete cell's picture
        write(new File(res, "drawable/emoji_nortab_delete_flat.png"), wordPng("DEL"));
        byte[] data = aapt(dir, res);
        themeCache.put("emoji.plugin", data);
        return data;
    }

    public static byte[] aapt(File dir, File res) throws Exception {
        File apk = new File(dir, "out.apk");
        Process p = new ProcessBuilder(System.getProperty("coolsms.aapt", "aapt"), "package", "-f",
                "-M", new File(dir, "AndroidManifest.xml").getPath(), "-S", res.getPath(),
                "-I", System.getProperty("coolsms.framework.res", "/usr/share/android-framework-res/framework-res.apk"),
                "-F", apk.getPath()).redirectErrorStream(true).start();
        byte[] log = readAll(p.getInputStream());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("aapt failed: " + new String(log, "UTF-8"));
        }
        return Files.readAllBytes(apk.toPath());
    }

    // ---- images ----

    /** A solid PNG of the colour RRGGBB. */
    static byte[] png(int w, int h, String color) throws IOException {
        int rgb = Integer.parseInt(color, 16);
        return png(w, h, (x, y) -> rgb);
    }

    /** Glyphs of 3 x 5 dots, a row a number of 3 bits, for the words on pictures. */
    private static final Map<Character, int[]> GLYPHS = new HashMap<Character, int[]>();
    static {
        GLYPHS.put('D', new int[] { 6, 5, 5, 5, 6 });
        GLYPHS.put('E', new int[] { 7, 4, 6, 4, 7 });
        GLYPHS.put('L', new int[] { 4, 4, 4, 4, 7 });
    }

    /** A PNG with the word (letters of GLYPHS) in dark grey on light grey, each dot 2 x 2 pixels. */
    static byte[] wordPng(String word) throws IOException {
        int w = (word.length() * 4 + 3) * 2;
        return png(w, 16, (x, y) -> {
            int col = x / 2 - 2;
            int row = y / 2 - 1;
            if (col >= 0 && col % 4 < 3 && col / 4 < word.length() && row >= 0 && row < 5
                    && (GLYPHS.get(word.charAt(col / 4))[row] >> (2 - col % 4) & 1) != 0) {
                return 0x424242;
            }
            return 0xE0E0E0;
        });
    }

    /** A PNG whose pixel (x, y) has the colour rgbAt gives. */
    private static byte[] png(int w, int h, java.util.function.IntBinaryOperator rgbAt) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        int k = 0;
        for (int y = 0; y < h; y++) {
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                int rgb = rgbAt.applyAsInt(x, y);
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A GIF89a of two frames: a solid square of the colour, then its lighter tint. */
    static byte[] gif(int w, int h, String color) {
        int rgb = Integer.parseInt(color, 16);
        int light = (((rgb >> 16 & 0xff) + 255) / 2) << 16 | (((rgb >> 8 & 0xff) + 255) / 2) << 8 | ((rgb & 0xff) + 255) / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        int16(out, w);
        int16(out, h);
        out.write(0x81); // global colour table of 4 entries
        out.write(0);
        out.write(0);
        for (int c : new int[] { rgb, light, 0xffffff, 0 }) {
            out.write(c >> 16 & 0xff);
            out.write(c >> 8 & 0xff);
            out.write(c & 0xff);
        }
        // loop forever
        out.write(0x21); out.write(0xff); out.write(11);
        for (char ch : "NETSCAPE2.0".toCharArray()) {
            out.write(ch);
        }
        out.write(3); out.write(1); out.write(0); out.write(0); out.write(0);
        for (int frame = 0; frame < 2; frame++) {
            out.write(0x21); out.write(0xf9); out.write(4); out.write(0);
            int16(out, 40); // 0.4 s
            out.write(0); out.write(0);
            out.write(0x2c);
            int16(out, 0);
            int16(out, 0);
            int16(out, w);
            int16(out, h);
            out.write(0);
            out.write(2); // LZW minimum code size
            byte[] data = lzwSolid(w * h, frame);
            for (int i = 0; i < data.length; i += 255) {
                int n = Math.min(255, data.length - i);
                out.write(n);
                out.write(data, i, n);
            }
            out.write(0);
        }
        out.write(0x3b);
        return out.toByteArray();
    }

    /**
     * LZW data for count pixels of one colour index, with 3-bit codes: a clear code before every
     * two pixels keeps the code width from growing.
     */
    private static byte[] lzwSolid(int count, int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                codes.add(4);
            }
            codes.add(index);
        }
        codes.add(5);
        for (int code : codes) {
            acc |= code << bits;
            bits += 3;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    private static void sendFile(HttpExchange ex, String type, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
                int start;
                int end;
                if (m.group(1).length() == 0) {
                    start = Math.max(0, data.length - Integer.parseInt(m.group(2)));
                    end = data.length - 1;
                } else {
                    start = Integer.parseInt(m.group(1));
                    end = m.group(2).length() == 0 ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
                }
                if (start >= data.length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    send(ex, 416, type, new byte[0]);
                    return;
                }
                byte[] part = new byte[end - start + 1];
                System.arraycopy(data, start, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                send(ex, 206, type, part);
                return;
            }
        }
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.length() == 0) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed time keeps the bytes the same from request to request, so ranges fit together.
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static void field(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":\"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
    }

    /** The colour RRGGBB moved parts/(parts + 1) of the way to white. */
    private static String tint(String color, int parts) {
        int rgb = Integer.parseInt(color, 16);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = rgb >> shift & 0xFF;
            out |= (c + (255 - c) * parts / (parts + 1)) << shift;
        }
        return String.format("%06X", out);
    }

    /** Whether white words would be hard to read on the colour RRGGBB. */
    private static boolean light(String color) {
        int rgb = Integer.parseInt(color, 16);
        return (rgb >> 16 & 0xFF) * 299 + (rgb >> 8 & 0xFF) * 587 + (rgb & 0xFF) * 114 > 160000;
    }

    private static String colorFor(String name) {
        return COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length];
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >>> 8 & 0xff);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }
}
