// Stand-in for the app's server (https://alerter.example/), which can't be had here; it is not
// part of the app. A small HTTP server on a loopback port: it loads a JSON data file of users and
// alert messages (sample-data.json beside this folder) and answers the forms that the app posts to
// yq/appapi/Login, yq/appapi/GetAlertSummaryList and yq/appapi/GetAlertList. The tests and the
// start command run it and point the app's "alerter.server" setting at baseUrl().
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.abit.alerter2.object.AlertMessageItem;
import io.abit.alerter2.object.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AlerterServer {

    /** A message counts as negative from this NegativeScore on. */
    public static final float NEGATIVE_SCORE = 0.5f;
    /** A message counts as influential from this Heat on. */
    public static final float INFLUENTIAL_HEAT = 50f;

    public static class Account {
        public String UserName;
        public String Password;
        public String Uid;
        public String Token;
        /** The push client id that the user's device last sent. */
        public String PushId;
    }

    /** A message as the app receives it, with the day it belongs to. */
    public static class Message extends AlertMessageItem {
        /** The day, as yyyyMMdd. */
        public int Date;
    }

    public static class Data {
        public int LatestApkVersion;
        public List<Account> Users = new ArrayList<>();
        public List<Message> Messages = new ArrayList<>();
    }

    /** Options: days in a summary page, messages in an alert page, display messages in a day. */
    public int summaryPageSize = 7;
    public int alertPageSize = 20;
    public int displayCount = 3;

    public final Data data;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public AlerterServer(Path dataFile) throws IOException {
        data = gson.fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        route("/yq/appapi/Login", this::login);
        route("/yq/appapi/GetAlertSummaryList", this::summaryList);
        route("/yq/appapi/GetAlertList", this::alertList);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A handler's answer: an HTTP status and, for 200, the object to send as JSON. */
    private static class Answer {
        final int code;
        final Object body;

        Answer(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private void route(String path, Function<Map<String, String>, Answer> handler) {
        server.createContext(path, exchange -> {
            Answer answer;
            synchronized (data) {
                answer = handler.apply(readForm(exchange));
            }
            byte[] body = answer.body == null ? new byte[0] : gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(answer.code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private Answer login(Map<String, String> form) {
        for (Account account : data.Users) {
            if (account.UserName.equals(form.get("userName")) && account.Password.equals(form.get("password"))) {
                User user = new User();
                user.UserName = account.UserName;
                user.Uid = account.Uid;
                user.Token = account.Token;
                user.PushId = account.PushId;
                return new Answer(200, user);
            }
        }
        return new Answer(403, null);
    }

    private Account authorize(Map<String, String> form) {
        for (Account account : data.Users) {
            if (account.Token.equals(form.get("token")) && account.Uid.equals(form.get("uid"))) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, Object> refusal() {
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("Status", 1);
        return pack;
    }

    private Answer summaryList(Map<String, String> form) {
        Account account = authorize(form);
        if (account == null) {
            return new Answer(200, refusal());
        }
        account.PushId = form.get("pushId");
        int beforeDate = Integer.parseInt(form.get("beforeDate"));
        TreeMap<Integer, List<Message>> days = data.Messages.stream()
                .filter(m -> m.Date < beforeDate)
                .collect(Collectors.groupingBy(m -> m.Date, TreeMap::new, Collectors.toList()));
        List<Map<String, Object>> summaries = new ArrayList<>();
        for (Map.Entry<Integer, List<Message>> day : days.descendingMap().entrySet()) {
            if (summaries.size() == summaryPageSize) {
                break;
            }
            List<Message> messages = day.getValue();
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("Date", day.getKey());
            summary.put("MessageCount", messages.size());
            summary.put("NegativeCount", messages.stream().filter(m -> m.NegativeScore >= NEGATIVE_SCORE).count());
            summary.put("InfluentialCount", messages.stream().filter(m -> m.Heat >= INFLUENTIAL_HEAT).count());
            summary.put("Heat", (float) messages.stream().mapToDouble(m -> m.Heat).sum());
            summary.put("DisplayMessages", messages.stream()
                    .sorted(Comparator.comparingDouble((Message m) -> m.RankerScore).reversed())
                    .limit(displayCount).collect(Collectors.toList()));
            summaries.add(summary);
        }
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("Status", 0);
        pack.put("LatestApkVersion", data.LatestApkVersion);
        pack.put("AlertSummaryList", summaries);
        return new Answer(200, pack);
    }

    private Answer alertList(Map<String, String> form) {
        if (authorize(form) == null) {
            return new Answer(200, refusal());
        }
        int date = Integer.parseInt(form.get("date"));
        int offset = Integer.parseInt(form.get("offset"));
        boolean negativeOnly = Boolean.parseBoolean(form.get("nagetiveOnly"));
        List<Message> page = data.Messages.stream()
                .filter(m -> m.Date == date && (!negativeOnly || m.NegativeScore >= NEGATIVE_SCORE))
                .sorted(Comparator.comparingLong((Message m) -> m.PubTime).reversed())
                .skip(offset).limit(alertPageSize).collect(Collectors.toList());
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("Status", 0);
        pack.put("AlertMessage2List", page);
        return new Answer(200, pack);
    }
}
