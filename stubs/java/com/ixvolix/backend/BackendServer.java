/*
 * Stand-in for the app's backend servers, which can't be had here:
 *   api.kitchenhelper.example   - login2.php (profile by email), saveProfile.php (store a profile)
 *   api.cooking-service.example - favorites.php (featured recipes of a meal service),
 *                                 search/recipes/template/<query> (recipe search)
 *   api.cookbook.example        - get.php?id= (one recipe with its steps), recipe.php (action=add)
 *   api.recipe-scanner.example  - microdata.php (fetch a page, read its schema.org Recipe),
 *                                 scrapers/copymethat.php (the same from posted html)
 * All on one loopback port; the app's DownloadFileTask / PostDataTask send their calls here when
 * the system property ixvolix.backend holds this server's URL. Recipes come from a small seed
 * file (a JSON array, see stubs/backend/recipes.json); profiles and added recipes live in memory.
 *
 * Run: java -cp <classes>:<android-all jar> com.ixvolix.backend.BackendServer [port] [seed path]
 * Tests: BackendServer.start(0, seedPath) ... getPort() ... stop().
 */
package com.ixvolix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackendServer {

    private static final String TAG = "BackendServer";
    private static final Logger LOG = Logger.getLogger(TAG);
    private static final String SEARCH_PATH = "/search/recipes/template/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Integer, JSONObject> recipes = new TreeMap<>();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private int nextRecipeId = 1;
    private int nextProfileId = 1;

    private record Reply(int status, String body) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seedPath = args.length > 1 ? args[1] : "stubs/backend/recipes.json";
        BackendServer backend = start(port, seedPath);
        System.out.println("Backend stand-in listening; run the app with -Dixvolix.backend=http://127.0.0.1:"
                + backend.getPort());
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the recipes of the seed file. */
    public static BackendServer start(int port, String seedPath) throws IOException {
        return new BackendServer(port, seedPath);
    }

    private BackendServer(int port, String seedPath) throws IOException {
        try {
            loadSeed(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedPath + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        LOG.info("Serving " + recipes.size() + " recipes on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        LOG.info("Stopped");
    }

    /** Seed: array of {id, title, [meal_service_id], url, image, ingredients: [..], sections: [{caption, steps: [..]}]}. */
    private synchronized void loadSeed(String text) throws JSONException {
        JSONArray seed = new JSONArray(text);
        int stepId = 1;
        int sectionId = 1;
        for (int i = 0; i < seed.length(); i++) {
            JSONObject in = seed.getJSONObject(i);
            JSONObject recipe = new JSONObject();
            int id = in.getInt("id");
            recipe.put("id", id);
            recipe.put("title", in.getString("title"));
            if (!in.isNull("meal_service_id")) {
                recipe.put("meal_service_id", in.getInt("meal_service_id"));
            }
            recipe.put("url", in.optString("url", null));
            recipe.put("image", in.optString("image", null));
            recipe.put("ingredients", join(in.getJSONArray("ingredients"), "\n"));

            JSONArray steps = new JSONArray();
            List<String> instructions = new ArrayList<>();
            JSONArray sections = in.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                JSONObject sectionIn = sections.getJSONObject(s);
                JSONObject section = new JSONObject();
                section.put("id", sectionId++);
                section.put("caption", sectionIn.getString("caption"));
                section.put("section_number", s + 1);
                JSONArray texts = sectionIn.getJSONArray("steps");
                for (int k = 0; k < texts.length(); k++) {
                    JSONObject step = new JSONObject();
                    step.put("id", stepId++);
                    step.put("step", texts.getString(k));
                    step.put("section", section);
                    steps.put(step);
                    instructions.add(texts.getString(k));
                }
            }
            recipe.put("instructions", String.join(" ", instructions));
            recipe.put("steps", steps);
            recipes.put(id, recipe);
            nextRecipeId = Math.max(nextRecipeId, id + 1);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(method, path, exchange.getRequestURI().getRawQuery(), body);
        } catch (Exception e) {
            LOG.log(Level.WARNING, method + " " + path + " failed", e);
            reply = new Reply(500, "");
        }
        LOG.info(method + " " + path + " -> " + reply.status());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Reply route(String method, String path, String query, String body) throws JSONException {
        if (method.equals("GET") && path.startsWith(SEARCH_PATH)) {
            return new Reply(200, search(decode(path.substring(SEARCH_PATH.length()))));
        }
        switch (method + " " + path) {
            case "POST /login2.php":
                return new Reply(200, findProfile(form(body).get("email")));
            case "POST /saveProfile.php":
                return saveProfile(body);
            case "POST /favorites.php":
                return new Reply(200, favorites(form(body).get("meal_service_id")));
            case "GET /get.php":
                JSONObject recipe = findRecipe(form(query).get("id"));
                return recipe == null ? new Reply(404, "") : new Reply(200, recipe.toString());
            case "POST /recipe.php":
                return addRecipe(form(body));
            case "POST /microdata.php": {
                String url = form(body).get("url");
                String html;
                try {
                    html = fetch(url);
                } catch (Exception e) {
                    LOG.warning("Could not fetch " + url + ": " + e);
                    return new Reply(200, "{}");
                }
                return new Reply(200, scan(html, url).toString());
            }
            case "POST /scrapers/copymethat.php": {
                Map<String, String> params = form(body);
                return new Reply(200, scan(unquote(params.getOrDefault("html", "")), params.get("url")).toString());
            }
            default:
                return new Reply(404, "");
        }
    }

    // ---- profiles ----------------------------------------------------------------------------

    private synchronized String findProfile(String email) {
        JSONObject profile = email == null ? null : profiles.get(email.trim().toLowerCase(Locale.ROOT));
        return profile == null ? "" : profile.toString();
    }

    private synchronized Reply saveProfile(String body) {
        try {
            JSONObject profile = new JSONObject(body);
            String email = profile.optString("email", "").trim().toLowerCase(Locale.ROOT);
            if (email.isEmpty()) {
                return new Reply(400, "");
            }
            if (profile.isNull("id")) {
                JSONObject old = profiles.get(email);
                profile.put("id", old != null ? old.getInt("id") : nextProfileId++);
            } else {
                nextProfileId = Math.max(nextProfileId, profile.getInt("id") + 1);
            }
            profiles.put(email, profile);
            return new Reply(200, profile.toString());
        } catch (JSONException e) {
            return new Reply(400, "");
        }
    }

    // ---- recipes -----------------------------------------------------------------------------

    private synchronized String favorites(String mealServiceId) throws JSONException {
        JSONArray favorites = new JSONArray();
        for (JSONObject recipe : recipes.values()) {
            if (!recipe.isNull("meal_service_id")
                    && String.valueOf(recipe.getInt("meal_service_id")).equals(trim(mealServiceId))) {
                JSONObject favorite = new JSONObject();
                favorite.put("id", recipe.getInt("id"));
                favorite.put("recipe_id", recipe.getInt("id"));
                favorite.put("title", recipe.optString("title", null));
                favorite.put("url", recipe.optString("url", null));
                favorites.put(favorite);
            }
        }
        return favorites.toString();
    }

    private synchronized String search(String query) {
        JSONArray found = new JSONArray();
        if (query.isBlank()) {
            return found.toString();
        }
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (JSONObject recipe : recipes.values()) {
            String text = (recipe.optString("title") + "\n" + recipe.optString("ingredients")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.put(recipe);
            }
        }
        return found.toString();
    }

    private synchronized JSONObject findRecipe(String id) {
        try {
            return recipes.get(Integer.parseInt(trim(id)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private synchronized Reply addRecipe(Map<String, String> params) throws JSONException {
        if (!"add".equals(params.get("action"))) {
            return new Reply(400, "");
        }
        JSONObject recipe = new JSONObject();
        int id = nextRecipeId++;
        recipe.put("id", id);
        recipe.put("title", params.get("title"));
        String ingredients = params.get("ingredients");
        recipe.put("ingredients", ingredients == null ? null : ingredients.replace("\r\n", "\n"));
        recipe.put("instructions", params.get("steps"));
        recipe.put("url", params.get("url"));
        recipe.put("image", params.get("image"));
        recipe.put("steps", new JSONArray());
        recipes.put(id, recipe);
        return new Reply(200, recipe.toString());
    }

    // ---- recipe scanner ----------------------------------------------------------------------

    private static String fetch(String url) throws IOException {
        URI uri = URI.create(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("not a web address");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Ixvolix recipe scanner)");
        try (InputStream in = connection.getInputStream()) {
            Charset charset = StandardCharsets.UTF_8;
            Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(String.valueOf(connection.getContentType()));
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = Charset.forName(m.group(1));
            }
            return new String(in.readAllBytes(), charset);
        } finally {
            connection.disconnect();
        }
    }

    /** The schema.org Recipe of the page, from JSON-LD first, then microdata; {} when it has none. */
    static JSONObject scan(String html, String url) throws JSONException {
        Node root = Node.parse(html);
        JSONObject result = new JSONObject();
        JSONObject ld = null;
        for (Node script : root.all()) {
            if (script.tag.equals("script")
                    && "application/ld+json".equalsIgnoreCase(trim(script.attrs.get("type")))) {
                try {
                    ld = findLdRecipe(new JSONTokener(script.text(false)).nextValue());
                } catch (JSONException e) {
                    LOG.fine("Bad JSON-LD block: " + e.getMessage());
                }
                if (ld != null) {
                    break;
                }
            }
        }
        if (ld != null) {
            putText(result, "title", ldText(ld.opt("name")));
            putText(result, "ingredients", ldList(ld.has("recipeIngredient") ? ld.opt("recipeIngredient") : ld.opt("ingredients"), "\n"));
            putText(result, "instructions", ldInstructions(ld.opt("recipeInstructions")));
            putText(result, "image", ldImage(ld.opt("image")));
        } else {
            Node scope = null;
            for (Node node : root.all()) {
                if (node.attrs.containsKey("itemscope") && isRecipeType(trim(node.attrs.get("itemtype")))) {
                    scope = node;
                    break;
                }
            }
            if (scope == null) {
                return result;
            }
            Map<String, List<Node>> props = scope.itemProps();
            putText(result, "title", propValue(props.get("name"), ""));
            putText(result, "ingredients", propValue(props.getOrDefault("recipeIngredient", props.get("ingredients")), "\n"));
            putText(result, "instructions", propValue(props.get("recipeInstructions"), " "));
            List<Node> images = props.get("image");
            putText(result, "image", images == null ? null : images.get(0).propValue());
        }
        if (result.has("title") && url != null) {
            result.put("url", url);
        }
        return result;
    }

    private static JSONObject findLdRecipe(Object value) {
        if (value instanceof JSONObject object) {
            Object type = object.opt("@type");
            if (type instanceof JSONArray types) {
                for (int i = 0; i < types.length(); i++) {
                    if (isRecipeType(types.optString(i))) {
                        return object;
                    }
                }
            } else if (type instanceof String name && isRecipeType(name)) {
                return object;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = findLdRecipe(object.opt(keys.next()));
                if (found != null) {
                    return found;
                }
            }
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = findLdRecipe(array.opt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean isRecipeType(String type) {
        if (type == null) {
            return false;
        }
        for (String t : type.split("\\s+")) {
            if (t.equals("Recipe") || t.endsWith("/Recipe") || t.endsWith(":Recipe")) {
                return true;
            }
        }
        return false;
    }

    private static String ldText(Object value) {
        return value instanceof String text ? Node.decodeEntities(text).trim() : null;
    }

    private static String ldList(Object value, String separator) {
        if (value instanceof JSONArray array) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String item = ldText(array.opt(i));
                if (item != null && !item.isEmpty()) {
                    items.add(item);
                }
            }
            return String.join(separator, items);
        }
        return ldText(value);
    }

    /** A string, or HowToStep objects' text (HowToSection: its itemListElement), joined with " ". */
    private static String ldInstructions(Object value) {
        if (value instanceof JSONArray array) {
            List<String> steps = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String step = ldInstructions(array.opt(i));
                if (step != null && !step.isEmpty()) {
                    steps.add(sentence(step));
                }
            }
            return String.join(" ", steps);
        }
        if (value instanceof JSONObject object) {
            if (object.has("itemListElement")) {
                return ldInstructions(object.opt("itemListElement"));
            }
            return ldText(object.has("text") ? object.opt("text") : object.opt("name"));
        }
        return ldText(value);
    }

    private static String ldImage(Object value) {
        if (value instanceof JSONArray array) {
            return array.length() == 0 ? null : ldImage(array.opt(0));
        }
        if (value instanceof JSONObject object) {
            return ldText(object.has("url") ? object.opt("url") : object.opt("contentUrl"));
        }
        return ldText(value);
    }

    private static String propValue(List<Node> nodes, String separator) {
        if (nodes == null) {
            return null;
        }
        if (separator.isEmpty()) {
            return nodes.get(0).propValue();
        }
        List<String> values = new ArrayList<>();
        for (Node node : nodes) {
            String value = node.propValue();
            if (!value.isEmpty()) {
                values.add(separator.equals(" ") && nodes.size() > 1 ? sentence(value) : value);
            }
        }
        return String.join(separator, values);
    }

    /** Ends a step with a period so the app, which splits instructions on ".", keeps steps apart. */
    private static String sentence(String step) {
        return step.matches("(?s).*[.!?]$") ? step : step + ".";
    }

    private static void putText(JSONObject result, String key, String value) throws JSONException {
        if (value != null && !value.trim().isEmpty()) {
            result.put(key, value.trim());
        }
    }

    /**
     * copymethat html comes from WebView.evaluateJavascript as a JSON string, whose unicode escapes and escaped
     * quotes the app has already turned back (InternetSearchActivity.removeUTFCharacters): drop the outer quotes
     * and undo the other escapes.
     */
    private static String unquote(String html) {
        if (html.length() < 2 || !html.startsWith("\"") || !html.endsWith("\"")) {
            return html;
        }
        Matcher m = Pattern.compile("\\\\(.)").matcher(html.substring(1, html.length() - 1));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String c = m.group(1);
            String r = switch (c) {
                case "n" -> "\n";
                case "t" -> "\t";
                case "r" -> "\r";
                default -> c;
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Map<String, String> form(String data) {
        Map<String, String> params = new LinkedHashMap<>();
        if (data == null || data.isEmpty()) {
            return params;
        }
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String join(JSONArray array, String separator) throws JSONException {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getString(i));
        }
        return String.join(separator, items);
    }

    /** A tolerant HTML tree: just enough for script blocks and microdata (itemscope / itemprop). */
    private static final class Node {
        private static final Pattern TAG = Pattern.compile(
                "<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9:-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>",
                Pattern.DOTALL);
        private static final Pattern ATTR = Pattern.compile(
                "([^\\s=/>\"']+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
        private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");
        private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img",
                "input", "link", "meta", "param", "source", "track", "wbr");

        final String tag;
        final Map<String, String> attrs = new HashMap<>();
        final List<Object> children = new ArrayList<>();
        final Node parent;

        Node(String tag, Node parent) {
            this.tag = tag;
            this.parent = parent;
        }

        static Node parse(String html) {
            Node root = new Node("#root", null);
            Node current = root;
            Matcher m = TAG.matcher(html);
            int pos = 0;
            while (m.find(pos)) {
                if (m.start() > pos) {
                    current.children.add(decodeEntities(html.substring(pos, m.start())));
                }
                pos = m.end();
                if (m.group(2) == null) {
                    continue;
                }
                String name = m.group(2).toLowerCase(Locale.ROOT);
                if (!m.group(1).isEmpty()) {
                    for (Node open = current; open != root; open = open.parent) {
                        if (open.tag.equals(name)) {
                            current = open.parent;
                            break;
                        }
                    }
                    continue;
                }
                Node node = new Node(name, current);
                Matcher a = ATTR.matcher(m.group(3));
                while (a.find()) {
                    String value = a.group(2) == null ? "" : a.group(2).replaceAll("^[\"']|[\"']$", "");
                    node.attrs.putIfAbsent(a.group(1).toLowerCase(Locale.ROOT), decodeEntities(value));
                }
                current.children.add(node);
                if (name.equals("script") || name.equals("style")) {
                    Matcher end = Pattern.compile("</" + name + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(html);
                    int stop = end.find(pos) ? end.start() : html.length();
                    node.children.add(html.substring(pos, stop));
                    pos = stop < html.length() ? end.end() : stop;
                } else if (!VOID.contains(name) && !m.group(3).trim().endsWith("/")) {
                    current = node;
                }
            }
            if (pos < html.length()) {
                current.children.add(decodeEntities(html.substring(pos)));
            }
            return root;
        }

        List<Node> all() {
            List<Node> nodes = new ArrayList<>();
            for (Object child : children) {
                if (child instanceof Node node) {
                    nodes.add(node);
                    nodes.addAll(node.all());
                }
            }
            return nodes;
        }

        /** Text content; with collapse, whitespace runs become one space and script/style are skipped. */
        String text(boolean collapse) {
            StringBuilder sb = new StringBuilder();
            for (Object child : children) {
                if (child instanceof String text) {
                    sb.append(text);
                } else if (!collapse || !Set.of("script", "style").contains(((Node) child).tag)) {
                    sb.append(' ').append(((Node) child).text(collapse)).append(' ');
                }
            }
            return collapse ? sb.toString().replaceAll("\\s+", " ").trim() : sb.toString();
        }

        /** The itemprop elements of this item, not looking inside nested items. */
        Map<String, List<Node>> itemProps() {
            Map<String, List<Node>> props = new LinkedHashMap<>();
            collectProps(this, props);
            return props;
        }

        private static void collectProps(Node scope, Map<String, List<Node>> props) {
            for (Object child : scope.children) {
                if (child instanceof Node node) {
                    String itemprop = node.attrs.get("itemprop");
                    if (itemprop != null) {
                        for (String name : itemprop.trim().split("\\s+")) {
                            props.computeIfAbsent(name, k -> new ArrayList<>()).add(node);
                        }
                    }
                    if (!node.attrs.containsKey("itemscope")) {
                        collectProps(node, props);
                    }
                }
            }
        }

        /** Microdata value: a nested item's text/url, content=, src=, href=, or the text. */
        String propValue() {
            if (attrs.containsKey("itemscope")) {
                Map<String, List<Node>> props = itemProps();
                for (String key : List.of("text", "url", "contentUrl", "name")) {
                    if (props.containsKey(key)) {
                        return props.get(key).get(0).propValue();
                    }
                }
            }
            if (attrs.containsKey("content")) {
                return attrs.get("content").trim();
            }
            switch (tag) {
                case "img", "audio", "video", "source", "embed", "iframe":
                    return attrs.getOrDefault("src", "").trim();
                case "a", "link", "area":
                    return attrs.getOrDefault("href", "").trim();
                default:
                    return text(true);
            }
        }

        static String decodeEntities(String s) {
            if (s.indexOf('&') < 0) {
                return s;
            }
            Matcher m = ENTITY.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String e = m.group(1);
                String r;
                switch (e) {
                    case "amp" -> r = "&";
                    case "lt" -> r = "<";
                    case "gt" -> r = ">";
                    case "quot" -> r = "\"";
                    case "apos" -> r = "'";
                    case "nbsp" -> r = " ";
                    default -> {
                        try {
                            int cp = e.startsWith("#x") || e.startsWith("#X")
                                    ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                            r = new String(Character.toChars(cp));
                        } catch (IllegalArgumentException ex) {
                            r = m.group();
                        }
                    }
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }
}
