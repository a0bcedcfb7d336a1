package it.norrezo.android.parkappy;

/**
 * One row of the price breakdown: a run of minutes from start to end (yyyyMMddHHmm keys) that is
 * free (type 0) or charged (type 1), with its price as display text.
 */
public class PriceInterval {

    public int type;

    public int minutes;

    public String start;

    public String end;

    public String price;

    public PriceInterval(int type, int minutes, String start, String end, String price) {
        this.type = type;
        this.minutes = minutes;
        this.start = start;
        this.end = end;
        this.price = price;
    }
}
