/*
 * Stand-in for the backend's tariff engine. A zone of data.json has weekly paid bands ("bande",
 * by the day names of the app's ZonePriceCalculator) and the tariff fields the app reads
 * (frazionabile, tariffa_minuto, tariffa_intervalli, agevolazioni, sosta_contigua,
 * sosta_massima_in_minuti, commissioni). Prices and fees follow the same minute-by-minute rules
 * as ZonePriceCalculator, so the server's price of an interval equals the app's own for a
 * locally priced zone.
 */
package stubserver;

import static stubserver.StubServer.DAY;
import static stubserver.StubServer.dbl;
import static stubserver.StubServer.fmt;
import static stubserver.StubServer.money;
import static stubserver.StubServer.num;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Tariff {
    static final String[] DAYS = {"DOM", "LUN", "MAR", "MER", "GIO", "VEN", "SAB"};

    /** Price and fee of a stay, the paid minutes, the end allowed (the maximum stay at most) and the paid stretches. */
    static final class Quote {
        double cost, fee;
        int minutes;
        LocalDateTime end;
        final Map<String, String> intervals = new LinkedHashMap<>();
    }

    /** The day's bands: "bande" maps day names ("LUN MAR MER") to "HH:mm-HH:mm#HH:mm-HH:mm"; a day not named is free. */
    private static String week(Map<String, Object> zone, LocalDate day) {
        String name = DAYS[day.getDayOfWeek().getValue() % 7];
        return ((Map<?, ?>) zone.get("bande")).entrySet().stream().filter(e -> ((String) e.getKey()).contains(name))
                .map(e -> (String) e.getValue()).findFirst().orElse(null);
    }

    /** fasce_orarie from day on, for days days; a free day has no entry. */
    static Map<String, String> bands(Map<String, Object> zone, LocalDate day, int days) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < days; i++, day = day.plusDays(1)) {
            if (week(zone, day) != null) out.put(day.format(DAY), week(zone, day));
        }
        return out;
    }

    /** A minute is named by its end: band 08:00-09:00 pays minutes 08:01 to 09:00. */
    static boolean paid(Map<String, Object> zone, LocalDateTime minute) {
        String bands = week(zone, minute.toLocalDate());
        if (bands == null) return false;
        int m = minute.getHour() * 60 + minute.getMinute();
        for (String band : bands.split("#")) {
            String[] ab = band.split("-");
            if (clock(ab[0]) < m && m <= clock(ab[1])) return true;
        }
        return false;
    }

    private static int clock(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static Quote quote(Map<String, Object> z, LocalDateTime start, LocalDateTime end) {
        Quote q = new Quote();
        start = start.truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime max = start.plusMinutes(num(z.get("sosta_massima_in_minuti")));
        q.end = end.isAfter(max) ? max : end.truncatedTo(ChronoUnit.MINUTES);
        boolean divisible = num(z.get("frazionabile")) == 1, roundUp = num(z.get("sosta_contigua")) != 1;
        String[] steps = String.valueOf(z.get("tariffa_intervalli")).split("#");
        List<double[]> discounts = new ArrayList<>();
        for (String d : String.valueOf(z.get("agevolazioni")).split("#")) {
            String[] a = d.split("[-:]");
            if (a.length == 3) discounts.add(new double[] {Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])});
        }
        // As in ZonePriceCalculator: a free minute ends the paid run (steps restart from the total so
        // far, and discounts restart unless sosta_contigua is 1); a discount replaces the minute's price.
        double tot = 0, base = 0, runFrom = 0;
        int run = 0, counted = 0, step = 0, charged = 0;
        LocalDateTime open = null;
        for (LocalDateTime k = start.plusMinutes(1); !k.isAfter(q.end); k = k.plusMinutes(1)) {
            if (!paid(z, k)) {
                if (open != null) q.intervals.put(fmt(open) + " | " + fmt(k.minusMinutes(1)), money(tot - runFrom));
                open = null;
                run = 0;
                step = 0;
                base = tot;
                if (roundUp) counted = 0;
                continue;
            }
            if (open == null) {
                open = k.minusMinutes(1);
                runFrom = tot;
            }
            double before = tot;
            Double discount = null;
            for (double[] d : discounts) if (counted + 1 >= d[0] && counted + 1 <= d[1]) discount = d[2];
            if (divisible) {
                tot += discount != null ? discount : dbl(z.get("tariffa_minuto"));
            } else {
                if (run + 1 > Integer.parseInt(steps[step].split("-")[0]) && step + 1 < steps.length) step++;
                tot = discount != null ? tot + discount : Double.parseDouble(steps[step].split("-")[1]) + base;
            }
            if (tot > before) charged++;
            run++;
            counted++;
            q.minutes++;
        }
        if (open != null) q.intervals.put(fmt(open) + " | " + fmt(q.end), money(tot - runFrom));
        q.cost = tot;
        q.fee = fee(z, charged);
        return q;
    }

    /**
     * The fee of the minutes charged (those whose price rose), as ZonePriceCalculator reads
     * commissioni "to:price#to:price" (ranges from minute 0): the price of the range holding them;
     * past the last range, its price for each whole last range plus the fee of the rest.
     */
    static double fee(Map<String, Object> z, int charged) {
        if (z.get("commissioni") == null || charged == 0) return 0;
        String[] ranges = ((String) z.get("commissioni")).split("#"), last = ranges[ranges.length - 1].split(":");
        int whole = (charged - 1) / Integer.parseInt(last[0]);
        charged -= whole * Integer.parseInt(last[0]);
        double fee = whole * Double.parseDouble(last[1]);
        for (String range : ranges) {
            if (charged <= Integer.parseInt(range.split(":")[0])) return fee + Double.parseDouble(range.split(":")[1]);
        }
        return fee;
    }
}
