package stubserver;

import static stubserver.StubServer.DAY;
import static stubserver.StubServer.dbl;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.html;
import static stubserver.StubServer.money;
import static stubserver.StubServer.num;
import static stubserver.StubServer.o;
import static stubserver.StubServer.r2;
import static stubserver.StubServer.ts;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Page;
import stubserver.StubServer.Req;

/**
 * Stand-in for the parking service "parkappy" and its web pages ("parkappy-web"): cities, zones
 * (the zone of a point, KML, tariff data, prices from {@link Tariff}), tickets bought, extended and
 * stopped, history and active tickets of a user or of a guest device, plates, invoices and their
 * PDF, subscriptions, the card checkout page, FAQ and content pages.
 */
final class Parkings {
    static final class Ticket {
        int id, method;
        String code, auth, plate, device, user, status = "pending";
        Map<String, Object> zone;
        LocalDateTime start, end;
        double cost;
        boolean discarded;
        Invoice invoice;

        boolean running(LocalDateTime now) {
            return "active".equals(status) && end.isAfter(now);
        }
    }

    static final class Invoice {
        String id, error;
        final Map<String, String> data = new LinkedHashMap<>();
        List<Ticket> tickets;
    }

    static final class Sub {
        String user, device;
        LocalDateTime end;
        Map<String, Object> json;
    }

    static final class Payment {
        String id, desc, status = "pending";
        double amount;
        Map<String, Object> method;
        Runnable apply;
        Supplier<Map<String, Object>> result;
    }

    private final StubServer s;
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Map<String, Object>> plates = new ArrayList<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final List<Sub> subs = new ArrayList<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private int nextTicket = 1, nextPlate = 1, nextInvoice = 1, nextSub = 1;

    Parkings(StubServer s) {
        this.s = s;
        String p = "parkappy", w = "parkappy-web";
        s.on(p, "getTimestamp", r -> r.ok("results", o("server_timestamp", epoch(), "server_date", fmt(s.now()))));
        s.on(p, "getConfig", this::getConfig);
        s.on(p, "updatePushToken", r -> {
            pushTokens.put(r.device(), r.p("device_token"));
            return r.ok("results", o("server_timestamp", epoch()));
        });
        s.on(p, "getStoricoSoste", this::history);
        s.on(p, "gestisciSostePrecedenti", this::guestTickets);
        s.on(p, "attivaDevice", r -> {
            if (r.user() == null) return Accounts.expired(r);
            r.user().device = r.device();
            return r.ok();
        });
        s.on(p, "disattivaDevice", r -> {
            s.accounts.release(r.device());
            return r.ok();
        });
        s.on(p, "getTarghe", r -> r.user() == null ? Accounts.expired(r) : r.ok("executionTime", 0.01, "results",
                plates.stream().filter(x -> x.get("appy_id").equals(num(r.user().id))).toList()));
        s.on(p, "inserisciTargaUtente", r -> savePlate(r, true));
        s.on(p, "modificaTargaUtente", r -> savePlate(r, false));
        s.on(p, "eliminaTargaUtente", r -> {
            if (r.user() == null) return Accounts.expired(r);
            Map<String, Object> plate = plate(r);
            if (plate == null) return r.ko("T001", "Targa non trovata.");
            plates.remove(plate);
            return r.ok();
        });
        s.on(p, "getComuni", r -> comuni(r, false));
        s.on(p, "getComuniAbbonamenti", r -> comuni(r, true));
        s.on(p, "getZone", this::getZone);
        s.on(p, "getZona", this::getZona);
        s.on(p, "getKMLZona", this::getKMLZona);
        s.on(p, "getDatiZona", r -> zone(r.p("id_tariffa")) == null ? r.ko("Z003", "Zona non trovata.")
                : r.ok("zona", zoneJson(r, zone(r.p("id_tariffa")),
                        (ts(r.p("inizio_fasce")) != null ? ts(r.p("inizio_fasce")) : s.now()).toLocalDate())));
        s.on(p, "getCostoSosta", this::getCostoSosta);
        s.on(p, "purchaseParkingTicket", this::purchase);
        s.on(p, "extendParkingTicket", this::extend);
        s.on(p, "fineSosta", this::stop);
        s.on(p, "richiediFattura", this::requestInvoice);
        s.on(p, "correggiFattura", this::fixInvoice);
        s.on(p, "getAbbonamenti", this::getAbbonamenti);
        s.on(p, "getSottoscrizioniAttive", r -> r.ok("results", subs.stream()
                .filter(x -> mine(r, x.user, x.device) && x.end.isAfter(s.now())).map(x -> x.json).toList()));
        s.on(p, "purchaseSubscription", this::purchaseSubscription);
        s.on(w, "faqList", r -> {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < list("faq").size(); i++) out.add(o("title", list("faq").get(i).get("title"), "url", r.url("/parkappy-web/faq/" + i)));
            return r.ok("results", out);
        });
        s.on(w, "faq", r -> {
            Map<String, Object> f = r.rest.matches("\\d+") && num(r.rest) < list("faq").size() ? list("faq").get(num(r.rest)) : null;
            return f == null ? html(404, "Non trovato", "") : html(200, esc(f.get("title")), "<p>" + esc(f.get("testo")) + "</p>");
        });
        s.on(w, "page", r -> {
            Object text = ((Map<?, ?>) s.data.get("pagine")).get(r.rest);
            return text == null ? html(404, "Non trovato", "") : html(200, "ParkAppy", "<p>" + esc(text) + "</p>");
        });
        s.on(w, "checkout", this::checkout);
        s.on(w, "fattura", this::invoicePdf);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) s.data.get(key);
    }

    private long epoch() {
        return s.now().atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private Map<String, Object> zone(String id) {
        return list("zone").stream().filter(z -> String.valueOf(z.get("id_tariffa")).equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> comune(Object id) {
        return list("comuni").stream().filter(c -> num(c.get("id_comune")) == num(id)).findFirst().orElse(o());
    }

    /** A logged user's own, or a guest device's own (not yet given to a user). */
    private boolean mine(Req r, String user, String device) {
        return r.user() != null ? r.user().id.equals(user) : user == null && Objects.equals(device, r.device());
    }

    /** A ticket the request may act on: the user's, or a guest ticket of this device. */
    private Ticket find(Req r, String id) {
        return tickets.stream().filter(t -> String.valueOf(t.id).equals(id)
                && (r.user() != null && r.user().id.equals(t.user) || t.user == null && Objects.equals(t.device, r.device())))
                .findFirst().orElse(null);
    }

    void forget(String user) {
        plates.removeIf(x -> x.get("appy_id").equals(num(user)));
        tickets.stream().filter(t -> user.equals(t.user)).forEach(t -> t.user = "deleted");
        subs.stream().filter(x -> user.equals(x.user)).forEach(x -> x.user = "deleted");
    }

    private Object getConfig(Req r) {
        List<Object> menu = new ArrayList<>();
        for (Map<String, Object> m : list("menu")) {
            Map<String, Object> x = new LinkedHashMap<>(m);
            x.put("url", r.url((String) m.get("url")));
            menu.add(x);
        }
        return r.ok("results", o("menu", menu, "appy_user", r.user() == null ? null : r.user().json(),
                "invoice_notice", s.data.get("avviso_fattura"), "e_invoice_notice", s.data.get("avviso_fattura"),
                "payment_methods", s.data.get("pagamenti")));
    }

    private Object comuni(Req r, boolean subscriptions) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list("comuni")) {
            if (subscriptions ? num(c.get("abbonamento")) == 1 : list("zone").stream().anyMatch(z -> z.get("id_comune").equals(c.get("id_comune")))) {
                out.add(o("comune", c));
            }
        }
        return r.ok("results", o("executionTime", 0.01, "comuni", out));
    }

    /** The zone as the app reads it: its fields, paid bands for 8 days from day, links made absolute. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> zoneJson(Req r, Map<String, Object> z, LocalDate day) {
        Map<String, Object> j = new LinkedHashMap<>(z);
        j.remove("bande");
        j.remove("poligono");
        j.putIfAbsent("nome_zona_breve", "");
        j.putIfAbsent("nome_sottozona_breve", "");
        j.put("fasce_orarie", Tariff.bands(z, day, 8));
        if (z.get("alert_utente") instanceof Map<?, ?> alert) {
            Map<String, Object> actions = new LinkedHashMap<>();
            ((Map<String, Object>) alert.get("actions")).forEach((k, v) -> actions.put(k, r.url((String) v)));
            j.put("alert_utente", o("message", alert.get("message"), "actions", actions));
        }
        return j;
    }

    private Object getZone(Req r) {
        List<Object> out = list("zone").stream().filter(z -> String.valueOf(z.get("id_comune")).equals(r.p("id_comune")))
                .map(z -> (Object) zoneJson(r, z, s.now().toLocalDate())).toList();
        if (out.isEmpty()) return r.ko("Z002", "Nessuna zona di sosta in questo comune.", "results", o("zone", out));
        return r.ok("results", o("server_timestamp", String.valueOf(epoch()), "server_date", fmt(s.now()), "label_zona", "Zone", "zone", out));
    }

    /** Metres from the point to the zone's polygon, 0 inside. */
    @SuppressWarnings("unchecked")
    private static double distance(Map<String, Object> z, double lat, double lng) {
        List<List<Number>> poly = (List<List<Number>>) z.get("poligono");
        boolean in = false;
        double best = Double.MAX_VALUE, kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110540;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = poly.get(i).get(0).doubleValue(), xi = poly.get(i).get(1).doubleValue();
            double yj = poly.get(j).get(0).doubleValue(), xj = poly.get(j).get(1).doubleValue();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
            double ax = (xi - lng) * kx, ay = (yi - lat) * ky, dx = (xj - xi) * kx, dy = (yj - yi) * ky;
            double t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return in ? 0 : best;
    }

    /** The zone containing the point (or the nearest within precision metres) and the others within precision. */
    private Object getZona(Req r) {
        String[] pt = String.valueOf(r.p("point")).split(",");
        if (pt.length != 2 || !String.join("", pt).matches("[-0-9. ]+")) return r.ko("Z001", "Posizione non valida.", "results", o());
        double lat = Double.parseDouble(pt[0]), lng = Double.parseDouble(pt[1]);
        double precision = r.p("precision") == null ? 30 : dbl(r.p("precision"));
        Map<String, Object> found = null;
        double best = Double.MAX_VALUE;
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> z : list("zone")) {
            double d = distance(z, lat, lng);
            if (d <= precision) near.add(z);
            if (d <= precision && d < best) {
                best = d;
                found = z;
            }
        }
        near.remove(found);
        List<Object> others = near.stream().map(z -> (Object) o("zona", zoneJson(r, z, s.now().toLocalDate()))).toList();
        if (found == null) {
            return r.ok("results", o("zone_limitrofe", others,
                    "markerInfo", o("title", "Nessuna zona di sosta", "snippet", "Qui la sosta non si paga con l'app")));
        }
        return r.ok("results", o("server_timestamp", String.valueOf(epoch()), "server_date", fmt(s.now()),
                "id_comune", found.get("id_comune"), "nome_comune", comune(found.get("id_comune")).get("nome"),
                "zona", zoneJson(r, found, s.now().toLocalDate()), "zone_limitrofe", others,
                "markerInfo", o("title", found.get("nome"), "snippet", found.get("descrizione"))));
    }

    /** The outer ring in KML syntax: "lng,lat,0 ...", closed. */
    @SuppressWarnings("unchecked")
    private Object getKMLZona(Req r) {
        Map<String, Object> z = zone(r.p("id_tariffa"));
        if (z == null) return r.ko("Z003", "Zona non trovata.", "coordinates", List.of());
        List<List<Number>> poly = (List<List<Number>>) z.get("poligono");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i <= poly.size(); i++) {
            List<Number> pt = poly.get(i % poly.size());
            b.append(i == 0 ? "" : " ").append(pt.get(1)).append(',').append(pt.get(0)).append(",0");
        }
        return r.ok("coordinates", List.of(b.toString()));
    }

    /** Price of start..end, or with id_sosta of extending that ticket to end (total from its start less what was paid). */
    private Object getCostoSosta(Req r) {
        Ticket t = r.p("id_sosta") == null ? null
                : tickets.stream().filter(x -> String.valueOf(x.id).equals(r.p("id_sosta"))).findFirst().orElse(null);
        Map<String, Object> z = t != null ? t.zone : zone(r.p("id_tariffa"));
        LocalDateTime start = t != null ? t.start : ts(r.p("dataora_inizio_sosta")), end = ts(r.p("dataora_fine_sosta"));
        if (z == null || start == null || end == null || !end.isAfter(start)) return r.ko("S001", "Richiesta di prezzo non valida.");
        Tariff.Quote q = Tariff.quote(z, start, end);
        double cost = Math.max(0, r2(r2(q.cost) - (t == null ? 0 : t.cost)));
        return r.ok("executionTime", 0.01, "results", o("status", "ok", "id_tariffa", z.get("id_tariffa"),
                "dataora_inizio_sosta", fmt(start), "pagato_fino", fmt(q.end), "costo", cost, "amount", q.minutes, "fascePaganti", q.intervals));
    }

    private static String plateNumber(String s) {
        String p = s == null ? "" : s.toUpperCase().replaceAll("[^A-Z0-9]", "");
        return p.isEmpty() ? null : p;
    }

    /** A plate not in the Italian format is confirmed once with confirm_license_plate=1. */
    private static Map<String, Object> confirmPlate(Req r, String plate) {
        if (plate.matches("[A-Z]{2}[0-9]{3}[A-Z]{2}") || "1".equals(r.p("confirm_license_plate"))) return null;
        return r.env("ok", null, "La targa " + plate + " non sembra una targa italiana: confermi che è corretta?",
                "check_license_plate", true, "results", o("check_license_plate", true));
    }

    private Map<String, Object> method(Req r, Object comune) {
        for (Map<String, Object> m : list("pagamenti")) {
            if (String.valueOf(m.get("id_sistema_pagamento")).equals(r.p("id_sistema_pagamento"))
                    && (m.get("id_comune") == null || List.of(((String) m.get("id_comune")).split(",")).contains(String.valueOf(comune)))) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> ticketJson(Req r, Ticket t) {
        boolean running = t.running(s.now());
        Map<String, Object> j = o("id_sosta", String.valueOf(t.id), "data_inizio_sosta", fmt(t.start), "data_fine_sosta", fmt(t.end),
                "fatturabile", !running && t.cost > 0 && t.invoice == null, "fatturato", t.invoice != null && t.invoice.error == null,
                "costo", t.cost, "fee", 0.0, "in_corso", running, "targa", t.plate, "zona", t.zone.get("nome"),
                "descrizione", t.zone.get("descrizione"), "comune", comune(t.zone.get("id_comune")).get("nome"), "auth_code", t.auth,
                "id_sistema_pagamento", String.valueOf(t.method), "id_tariffa", String.valueOf(t.zone.get("id_tariffa")),
                "identificativo_sosta", t.code);
        if (t.invoice != null) {
            j.put("id_fattura", t.invoice.id);
            if (t.invoice.error != null) j.putAll(o("status_fattura", "error", "error_fattura", t.invoice.error));
            else j.put("url_fattura", r.url("/parkappy-web/fattura/" + t.invoice.id + ".pdf"));
        }
        return j;
    }

    private Map<String, Object> ticketResult(Req r, Ticket t) {
        return o("id_sosta", String.valueOf(t.id), "auth_code", t.auth, "costo", money(t.cost), "fee", "0.00", "targa", t.plate,
                "id_tariffa", t.zone.get("id_tariffa"), "id_sistema_pagamento", t.method,
                "dataora_inizio_sosta", fmt(t.start), "dataora_fine_sosta", fmt(t.end), "sosta", ticketJson(r, t));
    }

    /**
     * Pays amount with method m, then runs apply. Nothing to pay: done at once. Card: a pending payment
     * settled on the checkout page or by the status check. Other methods: Billing answers at once.
     */
    private Object pay(Req r, Map<String, Object> m, double amount, String desc, String itemKey, String itemId,
                       Runnable apply, Supplier<Map<String, Object>> result) {
        if (amount > 0 && "vivawallet".equals(m.get("type"))) {
            Payment p = new Payment();
            p.id = StubServer.code(12, "0123456789");
            p.desc = desc;
            p.amount = amount;
            p.method = m;
            p.apply = apply;
            p.result = result;
            payments.put(p.id, p);
            return r.ok("payment_status", "pending", "results", o("id_pagamento", p.id, itemKey, itemId,
                    "smart_checkout_url", r.url("/parkappy-web/checkout?id=" + p.id), "costo", money(amount)));
        }
        if (amount > 0 && !s.billing().charge(m, r.p("payment_pin"), amount, desc)) {
            return r.ko("P002", "Pagamento rifiutato.", "results", o("check_payment_pin", false));
        }
        apply.run();
        return r.ok("payment_status", amount > 0 ? "accepted" : null, "results", result.get());
    }

    private void settle(Payment p) {
        p.status = s.billing().charge(p.method, null, p.amount, p.desc) ? "accepted" : "canceled";
        if (p.status.equals("accepted")) p.apply.run();
    }

    /** Status check of a card payment (the same endpoint as the purchase, with id_pagamento). */
    private Object paymentStatus(Req r) {
        Payment p = payments.get(r.p("id_pagamento"));
        if (p == null) return r.ko("P004", "Pagamento non trovato.");
        if (p.status.equals("pending")) settle(p);
        return r.ok("payment_status", p.status, "results", p.status.equals("accepted") ? p.result.get() : o());
    }

    private static Map<String, Object> priceChanged(Req r, double cost) {
        return r.ko("S005", "Il prezzo della sosta è cambiato: ora è " + money(cost) + " €. Riprova.");
    }

    private Object purchase(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Map<String, Object> z = zone(r.p("id_tariffa"));
        LocalDateTime start = ts(r.p("dataora_inizio_sosta")), end = ts(r.p("dataora_fine_sosta"));
        if (z == null) return r.ko("S001", "Zona non trovata.");
        if (start == null || end == null || !end.isAfter(start) || start.isBefore(s.now().minusMinutes(5))) {
            return r.ko("S002", "Orario della sosta non valido.");
        }
        String plate = plateNumber(r.p("targa"));
        if (plate == null) return r.ko("S003", "Inserisci la targa.");
        Map<String, Object> m = method(r, z.get("id_comune"));
        if (m == null) return r.ko("P001", "Metodo di pagamento non disponibile.");
        Tariff.Quote q = Tariff.quote(z, start, end);
        if (q.end.isBefore(end)) return r.ko("S004", "La sosta supera la durata massima di " + z.get("sosta_massima_in_minuti") + " minuti.");
        Map<String, Object> confirm = confirmPlate(r, plate);
        if (confirm != null) return confirm;
        double cost = r2(q.cost);
        if (Math.abs(cost - dbl(r.p("costo"))) > 0.011) return priceChanged(r, cost);
        Ticket t = new Ticket();
        t.id = nextTicket++;
        t.code = String.format("PA%06d", t.id);
        t.auth = StubServer.code(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        t.plate = plate;
        t.zone = z;
        t.start = start;
        t.end = end;
        t.cost = cost;
        t.method = num(m.get("id_sistema_pagamento"));
        t.device = r.device();
        t.user = r.user() == null ? null : r.user().id;
        return pay(r, m, cost, "Sosta " + plate + " in " + z.get("nome"), "id_sosta", String.valueOf(t.id), () -> {
            t.status = "active";
            tickets.add(t);
        }, () -> ticketResult(r, t));
    }

    private Object extend(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Ticket t = find(r, r.p("id_sosta"));
        if (t == null) return r.ko("S006", "Sosta non trovata.");
        if (!t.auth.equals(r.p("auth_code"))) return r.ko("S007", "Codice della sosta non valido.");
        if (!t.running(s.now())) return r.ko("S008", "La sosta è già terminata.");
        LocalDateTime end = ts(r.p("dataora_fine_sosta"));
        if (end == null || !end.isAfter(t.end)) return r.ko("S002", "Orario della sosta non valido.");
        Tariff.Quote q = Tariff.quote(t.zone, t.start, end);
        if (q.end.isBefore(end)) return r.ko("S004", "La sosta supera la durata massima di " + t.zone.get("sosta_massima_in_minuti") + " minuti.");
        double cost = Math.max(0, r2(r2(q.cost) - t.cost));
        if (Math.abs(cost - dbl(r.p("costo"))) > 0.011) return priceChanged(r, cost);
        Map<String, Object> m = method(r, t.zone.get("id_comune"));
        if (m == null) return r.ko("P001", "Metodo di pagamento non disponibile.");
        return pay(r, m, cost, "Estensione della sosta " + t.code, "id_sosta", String.valueOf(t.id), () -> {
            t.end = end;
            t.cost = r2(t.cost + cost);
            t.auth = StubServer.code(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        }, () -> ticketResult(r, t));
    }

    /** Ends the ticket now; its cost becomes that of the minutes used (never more than was paid). */
    private Object stop(Req r) {
        Ticket t = find(r, r.p("id_sosta"));
        if (t == null) return r.ko("S006", "Sosta non trovata.");
        if (!t.auth.equals(r.p("auth_code"))) return r.ko("S007", "Codice della sosta non valido.");
        LocalDateTime now = s.now().withNano(0);
        if (!t.running(now)) return r.ko("S008", "La sosta è già terminata.");
        LocalDateTime used = now.getSecond() == 0 ? now : now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        t.cost = used.isAfter(t.start) ? Math.min(t.cost, r2(Tariff.quote(t.zone, t.start, used).cost)) : 0;
        t.end = now.isAfter(t.start) ? now : t.start;
        t.status = "stopped";
        return r.ok("results", o("id_sosta", t.id, "residuo", false, "data_fine_sosta_effettiva", fmt(t.end), "costo", t.cost, "fee", 0.0));
    }

    /** active (tipo=attive), a device's guest tickets (tipo_utente=temporaneo) or the history of a year (anno), newest first. */
    private Object history(Req r) {
        LocalDateTime now = s.now();
        String year = r.p("anno");
        List<Object> out = tickets.stream().filter(t -> {
            if ("attive".equals(r.p("tipo"))) return mine(r, t.user, t.device) && t.running(now);
            if ("temporaneo".equals(r.p("tipo_utente"))) return t.user == null && !t.discarded && Objects.equals(t.device, r.device());
            return mine(r, t.user, t.device) && (year == null || year.equals(String.valueOf(t.start.getYear())));
        }).sorted(Comparator.comparing((Ticket t) -> t.start).reversed())
                .skip(r.p("offset") == null ? 0 : num(r.p("offset"))).limit(r.p("limit") == null ? Long.MAX_VALUE : num(r.p("limit")))
                .map(t -> (Object) ticketJson(r, t)).toList();
        return r.ok("executionTime", 0.01, "results", out);
    }

    /** unisci gives this device's guest tickets to the user; scarta leaves them out of the check. */
    private Object guestTickets(Req r) {
        if (r.user() == null) return Accounts.expired(r);
        for (Ticket t : tickets) {
            if (t.user == null && !t.discarded && Objects.equals(t.device, r.device())) {
                if ("unisci".equals(r.p("action"))) t.user = r.user().id;
                else t.discarded = true;
            }
        }
        return r.ok();
    }

    private Map<String, Object> plate(Req r) {
        return plates.stream().filter(x -> x.get("appy_id").equals(num(r.user().id))
                && String.valueOf(x.get("id_targa")).equals(r.p("id_targa"))).findFirst().orElse(null);
    }

    private Object savePlate(Req r, boolean insert) {
        if (r.user() == null) return Accounts.expired(r);
        int user = num(r.user().id);
        Map<String, Object> p = insert ? o("id_targa", nextPlate, "id_utente", user, "appy_id", user) : plate(r);
        if (p == null) return r.ko("T001", "Targa non trovata.");
        String number = plateNumber(r.p("numero_targa"));
        if (insert && number == null) return r.ko("T002", "Inserisci il numero di targa.");
        if (number != null) {
            if (plates.stream().anyMatch(x -> x != p && x.get("appy_id").equals(user) && number.equals(x.get("numero_targa")))) {
                return r.ko("T003", "Hai già registrato la targa " + number + ".");
            }
            Map<String, Object> confirm = confirmPlate(r, number);
            if (confirm != null) return confirm;
            p.put("numero_targa", number);
            p.put("descrizione", r.p("descrizione"));
        }
        if (r.p("colore") != null) p.put("colore", r.p("colore").replace("#", ""));
        if (insert) {
            nextPlate++;
            plates.add(p);
        }
        return r.ok("check_license_plate", false);
    }

    /** Reads dati_fatturazione[...]; returns the missing fields, or null and sets the invoice's error from the tax code. */
    private static String billingData(Req r, Invoice inv) {
        inv.data.clear();
        r.params.forEach((k, v) -> {
            if (k.startsWith("dati_fatturazione[") && !v.isBlank()) inv.data.put(k.substring(18, k.length() - 1), v.trim());
        });
        List<String> need = new ArrayList<>(List.of("tipo", "codice_stato", "piva", "indirizzo", "citta", "cap"));
        need.addAll("azienda".equals(inv.data.get("tipo")) ? List.of("rag_sociale") : List.of("nome", "cognome"));
        need.removeAll(inv.data.keySet());
        if (!need.isEmpty()) return String.join(", ", need);
        String code = inv.data.get("piva").toUpperCase();
        boolean valid = !"IT".equalsIgnoreCase(inv.data.get("codice_stato")) || code.matches("[0-9]{11}")
                || !"azienda".equals(inv.data.get("tipo")) && code.matches("[A-Z0-9]{16}");
        inv.error = valid ? null : "Partita IVA o codice fiscale non valido: correggi i dati di fatturazione.";
        return null;
    }

    private Object requestInvoice(Req r) {
        List<Ticket> list = new ArrayList<>();
        for (String id : String.valueOf(r.p("lista_soste")).split(",")) {
            Ticket t = find(r, id.trim());
            if (t == null || t.invoice != null || t.cost <= 0 || t.running(s.now())) {
                return r.ko("F001", "La sosta " + (t == null ? id : t.code) + " non si può fatturare.");
            }
            list.add(t);
        }
        Invoice inv = new Invoice();
        String missing = billingData(r, inv);
        if (missing != null) return r.ko("F002", "Dati di fatturazione mancanti: " + missing + ".");
        inv.id = "F" + s.now().getYear() + "-" + nextInvoice++;
        inv.tickets = list;
        invoices.put(inv.id, inv);
        list.forEach(t -> t.invoice = inv);
        return r.ok("results", o("id_fattura", inv.id, "lista_soste", r.p("lista_soste")));
    }

    private Object fixInvoice(Req r) {
        Invoice inv = invoices.get(r.p("id_fattura"));
        if (inv == null || inv.tickets.stream().noneMatch(t -> find(r, String.valueOf(t.id)) != null)) return r.ko("F003", "Fattura non trovata.");
        if (inv.error == null) return r.ko("F004", "La fattura è già stata emessa.");
        String missing = billingData(r, inv);
        if (missing != null) return r.ko("F002", "Dati di fatturazione mancanti: " + missing + ".");
        return inv.error == null ? r.ok() : r.ko("F005", inv.error);
    }

    private Object invoicePdf(Req r) {
        Invoice inv = invoices.get(r.rest.replace(".pdf", ""));
        if (inv == null || inv.error != null) return html(404, "Fattura non trovata", "");
        Map<String, String> d = inv.data;
        List<String> lines = new ArrayList<>(List.of("Fattura n. " + inv.id, "",
                d.getOrDefault("rag_sociale", d.get("nome") + " " + d.get("cognome")), "Codice: " + d.get("piva"),
                d.get("indirizzo") + ", " + d.get("cap") + " " + d.get("citta") + " (" + d.getOrDefault("provincia", "") + ") " + d.get("codice_stato"), ""));
        double total = 0;
        for (Ticket t : inv.tickets) {
            lines.add(t.code + "  " + t.plate + "  " + t.zone.get("nome") + "  " + fmt(t.start) + " - " + fmt(t.end) + "  EUR " + money(t.cost));
            total += t.cost;
        }
        lines.addAll(List.of("", "Totale EUR " + money(total)));
        return new Page(200, "application/pdf", pdf(lines), null);
    }

    /** A one-page PDF with the lines in Helvetica, offsets computed. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        for (String l : lines) {
            text.append('(').append(l.replaceAll("[^\\x20-\\xff]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(off -> pdf.append(String.format("%010d 00000 n \n", off)));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @SuppressWarnings("unchecked")
    private Object getAbbonamenti(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : list("abbonamenti")) {
            if (!String.valueOf(a.get("id_comune")).equals(r.p("id_comune"))) continue;
            Map<String, Object> j = new LinkedHashMap<>(a);
            if (a.get("meta") instanceof Map<?, ?> meta) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) meta);
                m.put("max_data", s.now().toLocalDate().plusDays(num(m.remove("giorni"))).format(DAY));
                j.put("meta", m);
            }
            out.add(j);
        }
        return r.ok("results", o("server_timestamp", String.valueOf(epoch()), "server_date", fmt(s.now()), "abbonamenti", out));
    }

    /** Applies rules such as "+1 month -1 day" or "last day of this month", as SubscriptionsFormFragment shows them. */
    static LocalDate rules(String rules, LocalDate d) {
        Matcher m = Pattern.compile("([+|-])([0-9]*)(?:[\\s]|^)(day|week|month|year)(?=[\\s]|$)|(?:[\\s]|^)(last day of this month)(?=[\\s]|$)")
                .matcher(rules);
        while (m.find()) {
            if (m.group(4) != null) {
                d = d.withDayOfMonth(d.lengthOfMonth());
                continue;
            }
            int v = Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
            d = switch (m.group(3)) {
                case "day" -> d.plusDays(v);
                case "week" -> d.plusWeeks(v);
                case "month" -> d.plusMonths(v);
                default -> d.plusYears(v);
            };
        }
        return d;
    }

    @SuppressWarnings("unchecked")
    private Object purchaseSubscription(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Map<String, Object> a = list("abbonamenti").stream().filter(x -> String.valueOf(x.get("id_comune")).equals(r.p("id_comune"))
                && String.valueOf(x.get("id")).equals(r.p("id_abbonamento"))).findFirst().orElse(null);
        if (a == null) return r.ko("A001", "Abbonamento non trovato.");
        String plate = plateNumber(r.p("targa"));
        if (plate == null) return r.ko("S003", "Inserisci la targa.");
        LocalDateTime now = s.now(), from;
        LocalDate last;
        Map<String, Object> choice;
        if (a.get("opzioni") instanceof List<?> options) {
            choice = options.stream().map(x -> (Map<String, Object>) x).filter(x -> String.valueOf(x.get("id")).equals(r.p("id_opzione")))
                    .findFirst().orElse(null);
            if (choice == null) return r.ko("A002", "Scegli la durata dell'abbonamento.");
            from = now;
            last = rules((String) choice.get("regole"), now.toLocalDate());
        } else {
            choice = (Map<String, Object>) a.get("meta");
            LocalDate day = ts(r.p("data_inizio") + " 00:00") == null ? null : ts(r.p("data_inizio") + " 00:00").toLocalDate();
            if (day == null || day.isBefore(now.toLocalDate()) || day.isAfter(now.toLocalDate().plusDays(num(choice.get("giorni"))))) {
                return r.ko("A003", "Data di inizio non valida.");
            }
            from = day.equals(now.toLocalDate()) ? now : day.atStartOfDay();
            last = rules((String) choice.get("regole"), day);
        }
        Map<String, Object> confirm = confirmPlate(r, plate);
        if (confirm != null) return confirm;
        Map<String, Object> m = method(r, a.get("id_comune"));
        if (m == null) return r.ko("P001", "Metodo di pagamento non disponibile.");
        Sub sub = new Sub();
        sub.user = r.user() == null ? null : r.user().id;
        sub.device = r.device();
        sub.end = last.atTime(23, 59, 59);
        String id = String.valueOf(nextSub++);
        double price = dbl(choice.get("tariffa"));
        sub.json = o("id_abbonamento", String.valueOf(a.get("id")), "id_sottoscrizione_abbonamento", id, "data_emissione", fmt(now),
                "data_inizio", fmt(from), "data_fine", fmt(sub.end), "targa", plate, "comune", comune(a.get("id_comune")).get("nome"),
                "costo", price, "tipologia", a.get("tipologia"),
                "descrizione", a.get("nome") + " - " + (choice.get("descrizione") != null ? choice.get("descrizione") : choice.get("descrizione_tariffa")));
        return pay(r, m, price, "Abbonamento " + a.get("nome"), "id_sottoscrizione_abbonamento", id, () -> subs.add(sub), () -> {
            Map<String, Object> res = new LinkedHashMap<>(sub.json);
            res.putAll(o("id_abbonamento", num(a.get("id")), "costo", money(price), "subscription", sub.json));
            return res;
        });
    }

    private Object checkout(Req r) {
        Payment p = payments.get(r.p("id"));
        if (p == null) return html(404, "Pagamento non trovato", "");
        if (r.post() && p.status.equals("pending")) settle(p);
        return switch (p.status) {
            case "pending" -> html(200, "Pagamento con carta", "<p>" + esc(p.desc) + ": <b>" + money(p.amount) + " €</b></p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"" + p.id + "\"><button type=\"submit\">Paga</button></form>"
                    + "<p><a href=\"parkappy://creditcard-payment-failed\">Annulla</a></p>");
            case "accepted" -> html(200, "Pagamento riuscito", "<p><a href=\"parkappy://creditcard-payment-done\">Torna all'app</a></p>");
            default -> html(200, "Pagamento rifiutato", "<p>Il pagamento non è andato a buon fine.</p>"
                    + "<p><a href=\"parkappy://creditcard-payment-failed\">Torna all'app</a></p>");
        };
    }
}
