/*
 * Splits a chosen parking duration into free and paid rows for display. The constructor runs
 * computeIntervals, which walks the calculator's price keys in sorted order, counting each key as
 * one minute, against its paid intervals until selectedMinutes keys are used up. Keys before a
 * paid interval's start build a free row, and keys inside it build a paid row. A paid row is
 * priced by the difference of cumulative prices in divisible zones, or by the ParkingZone price
 * step reached otherwise. The key that uses up the duration closes a final row. endTimestamp
 * receives the end computed in the last pass.
 */
package it.norrezo.android.parkappy;

import android.util.Log;

import androidx.core.util.Pair;

import app.parking.util.ParkingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PriceBreakdown {

    /**
     * Counts keys at or after a paid interval's start and before its end; the end key itself is
     * not counted.
     */
    protected int chargedMinutes = 0;

    /**
     * Rows in walk order, filled once by the constructor; getIntervals returns this same list.
     */
    protected ArrayList<PriceInterval> intervals = new ArrayList<>();

    /**
     * Set through setEndTimestamp, which computeIntervals calls after each paid interval pass;
     * stays empty when no pass runs.
     */
    protected String endTimestamp = "";

    protected ZonePriceCalculator zoneData;
    protected int selectedMinutes;

    /**
     * All the work happens here, so the calculator's prices, zone and paid intervals must be ready
     * before construction; nothing recomputes later.
     */
    public PriceBreakdown(ZonePriceCalculator zoneData, int selectedMinutes) {

        this.zoneData        = zoneData;
        this.selectedMinutes = selectedMinutes;

        this.computeIntervals();

    }

    public ArrayList<PriceInterval> getIntervals() {
        return intervals;
    }

    public int getChargedMinutes() {
        return chargedMinutes;
    }

    protected void computeIntervals() {

        Log.d("UPDATE_PRICE", "ZonePrices are NOT NULL");

        ParkingZone parkingZone = this.zoneData.getZone();
        HashMap<String, Double> zonePrices = this.zoneData.getPrices();

        // Keys are sorted as strings, so the walk depends on a key format whose string order is
        // time order; every comparison below is a string compareTo as well.
        Set<String> keys = zonePrices.keySet();
        java.util.List<String> keysList = new ArrayList<String>(keys);
        Collections.sort(keysList);

        // One iterator is shared by all paid intervals. Each interval's scan resumes at the key
        // after the one where the previous scan stopped, so no key is visited twice.
        Iterator<String> iterator = keysList.iterator();
        // Each pair holds a paid interval's start key (first) and end key (second).
        ArrayList<Pair<String, String>> selectedIntervals = this.zoneData.getPayedIntervals();

        // Cumulative price already given to earlier paid rows in divisible zones. Each row's price
        // is the map value at its end minus this total, which then becomes that map value.
        Double prezzoFasciaIniziale = new Double(0);

        // 0 = minuto non tariffato, 1 = minuto tariffato
        int lastZoneKeyType = -1;

        String timestamp = "";

        // Number of keys used so far; both loops stop when it reaches selectedMinutes.
        int minutePaid = 0;

        // Index into parkingZone.priceSteps of the step reached; only non-divisible zones use it.
        int lastPriceIntervalStepsIndex = 0;

        // An empty string means no free run is open. It is set at the first free key and cleared
        // when the run is written out.
        String startInterval = "";
        String endIntervalTimestamp = "";

        // Free minutes are reset when a free run is closed, so a free interval reports only the
        // minutes of its own run.
        int freeMinutes = 0;

        // With selectedMinutes of 0 or less neither loop runs, no row is added and endTimestamp
        // stays empty.
        Log.d("UPDATE_PRICE", "TOT MIN SEL = " + this.selectedMinutes);

        // Scorro tutte le fasce
        for (int e = 0; e < selectedIntervals.size() && minutePaid < this.selectedMinutes; e++) {

            Pair<String, String> zoneElement = selectedIntervals.get(e);
            Integer intervalIndex = e;

            Log.i("UPDATE_PRICE", "Intervallo no. " + e);
            Log.i("UPDATE_PRICE", "Intervallo inizio =  " + zoneElement.first + "  e fine = " + zoneElement.second);

            // Reset for each interval; counts that interval's paid keys, with its start key
            // counting as 1.
            int contMinutestoPayPerIntervallo = 0;

            while (iterator.hasNext() && minutePaid < this.selectedMinutes) {

                // Incremented before the key is classified, so free keys, paid keys and interval
                // end keys all count toward selectedMinutes.
                minutePaid++;

                timestamp = (String) iterator.next();

                // Minutes before the interval start are free. startInterval marks one minute
                // before the first free minute of the run. After a paid interval that first minute
                // is the paid interval's end, which the paid branch consumed.
                if (timestamp.compareTo(zoneElement.first) < 0) {

                    // Non Tariffato

                    freeMinutes++;

                    if (startInterval.equals(""))
                        startInterval = ParkingUtils.instance.minusOneMinute(lastZoneKeyType == 1 ? selectedIntervals.get(e - 1).second : timestamp);

                    lastZoneKeyType = 0;

                }
                // Tariffato
                else if (timestamp.compareTo(zoneElement.first) == 0) {

                    // Reaching a start closes any open free run. The run is written as a free row
                    // ending one minute before the start, with that run's free-minute count.
                    if (!startInterval.equals("")) {

                        Log.i("UPDATE_PRICE", " + Intervallo FREE, inizio = " +
                                ParkingUtils.instance.minusOneMinute(startInterval) +
                                " fine = " + zoneElement.first);

                        this.intervals.add(new PriceInterval(0,
                                freeMinutes,
                                startInterval,
                                ParkingUtils.instance.minusOneMinute(zoneElement.first),
                                "\u20ac" + ParkingUtils.instance.formatPrice(0f)));

                        startInterval = "";
                        freeMinutes = 0;

                    }

                    // The step index restarts for each paid interval. In a non-divisible zone
                    // whose first step threshold is below 2, for example [1, 0.50] followed by
                    // [60, 1.00], the start key already passes it, so the walk begins on step 1
                    // when a second step exists.
                    lastPriceIntervalStepsIndex = 0;
                    if (parkingZone.divisible == false)
                        if ((2) > Integer.valueOf(parkingZone.priceSteps.get(0)[0])) {
                            if (parkingZone.priceSteps.size() > 1) {
                                lastPriceIntervalStepsIndex = 1;
                            }
                        }

                    lastZoneKeyType = 1;

                    contMinutestoPayPerIntervallo = 1;

                    this.chargedMinutes += contMinutestoPayPerIntervallo;

                }
                // Tariffato, periodo fascia successivo a quello iniziale
                else if (timestamp.compareTo(zoneElement.first) > 0 &&
                        (timestamp.compareTo(zoneElement.second)) < 0) {

                    lastZoneKeyType = 1;

                    if (parkingZone.divisible == false) {
                        // Moves to the next step when the next paid minute would pass the current
                        // threshold and another step exists. With steps 30 and 60, at count 30 the
                        // test 31 > 30 moves to the 60 step; past the last step the index stays
                        // where it is.
                        if ((contMinutestoPayPerIntervallo + 1) > Integer.valueOf(parkingZone.priceSteps.get(lastPriceIntervalStepsIndex)[0])) {

                            if (lastPriceIntervalStepsIndex + 1 < parkingZone.priceSteps.size())
                                lastPriceIntervalStepsIndex += 1;

                        }
                    }

                    contMinutestoPayPerIntervallo++;
                    this.chargedMinutes++;

                }
                // A pagamento
                else if (timestamp.compareTo(zoneElement.second) == 0) {

                    Log.i("UPDATE_PRICE", " + Intervallo TO PAY, inizio = " +
                            zoneElement.first + " fine = " + zoneElement.second + " contminutestopay = " + contMinutestoPayPerIntervallo);

                    String currentBlockPriceString = "";
                    // Example for divisible zones: values 1.50 and 3.00 at two successive interval
                    // ends give rows of 1.50 and 1.50.
                    if (parkingZone.divisible) {

                        // e memorizzo la variazione rispetto fascia iniziale, in modo da conteggiare
                        Double currentBlockPrice = new Double(zonePrices.get(timestamp)) - prezzoFasciaIniziale;

                        // aggiorno il valore della tariffa da applicare all'infinito
                        prezzoFasciaIniziale += currentBlockPrice;

                        currentBlockPriceString = ParkingUtils.instance.formatPrice(currentBlockPrice.floatValue());

                    } else {
                        String[] priceStep = parkingZone.priceSteps.get(lastPriceIntervalStepsIndex);
                        // Non-divisible zones show the reached step's price string as it is.
                        currentBlockPriceString = priceStep[1];
                    }

                    // Both the start and end keys are shifted back one minute by minusOneMinute.
                    this.intervals.add(new PriceInterval(1,
                            contMinutestoPayPerIntervallo,
                            ParkingUtils.instance.minusOneMinute(zoneElement.first),
                            ParkingUtils.instance.minusOneMinute(zoneElement.second),
                            "\u20ac" + currentBlockPriceString
                    ));

                    // Leaves the while loop on the end key, and the for loop moves on to the next
                    // paid interval. The end key counts in minutePaid but not in chargedMinutes.
                    break;
                }

                // L'ultimo intervallo...
                if (minutePaid == this.selectedMinutes) {

                    Log.i("UPDATE_PRICE", " + Ultimo intervallo " + (lastZoneKeyType == 1 ? " TO PAY" : "FREE") + ", inizio = " + (lastZoneKeyType == 1 ? zoneElement.first : startInterval) + " fine = " + timestamp + " contminutestopay = " + contMinutestoPayPerIntervallo);

                    // The key that uses up selectedMinutes closes a row of the kind recorded in
                    // lastZoneKeyType.
                    if (lastZoneKeyType == 1) {

                        // Recupero le eventuali fasce di facilitazioni
                        ParkingZone.MinutesPriceRange selectedFascia = null;
                        // Picks a facilitation whose range holds contMinutestoPayPerIntervallo +
                        // 1, with the lower bound included and the upper excluded. When several
                        // match, the last in the list wins; for example, 25 paid minutes with a
                        // 0-30 range select that range.
                        if (parkingZone.facilitations != null && parkingZone.facilitations.size() > 0) {
                            for (int z = 0; z < parkingZone.facilitations.size(); z++) {
                                if ((contMinutestoPayPerIntervallo + 1) >= Integer.valueOf(parkingZone.facilitations.get(z).fromMinute))
                                    if ((contMinutestoPayPerIntervallo + 1) < Integer.valueOf(parkingZone.facilitations.get(z).toMinute))
                                        selectedFascia = parkingZone.facilitations.get(z);
                            }
                        }

                        ParkingUtils parkingUtils = ParkingUtils.instance;

                        String currentBlockPriceStr = "";
                        // Se tariffa divisibile.
                        if (parkingZone.divisible) {

                            // e memorizzo la variazione rispetto fascia iniziale, in modo da conteggiare
                            Double priceToPay = zonePrices.get(timestamp) - prezzoFasciaIniziale;

                            // aggiorno il valore della tariffa da applicare all'infinito
                            prezzoFasciaIniziale += priceToPay;

                            currentBlockPriceStr = parkingUtils.formatPrice(priceToPay.floatValue());

                            // With a facilitation the row end moves forward to its toMinute. With
                            // 25 paid minutes and toMinute 30, the row ends 5 minutes after this
                            // key.
                            if (selectedFascia != null) {

                                int contMinutesBreakpoint = Integer.valueOf(selectedFascia.toMinute) - contMinutestoPayPerIntervallo;

                                // Casto minuti a data
                                Date expirationDate = parkingUtils.parseMinuteTimestamp(timestamp);

                                // Aggiungo i minuti di breakpoint ottenuti prima
                                expirationDate = parkingUtils.addMinutes(expirationDate, contMinutesBreakpoint);

                                // Faccio il parse inverso per settare la stringa di fine ora
                                String expirationDateTimestamp = parkingUtils.formatMinuteKey(expirationDate);

                                endIntervalTimestamp = expirationDateTimestamp;

                            }
                            // Altrimenti, setto la fine dell'intervallo alla fine
                            else {

                                // Without a facilitation a divisible row ends at the current key.
                                endIntervalTimestamp = timestamp;

                            }

                        } else {

                            String[] currentBlock = parkingZone.priceSteps.get(lastPriceIntervalStepsIndex);
                            currentBlockPriceStr = currentBlock[1];

                            if (selectedFascia != null) {

                                int contMinutesBreakpoint = Integer.valueOf(selectedFascia.toMinute) - contMinutestoPayPerIntervallo;

                                // Casto minuti a data
                                Date expirationDate = parkingUtils.parseMinuteTimestamp(timestamp);

                                // Aggiungo i minuti di breakpoint ottenuti prima
                                expirationDate = parkingUtils.addMinutes(expirationDate, contMinutesBreakpoint);

                                // Faccio il parse inverso per settare la stringa di fine ora
                                String expirationDateTimestamp = parkingUtils.formatMinuteKey(expirationDate);

                                endIntervalTimestamp = expirationDateTimestamp;


                            }
                            // Altrimenti, setto la fine dell'intervallo alla fine del blocco di prezzo
                            else {

                                // Without a facilitation a non-divisible row runs to the end of
                                // its price step. With a step threshold of 30 and 20 paid minutes,
                                // the end is 10 minutes after this key.
                                int contMinutesBreakpoint = Integer.valueOf(currentBlock[0]) - contMinutestoPayPerIntervallo;

                                // Casto minuti a data
                                Date expirationDate = parkingUtils.parseMinuteTimestamp(timestamp);

                                // Aggiungo i minuti di breakpoint ottenuti prima
                                expirationDate = parkingUtils.addMinutes(expirationDate, contMinutesBreakpoint);

                                // Faccio il parse inverso per settare la stringa di fine ora
                                endIntervalTimestamp = parkingUtils.formatMinuteKey(expirationDate);

                            }

                        }

                        this.intervals.add(new PriceInterval(1,
                                contMinutestoPayPerIntervallo, ParkingUtils.instance.minusOneMinute(zoneElement.first), endIntervalTimestamp,
                                "\u20ac" + currentBlockPriceStr
                        ));

                    } else {

                        endIntervalTimestamp = timestamp;
                        // A free final row in a divisible zone reaches the start of the next paid
                        // interval when there is one; otherwise it ends at the current key.
                        if (parkingZone.divisible && intervalIndex < selectedIntervals.size() - 1)
                            endIntervalTimestamp = selectedIntervals.get(intervalIndex + 1).first;

                        this.intervals.add(new PriceInterval(0, freeMinutes, startInterval,
                                endIntervalTimestamp, "\u20ac" + ParkingUtils.instance.formatPrice(0f)));

                    }

                    // Skips the assignment below so the computed end is kept; the while condition
                    // then fails because minutePaid equals selectedMinutes.
                    continue;

                }

                // Tracks the latest key walked, as the end of the row in progress.
                endIntervalTimestamp = timestamp;

            }

            // When nothing has set an end yet, falls back to the last key read.
            if (endIntervalTimestamp.equals(""))
                endIntervalTimestamp = timestamp;

            Log.i("UPDATE_PRICE", "Set endIntervalTimestamp = " + endIntervalTimestamp + " = " +
                    ParkingUtils.instance.parseMinuteTimestamp(endIntervalTimestamp));

            // Called once per paid interval pass, so endTimestamp keeps the value from the last
            // pass.
            this.setEndTimestamp(endIntervalTimestamp);

        }

    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

}
