package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Cloud stand-in: a small HTTP server (JDK com.sun.net.httpserver) that plays the app's cloud
 * for runs and tests. It answers every endpoint of util.ApiConstants, computing each answer from
 * its data file (stubs/cloud/data.json: accounts, systems with ECUs, inverters, views and
 * readings per day (the modules' powers and the meter's consumption), storage units, messages,
 * price areas) and from the request's params (form body or query). Every answer is
 * {"code": c, "data": ...}: 1 = success, 7 = nothing stored for the request, 1012 = unknown user.
 * Under /web/ it serves one plain stand-in page.
 * It also runs the MQTT broker (embedded Moquette) that links the app with the storage units; the
 * broker lets in only the logins that /api/storage/mqttAuthInfo hands out; /api/storage/relay
 * sends a device envelope on to its unit through it.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cloud.CloudServer
 * -Dexec.args="8080 stubs/cloud/data.json" (both arguments optional; the broker on port 1883).
 */
public class CloudServer {

    private static final String ENERGY = "/api/storage/energy/";
    private static final String PV = "/api/pv/";
    private static final String[] SERIES = {"produced", "consumed", "exported", "imported", "charge", "discharge"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Function<Map<String, String>, JSONObject>> routes = new HashMap<>();
    private Server broker;

    public CloudServer(Path dataFile, int port) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Feature.OrderedField);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        addRoutes();
        server.start();
    }

    /** For tests: on the port of the property emapp.cloud.url, or on a free one it then sets. */
    public static CloudServer start() throws IOException {
        String url = System.getProperty("emapp.cloud.url");
        CloudServer cloud = new CloudServer(Paths.get("stubs/cloud/data.json"), url == null ? 0 : URI.create(url).getPort());
        if (url == null) {
            System.setProperty("emapp.cloud.url", cloud.url());
        }
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the MQTT broker on 127.0.0.1 (port 0 takes a free one) and answers its URL. */
    public String startBroker(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("immediate_buffer_flush", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), Collections.emptyList(), null, this::mqttLogin, null);
        return "tcp://127.0.0.1:" + port;
    }

    /** A storage unit's mqttUsername with its mqttPassword. */
    private boolean mqttLogin(String clientId, String username, byte[] password) {
        for (JSONObject system : list(data, "systems")) {
            for (JSONObject storage : list(system, "storages")) {
                if (storage.getString("mqttUsername").equals(username)
                        && storage.getString("mqttPassword").equals(new String(password, StandardCharsets.UTF_8))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() {
        server.stop(0);
        if (broker != null) {
            broker.stopServer();
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(Paths.get(args.length > 1 ? args[1] : "stubs/cloud/data.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in at " + cloud.url() + " (start the app with -Demapp.cloud.url=" + cloud.url() + "), MQTT broker at "
                + cloud.startBroker(1883));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        String text;
        try {
            Function<Map<String, String>, JSONObject> route = path.startsWith(ENERGY)
                    ? params -> storageEnergy(params, path.substring(ENERGY.length()))
                    : path.startsWith(PV) ? params -> systemEnergy(params, path.substring(path.lastIndexOf('/') + 1), path.startsWith(PV + "meter/"))
                    : routes.get(path);
            if (path.startsWith("/web/")) {
                type = "text/html";
                text = "<html><body><h3>Cloud stand-in</h3><p>The web pages of the cloud are not part of this stand-in.</p></body></html>";
            } else if (route == null) {
                status = 404;
                text = "{}";
            } else {
                text = route.apply(params(exchange)).toJSONString();
            }
        } catch (RuntimeException e) {
            status = 500;
            text = "{}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query's and the form body's params. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void addRoutes() {
        routes.put("/api/user/login", p -> {
            JSONObject account = find(data.getJSONArray("accounts"), a -> a.getJSONObject("user").getString("userName"), p.get("username"));
            boolean known = account != null && account.getJSONObject("user").getString("password").equals(p.get("password"));
            return known ? answer(fullUser(account)) : answer(new JSONObject().fluentPut("flag", 0));
        });
        routes.put("/api/user/info", p -> withAccount(p, a -> answer(fullUser(a))));
        routes.put("/api/user/meter", p -> withAccount(p, a -> answer(new JSONObject()
                .fluentPut("flag", system(a.getString("systemId")) == null ? 0 : system(a.getString("systemId")).getIntValue("meter_flag")))));
        routes.put("/api/user/tips", p -> withAccount(p, a -> answer(a.containsKey("popupTips")
                ? new JSONObject().fluentPutAll(a.getJSONObject("popupTips")).fluentPut("hasTips", true)
                : new JSONObject().fluentPut("hasTips", false))));
        routes.put("/api/user/visitLog", p -> withAccount(p, a -> {
            a.put("privacyFlag", 1);
            return answer(new JSONObject().fluentPut("privacyFlag", 1));
        }));
        routes.put("/api/message/list", p -> withAccount(p, a -> {
            JSONArray list = new JSONArray();
            for (JSONObject message : data.getJSONArray("messages").toJavaList(JSONObject.class)) {
                if (matches(message, "countryId", p) && matches(message, "userGrade", p)) {
                    JSONObject shown = (JSONObject) message.clone();
                    shown.remove("countryId");
                    shown.remove("userGrade");
                    list.add(shown);
                }
            }
            return list.isEmpty() ? noData() : answer(new JSONObject().fluentPut("list", list));
        }));
        routes.put("/api/price/area", p -> withAccount(p, a -> {
            String country = a.getJSONObject("user").getString("country");
            JSONArray areas = data.getJSONObject("priceAreas").getJSONArray(String.valueOf(country));
            return areas == null ? noData() : answer(new JSONObject().fluentPut("country", country).fluentPut("area", areas));
        }));
        routes.put("/api/ecu/list", p -> withSystem(p, s -> {
            JSONObject ecus = new JSONObject(true);
            for (JSONObject ecu : list(s, "ecus")) {
                ecus.put(ecu.getString("ecuId"), ((JSONObject) ecu.clone()).fluentPut("timezone_name", s.getString("timezone")));
            }
            return ecus.isEmpty() ? noData() : answer(ecus);
        }));
        routes.put("/api/component/panels", p -> withAccount(p, a -> a.containsKey("panels") ? answer(a.get("panels")) : noData()));
        routes.put("/api/component/outlines", p -> withSystem(p, s -> {
            JSONObject outlines = new JSONObject(true);
            for (JSONObject view : list(s, "views")) {
                outlines.put(view.getString("name"), outline(s, view.getString("viewInfoId"), 0, view.getString("viewInfoId"), view.getString("ecuId")));
            }
            for (JSONObject inverter : list(s, "inverters")) {
                outlines.put("Inverter " + inverter.getString("serial"), outline(s, inverter.getString("serial"), 1, "", inverter.getString("ecuId")));
            }
            return outlines.isEmpty() ? noData() : answer(outlines);
        }));
        routes.put("/api/component/viewLayout", p -> {
            JSONObject system = system(p.get("systemId"));
            JSONObject view = system == null ? null : find(system.getJSONArray("views"), v -> v.getString("viewInfoId"), p.get("viewInfoId"));
            if (view == null) {
                return noData();
            }
            JSONArray placed = new JSONArray();
            List<String> placedIds = new ArrayList<>();
            for (JSONObject module : view.getJSONArray("modules").toJavaList(JSONObject.class)) {
                placed.add(module(system, module.getString("serial"), module.getString("channel"), module.getIntValue("x"),
                        module.getIntValue("y"), module.getIntValue("line"), module.getString("panel")));
                placedIds.add(module.getString("serial") + "-" + module.getString("channel"));
            }
            JSONArray appended = new JSONArray();
            for (String id : moduleIds(system, "2", view.getString("viewInfoId"))) {
                if (!placedIds.contains(id)) {
                    appended.add(module(system, id.split("-")[0], id.split("-")[1], 0, 0, 0, null));
                }
            }
            return answer(new JSONObject().fluentPut("detail", placed.toJSONString()).fluentPut("appendModule", appended.toJSONString()));
        });
        routes.put("/api/component/inverterView", p -> {
            JSONObject system = system(p.get("systemId"));
            List<String> ids = system == null ? new ArrayList<>() : moduleIds(system, p.get("type"), p.get("infoId"));
            int column = p.containsKey("column") ? Integer.parseInt(p.get("column")) : 10;
            JSONArray modules = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                int line = (i % column > 0 ? 4 : 0) | (i % column < column - 1 && i < ids.size() - 1 ? 1 : 0);
                modules.add(module(system, ids.get(i).split("-")[0], ids.get(i).split("-")[1], i % column * 2, i / column * 2, line, null));
            }
            return ids.isEmpty() ? noData() : answer(new JSONObject().fluentPut("detail", modules.toJSONString()).fluentPut("appendModule", "[]"));
        });
        routes.put("/api/component/dcTypes", p -> answer(data.getJSONObject("dcTypes")));
        routes.put("/api/component/dcSubNames", p -> {
            JSONArray names = new JSONArray();
            for (JSONObject inverter : list(system(p.get("systemId")), "inverters")) {
                if (inverter.containsKey("dcSubName")) {
                    names.add(new JSONObject().fluentPut("deviceNo", inverter.getString("serial")).fluentPut("dcSubName", inverter.getString("dcSubName")));
                }
            }
            return answer(new JSONObject().fluentPut("dcSubName", names));
        });
        routes.put("/api/component/maxPower", p -> {
            JSONObject system = system(p.get("systemId"));
            JSONObject ecu = find(system == null ? null : system.getJSONArray("ecus"), e -> e.getString("showEcuId"), p.get("ecuDevId"));
            JSONObject max = new JSONObject();
            for (JSONObject inverter : list(system, "inverters")) {
                if (ecu != null && ecu.getString("ecuId").equals(inverter.getString("ecuId"))) {
                    String name = inverter.containsKey("dcSubName") ? inverter.getString("dcSubName")
                            : data.getJSONObject("dcTypes").getString(inverter.getString("dcType"));
                    max.put(name, data.getJSONObject("maxPower").getString(name));
                }
            }
            return answer(new JSONObject().fluentPut("maxPower", max));
        });
        routes.put("/api/component/dayPower", p -> moduleValues(p, LocalDate.parse(p.get("date"), DAY), LocalDate.parse(p.get("date"), DAY), false));
        routes.put("/api/component/rangeEnergy", p -> moduleValues(p, LocalDate.parse(p.get("start"), DAY), LocalDate.parse(p.get("end"), DAY), true));
        routes.put("/api/component/nowPower", p -> {
            JSONObject system = system(p.get("systemId"));
            if (system == null) {
                return noData();
            }
            ZoneId zone = ZoneId.of(system.getString("timezone"));
            JSONObject day = readings(system.getJSONObject("readings"), zone).get(LocalDate.now(zone));
            int slot = -1;
            for (int i = 0; day != null && i < day.getJSONArray("times").size(); i++) {
                slot = LocalTime.parse(day.getJSONArray("times").getString(i)).isAfter(LocalTime.now(zone)) ? slot : i;
            }
            List<String> entries = new ArrayList<>();
            for (String id : moduleIds(system, p.get("type"), p.get("infoId"))) {
                if (slot >= 0 && day.containsKey(id)) {
                    entries.add(id + "/" + day.getJSONArray(id).get(slot));
                }
            }
            return entries.isEmpty() ? noData() : answer(new JSONObject().fluentPut("detail", String.join("&", entries)));
        });
        routes.put("/api/storage/upgradeNotification", p -> withSystem(p, s -> {
            JSONArray list = new JSONArray();
            for (JSONObject storage : list(s, "storages")) {
                if (storage.containsKey("upgradeVersion")) {
                    list.add(new JSONObject().fluentPut("deviceId", storage.getString("deviceId")).fluentPut("version", storage.getString("upgradeVersion")));
                }
            }
            return list.isEmpty() ? noData() : answer(new JSONObject().fluentPut("list", list));
        }));
        routes.put("/api/storage/list", p -> withSystem(p, s -> {
            JSONArray list = new JSONArray();
            for (JSONObject storage : list(s, "storages")) {
                list.add(new JSONObject(true).fluentPut("ecuDevId", storage.getString("deviceId")).fluentPut("systemId", s.getString("systemId"))
                        .fluentPut("ecuCfgOrderId", storage.getString("ecuCfgOrderId")).fluentPut("timezone", s.getString("timezone"))
                        .fluentPut("timezoneId", ZoneId.of(s.getString("timezone")).getRules().getOffset(Instant.now()).getId())
                        .fluentPut("id", storage.getString("id")).fluentPut("ecuInfoId", storage.getString("ecuInfoId")));
            }
            return list.isEmpty() ? noData() : rows(new JSONObject().fluentPut("list", list));
        }));
        routes.put("/api/storage/mqttAuthInfo", p -> withSystem(p, s -> {
            JSONArray auth = new JSONArray();
            JSONObject flat = null;
            for (JSONObject storage : list(s, "storages")) {
                JSONObject entry = new JSONObject(true).fluentPut("deviceId", storage.getString("deviceId"))
                        .fluentPut("mqttUsername", storage.getString("mqttUsername")).fluentPut("mqttPassword", storage.getString("mqttPassword"));
                auth.add(entry);
                flat = flat == null || storage.getString("deviceId").equalsIgnoreCase(p.get("deviceId")) ? entry : flat;
            }
            return flat == null ? noData() : rows(((JSONObject) flat.clone()).fluentPut("authInfoList", auth));
        }));
        routes.put("/api/storage/onlineStatus", p -> withStorage(p, "deviceId", (s, storage) -> rows(new JSONObject()
                .fluentPut("deviceId", storage.getString("deviceId")).fluentPut("isOnline", storage.getBooleanValue("online")))));
        routes.put("/api/storage/relay", p -> {
            p.put("deviceId", JSON.parseObject(p.get("envelope")).getString("ecuid"));
            return withStorage(p, "deviceId", (s, storage) -> relay(s, storage, p.get("envelope")));
        });
        routes.put("/api/storage/pvEcuList", p -> withStorage(p, "ecuDevId", (s, storage) -> {
            JSONArray ecus = new JSONArray();
            for (JSONObject ecu : list(s, "ecus")) {
                ecus.add(new JSONObject(true).fluentPut("ecuId", ecu.getString("showEcuId")).fluentPut("ecuName", ecu.getString("ecuName")));
            }
            return ecus.isEmpty() ? noData() : answer(ecus);
        }));
    }

    /**
     * A device envelope for a unit. An MQTT unit (id "B…") gets it through the broker, answered
     * "send": true; another unit's is answered from the cloud's own record of it: deviceLastData
     * from its last reading, other datatypes from the unit's stored ones (none: no data).
     */
    private JSONObject relay(JSONObject system, JSONObject storage, String envelope) {
        if (storage.getString("deviceId").startsWith("B")) {
            if (broker == null) {
                return noData();
            }
            broker.internalPublish(MqttMessageBuilders.publish().topicName("storage/" + storage.getString("deviceId") + "/request")
                    .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(envelope, StandardCharsets.UTF_8)).build(), "cloud");
            return rows(new JSONObject().fluentPut("send", true));
        }
        String datatype = JSON.parseObject(envelope).getString("datatype");
        return "deviceLastData".equals(datatype) ? lastData(system, storage) : storage.containsKey(datatype) ? answer(storage.get(datatype)) : noData();
    }

    /**
     * The unit's last reading in the cloud layout: status (0 discharging, 1 charging, 2 standby),
     * the powers P0..P5 and today's energies DE0..DE5 (discharge, charge, produced, consumed,
     * exported, imported), SSOC, the totals T2 (produced) and T3 (consumed), CO2 and MODE.
     */
    private JSONObject lastData(JSONObject system, JSONObject storage) {
        TreeMap<LocalDate, JSONObject> days = readings(storage.getJSONObject("readings"), ZoneId.of(system.getString("timezone")));
        if (days.isEmpty()) {
            return noData();
        }
        String[] series = {"discharge", "charge", "produced", "consumed", "exported", "imported"};
        double[] totals = new double[series.length];
        JSONObject record = new JSONObject(true);
        // the days in order: the last one's powers and energies stay in the record
        for (JSONObject day : days.values()) {
            int last = day.getJSONArray("times").size() - 1;
            for (int j = 0; j < series.length; j++) {
                double energy = 0;
                for (int i = 0; i <= last; i++) {
                    energy += day.getJSONArray(series[j]).getDoubleValue(i) * slotHours(day) / 1000;
                }
                totals[j] += energy;
                record.fluentPut("P" + j, day.getJSONArray(series[j]).get(last)).put("DE" + j, number(energy));
            }
            record.put("SSOC", day.getJSONArray("soc").get(last));
        }
        return rows(record.fluentPut("status", record.getDoubleValue("P0") > 0 ? "0" : record.getDoubleValue("P1") > 0 ? "1" : "2")
                .fluentPut("T2", number(totals[2])).fluentPut("T3", number(totals[3]))
                .fluentPut("CO2", number(totals[2] * data.getDoubleValue("co2PerKwh"))).fluentPut("MODE", storage.getString("mode")));
    }

    // ---- answers and look-ups ----

    private static JSONObject answer(Object data) {
        return new JSONObject(true).fluentPut("code", 1).fluentPut("data", data);
    }

    /** A one-row list, the shape the storage answers take. */
    private static JSONObject rows(JSONObject row) {
        return answer(new JSONArray().fluentAdd(row));
    }

    private static JSONObject noData() {
        return new JSONObject().fluentPut("code", 7);
    }

    private JSONObject withAccount(Map<String, String> p, Function<JSONObject, JSONObject> then) {
        JSONObject account = find(data.getJSONArray("accounts"), a -> a.getJSONObject("user").getString("id"), p.get("userId"));
        return account == null ? new JSONObject().fluentPut("code", 1012) : then.apply(account);
    }

    /** The answer about the user's system; none stored: no data. */
    private JSONObject withSystem(Map<String, String> p, Function<JSONObject, JSONObject> then) {
        return withAccount(p, a -> system(a.getString("systemId")) == null ? noData() : then.apply(system(a.getString("systemId"))));
    }

    private JSONObject withStorage(Map<String, String> p, String idParam, BiFunction<JSONObject, JSONObject, JSONObject> then) {
        return withSystem(p, s -> {
            JSONObject storage = find(s.getJSONArray("storages"), d -> d.getString("deviceId"), p.get(idParam));
            return storage == null ? noData() : then.apply(s, storage);
        });
    }

    private static JSONObject find(JSONArray items, Function<JSONObject, String> key, String value) {
        for (int i = 0; items != null && i < items.size(); i++) {
            if (key.apply(items.getJSONObject(i)).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONObject owner, String name) {
        return owner == null || !owner.containsKey(name) ? new ArrayList<>() : owner.getJSONArray(name).toJavaList(JSONObject.class);
    }

    private JSONObject system(String systemId) {
        return find(data.getJSONArray("systems"), s -> s.getString("systemId"), systemId);
    }

    private static boolean matches(JSONObject message, String key, Map<String, String> p) {
        return !message.containsKey(key) || message.getString(key).equals(p.get(key));
    }

    /** The sign-in answer: the account without its password and the stand-in's own keys. */
    private JSONObject fullUser(JSONObject account) {
        JSONObject user = JSON.parseObject(account.toJSONString(), Feature.OrderedField);
        user.getJSONObject("user").remove("password");
        JSONObject system = system((String) user.remove("systemId"));
        user.remove("popupTips");
        user.remove("panels");
        if (system != null) {
            user.put("system", new JSONObject().fluentPut("meter_flag", system.getIntValue("meter_flag")));
        }
        return user;
    }

    private static JSONObject outline(JSONObject system, String infoId, int viewType, String viewInfoId, String ecuId) {
        return new JSONObject(true).fluentPut("systemId", system.getString("systemId")).fluentPut("infoId", infoId).fluentPut("type", 0)
                .fluentPut("viewType", viewType).fluentPut("viewInfoId", viewInfoId).fluentPut("ecuId", ecuId);
    }

    /** A module of a map (po.ComponentDetail); its values are keyed "serial-channel". */
    private static JSONObject module(JSONObject system, String serial, String channel, int x, int y, int line, String panel) {
        JSONObject inverter = find(system.getJSONArray("inverters"), i -> i.getString("serial"), serial);
        return new JSONObject(true).fluentPut("inverterInfoId", serial + "-" + channel).fluentPut("inverterdevid", serial)
                .fluentPut("channel", channel).fluentPut("type", inverter.getString("dcType")).fluentPut("xposition", x)
                .fluentPut("yposition", y).fluentPut("connectionLine", line)
                .fluentPut("panelinfoId", panel == null ? inverter.getString("panel") : panel);
    }

    /** The module keys of a view (type "2", infoId = view id) or of one inverter (infoId = serial). */
    private static List<String> moduleIds(JSONObject system, String type, String infoId) {
        List<String> serials = new ArrayList<>();
        if ("2".equals(type)) {
            JSONObject view = find(system.getJSONArray("views"), v -> v.getString("viewInfoId"), infoId);
            serials.addAll(view == null ? new ArrayList<>() : view.getJSONArray("inverters").toJavaList(String.class));
        } else {
            serials.add(infoId);
        }
        List<String> ids = new ArrayList<>();
        for (String serial : serials) {
            JSONObject inverter = find(system.getJSONArray("inverters"), i -> i.getString("serial"), serial);
            for (int channel = 1; inverter != null && channel <= inverter.getIntValue("channels"); channel++) {
                ids.add(serial + "-" + channel);
            }
        }
        return ids;
    }

    /** Reading days by date ("today", "today-N" or yyyyMMdd in the data). */
    private static TreeMap<LocalDate, JSONObject> readings(JSONObject readings, ZoneId zone) {
        TreeMap<LocalDate, JSONObject> days = new TreeMap<>();
        for (String key : readings.keySet()) {
            LocalDate date = key.startsWith("today") ? LocalDate.now(zone).minusDays(key.length() > 5 ? Long.parseLong(key.substring(6)) : 0)
                    : LocalDate.parse(key, DAY);
            days.put(date, readings.getJSONObject(key));
        }
        return days;
    }

    /** Hours between a day's evenly spaced readings. */
    private static double slotHours(JSONObject day) {
        JSONArray times = day.getJSONArray("times");
        return times.size() < 2 ? 1 : Duration.between(LocalTime.parse(times.getString(0)), LocalTime.parse(times.getString(1))).toMinutes() / 60.0;
    }

    /**
     * Module values from `from` to `to`: the day's powers per reading (W) or, as energy, one kWh
     * value per day; with the system's total per slot.
     */
    private JSONObject moduleValues(Map<String, String> p, LocalDate from, LocalDate to, boolean energy) {
        JSONObject system = system(p.get("systemId"));
        if (system == null) {
            return noData();
        }
        ZoneId zone = ZoneId.of(system.getString("timezone"));
        List<String> times = new ArrayList<>();
        Map<String, List<String>> values = new LinkedHashMap<>();
        List<String> totals = new ArrayList<>();
        for (String id : moduleIds(system, p.get("type"), p.get("infoId"))) {
            values.put(id, new ArrayList<>());
        }
        for (Map.Entry<LocalDate, JSONObject> day : readings(system.getJSONObject("readings"), zone).subMap(from, true, to, true).entrySet()) {
            JSONArray slots = day.getValue().getJSONArray("times");
            for (int i = 0; i < (energy ? 1 : slots.size()); i++) {
                LocalTime start = energy ? LocalTime.MIDNIGHT : LocalTime.parse(slots.getString(i));
                times.add(String.valueOf(day.getKey().atTime(start).atZone(zone).toInstant().toEpochMilli()));
                double total = 0;
                for (Map.Entry<String, List<String>> module : values.entrySet()) {
                    // a module without readings that day counts 0
                    JSONArray readings = day.getValue().getJSONArray(module.getKey());
                    double value = 0;
                    for (int j = energy ? 0 : i; readings != null && j < (energy ? readings.size() : i + 1); j++) {
                        value += readings.getDoubleValue(j) * (energy ? slotHours(day.getValue()) / 1000 : 1);
                    }
                    module.getValue().add(number(value));
                    total += value;
                }
                totals.add(number(total));
            }
        }
        List<String> detail = new ArrayList<>();
        values.forEach((id, list) -> detail.add(id + "/" + String.join(",", list)));
        return times.isEmpty() || detail.isEmpty() ? noData() : answer(new JSONObject(true).fluentPut("time", String.join(",", times))
                .fluentPut("detail", String.join("&", detail)).fluentPut(energy ? "energy" : "power", String.join(",", totals)));
    }

    /**
     * A storage unit's statistic: the powers and per-reading energies of one day
     * (getStoragePowerOnCurrentDay; the unit's chart: getPowerOnCurrentDay, with the battery's power
     * and state of charge), or the energies summed per day, month or year.
     */
    private JSONObject storageEnergy(Map<String, String> p, String statistic) {
        return withStorage(p, "storageId", (s, storage) -> {
            ZoneId zone = ZoneId.of(s.getString("timezone"));
            boolean dayPower = statistic.endsWith("PowerOnCurrentDay");
            DateTimeFormatter label = label(statistic);
            String from = dayPower ? p.get("date") : p.getOrDefault("start", "");
            String to = dayPower ? p.get("date") : p.getOrDefault("end", "9");
            Map<String, double[]> sums = new TreeMap<>();
            JSONObject record = new JSONObject(true);
            for (Map.Entry<LocalDate, JSONObject> day : readings(storage.getJSONObject("readings"), zone).entrySet()) {
                String key = day.getKey().format(label);
                if (key.compareTo(from) < 0 || key.compareTo(to) > 0) {
                    continue;
                }
                JSONArray times = day.getValue().getJSONArray("times");
                for (int i = 0; i < times.size(); i++) {
                    double[] sum = sums.computeIfAbsent(dayPower ? times.getString(i) + ":00" : key, k -> new double[SERIES.length]);
                    for (int j = 0; j < SERIES.length; j++) {
                        sum[j] += day.getValue().getJSONArray(SERIES[j]).getDoubleValue(i) * slotHours(day.getValue()) / 1000;
                        if (dayPower) {
                            record.computeIfAbsent(SERIES[j] + "Power", k -> new JSONArray());
                            record.getJSONArray(SERIES[j] + "Power").add(day.getValue().getJSONArray(SERIES[j]).get(i));
                        }
                    }
                    if (dayPower) {
                        // the battery's power: discharging positive, charging negative
                        record.computeIfAbsent("power", k -> new JSONArray());
                        record.getJSONArray("power").add(number(day.getValue().getJSONArray("discharge").getDoubleValue(i)
                                - day.getValue().getJSONArray("charge").getDoubleValue(i)));
                        record.computeIfAbsent("soc", k -> new JSONArray());
                        record.getJSONArray("soc").add(day.getValue().getJSONArray("soc").get(i));
                    }
                }
                record.put("price", dayPower && day.getValue().containsKey("price") ? day.getValue().getJSONArray("price") : new JSONArray());
            }
            if (sums.isEmpty()) {
                return noData();
            }
            record.put("timeString", new ArrayList<>(sums.keySet()));
            double[] totals = new double[SERIES.length + 1];
            for (int j = 0; j <= SERIES.length; j++) {
                List<String> energies = new ArrayList<>();
                for (double[] sum : sums.values()) {
                    // the last series is the self-used energy: produced less exported
                    double value = j < SERIES.length ? sum[j] : sum[0] - sum[2];
                    energies.add(number(value));
                    totals[j] += value;
                }
                String name = j < SERIES.length ? SERIES[j] : "selfUsed";
                record.put(name + "Energy", energies);
                record.put(name + "Total", number(totals[j]));
                record.putIfAbsent(name + "Power", new JSONArray());
            }
            return answer(new JSONArray().fluentAdd(record));
        });
    }

    /**
     * The system's PV statistic (/api/pv/energy/<name>: time, power, energy, total, max, co2,
     * duration, average, maxYear) or its meter's (/api/pv/meter/<name>: production, consumption and
     * usage, each as Power, Energy and Total): one day's readings (getPowerOnCurrentDay, param date)
     * or the energies summed per day, month or year between start and end. Production is the sum of
     * the modules, consumption the day's "consumption" readings, usage the production used at home.
     * "time" holds each point's epoch ms (a period's: noon of its first day), "table" the points'
     * energies as rows, grouped by point.
     */
    private JSONObject systemEnergy(Map<String, String> p, String statistic, boolean meter) {
        return withSystem(p, s -> {
            ZoneId zone = ZoneId.of(s.getString("timezone"));
            boolean dayPower = statistic.endsWith("PowerOnCurrentDay");
            DateTimeFormatter label = label(statistic);
            String from = dayPower ? p.get("date") : p.getOrDefault("start", "");
            String to = dayPower ? p.get("date") : p.getOrDefault("end", "9");
            String[] names = meter ? new String[] {"production", "consumption", "usage"} : new String[] {""};
            List<String> modules = new ArrayList<>();
            for (JSONObject inverter : list(s, "inverters")) {
                modules.addAll(moduleIds(s, "1", inverter.getString("serial")));
            }
            Map<String, double[]> points = new TreeMap<>();
            JSONObject record = new JSONObject(true);
            double peak = 0;
            double hours = 0;
            for (Map.Entry<LocalDate, JSONObject> day : readings(s.getJSONObject("readings"), zone).entrySet()) {
                String key = day.getKey().format(label);
                if (key.compareTo(from) < 0 || key.compareTo(to) > 0) {
                    continue;
                }
                JSONArray times = day.getValue().getJSONArray("times");
                for (int i = 0; i < times.size(); i++) {
                    double produced = 0;
                    for (String id : modules) {
                        produced += day.getValue().containsKey(id) ? day.getValue().getJSONArray(id).getDoubleValue(i) : 0;
                    }
                    JSONArray used = day.getValue().getJSONArray("consumption");
                    double consumed = used == null ? 0 : used.getDoubleValue(i);
                    double[] power = {produced, consumed, Math.min(produced, consumed)};
                    LocalTime at = dayPower ? LocalTime.parse(times.getString(i)) : LocalTime.NOON;
                    double[] sum = points.computeIfAbsent(dayPower ? times.getString(i) : key,
                            k -> new double[] {day.getKey().atTime(at).atZone(zone).toInstant().toEpochMilli(), 0, 0, 0});
                    for (int j = 0; j < names.length; j++) {
                        sum[j + 1] += power[j] * slotHours(day.getValue()) / 1000;
                        if (dayPower) {
                            record.computeIfAbsent(field(names[j], "Power"), k -> new JSONArray());
                            record.getJSONArray(field(names[j], "Power")).add(number(power[j]));
                        }
                    }
                    peak = Math.max(peak, produced);
                    hours += produced > 0 ? slotHours(day.getValue()) : 0;
                }
            }
            if (points.isEmpty()) {
                return noData();
            }
            JSONArray time = new JSONArray();
            JSONArray table = new JSONArray();
            double[] totals = new double[names.length];
            for (Map.Entry<String, double[]> point : points.entrySet()) {
                time.add((long) point.getValue()[0]);
                JSONObject row = new JSONObject(true).fluentPut("time", point.getKey());
                for (int j = 0; j < names.length; j++) {
                    record.computeIfAbsent(field(names[j], "Energy"), k -> new JSONArray());
                    record.getJSONArray(field(names[j], "Energy")).add(number(point.getValue()[j + 1]));
                    row.put(field(names[j], "Energy"), number(point.getValue()[j + 1]));
                    totals[j] += point.getValue()[j + 1];
                }
                table.add(new JSONObject().fluentPut(point.getKey(), new JSONArray().fluentAdd(row)));
            }
            record.put("time", time);
            for (int j = 0; j < names.length; j++) {
                record.put(field(names[j], "Total"), number(totals[j]));
            }
            if (!meter) {
                record.fluentPut("max", number(peak)).fluentPut("co2", number(totals[0] * data.getDoubleValue("co2PerKwh")))
                        .fluentPut("duration", number(hours)).fluentPut("average", number(totals[0] / points.size()));
                if (statistic.contains("Yearly")) {
                    record.put("maxYear", Collections.max(points.entrySet(), Comparator.comparingDouble(e -> e.getValue()[1])).getKey());
                }
            }
            return answer(new JSONArray().fluentAdd(record.fluentPut("table", table)));
        });
    }

    /** The point key of a statistic: yyyyMM (Monthly), yyyy (Yearly) or yyyyMMdd. */
    private static DateTimeFormatter label(String statistic) {
        return DateTimeFormatter.ofPattern(statistic.contains("Monthly") ? "yyyyMM" : statistic.contains("Yearly") ? "yyyy" : "yyyyMMdd");
    }

    /** A PV answer's field is the part alone (power, energy, total), a meter's the series + part. */
    private static String field(String series, String part) {
        return series.isEmpty() ? part.toLowerCase(Locale.ROOT) : series + part;
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
