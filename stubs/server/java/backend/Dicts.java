// Stand-in for the app's backend: /dict/* (entries from server-data/dict.json, sentence audio, each user's word book and search history).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Dicts {
    static final class Entry {
        int id, userId, searchTimes;
        String word;
        long createTime, updateTime;
    }

    private static final JsonObject WORDS = Backend.DATA.getAsJsonObject("words");
    private static final List<Entry> COLLECTION = new ArrayList<>();
    private static final List<Entry> HISTORY = new ArrayList<>();
    private static int nextId = 1;

    private Dicts() {
    }

    static Reply handle(Req r, String name) {
        switch (name) {
            case "getBDict.json": {
                String word = word(r.param("word") == null ? null : r.param("word").replace('+', ' '));
                JsonObject d = dict(word);
                if (d != null) {
                    return Reply.ok(d);
                }
                return Reply.ok(Backend.map("su", 404, "wd", word, "tip", "没有找到“" + word + "”的释义，请检查拼写"), "Not found");
            }
            case "getPage.json": {
                String word = word(r.param("word"));
                JsonObject d = dict(word);
                return d == null ? Reply.ok(Backend.map("word", word), "Not found")
                        : Reply.ok(Backend.map("word", word, "entities", List.of(entity(d))));
            }
            case "getSentenceAudio.json": {
                String s = word(r.param("sentence"));
                return Reply.ok(audioUrl("s-" + Backend.md5(s).substring(0, 16)));
            }
            case "userCollection.json": return userList(r, COLLECTION, false);
            case "userSearchHistory.json": return userList(r, HISTORY, true);
            default: return Reply.notFound();
        }
    }

    private static String word(String w) {
        if (Backend.empty(w)) {
            throw new Backend.Fail(400, "缺少参数");
        }
        return w.trim();
    }

    /** The data key of a word: exact, else lower case; null when the data lacks it. */
    static String key(String word) {
        if (word == null) return null;
        if (WORDS.has(word)) return word;
        return WORDS.has(word.toLowerCase()) ? word.toLowerCase() : null;
    }

    static JsonObject source(String key) {
        return WORDS.getAsJsonObject(key);
    }

    static String audioUrl(String name) {
        return Backend.base() + "/audio/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + ".wav";
    }

    static String phonetic(JsonObject src, String la) {
        JsonObject po = src.getAsJsonObject("po");
        return po != null && po.has(la) ? "/" + po.get(la).getAsString() + "/" : null;
    }

    /** The Dict of a known word (su 200, audio on this server, numbered senses), or null. */
    static JsonObject dict(String word) {
        String k = key(word);
        if (k == null) return null;
        JsonObject src = source(k);
        JsonObject d = new JsonObject();
        d.addProperty("su", 200);
        d.addProperty("wd", k);
        JsonArray po = new JsonArray();
        for (Map.Entry<String, JsonElement> e : src.getAsJsonObject("po").entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("la", e.getKey());
            p.addProperty("po", phonetic(src, e.getKey()));
            p.addProperty("au", audioUrl(k + ("英".equals(e.getKey()) ? "-uk" : "-us")));
            po.add(p);
        }
        d.add("po", po);
        for (String f : new String[]{"cg", "st", "rw"}) {
            if (src.has(f)) d.add(f, src.get(f).deepCopy());
        }
        if (src.has("tr")) {
            JsonObject tr = src.getAsJsonObject("tr").deepCopy();
            for (Map.Entry<String, JsonElement> e : tr.entrySet()) {
                for (JsonElement sense : e.getValue().getAsJsonArray()) {
                    number(sense.getAsJsonObject().getAsJsonArray("trs"));
                }
            }
            d.add("tr", tr);
        }
        if (src.has("eg")) {
            JsonArray eg = src.getAsJsonArray("eg").deepCopy();
            number(eg);
            d.add("eg", eg);
        }
        return d;
    }

    private static void number(JsonArray a) {
        for (int i = 0; i < a.size(); i++) {
            a.get(i).getAsJsonObject().addProperty("ix", (i + 1) + ".");
        }
    }

    /** Short explanation: "n. 苹果；苹果树 v. ..." from the short translations. */
    static String explain(String key) {
        List<String> parts = new ArrayList<>();
        for (JsonElement e : source(key).getAsJsonArray("st")) {
            parts.add(Backend.str(e.getAsJsonObject(), "ps") + " " + Backend.str(e.getAsJsonObject(), "tr"));
        }
        return String.join(" ", parts);
    }

    /** The page-dictionary entity built from the same entry. */
    private static Map<String, Object> entity(JsonObject d) {
        List<Object> prons = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("po")) {
            JsonObject p = e.getAsJsonObject();
            prons.add(Backend.map("type", "IPA", "note", "英".equals(Backend.str(p, "la")) ? "UK" : "US", "text", Backend.str(p, "po")));
        }
        Set<String> pos = new LinkedHashSet<>();
        for (JsonElement e : d.getAsJsonArray("st")) pos.add(Backend.str(e.getAsJsonObject(), "ps"));
        List<Object> forms = new ArrayList<>();
        if (d.has("cg")) {
            for (JsonElement e : d.getAsJsonArray("cg")) {
                forms.add(Backend.map("showText", Backend.str(e.getAsJsonObject(), "t") + " " + Backend.str(e.getAsJsonObject(), "wd")));
            }
        }
        List<String> examples = new ArrayList<>();
        if (d.has("eg")) {
            for (JsonElement e : d.getAsJsonArray("eg")) examples.add(Backend.str(e.getAsJsonObject(), "t1"));
        }
        List<Object> senses = new ArrayList<>();
        JsonObject tr = d.getAsJsonObject("tr");
        if (tr != null && tr.has("homo")) {
            for (JsonElement s : tr.getAsJsonArray("homo")) {
                for (JsonElement t : s.getAsJsonObject().getAsJsonArray("trs")) {
                    JsonObject o = t.getAsJsonObject();
                    senses.add(Backend.map("gloss", Backend.str(o, "t1"),
                            "translations", List.of(Backend.map("translation", Backend.str(o, "t2"))),
                            "examples", senses.isEmpty() ? examples : List.of()));
                }
            }
        }
        return Backend.map("pronunciations", prons, "partsOfSpeech", new ArrayList<>(pos), "wordForms", forms, "senses", senses);
    }

    private static Reply userList(Req r, List<Entry> list, boolean history) {
        Users.User u = Users.auth(r);
        JsonObject o = r.json();
        long now = System.currentTimeMillis();
        switch (r.method) {
            case "GET":
                return Reply.ok(list.stream().filter(e -> e.userId == u.id).map(e -> history
                        ? Backend.map("id", e.id, "userId", e.userId, "word", e.word, "searchTimes", e.searchTimes, "createTime", e.createTime, "updateTime", e.updateTime)
                        : Backend.map("id", e.id, "userId", e.userId, "word", e.word, "createTime", e.createTime))
                        .collect(Collectors.toList()));
            case "PUT":
            case "POST": {
                if (!history && r.method.equals("POST")) {
                    return Reply.err(405, "单词本条目不能修改");
                }
                String word = Backend.str(o, "word");
                if (Backend.empty(word)) {
                    return Reply.err(400, "缺少单词");
                }
                Entry e = list.stream().filter(x -> x.userId == u.id && x.word.equals(word)).findFirst().orElse(null);
                if (e == null) {
                    e = new Entry();
                    e.id = nextId++;
                    e.userId = u.id;
                    e.word = word;
                    e.createTime = now;
                    list.add(e);
                }
                if (history) {
                    e.searchTimes = Backend.toInt(Backend.str(o, "searchTimes"), e.searchTimes + 1);
                    e.updateTime = now;
                }
                return Reply.ok(e.id);
            }
            case "DELETE": {
                int id = Backend.toInt(Backend.str(o, "id"), -1);
                list.removeIf(e -> e.userId == u.id && e.id == id);
                return Reply.ok(null);
            }
            default:
                return Reply.err(405, "不支持的请求");
        }
    }
}
