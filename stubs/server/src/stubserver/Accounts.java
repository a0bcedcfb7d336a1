/*
 * Stand-in for the accounts service "appyservices" and its web pages ("appyservices-web"): users
 * registered unconfirmed until the mailed link is opened, login by e-mail and password (or by the
 * Facebook/Apple ids the sign-in stand-ins hand over), XAO-TOKEN tokens, consents, the active device
 * and change-device requests, password reset, account deletion.
 */
package stubserver;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.html;
import static stubserver.StubServer.num;
import static stubserver.StubServer.o;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Page;
import stubserver.StubServer.Req;

final class Accounts {
    static final class User {
        final String id;
        String name, surname, email, password, facebookId, appleId, device;
        boolean confirmed, privateEmail;
        final Map<Integer, Map<String, Object>> consents = new HashMap<>();
        Map<String, Object> change;

        User(String id) {
            this.id = id;
        }

        Map<String, Object> json() {
            return o("id", id, "name", name, "surname", surname, "email", email, "is_private_email", privateEmail);
        }
    }

    private final StubServer s;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> appleTokens = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private int nextId = 1;

    Accounts(StubServer s) {
        this.s = s;
        String a = "appyservices";
        s.on(a, "login", this::login);
        s.on(a, "register", this::register);
        s.on(a, "recoverPassword", this::recoverPassword);
        s.on(a, "newConfirmationEmail", this::newConfirmationEmail);
        s.on(a, "postLogin", this::postLogin);
        s.on(a, "acceptanceRequests", r -> r.ok("acceptance_requests", consents(r, r.user())));
        s.on(a, "updateAcceptanceRequests", this::updateAcceptanceRequests);
        s.on(a, "userData", r -> r.user() == null
                ? r.ko("U007", "Sessione scaduta: accedi di nuovo.", "user", o("id", "", "name", "", "surname", "", "email", "", "is_private_email", false)) : r.ok("user", r.user().json()));
        s.on(a, "logout", r -> {
            tokens.remove(String.valueOf(r.header("XAO-TOKEN")));
            return r.ok();
        });
        s.on(a, "requestChangeDevice", this::requestChangeDevice);
        s.on(a, "permitChangeDevice", this::permitChangeDevice);
        s.on(a, "clearChangeDevice", r -> {
            if (r.user() != null) r.user().change = null;
            return r.user() == null ? expired(r) : r.ok();
        });
        s.on(a, "userServices", r -> r.user() == null ? expired(r) : r.ok("services", s.data.get("servizi")));
        s.on(a, "deleteUser", this::deleteUser);
        s.on("parkappy", "deleteUser", this::deleteUser);
        s.on("appyservices-web", "link", this::linkPage);
        s.on("appyservices-web", "apple", this::applePage);
    }

    User user(String token) {
        return token == null || tokens.get(token) == null ? null : users.get(tokens.get(token));
    }

    /** The device is no longer any user's active one (logout). */
    void release(String device) {
        users.values().stream().filter(u -> device != null && device.equals(u.device)).forEach(u -> u.device = null);
    }

    static Map<String, Object> expired(Req r) {
        return r.ko("U007", "Sessione scaduta: accedi di nuovo.");
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(String.valueOf(email))).findFirst().orElse(null);
    }

    private String session(User u) {
        String t = StubServer.token();
        tokens.put(t, u.id);
        return t;
    }

    private static String hash(String password) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    private Object login(Req r) throws Exception {
        User u;
        if (r.p("apple_auth_code") != null) {
            // The authorization code stands for the Apple account in this stand-in.
            String appleId = "apple." + hash(r.p("apple_auth_code")).substring(0, 16);
            u = users.values().stream().filter(x -> appleId.equals(x.appleId)).findFirst().orElse(null);
            if (u == null) {
                appleTokens.put(appleId, StubServer.token());
                return r.ko("U001", "Completa la registrazione.", "apple_id", appleId, "apple_token", appleTokens.get(appleId),
                        "email", appleId + "@privaterelay.appleid.com", "name", r.p("name"), "surname", r.p("surname"));
            }
        } else if (r.p("facebook_id") != null) {
            u = users.values().stream().filter(x -> r.p("facebook_id").equals(x.facebookId)).findFirst().orElse(null);
            if (u == null) return r.ko("U001", "Completa la registrazione.", "email", r.p("email"));
        } else {
            u = byEmail(r.p("email"));
            if (u == null || u.password == null || r.p("password") == null || !u.password.equals(hash(r.p("password")))) {
                return r.ko("U002", "Email o password non corretti.");
            }
            if (!u.confirmed) return r.ko("U003", "Conferma il tuo indirizzo email per accedere.");
        }
        return r.ok("token", session(u), "user", u.json(), "email", u.email, "name", u.name, "surname", u.surname);
    }

    private Object register(Req r) throws Exception {
        String email = r.p("email");
        if (r.p("name") == null || r.p("surname") == null || email == null || !email.contains("@")) {
            return r.ko("R003", "Compila nome, cognome e un indirizzo email valido.");
        }
        if (byEmail(email) != null) return r.ko("R002", "Esiste già un account con questa email.");
        User u = new User(String.valueOf(nextId));
        u.name = r.p("name");
        u.surname = r.p("surname");
        u.email = email.toLowerCase();
        if (r.p("facebook_id") != null) {
            u.facebookId = r.p("facebook_id");
        } else if (r.p("apple_id") != null) {
            if (!String.valueOf(appleTokens.get(r.p("apple_id"))).equals(r.p("apple_token"))) {
                return r.ko("R006", "Accesso con Apple non valido, riprova.");
            }
            u.appleId = r.p("apple_id");
            u.privateEmail = u.email.endsWith("@privaterelay.appleid.com");
        } else if (r.p("password") == null) {
            return r.ko("R005", "Scegli una password.");
        } else {
            u.password = hash(r.p("password"));
        }
        String refused = saveConsents(r, u, true);
        if (refused != null) return r.ko("R004", "Per registrarti devi accettare: " + refused);
        nextId++;
        users.put(u.id, u);
        if (u.password == null) {
            u.confirmed = true;
            return r.env("ok", "R001", "Registrazione completata.", "token", session(u));
        }
        mail(r, u, "confirm", "Conferma la registrazione", "Conferma il tuo account");
        return r.env("ok", "R001", "Ti abbiamo inviato un'email: apri il link per confermare l'account.");
    }

    /** Mails the user a link to the page that completes purpose (confirm, reset or device). */
    private void mail(Req r, User u, String purpose, String subject, String what) {
        String t = StubServer.token();
        links.put(t, new String[] {u.id, purpose});
        s.mail(u.email, subject, what + " aprendo questo link:\n" + r.url("/appyservices-web/link?t=" + t));
    }

    private Object recoverPassword(Req r) {
        User u = byEmail(r.p("email"));
        if (u == null) return r.ko("R011", "Nessun account con questa email.");
        mail(r, u, "reset", "Reimposta la password", "Scegli una nuova password");
        return r.env("ok", null, "Ti abbiamo inviato un'email con il link per reimpostare la password.");
    }

    private Object newConfirmationEmail(Req r) {
        User u = byEmail(r.p("email"));
        if (u == null || u.confirmed) return r.ko("R011", "Nessun account da confermare con questa email.");
        mail(r, u, "confirm", "Conferma la registrazione", "Conferma il tuo account");
        return r.env("ok", null, "Ti abbiamo inviato una nuova email di conferma.");
    }

    /**
     * The active device is set by attivaDevice. Another device gets "permitted" (a change may be
     * requested); the device that asked for a change sees its request; the active device sees the
     * request to approve beside its user_data.
     */
    private Object postLogin(Req r) {
        User u = r.user();
        if (u == null) return expired(r);
        String dev = r.device();
        Map<String, Object> c = u.change;
        if (c != null && "pending".equals(c.get("status"))
                && s.epoch() > num(c.get("timestamp")) + num(c.get("timeout"))) {
            u.change = c = null;
        }
        if (c != null && "pending".equals(c.get("status")) && c.get("device_id").equals(dev)) return r.ok("change_device", c);
        if (u.device != null && !u.device.equals(dev)) return r.ok("change_device", "permitted");
        return r.ok("change_device", c, "user_data", o("device_id", dev, "user_id", u.id));
    }

    private Object requestChangeDevice(Req r) {
        User u = r.user();
        if (u == null) return expired(r);
        String method = "email".equals(r.p("method")) ? "email" : "device";
        u.change = o("status", "pending", "timestamp", s.epoch(), "timeout", 600,
                "device_id", r.device(), "method", method, "code", StubServer.code(6, "0123456789"));
        if (method.equals("email")) mail(r, u, "device", "Cambio dispositivo", "Approva il nuovo dispositivo (codice " + u.change.get("code") + ")");
        return r.ok("change_device", u.change);
    }

    private Object permitChangeDevice(Req r) {
        User u = r.user();
        if (u == null) return expired(r);
        if (u.change == null || !"pending".equals(u.change.get("status"))) return r.ko("D001", "Nessuna richiesta di cambio dispositivo.");
        approve(u);
        return r.ok("change_device", u.change);
    }

    private void approve(User u) {
        u.change.put("status", "ok");
        u.device = (String) u.change.get("device_id");
    }

    private Object updateAcceptanceRequests(Req r) {
        User u = r.user();
        if (u == null) return expired(r);
        Map<Integer, Map<String, Object>> before = new HashMap<>(u.consents);
        String refused = saveConsents(r, u, false);
        if (refused == null) return r.ok("acceptance_requests", consents(r, u));
        u.consents.clear();
        u.consents.putAll(before);
        return r.ko("C001", "Il consenso \"" + refused + "\" è obbligatorio.", "acceptance_requests", consents(r, u));
    }

    /** Stores the user_acceptance_requests[id] answers; returns the title of a mandatory one refused. */
    @SuppressWarnings("unchecked")
    private String saveConsents(Req r, User u, boolean all) {
        for (Object x : (List<Object>) s.data.get("consensi")) {
            Map<String, Object> c = (Map<String, Object>) x;
            String v = r.p("user_acceptance_requests[" + c.get("id") + "]");
            boolean mandatory = ((List<?>) c.get("values")).size() == 1;
            if (mandatory && !"1".equals(v) && (v != null || all)) return (String) c.get("title");
            if (v != null) u.consents.put(num(c.get("id")), o("value", num(v), "date", fmt(s.now()), "version", c.get("version")));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> consents(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (Object x : (List<Object>) s.data.get("consensi")) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) x);
            Map<String, Object> saved = u == null ? null : u.consents.get(num(c.get("id")));
            c.put("link", r.url((String) c.get("link")));
            c.put("XaoAppId", r.header("XAO-APP-ID") != null ? r.header("XAO-APP-ID") : "APP_ID_PLACEHOLDER");
            c.put("saved_response", saved);
            c.put("ask", u != null && (saved == null || num(saved.get("version")) != num(c.get("version"))));
            out.add(c);
        }
        return out;
    }

    private Object deleteUser(Req r) {
        User u = r.user();
        if (u == null) return expired(r);
        users.remove(u.id);
        tokens.values().removeIf(u.id::equals);
        s.parkings.forget(u.id);
        return r.env("ok", null, "Il tuo account è stato eliminato.");
    }

    /** The page a mailed link opens: confirms the account, approves the new device, or sets a new password. */
    private Object linkPage(Req r) throws Exception {
        String[] link = links.get(String.valueOf(r.p("t")));
        User u = link == null ? null : users.get(link[0]);
        if (u == null || link[1].equals("device") && u.change == null) return html(404, "Link non valido", "<p>Il link non è valido o è già stato usato.</p>");
        if (link[1].equals("reset") && (!r.post() || r.p("password") == null)) {
            return html(200, "Nuova password", "<form method=\"post\"><input type=\"hidden\" name=\"t\" value=\"" + esc(r.p("t"))
                    + "\"><input type=\"password\" name=\"password\"><button type=\"submit\">Salva</button></form>");
        }
        links.remove(r.p("t"));
        if (link[1].equals("device")) {
            approve(u);
            return html(200, "Cambio dispositivo approvato", "<p>Torna all'app sul nuovo dispositivo.</p>");
        }
        if (link[1].equals("reset")) u.password = hash(r.p("password"));
        u.confirmed = true;
        return html(200, link[1].equals("reset") ? "Password aggiornata" : "Account confermato", "<p><a href=\"parkappy://login\">Apri l'app</a> e accedi con " + esc(u.email) + ".</p>");
    }

    /**
     * Redirect URI of Sign in with Apple: Apple posts code and user; the page sends the app the code
     * with the name appended, as LoginFragment splits it.
     */
    @SuppressWarnings("unchecked")
    private Object applePage(Req r) throws Exception {
        if (r.post() && r.p("code") != null) {
            String code = r.p("code");
            if (r.p("user") != null) {
                Map<String, Object> name = (Map<String, Object>) ((Map<String, Object>) StubServer.JSON.fromJson(r.p("user"))).get("name");
                if (name != null) code += ".APPLEUSERFIRSTNAME." + name.get("firstName") + ".APPLEUSERLASTNAME." + name.get("lastName");
            }
            return new Page(302, "text/plain", new byte[0], "/appyservices-web/apple/return?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        }
        return html(200, "Accesso con Apple", "<p>Accesso completato, torna all'app.</p>");
    }
}
