/*
 * Builds a ZonePriceCalculator from a Zona parsed with Moshi out of a JSON fragment, starting at a
 * given time of day, and checks it against hand-worked prices. Each test sets one tariff feature:
 * per-minute rate, interval steps, fees, a free-minutes reduction, or bands over two days. The
 * tests then read the cumulative price, the surcharge or the PriceBreakdown intervals at chosen
 * minute keys.
 */
package it.norrezo.android.parkappy;

import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import app.parking.util.ParkingUtils;
import it.norrezo.android.parkappy.model.Zona;

import static org.junit.Assert.assertEquals;

/**
 * The local tariff rules: ZonePriceCalculator's per-minute table (keys yyyyMMddHHmm, the cumulative price to that
 * minute) and PriceBreakdown's split of the chosen minutes, for zones as getZona hands them (2030-01-14 is a Monday).
 */
@RunWith(RobolectricTestRunner.class)
public class ZonePricesTest {
    /**
     * A single day with two charged bands, 08:00 to 13:00 and 15:00 to 20:00; the time outside
     * them is free.
     */
    private static final String BANDS = "\"fasce_orarie\":{\"2030-01-14\":\"08:00-13:00#15:00-20:00\"}";

    private static ZonePriceCalculator prices(String fields, int hour, int minute) throws Exception {
        // Every zone gets id_tariffa 1, followed by the fields of the test.
        Zona zona = new Moshi.Builder().build().adapter(Zona.class).fromJson("{\"id_tariffa\":1," + fields + "}");
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.JANUARY, 14, hour, minute, 0);
        return new ZonePriceCalculator(new ParkingZone(zona), start.getTime());
    }

    private static void assertPrice(double expected, ZonePriceCalculator table, String key) {
        // The key is the failure message, so a mismatch names the minute.
        assertEquals(key, expected, table.getPrice(key), 0.001);
    }

    @Test
    public void perMinuteRateIsChargedInsideTheDayBandsOnly() throws Exception {
        ZonePriceCalculator table = prices("\"frazionabile\":1,\"tariffa_minuto\":0.025,\"sosta_massima_in_minuti\":240," + BANDS, 10, 0);
        // Starting at 10:00: 120 minutes to 12:00 at 0.025 cost 3.00; at 14:00 only the 180
        // minutes up to 13:00 count, 4.50; at 15:30, 210 minutes cost 5.25.
        assertPrice(3.00, table, "203001141200");
        assertPrice(4.50, table, "203001141400");
        assertPrice(5.25, table, "203001141530");
    }

    @Test
    public void intervalTariffStepsUpAndStopsAtTheMaximumStay() throws Exception {
        ZonePriceCalculator table = prices("\"tariffa_intervalli\":\"60-1.00#120-2.50#180-4.50\",\"sosta_massima_in_minuti\":240,"
                + "\"fasce_orarie\":{\"2030-01-14\":\"08:00-20:00\"}", 9, 0);
        // Starting at 9:00: 60 minutes cost 1.00 and the 61st minute moves to 2.50; from 180
        // minutes the price stays at 4.50, and the table is expected to end one minute after the
        // 240-minute stay.
        assertPrice(1.00, table, "203001141000");
        assertPrice(2.50, table, "203001141001");
        assertPrice(4.50, table, "203001141200");
        assertPrice(4.50, table, "203001141300");
        assertEquals("203001141301", table.getLastTimestamp());
    }

    @Test
    public void feesFollowTheChargedMinutesAndRepeatPastTheLastRange() throws Exception {
        ZonePriceCalculator table = prices("\"frazionabile\":1,\"tariffa_minuto\":0.025,\"commissioni\":\"60:0.10#120:0.20\","
                + "\"sosta_massima_in_minuti\":240,\"fasce_orarie\":{\"2030-01-14\":\"08:00-20:00\"}", 9, 0);
        // 30 charged minutes cost 0.10 and 90 cost 0.20; 150 minutes, past the last range of 120,
        // are expected to cost 0.30.
        assertEquals(0.10, table.getSurcharge("203001140930"), 0.001);
        assertEquals(0.20, table.getSurcharge("203001141030"), 0.001);
        assertEquals(0.30, table.getSurcharge("203001141130"), 0.001);
    }

    @Test
    public void reductionStartsAgainAfterAFreeGapUnlessTheStayIsContiguous() throws Exception {
        String zone = "\"frazionabile\":1,\"tariffa_minuto\":0.025,\"agevolazioni\":\"1-30:0\",\"sosta_massima_in_minuti\":240," + BANDS;
        ZonePriceCalculator table = prices(zone, 12, 0);
        // The first 30 minutes are free: 12:30 costs 0.00 and 13:00 costs 0.75. After the gap,
        // 15:00 to 15:30 is free again and 16:00 costs 1.50.
        assertPrice(0.00, table, "203001141230");
        assertPrice(0.75, table, "203001141300");
        assertPrice(0.75, table, "203001141530");
        assertPrice(1.50, table, "203001141600");

        ZonePriceCalculator contiguous = prices(zone + ",\"sosta_contigua\":1", 12, 0);
        // With a contiguous stay the reduction does not restart, so 15:00 to 15:30 is charged.
        assertPrice(1.50, contiguous, "203001141530");
    }

    @Test
    public void stepsRestartOnTheNextDaysBand() throws Exception {
        ZonePriceCalculator table = prices("\"tariffa_intervalli\":\"60-1.00#120-2.50\",\"sosta_massima_in_minuti\":1440,"
                + "\"fasce_orarie\":{\"2030-01-14\":\"08:00-20:00\",\"2030-01-15\":\"08:00-20:00\"}", 19, 30);
        // Starting at 19:30: 30 minutes cost 1.00, nothing is added overnight, and the next day's
        // band starts the steps again at 1.00 and then 2.50.
        assertPrice(1.00, table, "203001142000");
        assertPrice(1.00, table, "203001150800");
        assertPrice(2.00, table, "203001150830");
        assertPrice(3.50, table, "203001150930");
    }

    @Test
    public void breakdownChargesOnlyThePaidMinutes() throws Exception {
        ZonePriceCalculator table = prices("\"frazionabile\":1,\"tariffa_minuto\":0.025,\"sosta_massima_in_minuti\":240," + BANDS, 12, 0);
        PriceBreakdown breakdown = new PriceBreakdown(table, 240);
        ArrayList<PriceInterval> intervals = breakdown.getIntervals();

        // 240 minutes from 12:00 run to 16:00, and only 12:00 to 13:00 and 15:00 to 16:00, 120
        // minutes in all, are charged.
        assertEquals(120, breakdown.getChargedMinutes());
        assertEquals(3, intervals.size());
        // Type 1 is a paid interval of 60 minutes costing 1.50, and type 0 is the free gap that
        // starts at 13:00.
        assertEquals(1, intervals.get(0).type);
        assertEquals("\u20ac" + ParkingUtils.instance.formatPrice(1.5f), intervals.get(0).price);
        assertEquals(0, intervals.get(1).type);
        assertEquals("203001141300", intervals.get(1).start);
        assertEquals(1, intervals.get(2).type);
        assertEquals("\u20ac" + ParkingUtils.instance.formatPrice(1.5f), intervals.get(2).price);
    }

    @Test
    public void breakdownFreeRunBeforeTheBandStartsWithTheParking() throws Exception {
        ZonePriceCalculator table = prices("\"frazionabile\":1,\"tariffa_minuto\":0.025,\"sosta_massima_in_minuti\":240," + BANDS, 7, 30);
        ArrayList<PriceInterval> intervals = new PriceBreakdown(table, 60).getIntervals();

        // The free run from 7:30 to the band's start at 8:00 comes first, and the paid interval
        // begins at 8:00.
        assertEquals(0, intervals.get(0).type);
        assertEquals("203001140730", intervals.get(0).start);
        assertEquals("203001140800", intervals.get(0).end);
        assertEquals("203001140800", intervals.get(1).start);
    }
}
