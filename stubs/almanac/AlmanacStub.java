/*
 * Stand-in for the remote almanac HTTP API that io.ixlatra.appfuse.almanac.AlmanacClient calls.
 * The real service cannot be reached here; this small server answers the same GET paths under
 * /api/v1 with JSON arrays computed from the data files beside it (holidays.csv,
 * countries.csv, subdivisions.csv, addresses.csv). It is for tests and local runs only.
 *
 * Start: java stubs/almanac/AlmanacStub.java [port] [apiKey] [dataDir]
 *   port 0 picks a free port; the first output line is "listening on <port>".
 *   With an apiKey, a request without the matching X-Almanac-Api-Key header gets 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server that answers GET requests under /api/v1 with JSON arrays built from
 * comma-separated files in the data directory, rereading those files on every request. handle
 * checks the optional API key header first and answers 401 on a mismatch; route then matches the
 * path against fixed strings and patterns, and any method other than GET or any unmatched path
 * gets 404. The calendar route lists every day of the year, marking weekends as holidays unless a
 * holidays.csv row for that date sets the flag and description instead. Values are quoted with
 * only backslashes and double quotes escaped.
 */
public class AlmanacStub {

    private static final Pattern CALENDAR = Pattern.compile("/api/v1/calendar/(\\d{4})");
    private static final Pattern SUBDIVISIONS = Pattern.compile("/api/v1/location/countries/([A-Za-z]{2})/subdivisions");
    private static final Pattern TOWNS = Pattern.compile("/api/v1/address/cities/([^/]+)/towns");
    private static final Pattern VILLAGES = Pattern.compile("/api/v1/address/cities/([^/]+)/towns/([^/]+)/villages");

    private final Path dataDir;
    private final String apiKey;

    AlmanacStub(Path dataDir, String apiKey) {
        this.dataDir = dataDir;
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String apiKey = args.length > 1 ? args[1] : null;
        Path dataDir = Path.of(args.length > 2 ? args[2] : "stubs/almanac");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AlmanacStub stub = new AlmanacStub(dataDir, apiKey);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Almanac-Api-Key"))) {
                send(exchange, 401, "{\"error\":\"invalid api key\"}");
                return;
            }
            String body = "GET".equals(exchange.getRequestMethod()) ? route(exchange.getRequestURI().getPath()) : null;
            if (body == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                send(exchange, 200, body);
            }
        }
    }

    private String route(String path) throws IOException {
        Matcher m;
        if ((m = CALENDAR.matcher(path)).matches()) {
            return calendar(Integer.parseInt(m.group(1)));
        }
        if (path.equals("/api/v1/location/countries")) {
            return array(rows("countries.csv"), r -> object("alpha2", r[0], "alpha3", r[1], "numeric", r[2], "name", r[3]));
        }
        if ((m = SUBDIVISIONS.matcher(path)).matches()) {
            String country = m.group(1).toUpperCase();
            return array(filter(rows("subdivisions.csv"), 1, country), r -> object("code", r[0], "country", r[1], "name", r[2], "type", r[3]));
        }
        if (path.equals("/api/v1/address/cities")) {
            return array(filter(rows("addresses.csv"), 0, "city"), r -> object("id", "city-" + r[1], "code", r[1], "name", r[2]));
        }
        if ((m = VILLAGES.matcher(path)).matches()) {
            List<String[]> villages = filter(filter(rows("addresses.csv"), 0, "village"), 1, m.group(1));
            return array(filter(villages, 2, m.group(2)),
                    r -> object("id", "village-" + r[3], "code", r[3], "name", r[4], "cityCode", r[1], "townCode", r[2]));
        }
        if ((m = TOWNS.matcher(path)).matches()) {
            List<String[]> towns = filter(filter(rows("addresses.csv"), 0, "town"), 1, m.group(1));
            return array(towns, r -> object("id", "town-" + r[2], "code", r[2], "name", r[3], "cityCode", r[1], "zipCode", r[4]));
        }
        return null;
    }

    /** Weekends and listed holidays are holidays; listed make-up working days are not. */
    private String calendar(int year) throws IOException {
        Map<LocalDate, String[]> listed = new HashMap<>();
        for (String[] row : rows("holidays.csv")) {
            listed.put(LocalDate.parse(row[0]), row);
        }
        List<String> days = new ArrayList<>();
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            String[] entry = listed.get(day);
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            boolean holiday = entry != null ? "holiday".equals(entry[1]) : weekend;
            String description = entry != null ? entry[2] : weekend ? "Weekend" : "";
            days.add("{\"date\":\"" + day + "\",\"holiday\":" + holiday + ",\"description\":" + quote(description) + "}");
        }
        return "[" + String.join(",", days) + "]";
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    private static List<String[]> filter(List<String[]> rows, int column, String value) {
        return rows.stream().filter(r -> r[column].equalsIgnoreCase(value)).toList();
    }

    private static String array(List<String[]> rows, java.util.function.Function<String[], String> toJson) {
        return "[" + String.join(",", rows.stream().map(toJson).toList()) + "]";
    }

    private static String object(String... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
