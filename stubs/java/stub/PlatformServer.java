/*
 * Stand-in of the security-management platform server, which commands cameras, alarm zones and
 * doors and is not rebuilt here. It runs in-process (tests, the start example) on this machine
 * and answers the app's calls from stubs/platform-data.json: visitor identities, people matched by
 * name, visitors it stores, zone commands checked against known zones, map details by id, and a
 * plain PNG of a map's size for a map image (a small one for a camera thumbnail).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PlatformServer implements HttpHandler {
    /** The data file's content; a test may change it. */
    public final JsonObject data;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Visitors accepted by /visitor/register, as sent. */
    public final List<JsonObject> visitors = Collections.synchronizedList(new ArrayList<>());
    /** Zone commands carried out, as "syscode:action". */
    public final List<String> zoneCommands = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public PlatformServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/platform-data.json"))) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /** Starts listening on address, "host:port" as the app's server_address setting gives it. */
    public PlatformServer start(String address) throws IOException {
        String[] parts = address.split(":");
        server = HttpServer.create(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The map with this id, its marks included. */
    public JsonObject map(String id) {
        for (JsonElement map : data.getAsJsonArray("maps")) {
            if (id.equals(map.getAsJsonObject().get("id").getAsString())) {
                return map.getAsJsonObject();
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(path);
            switch (path) {
                case "/visitor/identities":
                    sendJson(exchange, params("visitorIdentitysList", data.get("identities")));
                    break;
                case "/visitor/masters":
                    sendJson(exchange, params("masterDepartmentList", matchPeople(query.get("name"))));
                    break;
                case "/visitor/register":
                    JsonObject visitor = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(),
                            StandardCharsets.UTF_8), JsonObject.class);
                    sendJson(exchange, register(visitor));
                    break;
                case "/alarm/control":
                    sendJson(exchange, controlZone(query.get("syscode"), query.get("action")));
                    break;
                case "/map/detail":
                    JsonObject map = map(String.valueOf(query.get("mapId")));
                    send(exchange, map == null ? 404 : 200, "application/json",
                            String.valueOf(map).getBytes(StandardCharsets.UTF_8));
                    break;
                case "/image":
                    int[] size = imageSize(query.get("url"));
                    if (size == null) {
                        send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        send(exchange, 200, "image/png", png(size[0], size[1]));
                    }
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private JsonArray matchPeople(String name) {
        JsonArray matches = new JsonArray();
        for (JsonElement person : data.getAsJsonArray("people")) {
            if (name != null && !name.isEmpty()
                    && person.getAsJsonObject().get("mPersonName").getAsString().contains(name)) {
                matches.add(person);
            }
        }
        return matches;
    }

    private JsonObject register(JsonObject visitor) {
        String name = visitor.has("visitorName") ? visitor.get("visitorName").getAsString() : "";
        String masterId = visitor.has("masterID") ? visitor.get("masterID").getAsString() : "";
        if (name.isEmpty()) {
            return status(400, "访客姓名不能为空");
        }
        boolean knownMaster = false;
        for (JsonElement person : data.getAsJsonArray("people")) {
            knownMaster |= masterId.equals(person.getAsJsonObject().get("mId").getAsString());
        }
        if (!knownMaster) {
            return status(400, "被访人不存在");
        }
        // Both times are "yyyy-MM-dd HH:mm", so their text order is their time order.
        if (visitor.get("endTime").getAsString().compareTo(visitor.get("startTime").getAsString()) < 0) {
            return status(400, "结束时间早于开始时间");
        }
        visitors.add(visitor);
        return status(200, "");
    }

    private JsonObject controlZone(String syscode, String action) {
        boolean knownZone = false;
        for (JsonElement zone : data.getAsJsonArray("zones")) {
            knownZone |= zone.getAsString().equals(syscode);
        }
        if (!knownZone) {
            return status(404, "防区不存在：" + syscode);
        }
        if (!"1".equals(action) && !"2".equals(action)) {
            return status(400, "不支持的防区命令：" + action);
        }
        zoneCommands.add(syscode + ":" + action);
        return status(200, "");
    }

    /** A map image has its map's size; a camera thumbnail is small; anything else is unknown. */
    private int[] imageSize(String url) {
        for (JsonElement element : data.getAsJsonArray("maps")) {
            JsonObject map = element.getAsJsonObject();
            if (map.has("imgUrl") && map.get("imgUrl").getAsString().equals(url)) {
                return new int[]{map.get("width").getAsInt(), map.get("height").getAsInt()};
            }
            if (map.has("cameraList")) {
                for (JsonElement camera : map.getAsJsonArray("cameraList")) {
                    if (camera.getAsJsonObject().get("imgUrl").getAsString().equals(url)) {
                        return new int[]{64, 48};
                    }
                }
            }
        }
        return null;
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xDCEDC8));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject status(int status, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("description", description);
        return answer;
    }

    private static JsonObject params(String listName, JsonElement list) {
        JsonObject params = new JsonObject();
        params.add(listName, list);
        JsonObject answer = status(200, "");
        answer.add("params", params);
        return answer;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
