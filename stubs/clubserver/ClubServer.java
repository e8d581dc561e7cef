/*
 * Stand-in for the club's server (https://service.example/rest/...), which can't be had here: a
 * small working replacement on loopback, answering from the requests and its own state - loyalty
 * cards, free slots and bookings of the places, the info config and pages, and the image list with
 * the placeholder images of images/. start() also routes https://service.example to it inside this
 * JVM, so the app's URLs stay as they are and nothing leaves this machine.
 */
package clubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.raldaza.paintball.dto.InfoConfigDTO;
import de.raldaza.paintball.dto.LoyaltyDTO;
import de.raldaza.paintball.dto.LoyaltyListDTO;
import de.raldaza.paintball.dto.ReservationDTO;
import de.raldaza.paintball.dto.ReservationResultDTO;
import de.raldaza.paintball.dto.TimeLineDTO;
import de.raldaza.paintball.dto.Timeslot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class ClubServer {

    public static final String HOST = "service.example";
    /** the placeholder images it serves, a folder of plain PNG files */
    private static final Path IMAGES = Path.of("stubs", "clubserver", "images");
    private static final String[] PAGES = { "locations", "contact", "openhours", "prices", "loyalty", "terms" };

    private final Set<String> codes;
    /** place name to opening hours {from, to}; the last slot starts at to - 1 */
    private final Map<String, int[]> places;
    private final int minPointsToRedeem;
    private final Map<String, List<Long>> stamps = new HashMap<>();
    /** booked "place|day|hour" */
    private final Set<String> booked = new HashSet<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private int bookings;

    public ClubServer(Set<String> codes, Map<String, int[]> places, int minPointsToRedeem) {
        this.codes = codes;
        this.places = places;
        this.minPointsToRedeem = minPointsToRedeem;
    }

    /** A server configured by the properties club.codes (A,B), club.places (Wald:10-20,...) and club.points. */
    public static ClubServer fromProperties() {
        Map<String, int[]> places = new LinkedHashMap<>();
        for (String place : System.getProperty("club.places", "Waldfeld:10-20,Halle:12-22").split(",")) {
            String[] p = place.split("[:-]");
            places.put(p[0], new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
        }
        Set<String> codes = Set.of(System.getProperty("club.codes", "PB2026A,PB2026B").split(","));
        return new ClubServer(codes, places, Integer.getInteger("club.points", 10));
    }

    public synchronized ClubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/", this::handle);
        server.start();
        route(server.getAddress().getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Points https://service.example at the loopback port; other https hosts keep the JDK's handler. */
    private static void route(int port) throws IOException {
        System.setProperty("club.port", Integer.toString(port));
        if (System.getProperty("club.routed") != null) {
            return;
        }
        final URL https = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equals(u.getHost())) {
                    return new URL(https, u.toExternalForm()).openConnection();
                }
                int port = Integer.parseInt(System.getProperty("club.port"));
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
        System.setProperty("club.routed", "true");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/rest/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.startsWith("loyalty/")) {
                loyalty(ex, method, path.substring("loyalty/".length()), q.get("customerId"), q.get("code"));
            } else if (path.equals("reservation/timeslots") && method.equals("GET")) {
                json(ex, timeslots(Long.parseLong(q.get("date")), Integer.parseInt(q.get("count"))));
            } else if (path.equals("reservation/reserve") && method.equals("POST")) {
                json(ex, reserve(gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), ReservationDTO.class)));
            } else if (path.equals("info/config")) {
                json(ex, infoConfig());
            } else if (path.startsWith("info/") && path.endsWith(".html")) {
                String name = path.substring(5, path.length() - 5);
                send(ex, 200, "text/html", ("<html><body><h3>" + name + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("images")) {
                List<String> urls = new ArrayList<>();
                try (Stream<Path> files = Files.list(IMAGES)) {
                    files.sorted().forEach(f -> urls.add("https://" + HOST + "/rest/images/" + f.getFileName()));
                }
                json(ex, urls);
            } else if (path.startsWith("images/") && Files.isRegularFile(IMAGES.resolve(path.substring(7)))) {
                send(ex, 200, "image/png", Files.readAllBytes(IMAGES.resolve(path.substring(7))));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void loyalty(HttpExchange ex, String method, String action, String id, String code) throws IOException {
        if (id == null || id.isEmpty()) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        List<Long> card = stamps.get(id);
        if (action.equals("register") && method.equals("PUT")) {
            // a second register of the same id is refused with 417
            send(ex, card != null ? 417 : 200, "text/plain", new byte[0]);
            stamps.putIfAbsent(id, new ArrayList<>());
            return;
        }
        if (card == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (action.equals("add") && method.equals("PUT")) {
            if (code == null || !codes.contains(code)) {
                send(ex, 417, "text/plain", new byte[0]);
                return;
            }
            long now = System.currentTimeMillis();
            if (!card.isEmpty() && day(card.get(card.size() - 1)).equals(day(now))) {
                send(ex, 422, "text/plain", new byte[0]);
                return;
            }
            card.add(now);
        } else if (action.equals("redeem") && method.equals("PUT")) {
            if (card.size() < minPointsToRedeem) {
                send(ex, 409, "text/plain", new byte[0]);
                return;
            }
            card.subList(0, minPointsToRedeem).clear();
        } else if (!(action.equals("check") && method.equals("GET"))) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        LoyaltyListDTO list = new LoyaltyListDTO();
        list.points = new ArrayList<>();
        for (long time : card) {
            LoyaltyDTO point = new LoyaltyDTO();
            point.dateReceived = time;
            list.points.add(point);
        }
        list.minPointsToRedeem = minPointsToRedeem;
        list.redeemable = card.size() >= minPointsToRedeem;
        list.pointsUntilNextRedeem = Math.max(0, minPointsToRedeem - card.size());
        json(ex, list);
    }

    private List<TimeLineDTO> timeslots(long date, int count) {
        LocalDate day = day(date);
        long dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<TimeLineDTO> lines = new ArrayList<>();
        for (Map.Entry<String, int[]> place : places.entrySet()) {
            TimeLineDTO line = new TimeLineDTO();
            line.place = place.getKey();
            line.calId = place.getKey().toLowerCase() + "@club.example";
            line.unixDate = dayStart;
            line.count = count;
            line.slots = new ArrayList<>();
            for (int hour = place.getValue()[0]; hour < place.getValue()[1]; hour++) {
                Timeslot slot = new Timeslot();
                slot.hour = hour;
                slot.label = String.format("%02d:00", hour);
                slot.unixDate = dayStart + hour * 3600000L;
                slot.length = 1;
                slot.available = isFree(place.getKey(), day, hour, slot.unixDate);
                slot.startHour = hour == place.getValue()[0];
                slot.selected = false;
                line.slots.add(slot);
            }
            lines.add(line);
        }
        return lines;
    }

    private boolean isFree(String place, LocalDate day, int hour, long start) {
        return !booked.contains(place + "|" + day + "|" + hour) && start > System.currentTimeMillis();
    }

    private ReservationResultDTO reserve(ReservationDTO reservation) {
        ReservationResultDTO result = new ReservationResultDTO();
        result.success = false;
        TimeLineDTO line = reservation.slot;
        List<Integer> hours = new ArrayList<>();
        if (line != null && line.slots != null) {
            for (Timeslot slot : line.slots) {
                if (Boolean.TRUE.equals(slot.selected)) {
                    hours.add(slot.hour);
                }
            }
        }
        LocalDate day = line == null ? null : day(line.unixDate);
        if (!Boolean.TRUE.equals(reservation.agbs)) {
            result.message = "Die AGB wurden nicht akzeptiert.";
        } else if (hours.isEmpty() || !places.containsKey(line.place)) {
            result.message = "Es wurde kein Zeitraum gewählt.";
        } else {
            long dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            for (int hour : hours) {
                if (!isFree(line.place, day, hour, dayStart + hour * 3600000L)) {
                    result.message = String.format("%s ist am %s um %02d:00 nicht mehr frei.", line.place, day, hour);
                    return result;
                }
            }
            for (int hour : hours) {
                booked.add(line.place + "|" + day + "|" + hour);
            }
            result.success = true;
            result.code = "R" + (++bookings);
            result.message = String.format("Reservierung %s: %s am %s, %02d:00 - %02d:00, %d Spieler.",
                    result.code, line.place, day, hours.get(0), hours.get(hours.size() - 1) + 1, reservation.count);
        }
        return result;
    }

    private InfoConfigDTO infoConfig() {
        String[] urls = new String[PAGES.length];
        for (int i = 0; i < PAGES.length; i++) {
            urls[i] = "https://" + HOST + "/rest/info/" + PAGES[i] + ".html";
        }
        InfoConfigDTO config = new InfoConfigDTO();
        config.locations = urls[0];
        config.contact = urls[1];
        config.openhours = urls[2];
        config.prices = urls[3];
        config.loyalty = urls[4];
        config.termsAndConditions = urls[5];
        return config;
    }

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
