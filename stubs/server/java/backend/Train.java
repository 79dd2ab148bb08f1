// Stand-in for the app's backend: /train/* (plans from server-data/dict.json, joining, questions, answers and the figures computed from them).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Train {
    static final class Question {
        int id, userId, bookId;
        String word;
        long askTime;
        boolean answered;
    }

    static final class Answer {
        int userId, bookId;
        String word;
        boolean correct, isNew;
        long time, spent;
    }

    /** An unanswered question keeps its word from other requests this long. */
    private static final long RESERVE_MS = 30L * 60 * 1000;
    private static final long MAX_SPENT_MS = 5L * 60 * 1000;
    private static final long CREATED = System.currentTimeMillis();
    private static final JsonArray BOOKS = Backend.DATA.getAsJsonArray("books");
    private static final List<String> KEYS = new ArrayList<>(Backend.DATA.getAsJsonObject("words").keySet());
    /** userId -> bookId -> join time */
    private static final Map<Integer, Map<Integer, Long>> JOINED = new HashMap<>();
    private static final Map<Integer, Question> QUESTIONS = new HashMap<>();
    private static final List<Answer> ANSWERS = new ArrayList<>();
    private static int nextRecord = 1;

    private Train() {
    }

    static Reply handle(Req r, String name) {
        switch (name) {
            case "getTrainBookList.json": {
                Users.User u = Users.optAuth(r);
                int typeId = r.intParam("typeId", -1);
                List<Object> list = new ArrayList<>();
                for (JsonElement e : BOOKS) {
                    JsonObject b = e.getAsJsonObject();
                    if (typeId == -1 || b.get("typeId").getAsInt() == typeId) list.add(view(b, u));
                }
                return Reply.ok(list);
            }
            case "getBookWordList.json": {
                List<String> words = words(book(r.intParam("bookId", -1)));
                List<Object> list = new ArrayList<>();
                for (String w : page(words, r.intParam("offset", 0), r.intParam("limit", 20))) {
                    list.add(Backend.map("word", w, "explain", Dicts.explain(w)));
                }
                return Reply.ok(list);
            }
            case "joinTrainBook.json": {
                Users.User u = Users.auth(r);
                JsonObject b = book(Backend.toInt(Backend.str(r.json(), "bookId"), -1));
                int id = b.get("id").getAsInt();
                if (price(b) > 0 && !Common.hasBought(u.id, id)) {
                    return Reply.err(402, "请先购买该计划");
                }
                join(u.id, id);
                return Reply.ok(view(b, u), "加入成功");
            }
            case "quitTrainBook.json": {
                Users.User u = Users.auth(r);
                JsonObject b = book(Backend.toInt(Backend.str(r.json(), "bookId"), -1));
                if (joined(u.id).remove(b.get("id").getAsInt()) == null) {
                    return Reply.err(400, "尚未加入该计划");
                }
                return Reply.ok(view(b, u), "已退出");
            }
            case "getNextQuestion.json": return next(r);
            case "submitAnswer.json": return submit(r);
            case "getTodayInfo.json": {
                Users.User u = Users.optAuth(r);
                long today = Backend.today();
                return Reply.ok(dayInfo(today, u == null ? List.of() : answersOn(u.id, today)));
            }
            case "getAllDaysInfo.json": {
                Users.User u = Users.optAuth(r);
                TreeMap<Long, List<Answer>> days = new TreeMap<>();
                for (Answer a : ANSWERS) {
                    if (u != null && a.userId == u.id) days.computeIfAbsent(Backend.midnight(a.time), k -> new ArrayList<>()).add(a);
                }
                return Reply.ok(days.entrySet().stream().map(e -> dayInfo(e.getKey(), e.getValue())).collect(Collectors.toList()));
            }
            case "getLearnedWordList.json": return learned(r);
            case "getJoinedTrainBookList.json": {
                Users.User u = Users.optAuth(r);
                if (u == null) return Reply.ok(List.of());
                List<Integer> ids = new ArrayList<>(joined(u.id).keySet());
                ids.sort(Comparator.comparingLong((Integer id) -> lastLearnt(u.id, id)).reversed());
                return Reply.ok(ids.stream().map(id -> view(book(id), u)).collect(Collectors.toList()));
            }
            default: return Reply.notFound();
        }
    }

    static void join(int userId, int bookId) {
        joined(userId).putIfAbsent(bookId, System.currentTimeMillis());
    }

    private static Map<Integer, Long> joined(int userId) {
        return JOINED.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    static JsonObject book(int id) {
        for (JsonElement e : BOOKS) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new Backend.Fail(404, "计划不存在");
    }

    private static float price(JsonObject b) {
        return b.get("price").getAsFloat() * b.get("priceOff").getAsFloat();
    }

    private static List<String> words(JsonObject b) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("words")) list.add(e.getAsString());
        return list;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return new ArrayList<>(list.subList(from, (int) Math.min(list.size(), (long) from + Math.max(0, limit))));
    }

    private static Map<String, Object> view(JsonObject b, Users.User u) {
        int id = b.get("id").getAsInt();
        int level = b.get("level").getAsInt();
        return Backend.map("id", id, "name", Backend.str(b, "name"), "desc", Backend.str(b, "desc"),
                "cover", Backend.base() + "/images/cover/" + id + ".png", "wordCount", b.getAsJsonArray("words").size(),
                "isJoined", u != null && joined(u.id).containsKey(id) ? 1 : 0,
                "level", (float) level, "levelStr", "★".repeat(level) + "☆".repeat(5 - level),
                "price", b.get("price").getAsFloat(), "priceOff", b.get("priceOff").getAsFloat(),
                "finalPrice", String.format(java.util.Locale.ROOT, "%.2f", price(b)),
                "typeId", b.get("typeId").getAsInt(), "typeName", Backend.str(b, "typeName"), "typeIndex", b.get("typeIndex").getAsInt(),
                "span", b.get("span").getAsInt());
    }

    private static long lastLearnt(int userId, int bookId) {
        long t = joined(userId).getOrDefault(bookId, 0L);
        for (Answer a : ANSWERS) {
            if (a.userId == userId && a.bookId == bookId) t = Math.max(t, a.time);
        }
        return t;
    }

    private static void order(List<String> words, String orderBy) {
        Comparator<String> fr = Comparator.comparingInt(w -> Dicts.source(w).get("fr").getAsInt());
        switch (orderBy == null ? "id" : orderBy.trim()) {
            case "frequency": words.sort(fr); break;
            case "frequency desc": words.sort(fr.reversed()); break;
            case "word": Collections.sort(words); break;
            case "word desc": words.sort(Comparator.reverseOrder()); break;
            case "rand()": Collections.shuffle(words, Backend.RANDOM); break;
            default: break;
        }
    }

    /** The next word of the book not yet answered right: new words first, then missed ones, then reserved ones. */
    private static Reply next(Req r) {
        Users.User u = Users.auth(r);
        JsonObject b = book(r.intParam("bookId", -1));
        int bookId = b.get("id").getAsInt();
        if (!joined(u.id).containsKey(bookId)) {
            return Reply.err(403, "请先加入该计划");
        }
        long now = System.currentTimeMillis();
        Set<String> done = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (Answer a : ANSWERS) {
            if (a.userId != u.id) continue;
            seen.add(a.word);
            if (a.correct && a.bookId == bookId) done.add(a.word);
        }
        Map<String, Question> open = new HashMap<>();
        for (Question q : QUESTIONS.values()) {
            if (q.userId == u.id && q.bookId == bookId && !q.answered && now - q.askTime < RESERVE_MS) open.merge(q.word, q, (x, y) -> x.askTime <= y.askTime ? x : y);
        }
        List<String> words = words(b);
        order(words, r.param("orderBy"));
        words.removeAll(done);
        if (words.isEmpty()) {
            return Reply.ok(null, "该计划的单词已全部学完");
        }
        String word = words.stream().filter(w -> !open.containsKey(w) && !seen.contains(w)).findFirst()
                .orElseGet(() -> words.stream().filter(w -> !open.containsKey(w)).findFirst()
                        .orElseGet(() -> words.stream().min(Comparator.comparingLong(w -> open.get(w).askTime)).get()));
        Question q = open.get(word);
        if (q == null) {
            q = new Question();
            q.id = nextRecord++;
            q.userId = u.id;
            q.bookId = bookId;
            q.word = word;
            q.askTime = now;
            QUESTIONS.put(q.id, q);
        }
        JsonObject src = Dicts.source(word);
        String pron = Dicts.phonetic(src, "英");
        long tries = ANSWERS.stream().filter(a -> a.userId == u.id && a.word.equals(word)).count();
        return Reply.ok(Backend.map("bookId", bookId, "recordId", q.id, "word", word, "explain", Dicts.explain(word),
                "wordPron", pron != null ? pron : Dicts.phonetic(src, "美"), "from", seen.contains(word) ? 1 : 2,
                "dict", Dicts.dict(word), "examples", examples(word, (int) tries)));
    }

    /** The word's example sentences with the form of the word they contain; the rotation shows a new one on each try. */
    private static List<Object> examples(String word, int rotation) {
        JsonObject src = Dicts.source(word);
        List<String> forms = new ArrayList<>(List.of(word));
        if (src.has("cg")) {
            for (JsonElement e : src.getAsJsonArray("cg")) forms.add(Backend.str(e.getAsJsonObject(), "wd"));
        }
        List<Object> list = new ArrayList<>();
        JsonArray eg = src.getAsJsonArray("eg");
        for (int i = 0; eg != null && i < eg.size(); i++) {
            JsonObject o = eg.get(i).getAsJsonObject();
            String t1 = Backend.str(o, "t1");
            for (String f : forms) {
                Matcher m = Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(f) + "(?!\\w)").matcher(t1);
                if (m.find()) {
                    list.add(Backend.map("id", KEYS.indexOf(word) * 100 + i + 1, "word", word, "wordInExample", m.group(),
                            "example", t1, "exampleZh", Backend.str(o, "t2"), "createTime", CREATED));
                    break;
                }
            }
        }
        if (!list.isEmpty()) Collections.rotate(list, -(rotation % list.size()));
        return list;
    }

    private static Reply submit(Req r) {
        Users.User u = Users.auth(r);
        JsonObject o = r.json();
        Question q = QUESTIONS.get(Backend.toInt(Backend.str(o, "recordId"), -1));
        if (q == null || q.userId != u.id) {
            return Reply.err(404, "答题记录不存在");
        }
        String word = Backend.str(o, "word");
        if (word != null && !word.equalsIgnoreCase(q.word)) {
            return Reply.err(400, "单词与记录不符");
        }
        if (!q.answered) {
            q.answered = true;
            long now = System.currentTimeMillis();
            Answer a = new Answer();
            a.userId = u.id;
            a.bookId = q.bookId;
            a.word = q.word;
            a.isNew = ANSWERS.stream().noneMatch(x -> x.userId == u.id && x.word.equals(q.word));
            a.correct = "1".equals(Backend.str(o, "correct")) && !"1".equals(Backend.str(o, "skip"));
            a.time = now;
            a.spent = Math.min(now - q.askTime, MAX_SPENT_MS);
            ANSWERS.add(a);
        }
        return Reply.ok("ok", "提交成功");
    }

    private static List<Answer> answersOn(int userId, long day) {
        return ANSWERS.stream().filter(a -> a.userId == userId && Backend.midnight(a.time) == day).collect(Collectors.toList());
    }

    private static Map<String, Object> dayInfo(long day, List<Answer> answers) {
        int fresh = 0, correct = 0;
        long spent = 0;
        for (Answer a : answers) {
            if (a.isNew) fresh++;
            if (a.correct) correct++;
            spent += a.spent;
        }
        return Backend.map("createDate", day, "learnedNewWord", fresh, "learnedOldWord", answers.size() - fresh,
                "learnedTimeLong", spent, "correctWord", correct);
    }

    /** Learned words with weight 0..10: 5 at first, -2 for a right answer, +2 for a wrong or skipped one. */
    private static Reply learned(Req r) {
        Users.User u = Users.optAuth(r);
        Map<String, long[]> words = new LinkedHashMap<>(); // word -> {weight, updateTime}
        int bookId = r.intParam("bookId", -1); // given, only the words answered in that book
        for (Answer a : ANSWERS) {
            if (u == null || a.userId != u.id || (bookId > 0 && a.bookId != bookId)) continue;
            long[] w = words.computeIfAbsent(a.word, k -> new long[]{5, 0});
            w[0] = a.correct ? Math.max(0, w[0] - 2) : Math.min(10, w[0] + 2);
            w[1] = a.time;
        }
        List<String> list = new ArrayList<>(words.keySet());
        Comparator<String> byWord = Comparator.naturalOrder();
        Comparator<String> byTime = Comparator.comparingLong(w -> words.get(w)[1]);
        Comparator<String> byWeight = Comparator.comparingLong(w -> words.get(w)[0]);
        String order = r.param("order") == null ? "" : r.param("order").trim();
        switch (order) {
            case "word": list.sort(byWord); break;
            case "word desc": list.sort(byWord.reversed()); break;
            case "updateTime": list.sort(byTime.thenComparing(byWord)); break;
            case "weight": list.sort(byWeight.thenComparing(byWord)); break;
            case "weight desc": list.sort(byWeight.reversed().thenComparing(byWord)); break;
            default: list.sort(byTime.reversed().thenComparing(byWord)); break;
        }
        return Reply.ok(page(list, r.intParam("offset", 0), r.intParam("limit", 50)).stream()
                .map(w -> Backend.map("word", w, "weight", words.get(w)[0], "updateTime", words.get(w)[1]))
                .collect(Collectors.toList()));
    }
}
