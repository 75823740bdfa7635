// Stand-in for the daily advice feed that the app's advice card reads (advice.DailyAdvice), another publisher's
// service that can't be had here. It serves one entry per day, picked by the date from a short list of its own
// lines, as JSON: GET /advice/today and GET /advice/<yyyy-mm-dd>. Plain Java, on 127.0.0.1 only.
package com.welrilio.stubadvice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdviceFeed {
    /** The zone whose calendar day picks the entry. */
    public static final ZoneId ZONE = ZoneId.of("UTC");
    static final String SOURCE = "Стенд советов";
    static final String[] LINES = {
        "Ответь сегодня тому, кому давно собирался написать.",
        "Короткое сообщение лучше несказанного длинного.",
        "Перечитай своё сообщение перед отправкой.",
        "Спроси, как прошёл день, и дослушай ответ.",
        "Не спорь в переписке о том, что проще обсудить голосом.",
        "Поблагодари кого-нибудь за мелочь.",
        "Выключи уведомления на час и побудь с собой.",
    };

    public final String url;
    private final HttpServer http;

    private AdviceFeed(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/advice/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the feed on [port] (0: any free port); the app reads url + "/advice/today". */
    public static AdviceFeed start(int port) throws IOException { return new AdviceFeed(port); }

    public void stop() { http.stop(0); }

    /** The line served for [day]. */
    public static String text(LocalDate day) { return LINES[(int) Math.floorMod(day.toEpochDay(), (long) LINES.length)]; }

    JSONObject entry(LocalDate day) throws JSONException {
        return new JSONObject().put("day", day.toString()).put("zone", ZONE.getId()).put("text", text(day))
            .put("source", SOURCE).put("sourceUrl", url + "/advice/" + day);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/advice/".length());
        int status = 200;
        String body;
        if (!exchange.getRequestMethod().equals("GET")) { status = 405; body = "{\"error\":\"method_not_allowed\"}"; }
        else try {
            body = entry(name.equals("today") ? LocalDate.now(ZONE) : LocalDate.parse(name)).toString();
        } catch (DateTimeException | JSONException error) {
            status = 404;
            body = "{\"error\":\"not_found\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    public static void main(String[] args) throws Exception {
        AdviceFeed feed = start(Integer.getInteger("stub.advice.port", 8788));
        System.out.println(feed.url + "/advice/today");
        Thread.currentThread().join();
    }
}
