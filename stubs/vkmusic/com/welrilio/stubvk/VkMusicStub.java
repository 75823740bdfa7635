// Stand-in for VK's guest audio service (it cannot be had here), written from the app's callers
// (media/VkGuestMusic.kt, VkGuestSearch.kt, VkWebMusicParser.kt): POST /al_audio.php answers the
// search ("load_section") over its own small catalogue of generated tones and the track lookup
// ("reload_audios") with a stream address that it serves itself, GET /audio/<owner>_<id>.wav, a
// sine tone made on request. Listens on 127.0.0.1 only, over https with the server stand-in's certificate
// (stubs/server Tls); the app reaches it through the setting messenger.vkUrl.
package com.welrilio.stubvk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welrilio.stubserver.Tls;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VkMusicStub {
    static final long OWNER = -7;
    static final int RATE = 8000;

    /** One generated tone of the catalogue. */
    record Tone(long id, String artist, String title, double hertz, int seconds) {
        String key() { return OWNER + "_" + id; }
    }

    static final List<Tone> CATALOGUE = List.of(
        new Tone(1, "Камертон", "Ля первой октавы", 440.0, 5),
        new Tone(2, "Камертон", "До первой октавы", 261.63, 5),
        new Tone(3, "Камертон", "Ми первой октавы", 329.63, 5),
        new Tone(4, "Генератор", "Низкий гул", 110.0, 6),
        new Tone(5, "Генератор", "Высокий свист", 1760.0, 4));

    private final HttpsServer http;
    private final ExecutorService pool;
    public final String url;

    private VkMusicStub(int port) throws IOException {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(Tls.get().context));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-vk"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public static VkMusicStub start(int port) {
        try {
            return new VkMusicStub(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        VkMusicStub stub = start(Integer.getInteger("stub.vk.port", 8788));
        System.out.println("VK music stand-in at " + stub.url + " (run the app with -Dmessenger.vkUrl=" + stub.url + ")");
        System.out.println("certificate " + Tls.get().pem);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            route(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/al_audio.php")) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String act = form.getOrDefault("act", "");
                JSONArray section;
                if (act.equals("load_section") && "search".equals(form.get("type"))) {
                    section = new JSONArray().put(new JSONObject().put("ownerId", 0).put("id", "-1").put("type", "search")
                        .put("isBlocked", false).put("list", search(form.getOrDefault("search_q", ""))));
                } else if (act.equals("reload_audios")) {
                    section = reload(form.getOrDefault("audio_ids", ""));
                } else {
                    send(exchange, 400, "text/plain", "unknown act".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String body = "<!--" + new JSONObject().put("payload", new JSONArray().put(0).put(section));
                send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/audio/") && path.endsWith(".wav")) {
                Tone tone = find(path.substring("/audio/".length(), path.length() - ".wav".length()));
                if (tone == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "audio/wav", wave(tone));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    /** The catalogue's tracks whose artist and title hold every word of the query. */
    private JSONArray search(String query) throws JSONException {
        List<String> words = words(query);
        JSONArray list = new JSONArray();
        if (words.isEmpty()) return list;
        for (Tone tone : CATALOGUE) {
            String text = String.join(" ", words(tone.artist() + " " + tone.title()));
            if (words.stream().allMatch(text::contains)) list.put(track(tone, ""));
        }
        return list;
    }

    /**
     * The asked tracks again, each with the address of its stream: on this host at https's own port, as the app's
     * stream check takes them; the setting messenger.vkUrl takes the app's fetch to this stand-in's port.
     */
    private JSONArray reload(String ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String key : ids.split(",")) {
            Tone tone = find(key.trim());
            if (tone != null) list.put(track(tone, "https://127.0.0.1/audio/" + tone.key() + ".wav"));
        }
        return new JSONArray().put(list);
    }

    /** A track as the app reads it: 0 id, 1 owner, 2 stream, 3 title, 4 artist, 5 seconds, 17 its artists. */
    private static JSONArray track(Tone tone, String stream) throws JSONException {
        JSONArray raw = new JSONArray().put(tone.id()).put(OWNER).put(stream).put(tone.title()).put(tone.artist()).put(tone.seconds());
        for (int index = 6; index < 17; index++) raw.put("");
        return raw.put(new JSONArray().put(new JSONObject().put("id", "1" + Math.abs(tone.artist().hashCode() % 1000)).put("name", tone.artist())));
    }

    private static Tone find(String key) {
        return CATALOGUE.stream().filter(tone -> tone.key().equals(key)).findFirst().orElse(null);
    }

    /** 16-bit mono PCM at 8 kHz: the tone's sine for its length. */
    static byte[] wave(Tone tone) {
        int samples = RATE * tone.seconds();
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) out.putShort((short) (Math.sin(2 * Math.PI * tone.hertz() * i / RATE) * 12000));
        return out.array();
    }

    private static List<String> words(String value) {
        String folded = Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replace('ё', 'е');
        List<String> words = new ArrayList<>(Arrays.asList(folded.split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isBlank);
        return words;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
