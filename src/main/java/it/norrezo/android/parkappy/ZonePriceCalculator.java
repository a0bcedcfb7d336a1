/*
 * Precomputes the cumulative parking price in a ParkingZone minute by minute from the start date,
 * keyed by "yyyyMMddHHmm" strings. The constructor runs computePrices once. computePrices walks
 * day by day and reads that day's paid intervals. Free minutes keep the running total unchanged.
 * Paid minutes are charged by a per-minute rate, cumulative price steps or facilitation bands,
 * while fee surcharges are tracked in a parallel map. Each stretch of consecutive paid minutes is
 * also recorded as a start/end timestamp pair. The getters only read these results, and lookups
 * for minutes with no entry return 0.0.
 */
package it.norrezo.android.parkappy;

import android.util.Log;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.parking.util.ParkingUtils;

public class ZonePriceCalculator {
    public static final String[] DAY_NAMES = {"DOM","LUN","MAR","MER","GIO","VEN","SAB"};
    protected final String DATE_PATTERN = "yyyy-MM-dd";
    protected Date startDate = null;

    protected ParkingZone zone = null;
    /**
     * Minute timestamp to the cumulative price up to that minute; filled only by computePrices.
     */
    private HashMap<String,Double> prices = null;
    /**
     * Start and end timestamps of each run of paid minutes not broken by a free gap.
     */
    private ArrayList<Pair<String,String>> payedIntervals = new ArrayList<>();
    protected HashMap<String,Double> surcharges = null;

    public ZonePriceCalculator(ParkingZone zone, Date startDate) {
        this.zone = zone;
        this.startDate = startDate;
        computePrices();
    }
    /**
     * Builds the map key: year, then zero-padded month, day, hour and minute, so 09:05 on the 3rd
     * ends in "030905". The fixed width keeps string order equal to time order for four-digit
     * years.
     */
    protected String formatTimestamp(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String timestamp = String.format("%d%02d%02d%02d%02d", year, month, day, hour, minute);
        return timestamp;
    }
    protected String formatDate(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        return formatTimestamp(cal);
    }
    /**
     * Sets an "HH:mm" time of day onto base's date, e.g. "08:30" gives 08:30 that day; seconds and
     * all other fields come from base.
     */
    protected Date applyTime(Date base, String time) {
        String[] parts = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.setTime(base);
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
        return cal.getTime();
    }
    /**
     * Returns 0.0 for minutes with no entry, which includes paid minutes in zones without fees.
     */
    public Double getSurcharge(String k) {
        Double r = new Double(0.00);
        if(surcharges != null && surcharges.containsKey(k))
            r = surcharges.get(k);
        return r;
    }
    public ArrayList<Pair<String, String>> getPayedIntervals() {
        return payedIntervals;
    }
    /**
     * Sorts the keys as strings, which works because they have a fixed width, and returns the
     * greatest, i.e. the last priced minute; null when nothing was computed.
     */
    public String getLastTimestamp() {
        String r = null;
        if(prices!=null && prices.size()>0) {
            Set<String> keySet = prices.keySet();
            List<String> listOfKeys = new ArrayList<String>(keySet);
            Collections.sort(listOfKeys);
            r = listOfKeys.get(prices.size()-1);
        } else {
            if(prices==null) Log.d("ZonePrices", "prices are NULL");
            else Log.d("ZonePrices", "prices are NOT NULL but is empty");
        }
        return r;
    }
    public Double getPrice(String k) {
        Double r = new Double(0.00);
        if(prices != null && prices.containsKey(k))
            r = prices.get(k);
        return r;
    }
    public HashMap<String,Double> getPrices() {
        return prices;
    }
    public ParkingZone getZone() {
        return zone;
    }
    /**
     * Must run only once per instance, because it replaces the maps but appends to payedIntervals.
     * The loop ends when time reaches start plus zone.minimumMinutes or when the consecutive paid
     * run reaches that many minutes.
     */
    protected void computePrices() {
        Log.d("ZonePrices", "Start creating array of prices");
        prices = new HashMap<>();
        surcharges = new HashMap<>();
        Calendar time = Calendar.getInstance();
        time.setTime(startDate);
        time.set(Calendar.SECOND, 0); // avoid random seconds time
        time.add(Calendar.MINUTE, +1); // first computable minute is 1
        // running total price, last value stored for each minute
        Double totPrice = new Double(0.00);
        // total price reached before the current paid interval started
        Double minLastPrice = new Double(0.00);
        // Latest surcharge, carried unchanged into free minutes.
        Double surchargePrice = new Double(0.00);
        // Upper bound of the walk: one minute after the start plus zone.minimumMinutes.
        Date maxDate = ParkingUtils.instance.addMinutes(time.getTime(),zone.minimumMinutes);
        int totMinutesPayed = 0;
        // totMinutesActuallyPayed counts minutes in which the price rose and drives the fee
        // lookup. The consecutive counter and indexPriceSteps restart after every free gap; the
        // facilitation counter restarts only when zone.roundUp is set.
        int totMinutesActuallyPayed = 0;
        int recursionIndex = -1;
        int totConsecutiveMinutesPayed = 0;
        int totConsecutiveMinutesForFacilitation = 0;
        int indexPriceSteps = 0;
        Log.d("ZonePrices", "maxParkMinutes = " + zone.minimumMinutes);
        Log.d("ZonePrices", "maxDate = " + maxDate);
        Log.d("ZonePrices", "totConsecutiveMinutesPayed = " + totConsecutiveMinutesPayed);
        Log.d("ZonePrices", "totConsecutiveMinutesForFacilitation = " + totConsecutiveMinutesForFacilitation);
        Log.d("ZonePrices", "NOW IS BEFORE MAX DATE? = " + ((time.getTime().before(maxDate))?"YES":"NO"));
        // lastPayStartDate marks where the previous paid minutes ended and is used to measure the
        // next free gap; lastPayedStartTimestamp is non-empty while a paid stretch is open.
        Date lastPayStartDate = null;
        String lastPayedStartTimestamp = "";
        dayLoop:
        while (time.getTime().before(maxDate) && totConsecutiveMinutesPayed < zone.minimumMinutes.intValue()) {
            Log.d("ZonePrices", "loop ");
            int day_of_week = time.get(Calendar.DAY_OF_WEEK);
            recursionIndex++;
            // Key into zone.dayIntervals; Locale.US keeps the digits ASCII on any device locale.
            String day_ts = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(time.getTime());
            Log.d("ZonePrices", "DAY TIMESTAMP = " + day_ts);
            Log.d("ZonePrices", "DAY OF WEEK = " + day_of_week);
            Log.d("ZonePrices", "totMinutesPayed = " + totMinutesPayed);
            Log.d("ZonePrices", "totMinutesActuallyPayed = " + totMinutesActuallyPayed);
            Log.d("ZonePrices", "zone.maxparkMinutes = " + zone.minimumMinutes);
            Log.d("ZonePrices", "totConsecutiveMinutesPayed = " + totConsecutiveMinutesPayed);
            Log.d("ZonePrices", "totConsecutiveMinutesForFacilitation = " + totConsecutiveMinutesForFacilitation);
            String[][] dayIntervals = zone.dayIntervals.get(day_ts);
            // No intervals for this date, so every remaining minute until midnight keeps the
            // current total.
            if(dayIntervals==null) {
                Log.d("ZonePrices", "Payment intervals are NULL");
                // payment intervals are NULL so the rest of the day is free
                ParkingUtils utils = ParkingUtils.instance;
                int numMinutesFree = utils.minutesBetween(time.getTime(), utils.startOfNextDay(time.getTime()));
                if(numMinutesFree > 0) {
                    if(!lastPayedStartTimestamp.equals("")) {
                        // Closes the open stretch, ending it one minute before lastPayStartDate,
                        // at the last paid minute.
                        payedIntervals.add(new Pair(lastPayedStartTimestamp, formatDate(utils.addMinutes(lastPayStartDate, -1))));
                        lastPayedStartTimestamp = "";
                    }
                    if(zone.roundUp) totConsecutiveMinutesForFacilitation = 0;
                    // After a gap, the next stretch's step prices are added on top of the total
                    // reached so far.
                    minLastPrice = totPrice;
                    totConsecutiveMinutesPayed = 0;
                    indexPriceSteps = 0; // reset price steps index
                }
                for (int mins = 0; mins < numMinutesFree; mins++) {
                    prices.put(formatTimestamp(time), totPrice);
                    surcharges.put(formatTimestamp(time), surchargePrice);
                    time.add(Calendar.MINUTE, +1);
                }
                lastPayStartDate = time.getTime();
            } else {
                Log.d("ZonePrices", "Payment intervals are NOT NULL");
                Log.d("ZonePrices", "Payment intervals of " + day_ts + " are no. " + dayIntervals.length);
                Date currDate = time.getTime();
                for (int i = 0; i < dayIntervals.length; i++) {
                    String[] interval = dayIntervals[i];
                    // Each interval is a pair of "HH:mm" strings applied to the current day; both
                    // ends are shifted one minute forward, matching the +1 applied to the start
                    // time.
                    Date intervalStart = applyTime(time.getTime(), interval[0]);
                    Date intervalEnd = applyTime(time.getTime(), interval[1]);
                    ParkingUtils utils = ParkingUtils.instance;
                    Date myStart = utils.addMinutes(intervalStart, 1);
                    Date myEnd = utils.addMinutes(intervalEnd, 1);
                    Log.d("ZonePrices", "Interval " + i + " start = " + interval[0] + " end " + interval[1]);
                    // Intervals that are already over are skipped.
                    if(currDate.compareTo(myEnd) > 0) {
                        Log.d("ZonePrices", "Current time is greater so lookhaed");
                    } else if(currDate.compareTo(myEnd) <= 0) {
                        // On the first day only, an interval already running starts now instead of
                        // at its nominal start.
                        if(recursionIndex == 0) {
                            Log.d("ZonePrices", "recursionIndex = 0 so this is the first round");
                            if(currDate.compareTo(myStart) > 0) myStart = currDate;
                        }
                        // For the first interval handled, the free gap is measured from the
                        // current minute.
                        if(lastPayStartDate==null) {
                            lastPayStartDate = currDate;
                        }
                        // Gap between the end of the last paid minutes and this interval's start;
                        // a positive gap closes the open stretch and resets the counters below.
                        int numMinutesFree = utils.minutesBetween(lastPayStartDate, myStart);

                        if(numMinutesFree > 0) {
                            if(!lastPayedStartTimestamp.equals("")) {
                                payedIntervals.add(new Pair(lastPayedStartTimestamp, formatDate(lastPayStartDate)));
                                lastPayedStartTimestamp = "";
                            }
                            if(zone.roundUp) totConsecutiveMinutesForFacilitation = 0;
                            minLastPrice = totPrice;
                            totConsecutiveMinutesPayed = 0;
                            indexPriceSteps = 0; // reset price steps index
                        }
                        Log.d("ZonePrices", "Found num free minutes = " + numMinutesFree);
                        for (int mins = 0; mins < numMinutesFree; mins++) {
                            prices.put(formatTimestamp(time), totPrice);
                            surcharges.put(formatTimestamp(time), surchargePrice);
                            time.add(Calendar.MINUTE, +1);
                        }

                        // time is now on start of the interval to pay
                        int numMinutesToPay = ParkingUtils.instance.minutesBetween(myStart, myEnd);
                        Log.d("ZonePrices", "Found num minutes to pay = " + numMinutesToPay);
                        // Opens a paid stretch at the first minute to pay, unless one is still
                        // open from an adjacent interval.
                        if(lastPayedStartTimestamp.equals("")) lastPayedStartTimestamp = formatTimestamp(time);
                        for (int mins = 0; mins < numMinutesToPay; mins++) {
                            totMinutesPayed++;
                            ParkingZone.MinutesPriceRange myFacilitation = null;
                            if (zone.facilitations != null && zone.facilitations.size() > 0) {
                                // Scans every band and keeps the last one whose
                                // fromMinute..toMinute contains the next consecutive minute, so a
                                // later band wins on overlap.
                                for (int k = 0; k < zone.facilitations.size(); k++) {
                                    ParkingZone.MinutesPriceRange f = zone.facilitations.get(k);
                                    if ((totConsecutiveMinutesForFacilitation + 1) >= Integer.valueOf(f.fromMinute) && (totConsecutiveMinutesForFacilitation + 1) <= Integer.valueOf(f.toMinute)) {
                                        myFacilitation = zone.facilitations.get(k);
                                    }
                                }
                            }
                            Double currentPrice;
                            // Divisible zones add minutesRate, or the matching band's price, to
                            // the running total for each minute.
                            if (zone.divisible) {
                                Double pm = zone.minutesRate;
                                if (myFacilitation != null) {
                                    currentPrice = totPrice + myFacilitation.price;
                                } else {
                                    currentPrice = totPrice + pm;
                                }
                            } else {
                                String[] ps = zone.priceSteps.get(indexPriceSteps); //0 = timesteps; 1 = price
                                Log.d("ZonePrices", "fareCouple = " + ps[0]);

                                // if next minute exceeds the timestep I move to the next couple of timestep,price
                                if(totConsecutiveMinutesPayed+1 > Integer.valueOf(ps[0])) {
                                    // Stays on the last step once the list is used up; since the
                                    // counter grows by one per minute, at most one step is passed
                                    // per minute.
                                    if((indexPriceSteps+1) < zone.priceSteps.size())
                                        indexPriceSteps++;
                                }
                                ps = zone.priceSteps.get(indexPriceSteps); //0 = timesteps; 1 = price
                                if (myFacilitation != null) {
                                    currentPrice = totPrice + myFacilitation.price;
                                } else {
                                    // Step prices are totals for the current run, not increments.
                                    // With steps ("60","1.0") and ("120","2.0"), minutes 1 to 60
                                    // cost minLastPrice + 1.0 and minute 61 jumps to minLastPrice
                                    // + 2.0.
                                    currentPrice = new Double(ps[1]) + minLastPrice;
                                }
                            }

                            // before saving price I check if current price is greater than last price
                            Double diffLastPrice = Double.valueOf(currentPrice - totPrice);
                            // With stepped pricing this counts only minutes where a new step or
                            // band raised the price; with a positive per-minute rate it counts
                            // every paid minute.
                            if(diffLastPrice.compareTo(new Double(0.00)) == 1) {

                                // if current price is greater than last I add actually payed minute
                                totMinutesActuallyPayed++;
                            }

                            // now finds if we have surcharges
                            if(zone.fees!=null && zone.fees.size()>0 && totMinutesActuallyPayed > 0) {
                                // find the Fee
                                int feeIndex = -1;
                                // Takes the first fee whose fromMinute..toMinute contains the
                                // count.
                                for(int j = 0; j < zone.fees.size() && feeIndex == -1; j++) {
                                    ParkingZone.Fee fee = zone.fees.get(j);
                                    if(totMinutesActuallyPayed >= fee.fromMinute && totMinutesActuallyPayed <= fee.toMinute) {
                                        feeIndex = j;
                                    }
                                }
                                if (feeIndex > -1) {
                                    if (zone.fees.get(feeIndex).price != null) {
                                        surchargePrice = zone.fees.get(feeIndex).price;
                                    }
                                }
                                else {
                                    // zone has fees but are not for this amount of min
                                    // so compute on the last fee
                                    ParkingZone.Fee lastFee = zone.fees.get(zone.fees.size() - 1);
                                    // Beyond all ranges, the last fee's toMinute becomes the
                                    // period. With fees 1-30 at 0.5 and 31-60 at 1.0 and a count
                                    // of 75, howMuches is 74/60 = 1, giving 1.0, and the remainder
                                    // 15 adds 0.5 for 1.5. Subtracting 1 makes an exact multiple
                                    // such as 120 count as one full period plus a remainder of 60.
                                    int divideBy = lastFee.toMinute;
                                    int howMuches = (int) Math.floor((totMinutesActuallyPayed - 1) / divideBy);
                                    if (lastFee.price != null) {
                                        surchargePrice = lastFee.price.doubleValue() * new Double(howMuches);
                                    }
                                    int minRemained = totMinutesActuallyPayed - (howMuches * divideBy);
                                    int remainderFeeIndex = -1;
                                    for(int k = 0; k < zone.fees.size() && remainderFeeIndex == -1; k++) {
                                        ParkingZone.Fee fee2 = zone.fees.get(k);
                                        if(minRemained >= fee2.fromMinute && minRemained <= fee2.toMinute) {
                                            remainderFeeIndex = k;
                                        }
                                    }
                                    if (remainderFeeIndex > -1) {
                                        ParkingZone.Fee fee = zone.fees.get(remainderFeeIndex);
                                        Double fp = fee.price;
                                        if (fp != null) surchargePrice = surchargePrice + fp;
                                    }
                                }
                                // Written only when fees apply; otherwise the key is absent and
                                // getSurcharge returns 0.0.
                                surcharges.put(formatTimestamp(time), surchargePrice);
                            }

                            prices.put(formatTimestamp(time), currentPrice);
                            totConsecutiveMinutesPayed++;
                            totConsecutiveMinutesForFacilitation++;
                            time.add(Calendar.MINUTE, +1);
                            // Stops all work once the run exceeds zone.minimumMinutes; this
                            // minute's price is already stored, but totPrice is not updated.
                            if(totConsecutiveMinutesPayed > zone.minimumMinutes) {
                                Log.d("ZonePrices", "TOT MINUTES PAYED = " + totConsecutiveMinutesPayed + " MAX PARK MINUTES= " + zone.minimumMinutes);
                                break dayLoop;
                            }
                            totPrice = currentPrice;
                        }

                        // Marks the end of this interval's paid minutes for the next gap
                        // measurement.
                        lastPayStartDate = time.getTime();
                    }
                }
                // Still on the same weekday means the intervals did not reach midnight, so the
                // rest of the day is filled as free.
                if(day_of_week == time.get(Calendar.DAY_OF_WEEK)) {
                    Log.d("ZonePrices", "DAY OF WEEK = " + day_of_week + " Last Minute loops");
                    ParkingUtils utils = ParkingUtils.instance;
                    int numMinutesFree = utils.minutesBetween(time.getTime(), utils.startOfNextDay(time.getTime()));
                    Log.d("ZonePrices", "Found LAST free minutes = " + numMinutesFree);
                    if(numMinutesFree > 0) {
                        if(!lastPayedStartTimestamp.equals("")) {
                            payedIntervals.add(new Pair(lastPayedStartTimestamp, formatDate(lastPayStartDate)));
                            lastPayedStartTimestamp = "";
                        }
                        if(zone.roundUp) totConsecutiveMinutesForFacilitation = 0;
                        minLastPrice = totPrice;
                        totConsecutiveMinutesPayed = 0;
                        indexPriceSteps = 0;
                    }
                    for (int mins = 0; mins < numMinutesFree; mins++) {
                        prices.put(formatTimestamp(time), totPrice);
                        surcharges.put(formatTimestamp(time), surchargePrice);
                        time.add(Calendar.MINUTE, +1);
                    }
                }
                lastPayStartDate = time.getTime();
            }
            // Hard cap on day iterations that ends the loop regardless of the other conditions.
            if(recursionIndex>10000000) {
                break;
            }
        }
        // Closes a stretch still open when the loop ends, using the current minute as its end.
        if(!lastPayedStartTimestamp.equals("")) payedIntervals.add(new Pair(lastPayedStartTimestamp, formatDate(time.getTime())));
        Log.d("ZonePrices", "End creating array of prices");
    }

}
