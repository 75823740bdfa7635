// Stand-in for the app's messaging server: text style (/v2/me/text-style) and music discovery
// (/v2/me/music-discovery). The real server forwards these to a third-party AI service, which cannot
// be had here. This stand-in answers by plain fixed rules:
// - text style rewrites the text mechanically per style (see rewrite below); "custom" cannot follow
//   its instruction and gets the plain sentence rule;
// - music discovery has no catalogue: it learns which tracks listeners keep together (the seeds of each
//   personal request are one listener's collection) and suggests those kept with the seeds.
// It still names the provider the app expects, since the app accepts no other answer.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Assist {
    private static final String PROVIDER = "yandex_ai_studio";
    private static final List<String> STYLES = List.of("concise", "friendly", "formal", "humorous", "poetic", "epic",
        "rock", "biblical", "nervous", "scientific", "custom");

    private Assist() {}

    /** What music discovery has learned: each track heard of, and how often others were kept with it. */
    static final class Listening {
        final Map<String, JSONObject> tracks = new HashMap<>();
        final Map<String, Map<String, Integer>> together = new HashMap<>();
    }

    static JSONObject textStyles() throws Exception {
        return o("available", true, "provider", PROVIDER, "maxInputChars", 6000, "maxOutputChars", 12000,
            "styles", StubServer.array(STYLES));
    }

    static JSONObject rewrite(JSONObject body) throws Exception {
        String text = body.getString("text"), style = body.getString("style");
        if (text.isBlank() || text.length() > 6000 || !STYLES.contains(style)) throw fail(400, "invalid_request");
        if (style.equals("custom") && (StubServer.str(body, "customInstruction") == null || body.getString("customInstruction").isBlank())) throw fail(400, "invalid_request");
        return o("provider", PROVIDER, "style", style, "text", rewrite(text, style));
    }

    /**
     * Per sentence (split after . ! ? …, spacing tidied): concise keeps the first only; rock shouts
     * in capitals; nervous trails off with "..."; friendly ends with "!"; poetic and biblical put each
     * on its own line (biblical numbers them); the other styles, custom too, start each with a capital
     * and end it with ".".
     */
    static String rewrite(String text, String style) {
        String[] parts = text.trim().replaceAll("\\s+", " ").split("(?<=[.!?…])\\s+");
        if (style.equals("concise")) return parts[0];
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i], capital = p.substring(0, 1).toUpperCase(Locale.ROOT) + p.substring(1), bare = capital.replaceAll("[.!?…]*$", "");
            p = switch (style) {
                case "rock" -> p.toUpperCase(Locale.ROOT);
                case "nervous" -> p.replaceAll("[.!?…]*$", "") + "...";
                case "friendly" -> bare + "!";
                case "poetic" -> p;
                case "biblical" -> (i + 1) + " " + capital;
                default -> bare + ".";
            };
            out.append(i == 0 ? "" : style.matches("poetic|biblical") ? "\n" : " ").append(p);
        }
        return out.toString();
    }

    /**
     * A personal request's seeds are learned as kept together. Suggests the tracks most often kept with the seeds
     * (ties: first learned first), less the seeds and the excluded ones, at most 24.
     */
    static JSONObject music(JSONObject body, Listening listening) throws Exception {
        String mode = body.getString("mode");
        JSONArray seeds = body.getJSONArray("seeds"), exclude = body.optJSONArray("exclude");
        int max = mode.equals("personal") ? 6 : mode.equals("track") ? 1 : 0;
        if (seeds.length() < 1 || seeds.length() > max || exclude != null && exclude.length() > 48) throw fail(400, "invalid_request");
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            asked.add(key(seed));
            listening.tracks.putIfAbsent(key(seed), o("artist", seed.getString("artist"), "title", seed.getString("title")));
        }
        if (mode.equals("personal")) for (String a : asked) for (String b : asked)
            if (!a.equals(b)) listening.together.computeIfAbsent(a, k -> new LinkedHashMap<>()).merge(b, 1, Integer::sum);
        Map<String, Integer> kept = new LinkedHashMap<>();
        for (String a : asked) listening.together.getOrDefault(a, Map.of()).forEach((b, n) -> kept.merge(b, n, Integer::sum));
        kept.keySet().removeAll(asked);
        for (int i = 0; exclude != null && i < exclude.length(); i++) kept.remove(key(exclude.getJSONObject(i)));
        return o("provider", PROVIDER, "tracks", StubServer.array(kept.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(24).map(e -> listening.tracks.get(e.getKey())).toList()));
    }

    private static String key(JSONObject track) throws Exception {
        return track.getString("artist").trim().toLowerCase(Locale.ROOT) + "\n" + track.getString("title").trim().toLowerCase(Locale.ROOT);
    }
}
