/*
 * Parses a Zona's raw rule strings once, in the constructor, into fields that price code reads
 * directly. Divisibility, rates and limits are copied. Time bands become per-key arrays of from/to
 * pairs, tariff intervals become minute/price steps, discounts become MinutesPriceRange entries,
 * and commissions become back-to-back Fee ranges. The lists use '#' between items, '-' between
 * range ends and ':' before an optional price. The two static helpers inspect a Zona without
 * parsing it, and toString builds a debug dump.
 */
package it.norrezo.android.parkappy;

import android.util.Log;

import it.norrezo.android.parkappy.model.Zona;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Preprocesses the raw rules of a zone and prepares them for price calculation and printing
 */
class ParkingZone {

    /**
     * A commission range in minutes with its price. Price is null when the item had no price after
     * ':', and both minutes are -1 when the minute part was empty.
     */
    public class Fee {
        public int fromMinute = 0;
        public int toMinute = 0;
        public Double price = new Double(0);

        @Override
        public String toString() {
            return "from = " + this.fromMinute + " to " + this.toMinute + " = " + this.price;
        }
    }

    /**
     * A discount range from fromMinute to toMinute with an optional price; -1/-1 marks an item
     * without a usable 'from-to' pair. Price code selects the range whose bounds contain the paid
     * minute count.
     */
    public class MinutesPriceRange {
        public int fromMinute = 0;
        public int toMinute = 0;
        public Double price = new Double(0);

        @Override
        public String toString() {
            return "from = " + this.fromMinute + " to " + this.toMinute + " = " + this.price;
        }
    }

    // Raw data of zone
    protected Boolean                            divisible      = Boolean.FALSE;
    /**
     * Maps a time band key to its intervals; each inner array is one interval split on '-'.
     */
    protected HashMap<String, String[][]>        dayIntervals   = null;
    /**
     * Each element is a 'minutes-price' item split on '-'. Element [0] is read as a minute
     * threshold and element [1] as a price string.
     */
    protected ArrayList<String[]>                priceSteps     = null;
    protected Float                              hourlyRate     = null;
    protected Double                             minutesRate    = null;
    protected Float                              maxPrice       = null;
    protected Float                              minPrice       = null;
    protected Integer                            minimumMinutes = null;
    protected Integer                            minParkMinutes = null;
    protected ArrayList<MinutesPriceRange>       facilitations  = null;
    /**
     * TRUE unless the zone's contiguous-stay flag equals 1.
     */
    protected Boolean                            roundUp        = Boolean.TRUE;
    protected ArrayList<Fee>                     fees           = null;


    /**
     * zoneData must not be null, since every getter is called on it. The zone is divisible only
     * when its divisible flag equals 1, so a null flag means not divisible.
     */
    public ParkingZone(Zona zoneData) {

        // Check divisibility of rates
        divisible = zoneData.getDivisible() != null && zoneData.getDivisible() == 1;
        hourlyRate     = zoneData.getHourlyRate();
        minutesRate    = zoneData.getMinuteRate();
        maxPrice       = zoneData.getMaximumPayment();
        minPrice       = zoneData.getMinimumPayment();
        minimumMinutes = zoneData.getMaximumStayMinutes();
        minParkMinutes = zoneData.getMinimumStayMinutes();

        String[] intervals;
        String[][] dayIntervalsParsed;
        // Always created, so dayIntervals is an empty map rather than null when the zone has no
        // time bands.
        this.dayIntervals = new HashMap<String, String[][]>();
        Map<String, String> timeBands = zoneData.getTimeBands();
        if( timeBands != null ) {

            String intervalText;
            for (String timeBand : timeBands.keySet()) {

                intervalText = timeBands.get(timeBand);

                // A null value and the literal text 'null' both store a null entry, which toString
                // reports as 'INTERVALS ARE NULL'.
                if( intervalText != null && !intervalText.equals("null") ) {

                    // The leading '#' is removed first, otherwise split would produce an empty
                    // first interval. Newlines are then dropped, so "#08:00-12:00#14:00-19:00"
                    // gives [[08:00, 12:00], [14:00, 19:00]].
                    if( intervalText.indexOf('#') == 0 )
                        intervalText = intervalText.substring(1);

                    intervals = intervalText.replace("\n", "").split("#");

                    // The preset length-2 rows are replaced by the split results. A row can
                    // therefore have another length when an interval has no '-' or more than one.
                    dayIntervalsParsed = new String[intervals.length][2];
                    for (int i = 0; i < intervals.length; i++) {
                        dayIntervalsParsed[i] = intervals[i].split("\\-");
                    }

                    this.dayIntervals.put(timeBand, dayIntervalsParsed);

                } else
                    this.dayIntervals.put(timeBand, null);

            }

        }

        String[] priceSteps;
        String tariffIntervals = zoneData.getTariffIntervals();
        // Example: "60-1.50#120-2.50" gives the steps [60, 1.50] and [120, 2.50]; a null string
        // leaves the list empty.
        this.priceSteps = new ArrayList<>();
        if( tariffIntervals != null ) {

            priceSteps = tariffIntervals.split("#");
            for (int i = 0; i < priceSteps.length; i++) {
                this.priceSteps.add( i, priceSteps[i].split("\\-"));
            }
        }

        Fee fee;

        int lastFeeEndMinute;
        int totSubArg;

        Log.i("ZoneData", "Checking facilitations...");
        this.facilitations = new ArrayList<>();
        String facilitationsList = zoneData.getDiscounts();
        // A null or empty discount string leaves facilitations as an empty list, not null.
        if( facilitationsList != null && !facilitationsList.equals("") ) {

            Log.d("ZoneData", "Facilitations exists..");

            String[] facilitationsArray;
            if( facilitationsList.indexOf("#") >= 0 ) {

                Log.i("ZoneData", "Facilitation contains #");
                facilitationsArray = facilitationsList.split("#");
            } else {
                Log.i("ZoneData", "Facilitation doesn't contain #");
                facilitationsArray = new String[]{facilitationsList};
            }

            Log.d("ZoneData", "Found facilitation no. = "+facilitationsArray.length);

            totSubArg = 2;
            int fromMinute;
            int toMinute;
            Double price;
            MinutesPriceRange facilitationElement;
            for (int i = 0;i<facilitationsArray.length;i++) {

                facilitationElement = new MinutesPriceRange();

                String[] facilitationArgs = new String[totSubArg];
                // Items are 'from-to' or 'from-to:price'; without ':' the price slot is set to
                // null.
                if( facilitationsArray[i].indexOf(":") >= 0 ) {

                    // Registro la fascia con tutti i dati che ho a disposizione
                    Log.d("ZoneData", "Facilitation couple contains Price!");
                    facilitationArgs = facilitationsArray[i].split("\\:");
                } else {
                    Log.d("ZoneData", "Facilitation couple doesn't contain Price");
                    facilitationArgs[0] = facilitationsArray[i];
                    facilitationArgs[1] = null;
                }

                // An empty item, or one without '-', becomes the -1/-1 range. Example: "0-30:0.50"
                // gives from 0, to 30, price 0.50. Non-numeric minutes or prices throw
                // NumberFormatException out of the constructor.
                if( facilitationArgs[0] == null || facilitationArgs[0].equals("")
                        || facilitationArgs[0].indexOf("-") < 0 ) {

                    fromMinute = -1;
                    toMinute = -1;

                } else {
                    Log.d("ZoneData", "Facilitation contains minutes couple");
                    String[] minutes = facilitationArgs[0].split("\\-");
                    fromMinute = Integer.valueOf(minutes[0]);
                    toMinute   = Integer.valueOf(minutes[1]);
                }

                price = null;
                if( facilitationArgs[1] != null && !facilitationArgs[1].equals("") )
                    price = new Double( facilitationArgs[1] );

                facilitationElement.fromMinute = fromMinute;
                facilitationElement.toMinute = toMinute;
                facilitationElement.price = price;

                Log.d("ZoneData", "Adding new facilitation: " + facilitationElement.toString() );

                // Inserted at index i, so facilitations keeps the order of the source items.
                this.facilitations.add(i, facilitationElement);

            }

        }

        Log.i("ZoneData", "Checking fees...");
        this.fees = new ArrayList<>();
        String commissions = zoneData.getCommissions();
        if( commissions != null && !commissions.equals("") ) {

            Log.d("ZoneData", "fees exists..");

            String[] commissionsArray;
            if( commissions.indexOf("#") >= 0 ) {

                Log.i("ZoneData", "feesList contains #");
                commissionsArray = commissions.split("#");
            } else {
                Log.i("ZoneData", "feesList doesn't contain #");
                commissionsArray =  new String[]{commissions};
            }

            Log.d("ZoneData", "TOT fees found  = "+ commissionsArray.length);

            totSubArg = 2;
            // Starts at -1 so the first fee begins at minute 0.
            lastFeeEndMinute = -1;
            int fromMinute;
            int toMinute;
            Double price;
            for (int i = 0; i < commissionsArray.length; i++) {

                fee = new Fee();

                String[] commissionArgs = new String[totSubArg];
                if( commissionsArray[i].indexOf(":") >= 0 ) {

                    // Registro la fascia con tutti i dati che ho a disposizione
                    Log.d("ZoneData", "Fee couple contains Price!");
                    commissionArgs = commissionsArray[i].split("\\:");
                } else {
                    Log.d("ZoneData", "Fee couple doesn't contain Price");
                    commissionArgs[0] = commissionsArray[i];
                    commissionArgs[1] = null;
                }

                // An empty item gets -1/-1 and does not move lastFeeEndMinute, so the next real
                // fee carries on from the previous real one.
                if( commissionArgs[0] == null || commissionArgs[0].equals("") ) {

                    fromMinute = -1;
                    toMinute = -1;

                } else {

                    // Each fee starts right after the end of the previous one
                    fromMinute = lastFeeEndMinute + 1;
                    // The text stores only each fee's end minute. Example: "30:0.10#60:0.20" gives
                    // 0-30 at 0.10 and 31-60 at 0.20.
                    toMinute = Integer.valueOf( commissionArgs[0] );

                    Log.d("ZoneData", "lastFeeEndMinute saved = " + lastFeeEndMinute );
                    Log.d("ZoneData", "Fee couple fromMinute = "+fromMinute + " - toMinute = "+toMinute );

                    lastFeeEndMinute = toMinute;

                }

                price = null;
                if( commissionArgs[1] != null && !commissionArgs[1].equals("") )
                    price = new Double( commissionArgs[1] );

                fee.fromMinute = fromMinute;
                fee.toMinute = toMinute;
                fee.price = price;

                Log.d("ZoneData", "Adding new fee: " + fee.toString() );

                this.fees.add(i, fee);

            }

        } else
            Log.d("ZoneData", "fees DON'T exist!");

        this.roundUp = zoneData.getContiguousStay() == null ||
                                zoneData.getContiguousStay() != 1
                ? Boolean.TRUE : Boolean.FALSE;

    }

    /**
     * Reads only getAlternativeTariffs and builds nothing; true when that collection is non-null
     * and has at least one element.
     */
    public static boolean hasFacilitations(Zona zone) {
        return zone.getAlternativeTariffs() != null && zone.getAlternativeTariffs().size() > 0;
    }

    /**
     * Uses the same non-null, non-empty test that the constructor applies before parsing
     * commissions.
     */
    public static boolean hasFees(Zona zone) {
        return zone.getCommissions() != null && !zone.getCommissions().isEmpty();
    }

    @Override
    public String toString() {

        // Builds one 'name = value;' line per scalar field, then one line per time-band interval
        // that has exactly two parts. HashMap iteration order is unspecified, so the day lines can
        // appear in any order.
        String fullMessage = "";

        fullMessage += "isDivisible = " + (this.divisible ? "YES" : "NO") + ";\n ";
        fullMessage += "hourlyRate = " + this.hourlyRate + ";\n ";
        fullMessage += "minutesRate = " + this.minutesRate + ";\n ";
        fullMessage += "maxPrice = " + this.maxPrice + ";\n ";
        fullMessage += "minPrice = " + this.minPrice + ";\n ";
        fullMessage += "minParkMinutes = " + this.minParkMinutes + ";\n ";
        fullMessage += "minParkMinutes = " + this.minParkMinutes + ";\n ";

        if( this.dayIntervals != null ) {

            fullMessage += "intervals\n ";

            String[][] intervals;
            String[] intervalElements;

            for (String day : this.dayIntervals.keySet()) {

                intervals = dayIntervals.get(day);

                if( intervals != null ) {

                    for (int i = 0;i < intervals.length; i++) {

                        intervalElements = intervals[i];

                        if( intervalElements != null && intervalElements.length == 2) {
                            fullMessage += "DAY  = " + day + " = FROM "
                                    + intervalElements[0] + " TO "
                                    + intervalElements[1] + ";\n ";
                        }

                    }

                } else
                    fullMessage += "DAY  = " + day + " = INTERVALS ARE NULL;\n ";

            }

        }

        return fullMessage;

    }
}
