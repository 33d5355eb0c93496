/*
 * Stand-in for the app's backend (https://api.service.example), which can't be had here: plain HTTP
 * on 127.0.0.1, answering the endpoints that InternetHelper calls from the data that it is given
 * (the JSON of stubs/host/backend.json, or a test's own) and from each request, and keeping every
 * request it receives. "{server}" in the data stands for this server's own origin.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final File files;
    private volatile JSONObject data;
    private final List<Received> received = new ArrayList<>();
    /** Registered clients by uuid. */
    public final Map<String, JSONObject> clients = new ConcurrentHashMap<>();

    public BackendStub(JSONObject data, File files) throws IOException {
        this.data = data;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received on this path (the query string left out). */
    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received()) {
            if (r.path.split("\\?")[0].equals(path)) result.add(r);
        }
        return result;
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
        clients.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new Received(method, exchange.getRequestURI().toString(), body));
        }
        try {
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject reply = null;
            if (method.equals("POST") && path.equals("/prod/client/register")) {
                boolean valid = present(request, "uuid") && present(request, "appId");
                if (valid) clients.put(request.getString("uuid"), request);
                reply = new JSONObject().put("success", valid);
            } else if (method.equals("POST") && path.equals("/prod/client/getconfig")) {
                JSONObject configs = data.optJSONObject("config");
                reply = configs == null ? null : configs.optJSONObject(request.optString("appId"));
                if (reply == null) reply = new JSONObject();
            } else if (method.equals("POST") && path.equals("/prod/client/getiaa")) {
                reply = getIaa(request.optString("history"));
            } else if (method.equals("GET") && path.startsWith("/prod/client/getiaa/")) {
                reply = findIaa(path.substring("/prod/client/getiaa/".length()));
            } else if (method.equals("POST") && path.equals("/prod/iaastatistics/actionlog")) {
                reply = new JSONObject();
            }
            if (reply != null) {
                send(exchange, 200, "application/json; charset=utf-8",
                        reply.toString().replace("{server}", origin()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(files, path.substring(path.lastIndexOf('/') + 1));
            if (method.equals("GET") && file.isFile()) {
                send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "text/html", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean present(JSONObject request, String key) {
        return !request.isNull(key) && !request.optString(key).isEmpty();
    }

    /**
     * The first IAA whose id the history doesn't hold yet, with the history that now holds it; the
     * setting IAA and the list of app ids to check, where the data gives them.
     */
    private JSONObject getIaa(String history) throws JSONException {
        JSONObject reply = new JSONObject();
        List<String> had = Arrays.asList(history.split(","));
        JSONArray iaas = data.optJSONArray("iaas");
        for (int i = 0; iaas != null && i < iaas.length(); i++) {
            JSONObject iaa = iaas.getJSONObject(i);
            String id = iaa.optString("id");
            if (!had.contains(id)) {
                reply.put("iaa", new JSONObject(iaa.toString()).put("history", history.isEmpty() ? id : history + "," + id));
                break;
            }
        }
        if (data.has("settingIaa")) reply.put("settingIaa", data.get("settingIaa"));
        if (data.has("need_check_install_apps")) reply.put("need_check_install_apps", data.get("need_check_install_apps"));
        return reply;
    }

    private JSONObject findIaa(String id) throws JSONException {
        JSONArray iaas = data.optJSONArray("iaas");
        for (int i = 0; iaas != null && i < iaas.length(); i++) {
            if (iaas.getJSONObject(i).optString("id").equals(id)) return iaas.getJSONObject(i);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
