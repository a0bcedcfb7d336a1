/*
 * Stand-in for the parking service "parkappy" and its pages ("parkappy-web"): cities, zones (the
 * zone of a point, KML, tariff data, prices from Tariff), tickets bought, extended and
 * stopped, history and active tickets of a user or of a guest device, plates, invoices and their
 * PDF, subscriptions, the card checkout page, FAQ and content pages.
 */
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
import java.util.stream.Stream;

import stubserver.StubServer.Page;
import stubserver.StubServer.Req;

final class Parkings {
    static final class Ticket {
        int id, method;
        String code, auth, plate, device, user, status = "pending";
        Map<String, Object> zone;
        LocalDateTime start, end;
        double cost, fee;
        boolean discarded;
        Invoice invoice;

        boolean running(LocalDateTime now) {
            return "active".equals(status) && end.isAfter(now);
        }
    }

    static final class Invoice {
        String id, error;
        LocalDateTime sent;
        final Map<String, String> data = new LinkedHashMap<>();
        List<Ticket> tickets;

        /** Sent to the exchange system when requested (or corrected), issued once the clock has moved on a minute. */
        boolean issued(LocalDateTime now) {
            return error == null && !now.isBefore(sent.plusMinutes(1));
        }
    }

    record Sub(String user, String device, LocalDateTime end, Map<String, Object> json) {
    }

    static final class Payment {
        String id = StubServer.code(12, "0123456789"), status = "pending", desc;
        double amount;
        Map<String, Object> method;
        Runnable apply;
        Supplier<Map<String, Object>> result;
    }

    private static final String AUTH = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final StubServer s;
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Map<String, Object>> plates = new ArrayList<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final List<Sub> subs = new ArrayList<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, Integer> deviceTerms = new HashMap<>();
    private int nextTicket = 1, nextPlate = 1, nextInvoice = 1, nextSub = 1;

    Parkings(StubServer s) {
        this.s = s;
        String p = "parkappy", w = "parkappy-web";
        s.on(p, "getTimestamp", r -> r.ok("results", o("server_timestamp", s.epoch(), "server_date", fmt(s.now()))));
        s.on(p, "getConfig", this::getConfig);
        s.on(p, "updatePushToken", r -> {
            pushTokens.put(r.device(), r.p("device_token"));
            return r.ok("results", o("server_timestamp", s.epoch()));
        });
        s.on(p, "getStoricoSoste", this::history);
        s.on(p, "gestisciSostePrecedenti", this::guestTickets);
        s.on(p, "attivaDevice", r -> {
            if (r.user() != null) r.user().device = r.device();
            return r.user() == null ? Accounts.expired(r) : r.ok();
        });
        s.on(p, "disattivaDevice", r -> {
            s.accounts.release(r.device());
            return r.ok();
        });
        s.on(p, "getTarghe", r -> r.user() == null ? Accounts.expired(r)
                : r.ok("results", plates.stream().filter(x -> x.get("appy_id").equals(num(r.user().id))).toList()));
        s.on(p, "inserisciTargaUtente", r -> savePlate(r, true));
        s.on(p, "modificaTargaUtente", r -> savePlate(r, false));
        s.on(p, "eliminaTargaUtente", r -> r.user() == null ? Accounts.expired(r)
                : plates.remove(plate(r)) ? r.ok() : r.ko("T001", "Targa non trovata."));
        s.on(p, "getComuni", r -> comuni(r, false));
        s.on(p, "getComuniAbbonamenti", r -> comuni(r, true));
        s.on(p, "getZone", this::getZone);
        s.on(p, "getZona", this::getZona);
        s.on(p, "getKMLZona", this::getKMLZona);
        s.on(p, "getDatiZona", r -> zone(r.p("id_tariffa")) == null ? r.ko("Z003", "Zona non trovata.") : r.ok("zona",
                zoneJson(r, zone(r.p("id_tariffa")), Objects.requireNonNullElse(ts(r.p("inizio_fasce")), s.now()).toLocalDate())));
        s.on(p, "getCostoSosta", this::getCostoSosta);
        s.on(p, "purchaseParkingTicket", this::purchase);
        s.on(p, "extendParkingTicket", this::extend);
        s.on(p, "fineSosta", this::stop);
        s.on(p, "richiediFattura", this::requestInvoice);
        s.on(p, "correggiFattura", this::fixInvoice);
        s.on(p, "getAbbonamenti", this::getAbbonamenti);
        s.on(p, "getSottoscrizioniAttive", r -> r.ok("results", subs.stream()
                .filter(x -> mine(r, x.user(), x.device()) && x.end().isAfter(s.now())).map(Sub::json).toList()));
        s.on(p, "purchaseSubscription", this::purchaseSubscription);
        s.on(w, "faqList", r -> r.ok("results", list("faq").stream()
                .map(f -> o("title", f.get("title"), "url", r.url("/parkappy-web/page/" + f.get("pagina")))).toList()));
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

    private Map<String, Object> zone(String id) {
        return list("zone").stream().flatMap(z -> Stream.concat(Stream.of(z), alternatives(z).stream()))
                .filter(z -> String.valueOf(z.get("id_tariffa")).equals(id)).findFirst().orElse(null);
    }

    /** A zone's alternative tariffs: each is the zone with the alternative's own fields over it, parent_id its id. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> alternatives(Map<String, Object> z) {
        return ((List<Map<String, Object>>) z.getOrDefault("tariffe_alternative", List.of())).stream().map(a -> {
            Map<String, Object> m = new LinkedHashMap<>(z);
            m.remove("tariffe_alternative");
            m.putAll(a);
            m.put("parent_id", z.get("id_tariffa"));
            return m;
        }).toList();
    }

    private Object comuneName(Object id) {
        return list("comuni").stream().filter(c -> c.get("id_comune").equals(id)).findFirst().orElse(o()).get("nome");
    }

    /** A logged user's own, or a guest device's own (not given to a user). */
    private boolean mine(Req r, String user, String device) {
        return r.user() != null ? r.user().id.equals(user) : user == null && Objects.equals(device, r.device());
    }

    /** A ticket the request may act on: the user's, or a guest ticket of this device. */
    private Ticket find(Req r, String id) {
        return tickets.stream().filter(t -> String.valueOf(t.id).equals(id) && (mine(r, t.user, t.device)
                || t.user == null && Objects.equals(t.device, r.device()))).findFirst().orElse(null);
    }

    void forget(String user) {
        plates.removeIf(x -> x.get("appy_id").equals(num(user)));
        tickets.stream().filter(t -> user.equals(t.user)).forEach(t -> t.user = "deleted");
        subs.replaceAll(x -> user.equals(x.user()) ? new Sub("deleted", null, x.end(), x.json()) : x);
    }

    private Object getConfig(Req r) {
        List<Object> menu = list("menu").stream().map(m -> {
            Map<String, Object> x = new LinkedHashMap<>(m);
            x.put("url", r.url((String) m.get("url")));
            return (Object) x;
        }).toList();
        return r.ok("results", o("menu", menu, "appy_user", r.user() == null ? null : r.user().json(),
                "invoice_notice", s.data.get("avviso_fattura"), "e_invoice_notice", s.data.get("avviso_fattura"),
                "payment_methods", s.data.get("pagamenti")));
    }

    /** Cities with zones, or (subscriptions) cities selling subscriptions. */
    private Object comuni(Req r, boolean subscriptions) {
        return r.ok("results", o("comuni", list("comuni").stream().filter(c -> subscriptions ? num(c.get("abbonamento")) == 1
                : list("zone").stream().anyMatch(z -> z.get("id_comune").equals(c.get("id_comune")))).map(c -> o("comune", c)).toList()));
    }

    /** The zone as the app reads it: its fields, paid bands for 8 days from day, links made absolute. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> zoneJson(Req r, Map<String, Object> z, LocalDate day) {
        Map<String, Object> j = new LinkedHashMap<>(z);
        j.keySet().removeAll(List.of("bande", "poligono"));
        j.putIfAbsent("nome_zona_breve", "");
        j.putIfAbsent("nome_sottozona_breve", "");
        j.put("fasce_orarie", Tariff.bands(z, day, 8));
        if (z.containsKey("tariffe_alternative")) j.put("tariffe_alternative", alternatives(z).stream().map(a -> zoneJson(r, a, day)).toList());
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
        return out.isEmpty() ? r.ko("Z002", "Nessuna zona di sosta in questo comune.", "results", o("zone", out))
                : r.ok("results", o("label_zona", "Zone", "zone", out));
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

    /** The zone containing the point (else the nearest within precision metres) and the others within precision. */
    private Object getZona(Req r) {
        String[] pt = String.valueOf(r.p("point")).split(",");
        if (pt.length != 2 || !String.join("", pt).matches("[-0-9. ]+")) return r.ko("Z001", "Posizione non valida.", "results", o());
        double lat = Double.parseDouble(pt[0]), lng = Double.parseDouble(pt[1]), precision = r.p("precision") == null ? 30 : dbl(r.p("precision"));
        double best = precision;
        Map<String, Object> found = null;
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> z : list("zone")) {
            double d = distance(z, lat, lng);
            if (d <= precision) near.add(z);
            if (d <= precision && (found == null || d < best)) {
                found = z;
                best = d;
            }
        }
        near.remove(found);
        Map<String, Object> res = o("zone_limitrofe", near.stream().map(z -> o("zona", zoneJson(r, z, s.now().toLocalDate()))).toList(),
                "markerInfo", o("title", "Nessuna zona di sosta", "snippet", "Qui la sosta non si paga con l'app"));
        if (found != null) {
            res.putAll(o("id_comune", found.get("id_comune"), "nome_comune", comuneName(found.get("id_comune")),
                    "zona", zoneJson(r, found, s.now().toLocalDate()), "markerInfo", o("title", found.get("nome"), "snippet", found.get("descrizione"))));
        }
        return r.ok("results", res);
    }

    /** The outer ring in KML syntax: "lng,lat,0 ...", closed. */
    @SuppressWarnings("unchecked")
    private Object getKMLZona(Req r) {
        Map<String, Object> z = zone(r.p("id_tariffa"));
        if (z == null) return r.ko("Z003", "Zona non trovata.", "coordinates", List.of());
        List<List<Number>> poly = (List<List<Number>>) z.get("poligono");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i <= poly.size(); i++) {
            b.append(i == 0 ? "" : " ").append(poly.get(i % poly.size()).get(1)).append(',').append(poly.get(i % poly.size()).get(0)).append(",0");
        }
        return r.ok("coordinates", List.of(b.toString()));
    }

    /** Price of start..end; with id_sosta, of extending that ticket to end (total from its start less what was paid). */
    private Object getCostoSosta(Req r) {
        Ticket t = tickets.stream().filter(x -> String.valueOf(x.id).equals(r.p("id_sosta"))).findFirst().orElse(null);
        Map<String, Object> z = t != null ? t.zone : zone(r.p("id_tariffa"));
        LocalDateTime start = t != null ? t.start : ts(r.p("dataora_inizio_sosta")), end = ts(r.p("dataora_fine_sosta"));
        if (z == null || start == null || end == null || !end.isAfter(start)) return r.ko("S001", "Richiesta di prezzo non valida.");
        Tariff.Quote q = Tariff.quote(z, start, end);
        Map<String, Object> res = o("id_tariffa", z.get("id_tariffa"), "dataora_inizio_sosta", fmt(start), "pagato_fino", fmt(q.end),
                "costo", Math.max(0, r2(r2(q.cost) - (t == null ? 0 : t.cost))), "amount", q.minutes, "fascePaganti", q.intervals);
        if (z.get("commissioni") != null) res.put("fee", Math.max(0, r2(r2(q.fee) - (t == null ? 0 : t.fee))));
        return r.ok("results", res);
    }

    private static String plateNumber(String s) {
        String p = s == null ? "" : s.toUpperCase().replaceAll("[^A-Z0-9]", "");
        return p.isEmpty() ? null : p;
    }

    /** A plate not in the Italian format is confirmed once, with confirm_license_plate=1. */
    private static Map<String, Object> confirmPlate(Req r, String plate) {
        return plate.matches("[A-Z]{2}[0-9]{3}[A-Z]{2}") || "1".equals(r.p("confirm_license_plate")) ? null
                : r.env("ok", null, "La targa " + plate + " non sembra una targa italiana: confermi che è corretta?",
                        "check_license_plate", true, "results", o("check_license_plate", true));
    }

    /**
     * The terms of service are the consent data.json names in consenso_termini: a user accepts them
     * on signing up, a guest device at its first purchase. Until the current version is accepted a
     * purchase answers with the terms page; accept_terms=1 records the acceptance. Null when accepted.
     */
    private Map<String, Object> terms(Req r) {
        Map<String, Object> c = list("consensi").stream().filter(x -> x.get("id").equals(s.data.get("consenso_termini"))).findFirst().orElseThrow();
        int id = num(c.get("id")), version = num(c.get("version"));
        Map<String, Object> saved = r.user() == null ? null : r.user().consents.get(id);
        Object accepted = r.user() == null ? deviceTerms.get(r.device()) : saved == null ? null : saved.get("version");
        if (accepted != null && num(accepted) == version) return null;
        if (!"1".equals(r.p("accept_terms"))) return r.ok("results", o("terms_and_conditions", r.url((String) c.get("link"))));
        if (r.user() == null) deviceTerms.put(r.device(), version);
        else r.user().consents.put(id, o("value", 1, "date", fmt(s.now()), "version", version));
        return null;
    }

    /** The payment method chosen, if it serves the city. */
    private Map<String, Object> method(Req r, Object comune) {
        return list("pagamenti").stream().filter(m -> String.valueOf(m.get("id_sistema_pagamento")).equals(r.p("id_sistema_pagamento"))
                && (m.get("id_comune") == null || List.of(((String) m.get("id_comune")).split(",")).contains(String.valueOf(comune))))
                .findFirst().orElse(null);
    }

    private Map<String, Object> ticketJson(Req r, Ticket t) {
        boolean running = t.running(s.now());
        Map<String, Object> j = o("id_sosta", String.valueOf(t.id), "data_inizio_sosta", fmt(t.start), "data_fine_sosta", fmt(t.end),
                "fatturabile", !running && t.cost > 0 && t.invoice == null, "fatturato", t.invoice != null && t.invoice.issued(s.now()),
                "costo", t.cost, "fee", t.fee, "in_corso", running, "targa", t.plate, "zona", t.zone.get("nome"),
                "descrizione", t.zone.get("descrizione"), "comune", comuneName(t.zone.get("id_comune")), "auth_code", t.auth,
                "id_sistema_pagamento", String.valueOf(t.method), "id_tariffa", String.valueOf(t.zone.get("id_tariffa")),
                "identificativo_sosta", t.code);
        if (t.invoice != null) {
            j.put("id_fattura", t.invoice.id);
            j.putAll(t.invoice.error != null ? o("status_fattura", "error", "error_fattura", t.invoice.error)
                    : t.invoice.issued(s.now()) ? o("url_fattura", r.url("/parkappy-web/fattura/" + t.invoice.id + ".pdf")) : o("status_fattura", "sent"));
        }
        return j;
    }

    private Map<String, Object> ticketResult(Req r, Ticket t) {
        return o("id_sosta", String.valueOf(t.id), "auth_code", t.auth, "costo", money(t.cost), "sosta", ticketJson(r, t));
    }

    /**
     * Pays amount with method m, then runs apply. Nothing to pay: at once. Card: a pending payment,
     * settled on the checkout page or by the status check. Other methods: Billing answers at once.
     */
    private Object pay(Req r, Map<String, Object> m, double amount, String desc, String itemKey, String itemId,
                       Runnable apply, Supplier<Map<String, Object>> result) {
        if (amount > 0 && "vivawallet".equals(m.get("type"))) {
            Payment p = new Payment();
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

    /** Status check of a card payment: the purchase endpoint again, with id_pagamento. */
    private Object paymentStatus(Req r) {
        Payment p = payments.get(r.p("id_pagamento"));
        if (p == null) return r.ko("P004", "Pagamento non trovato.");
        if (p.status.equals("pending")) settle(p);
        return r.ok("payment_status", p.status, "results", p.status.equals("accepted") ? p.result.get() : o());
    }

    /**
     * The checks shared by purchase and extension; null when they pass. A price shown above the
     * tariff's (a minute gone by since the app priced it) is not refused: the tariff's is charged.
     */
    private Map<String, Object> refusal(Req r, Map<String, Object> z, Tariff.Quote q, LocalDateTime end, double cost, double fee, Map<String, Object> m) {
        if (q.end.isBefore(end)) return r.ko("S004", "La sosta supera la durata massima di " + z.get("sosta_massima_in_minuti") + " minuti.");
        if (cost + fee - dbl(r.p("costo")) - dbl(r.p("fee")) > 0.011) {
            return r.ko("S005", "Il prezzo della sosta è cambiato: ora è " + money(cost + fee) + " €. Riprova.");
        }
        return m == null ? r.ko("P001", "Metodo di pagamento non disponibile.") : null;
    }

    private Object purchase(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Map<String, Object> z = zone(r.p("id_tariffa"));
        LocalDateTime start = ts(r.p("dataora_inizio_sosta")), end = ts(r.p("dataora_fine_sosta"));
        String plate = plateNumber(r.p("targa"));
        if (z == null) return r.ko("S001", "Zona non trovata.");
        if (start == null || end == null || !end.isAfter(start) || start.isBefore(s.now().minusMinutes(5))) {
            return r.ko("S002", "Orario della sosta non valido.");
        }
        if (plate == null) return r.ko("S003", "Inserisci la targa.");
        Map<String, Object> terms = terms(r), confirm = confirmPlate(r, plate), m = method(r, z.get("id_comune"));
        if (terms != null) return terms;
        if (confirm != null) return confirm;
        Tariff.Quote q = Tariff.quote(z, start, end);
        Map<String, Object> refusal = refusal(r, z, q, end, r2(q.cost), r2(q.fee), m);
        if (refusal != null) return refusal;
        Ticket t = new Ticket();
        t.id = nextTicket++;
        t.code = String.format("PA%06d", t.id);
        t.auth = StubServer.code(8, AUTH);
        t.plate = plate;
        t.zone = z;
        t.start = start;
        t.end = end;
        t.cost = r2(q.cost);
        t.fee = r2(q.fee);
        t.method = num(m.get("id_sistema_pagamento"));
        t.device = r.device();
        t.user = r.user() == null ? null : r.user().id;
        return pay(r, m, t.cost + t.fee, "Sosta " + plate + " in " + z.get("nome"), "id_sosta", String.valueOf(t.id), () -> {
            t.status = "active";
            tickets.add(t);
        }, () -> ticketResult(r, t));
    }

    private Map<String, Object> running(Req r, Ticket t) {
        if (t == null) return r.ko("S006", "Sosta non trovata.");
        if (!t.auth.equals(r.p("auth_code"))) return r.ko("S007", "Codice della sosta non valido.");
        return t.running(s.now()) ? null : r.ko("S008", "La sosta è già terminata.");
    }

    private Object extend(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Ticket t = find(r, r.p("id_sosta"));
        Map<String, Object> refusal = running(r, t);
        if (refusal == null) refusal = terms(r);
        if (refusal != null) return refusal;
        LocalDateTime end = ts(r.p("dataora_fine_sosta"));
        if (end == null || !end.isAfter(t.end)) return r.ko("S002", "Orario della sosta non valido.");
        Tariff.Quote q = Tariff.quote(t.zone, t.start, end);
        double cost = Math.max(0, r2(r2(q.cost) - t.cost)), fee = Math.max(0, r2(r2(q.fee) - t.fee));
        Map<String, Object> m = method(r, t.zone.get("id_comune"));
        refusal = refusal(r, t.zone, q, end, cost, fee, m);
        return refusal != null ? refusal : pay(r, m, cost + fee, "Estensione della sosta " + t.code, "id_sosta", String.valueOf(t.id), () -> {
            t.end = end;
            t.cost = r2(t.cost + cost);
            t.fee = r2(t.fee + fee);
            t.auth = StubServer.code(8, AUTH);
        }, () -> ticketResult(r, t));
    }

    /**
     * Ends the ticket now; it costs the minutes used and their fee (never more than was paid). When
     * that cost pays for time past the stop (the rest of a paid step, free minutes after it), the
     * ticket stays valid until then: residuo.
     */
    private Object stop(Req r) {
        Ticket t = find(r, r.p("id_sosta"));
        Map<String, Object> refusal = running(r, t);
        if (refusal != null) return refusal;
        LocalDateTime now = s.now().withNano(0), used = now.getSecond() == 0 ? now : now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        Tariff.Quote q = Tariff.quote(t.zone, t.start, used);
        t.cost = Math.min(t.cost, r2(q.cost));
        t.fee = Math.min(t.fee, r2(q.fee));
        LocalDateTime paidTo = used;
        while (used.isAfter(t.start) && paidTo.isBefore(t.end) && r2(Tariff.quote(t.zone, t.start, paidTo.plusMinutes(1)).cost) <= t.cost) {
            paidTo = paidTo.plusMinutes(1);
        }
        boolean residual = paidTo.isAfter(used);
        t.end = residual ? paidTo : now.isAfter(t.start) ? now : t.start;
        t.status = "stopped";
        return r.ok("results", o("id_sosta", t.id, "residuo", residual, "data_fine_sosta_effettiva", fmt(t.end), "costo", t.cost, "fee", t.fee));
    }

    /**
     * Tickets still valid (tipo=attive: running, or stopped and residual), a device's guest tickets
     * (tipo_utente=temporaneo) or those of a year (anno), newest first.
     */
    private Object history(Req r) {
        return r.ok("results", tickets.stream().filter(t -> "attive".equals(r.p("tipo")) ? mine(r, t.user, t.device) && t.end.isAfter(s.now())
                        : "temporaneo".equals(r.p("tipo_utente")) ? t.user == null && !t.discarded && Objects.equals(t.device, r.device())
                        : mine(r, t.user, t.device) && (r.p("anno") == null || r.p("anno").equals(String.valueOf(t.start.getYear()))))
                .sorted(Comparator.comparing((Ticket t) -> t.start).reversed()).skip(r.p("offset") == null ? 0 : num(r.p("offset")))
                .limit(r.p("limit") == null ? Long.MAX_VALUE : num(r.p("limit"))).map(t -> ticketJson(r, t)).toList());
    }

    /**
     * unisci gives this device's guest tickets to the user; scarta leaves them out of the check.
     * Either way the app goes on as after attivaDevice: the device becomes the user's active one.
     */
    private Object guestTickets(Req r) {
        if (r.user() == null) return Accounts.expired(r);
        r.user().device = r.device();
        tickets.stream().filter(t -> t.user == null && !t.discarded && Objects.equals(t.device, r.device())).forEach(t -> {
            if ("unisci".equals(r.p("action"))) t.user = r.user().id;
            else t.discarded = true;
        });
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
        String number = plateNumber(r.p("numero_targa"));
        if (p == null) return r.ko("T001", "Targa non trovata.");
        if (insert && number == null) return r.ko("T002", "Inserisci il numero di targa.");
        if (number != null) {
            if (plates.stream().anyMatch(x -> x != p && x.get("appy_id").equals(user) && number.equals(x.get("numero_targa")))) {
                return r.ko("T003", "Hai già registrato la targa " + number + ".");
            }
            Map<String, Object> confirm = confirmPlate(r, number);
            if (confirm != null) return confirm;
            p.putAll(o("numero_targa", number, "descrizione", r.p("descrizione")));
        }
        if (r.p("colore") != null) p.put("colore", r.p("colore").replace("#", ""));
        if (insert && plates.add(p)) nextPlate++;
        return r.ok("check_license_plate", false);
    }

    /** Reads dati_fatturazione[...]: returns the fields missing, or null and sets the invoice's error from the tax code. */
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
        // Only the shape of the code is tested: an 11-digit partita IVA passes for any tipo, and a
        // non-company may also give any 16 letters or digits as codice fiscale. The check
        // character that both Italian codes end with is not verified, and with a codice_stato
        // other than IT no code gets an error.
        inv.error = !"IT".equalsIgnoreCase(inv.data.get("codice_stato")) || code.matches("[0-9]{11}")
                || !"azienda".equals(inv.data.get("tipo")) && code.matches("[A-Z0-9]{16}") ? null
                : "Partita IVA o codice fiscale non valido: correggi i dati di fatturazione.";
        return null;
    }

    private Object requestInvoice(Req r) {
        List<Ticket> list = new ArrayList<>();
        for (String id : String.valueOf(r.p("lista_soste")).split(",")) {
            Ticket t = find(r, id.trim());
            if (t == null || t.invoice != null || t.cost <= 0 || t.running(s.now())) return r.ko("F001", "La sosta " + id + " non si può fatturare.");
            list.add(t);
        }
        Invoice inv = new Invoice();
        String missing = billingData(r, inv);
        if (missing != null) return r.ko("F002", "Dati di fatturazione mancanti: " + missing + ".");
        inv.id = "F" + s.now().getYear() + "-" + nextInvoice++;
        inv.sent = s.now();
        inv.tickets = list;
        invoices.put(inv.id, inv);
        list.forEach(t -> t.invoice = inv);
        return r.ok("results", o("id_fattura", inv.id, "lista_soste", r.p("lista_soste")));
    }

    private Object fixInvoice(Req r) {
        Invoice inv = invoices.get(r.p("id_fattura"));
        if (inv == null || find(r, String.valueOf(inv.tickets.get(0).id)) == null) return r.ko("F003", "Fattura non trovata.");
        if (inv.error == null) return r.ko("F004", "La fattura è già stata emessa.");
        String missing = billingData(r, inv);
        if (missing != null) return r.ko("F002", "Dati di fatturazione mancanti: " + missing + ".");
        inv.sent = s.now();
        return inv.error == null ? r.ok() : r.ko("F005", inv.error);
    }

    private Object invoicePdf(Req r) {
        Invoice inv = invoices.get(r.rest.replace(".pdf", ""));
        if (inv == null || !inv.issued(s.now())) return html(404, "Fattura non trovata", "");
        Map<String, String> d = inv.data;
        List<String> lines = new ArrayList<>(List.of("Fattura n. " + inv.id, "", d.getOrDefault("rag_sociale", d.get("nome") + " " + d.get("cognome")),
                "Codice: " + d.get("piva"), d.get("indirizzo") + ", " + d.get("cap") + " " + d.get("citta") + " " + d.get("codice_stato"), ""));
        inv.tickets.forEach(t -> lines.add(t.code + "  " + t.plate + "  " + t.zone.get("nome") + "  " + fmt(t.start) + " - " + fmt(t.end)
                + "  EUR " + money(t.cost)));
        lines.addAll(List.of("", "Totale EUR " + money(inv.tickets.stream().mapToDouble(t -> t.cost).sum())));
        return new Page(200, "application/pdf", pdf(lines), null);
    }

    /** A one-page PDF of the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        lines.forEach(l -> text.append('(').append(l.replaceAll("[^\\x20-\\xff]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '\n"));
        String[] objects = {"/Type /Catalog /Pages 2 0 R", "/Type /Pages /Kids [3 0 R] /Count 1",
            "/Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R",
            "/Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding", "/Length " + (text.length() + 2)};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n<< ").append(objects[i]).append(" >>\n")
                    .append(i == 4 ? "stream\n" + text + "ET\nendstream\n" : "").append("endobj\n");
        }
        return (pdf + xref.toString() + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + pdf.length() + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @SuppressWarnings("unchecked")
    private Object getAbbonamenti(Req r) {
        return r.ok("results", o("abbonamenti", list("abbonamenti").stream()
                .filter(a -> String.valueOf(a.get("id_comune")).equals(r.p("id_comune"))).map(a -> {
            Map<String, Object> j = new LinkedHashMap<>(a);
            if (a.get("meta") instanceof Map<?, ?> meta) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) meta);
                m.put("max_data", s.now().toLocalDate().plusDays(num(m.remove("giorni"))).format(DAY));
                j.put("meta", m);
            }
            return j;
        }).toList()));
    }

    /** Applies rules such as "+1 month -1 day" or "last day of this month" as SubscriptionsFormFragment does. */
    static LocalDate rules(String rules, LocalDate d) {
        Matcher m = Pattern.compile("([+|-])([0-9]*)(?:[\\s]|^)(day|week|month|year)(?=[\\s]|$)|(?:[\\s]|^)(last day of this month)(?=[\\s]|$)")
                .matcher(rules);
        while (m.find()) {
            int v = m.group(4) != null ? 0 : Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
            d = m.group(4) != null ? d.withDayOfMonth(d.lengthOfMonth()) : switch (m.group(3)) {
                case "day" -> d.plusDays(v);
                case "week" -> d.plusWeeks(v);
                case "month" -> d.plusMonths(v);
                default -> d.plusYears(v);
            };
        }
        return d;
    }

    /** With opzioni: valid from now under the option's rules; with meta: from data_inizio (within giorni days) under meta's rules. */
    @SuppressWarnings("unchecked")
    private Object purchaseSubscription(Req r) {
        if (r.p("id_pagamento") != null) return paymentStatus(r);
        Map<String, Object> a = list("abbonamenti").stream().filter(x -> String.valueOf(x.get("id_comune")).equals(r.p("id_comune"))
                && String.valueOf(x.get("id")).equals(r.p("id_abbonamento"))).findFirst().orElse(null);
        String plate = plateNumber(r.p("targa"));
        if (a == null) return r.ko("A001", "Abbonamento non trovato.");
        if (plate == null) return r.ko("S003", "Inserisci la targa.");
        LocalDateTime now = s.now(), from = ts(r.p("data_inizio") + " 00:00");
        Map<String, Object> choice = a.get("opzioni") instanceof List<?> options ? options.stream().map(x -> (Map<String, Object>) x)
                .filter(x -> String.valueOf(x.get("id")).equals(r.p("id_opzione"))).findFirst().orElse(null) : (Map<String, Object>) a.get("meta");
        if (choice == null) return r.ko("A002", "Scegli la durata dell'abbonamento.");
        if (choice.get("giorni") == null || from != null && from.toLocalDate().equals(now.toLocalDate())) from = now;
        if (from == null || from.isBefore(now.truncatedTo(ChronoUnit.DAYS)) || from.isAfter(now.plusDays(num(choice.get("giorni"))))) {
            return r.ko("A003", "Data di inizio non valida.");
        }
        Map<String, Object> terms = terms(r), confirm = confirmPlate(r, plate), m = method(r, a.get("id_comune"));
        if (terms != null) return terms;
        if (confirm != null) return confirm;
        if (m == null) return r.ko("P001", "Metodo di pagamento non disponibile.");
        String id = String.valueOf(nextSub++);
        double price = dbl(choice.get("tariffa"));
        Sub sub = new Sub(r.user() == null ? null : r.user().id, r.device(), rules((String) choice.get("regole"), from.toLocalDate()).atTime(23, 59, 59),
                o("id_abbonamento", String.valueOf(a.get("id")), "id_sottoscrizione_abbonamento", id, "data_emissione", fmt(now),
                        "data_inizio", fmt(from), "targa", plate, "comune", comuneName(a.get("id_comune")), "costo", price, "tipologia", a.get("tipologia"),
                        "descrizione", a.get("nome") + " - " + Objects.requireNonNullElse(choice.get("descrizione"), choice.get("descrizione_tariffa"))));
        sub.json().put("data_fine", fmt(sub.end()));
        return pay(r, m, price, "Abbonamento " + a.get("nome"), "id_sottoscrizione_abbonamento", id, () -> subs.add(sub), () -> {
            Map<String, Object> res = new LinkedHashMap<>(sub.json());
            res.putAll(o("id_abbonamento", num(a.get("id")), "costo", money(price), "subscription", sub.json()));
            return res;
        });
    }

    /**
     * A real card checkout page takes the card details; this one shows only the description, the
     * amount and a Paga button. Its POST settles the payment through whatever Billing the server
     * holds, with no card data, and the page then links back to creditcard-payment-done or
     * creditcard-payment-failed.
     */
    private Object checkout(Req r) {
        Payment p = payments.get(r.p("id"));
        if (p == null) return html(404, "Pagamento non trovato", "");
        if (r.post() && p.status.equals("pending")) settle(p);
        String back = "<p><a href=\"parkappy://creditcard-payment-" + (p.status.equals("accepted") ? "done" : "failed") + "\">Torna all'app</a></p>";
        return p.status.equals("pending") ? html(200, "Pagamento con carta", "<p>" + esc(p.desc) + ": <b>" + money(p.amount) + " €</b></p>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"" + p.id + "\"><button type=\"submit\">Paga</button></form>" + back)
                : html(200, p.status.equals("accepted") ? "Pagamento riuscito" : "Pagamento rifiutato", back);
    }
}
