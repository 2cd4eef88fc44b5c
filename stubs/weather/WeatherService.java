/*
 * Stand-in for the weather service that MainActivity.parseWeather downloads from, which can't be
 * reached here. It answers GET /data.aspx?wealocations=wc:<code>&weadegreetype=<c|f> from the
 * locations in stubs/locations.txt; an unknown code gets a weatherdata document with no weather.
 * The app's URL stays as it is: the JVM's proxy setting (-Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=<port>) sends its request here. From the project root:
 * java stubs/weather/WeatherService.java [port]
 */
package weather;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

public class WeatherService {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather service stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data.aspx", exchange -> {
            String location = "", unit = "c";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
                if (kv[0].equals("wealocations")) location = value;
                if (kv[0].equals("weadegreetype")) unit = value;
            }
            byte[] body = document(location, unit.equalsIgnoreCase("f")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String document(String location, boolean fahrenheit) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>");
        for (String line : Files.readAllLines(Path.of("stubs", "locations.txt"))) {
            String[] v = line.split(";");
            if (!location.equals("wc:" + v[0])) continue;
            xml.append(String.format("<weather weatherlocationname=\"%s\">"
                    + "<current temperature=\"%s\" skycode=\"%s\" skytext=\"%s\" humidity=\"%s\""
                    + " winddisplay=\"%s\" feelslike=\"%s\"/>", v[6],
                    degrees(v[1], fahrenheit), v[2], v[3], v[4], v[5], degrees(v[7], fahrenheit)));
            LocalDate date = LocalDate.now();
            for (int i = 8; i + 4 < v.length; i += 5, date = date.plusDays(1)) {
                xml.append(String.format("<forecast low=\"%s\" high=\"%s\" skycodeday=\"%s\""
                        + " skytextday=\"%s\" date=\"%s\" precip=\"%s\" day=\"%s\"/>",
                        degrees(v[i], fahrenheit), degrees(v[i + 1], fahrenheit), v[i + 2], v[i + 3],
                        date, v[i + 4], date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
            }
            xml.append("</weather>");
        }
        return xml.append("</weatherdata>").toString();
    }

    private static String degrees(String celsius, boolean fahrenheit) {
        return fahrenheit ? String.valueOf(Math.round(Integer.parseInt(celsius) * 9 / 5.0 + 32)) : celsius;
    }
}
