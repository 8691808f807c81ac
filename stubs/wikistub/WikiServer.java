/*
 * Stand-in for the WikiData query service (query.wikidata.org) and the Wikipedia REST page-summary API,
 * for runs and tests on this machine. Answers are computed from the rows of stubs/wikistub/places.tsv.
 */
package wikistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers are made from the rows loaded once by start: a /sparql query is read with regular
 * expressions rather than run, summaries are looked up by language and title, and thumbnails are
 * flat squares coloured per Qid. The delaySeconds pause and the queries log have no counterpart in
 * the real services.
 */
public class WikiServer {
    private static final Pattern CENTER = Pattern.compile("Point\\(\\s*(\\S+)\\s+([^\\s)]+)\\s*\\)");
    private static final Pattern RADIUS = Pattern.compile("wikibase:radius\\s+\"([^\"]+)\"");
    private static final Pattern LANGUAGE = Pattern.compile("wikibase:language\\s+\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\(wdt:P31/wdt:P279\\*\\)\\s*wd:(Q\\d+)");
    private static final Pattern LIMIT = Pattern.compile("LIMIT\\s+(\\d+)");
    private static final Pattern SUMMARY = Pattern.compile("/([^/]+)/api/rest_v1/page/summary/(.+)");
    private static final Pattern THUMB = Pattern.compile("/thumb/(Q\\d+)\\.png");

    public volatile int delaySeconds;
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    /** place rows by Qid: {"place", Qid, lat, lon, types}. */
    private final Map<String, String[]> places = new LinkedHashMap<String, String[]>();
    /** text rows by Qid + "\t" + lang and by lang + "\t" + title: {"text", Qid, lang, label, title, summary}. */
    private final Map<String, String[]> textByPlace = new HashMap<String, String[]>();
    private final Map<String, String[]> textByTitle = new HashMap<String, String[]>();
    /** P279 parents by Qid. */
    private final Map<String, List<String>> parents = new HashMap<String, List<String>>();
    private HttpServer server;
    private ExecutorService executor;

    public static WikiServer start(int port) throws IOException {
        WikiServer wiki = new WikiServer();
        wiki.load(new File("stubs/wikistub/places.tsv"));
        wiki.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        wiki.executor = Executors.newCachedThreadPool();
        wiki.server.setExecutor(wiki.executor);
        wiki.server.createContext("/", wiki.new Handler());
        wiki.server.start();
        return wiki;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        WikiServer wiki = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        wiki.delaySeconds = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        System.out.println("http://127.0.0.1:" + wiki.getPort() + "/");
    }

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (line.startsWith("#")) {
                continue;
            } else if (row[0].equals("place")) {
                places.put(row[1], row);
            } else if (row[0].equals("text")) {
                textByPlace.put(row[1] + "\t" + row[2], row);
                textByTitle.put(row[2] + "\t" + row[4], row);
            } else if (row[0].equals("subclass")) {
                if (!parents.containsKey(row[1])) {
                    parents.put(row[1], new ArrayList<String>());
                }
                parents.get(row[1]).add(row[2]);
            }
        }
    }

    private boolean isA(String type, Set<String> wanted, Set<String> seen) {
        if (wanted.contains(type)) {
            return true;
        }
        if (!seen.add(type) || !parents.containsKey(type)) {
            return false;
        }
        for (String parent : parents.get(type)) {
            if (isA(parent, wanted, seen)) {
                return true;
            }
        }
        return false;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject literal(String key, String keyValue, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, keyValue);
        object.addProperty("type", "literal");
        object.addProperty("value", value);
        return object;
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Matcher summary = SUMMARY.matcher(path);
            Matcher thumb = THUMB.matcher(path);
            // Only GET is served; a POST, which the real query service also takes, gets 404 here.
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.equals("/sparql")) {
                sparql(exchange);
            } else if (get && summary.matches() && textByTitle.containsKey(summary.group(1) + "\t" + summary.group(2))) {
                String[] text = textByTitle.get(summary.group(1) + "\t" + summary.group(2));
                JsonObject image = new JsonObject();
                image.addProperty("source", "http://127.0.0.1:" + getPort() + "/thumb/" + text[1] + ".png");
                image.addProperty("width", 64);
                image.addProperty("height", 64);
                JsonObject json = new JsonObject();
                json.addProperty("title", text[3]);
                json.addProperty("extract", text[5]);
                json.add("thumbnail", image);
                send(exchange, 200, "application/json", new Gson().toJson(json));
            } else if (get && thumb.matches() && places.containsKey(thumb.group(1))) {
                BufferedImage png = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64 * 64; i++) {
                    png.setRGB(i % 64, i / 64, thumb.group(1).hashCode() & 0xFFFFFF);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(png, "png", bytes);
                send(exchange, 200, "image/png", bytes.toByteArray());
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        }

        private void sparql(HttpExchange exchange) throws IOException {
            Map<String, String> params = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String query = params.get("query");
            if (query != null) {
                queries.add(query);
            }
            try {
                Thread.sleep(delaySeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            query = query == null ? "" : query;
            // Only these parts are read, each at its first match and types at every match; the
            // rest of the SPARQL, such as FILTER, OPTIONAL or ORDER BY, is ignored, and results
            // always come sorted by distance.
            Matcher center = CENTER.matcher(query);
            Matcher radius = RADIUS.matcher(query);
            Matcher language = LANGUAGE.matcher(query);
            Matcher type = TYPE.matcher(query);
            Matcher limit = LIMIT.matcher(query);
            Set<String> types = new HashSet<String>();
            while (type.find()) {
                types.add(type.group(1));
            }
            // Without format=json this answers 400, where the real service sends its default XML;
            // an Accept header is not looked at.
            if (!"json".equals(params.get("format")) || !center.find() || !radius.find() || !language.find()
                    || !limit.find()) {
                send(exchange, 400, "text/plain", "Bad query: needs format=json, centre, radius, language and limit");
                return;
            }
            // One language, matched exactly: a list such as "en,de", which the real label service
            // takes as a fallback order, finds no text rows here.
            String lang = language.group(1);
            final Map<String, Double> distances = new HashMap<String, Double>();
            List<String[]> found = new ArrayList<String[]>();
            try {
                for (String[] place : places.values()) {
                    boolean typed = types.isEmpty();
                    for (String t : place[4].split(",")) {
                        typed = typed || isA(t, types, new HashSet<String>());
                    }
                    double d = distanceKm(Double.parseDouble(center.group(2)), Double.parseDouble(center.group(1)),
                            Double.parseDouble(place[2]), Double.parseDouble(place[3]));
                    if (typed && d <= Double.parseDouble(radius.group(1)) && textByPlace.containsKey(place[1] + "\t" + lang)) {
                        distances.put(place[1], d);
                        found.add(place);
                    }
                }
            } catch (NumberFormatException e) {
                send(exchange, 400, "text/plain", "Bad number in query");
                return;
            }
            Collections.sort(found, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Double.compare(distances.get(a[1]), distances.get(b[1]));
                }
            });
            JsonArray bindings = new JsonArray();
            for (String[] place : found.subList(0, Math.min(Integer.parseInt(limit.group(1)), found.size()))) {
                String[] text = textByPlace.get(place[1] + "\t" + lang);
                JsonObject article = new JsonObject();
                article.addProperty("type", "uri");
                article.addProperty("value", "http://127.0.0.1:" + getPort() + "/" + lang + "/wiki/"
                        + URLEncoder.encode(text[4], "UTF-8"));
                JsonObject binding = new JsonObject();
                binding.add("article", article);
                binding.add("distance", literal("datatype", "http://www.w3.org/2001/XMLSchema#double",
                        String.format(Locale.ROOT, "%.3f", distances.get(place[1]))));
                binding.add("latitude", literal("datatype", "http://www.w3.org/2001/XMLSchema#decimal", place[2]));
                binding.add("longitude", literal("datatype", "http://www.w3.org/2001/XMLSchema#decimal", place[3]));
                binding.add("placeLabel", literal("xml:lang", lang, text[3]));
                bindings.add(binding);
            }
            JsonObject head = new JsonObject();
            head.add("vars", new Gson().toJsonTree(new String[] {"article", "distance", "latitude", "longitude", "placeLabel"}));
            JsonObject results = new JsonObject();
            results.add("bindings", bindings);
            JsonObject json = new JsonObject();
            json.add("head", head);
            json.add("results", results);
            // The real service labels this body application/sparql-results+json.
            send(exchange, 200, "application/json", new Gson().toJson(json));
        }

        private void send(HttpExchange exchange, int code, String type, String body) throws IOException {
            send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
