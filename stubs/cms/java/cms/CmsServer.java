// Stand-in for the guide's CMS and file server (a server these machines cannot reach). It serves
// the sample guide kept in stubs/cms/data over HTTP on 127.0.0.1 and does the real work: the
// entries answer holds only what changed after the asked time, ratings are stored and averaged,
// files are served by name and a missing one answers 404. start() points the app at it through
// the guide.server system property. setDown and cut let a test act as a failing network.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmsServer {
    private static final Pattern ENTRIES = Pattern.compile("/api/v2/guide/(-?\\d+)/entries/(-?\\d+)");
    private static final Pattern USEFUL = Pattern.compile("/api/v2/guide/(-?\\d+)/usefulInformation/?");
    private static final Pattern RATE = Pattern.compile("/api/entry/(\\d+)/rate/(\\d+)");
    private static CmsServer running;

    private final HttpServer server;
    private final File data = new File(System.getProperty("cms.data", "stubs/cms/data"));
    private JSONObject guide;
    private final Map<Integer, JSONObject> entries = new TreeMap<>();
    private final Map<Integer, List<Integer>> ratings = new HashMap<>();
    private boolean down;
    private String cut;

    private CmsServer() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per class loader and points guide.server at it. */
    public static synchronized CmsServer start() throws IOException {
        if (running == null) {
            running = new CmsServer();
        }
        System.setProperty("guide.server", running.url());
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the sample guide, forgetting changes and ratings, and answers again. */
    public synchronized void reset() throws IOException {
        try {
            guide = new JSONObject(new String(Files.readAllBytes(new File(data, "guide.json").toPath()), StandardCharsets.UTF_8));
            entries.clear();
            JSONArray array = guide.getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                entries.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ratings.clear();
        down = false;
        cut = null;
    }

    /** While down, every request answers 503, as a server that cannot be reached would fail. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The named file's answer breaks off before its last 64 bytes, as a dropped connection would. */
    public synchronized void cut(String path) {
        this.cut = path;
    }

    /** Adds or replaces an entry, marking it as changed after everything else. */
    public synchronized void putEntry(JSONObject entry) throws JSONException {
        entry.put("latest_update", latestUpdate() + 1);
        entries.put(entry.getInt("id"), entry);
    }

    public synchronized JSONObject entry(int id) {
        return entries.get(id);
    }

    public synchronized List<Integer> ratings(int entryId) {
        return ratings.containsKey(entryId) ? new ArrayList<>(ratings.get(entryId)) : new ArrayList<Integer>();
    }

    private long latestUpdate() {
        long latest = 0;
        for (JSONObject entry : entries.values()) {
            latest = Math.max(latest, entry.optLong("latest_update"));
        }
        return latest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body = null;
        boolean broken;
        synchronized (this) {
            status = down ? 503 : 200;
            broken = cut != null && path.equals("/" + cut);
        }
        if (status == 200) {
            try {
                body = answer(exchange.getRequestMethod(), path);
                if (body == null) {
                    body = file(path);
                }
            } catch (JSONException e) {
                status = 500;
            }
        }
        if (body == null) {
            status = status == 200 ? 404 : status;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, broken ? body.length - 64 : body.length);
        }
    }

    /** The API answers, or null when the path names no API call. */
    private synchronized byte[] answer(String method, String path) throws JSONException {
        int guideId = guide.getJSONObject("guide").getInt("id");
        Matcher m;
        JSONObject json = null;
        if ((m = ENTRIES.matcher(path)).matches() && Integer.parseInt(m.group(1)) == guideId) {
            long since = Long.parseLong(m.group(2));
            JSONArray changed = new JSONArray();
            for (JSONObject entry : entries.values()) {
                if (entry.optLong("latest_update") > since) {
                    changed.put(entry);
                }
            }
            json = new JSONObject().put("latest_update", Math.max(since, latestUpdate()))
                    .put("banners", guide.getJSONArray("banners")).put("entries", changed);
        } else if ((m = USEFUL.matcher(path)).matches() && Integer.parseInt(m.group(1)) == guideId) {
            JSONObject info = guide.getJSONObject("guide");
            json = new JSONObject().put("data", new JSONObject().put("guide", info.getString("title"))
                    .put("phonePrefix", info.getString("phonePrefix"))
                    .put("usefulInformations", guide.getJSONArray("usefulInformations")));
        } else if (path.equals("/api/v2/categories")) {
            json = new JSONObject().put("categories", guide.getJSONArray("categories"));
        } else if ((m = RATE.matcher(path)).matches() && method.equals("POST") && entries.containsKey(Integer.parseInt(m.group(1)))) {
            int entryId = Integer.parseInt(m.group(1));
            if (!ratings.containsKey(entryId)) {
                ratings.put(entryId, new ArrayList<Integer>());
            }
            ratings.get(entryId).add(Integer.parseInt(m.group(2)));
            int sum = 0;
            for (int rating : ratings.get(entryId)) {
                sum += rating;
            }
            int average = Math.round((float) sum / ratings.get(entryId).size());
            json = new JSONObject().put("data", new JSONObject().put("rating_average", average));
        }
        return json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A file of the sample guide by its path, or null when there is none. */
    private byte[] file(String path) throws IOException {
        File root = new File(data, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }
}
