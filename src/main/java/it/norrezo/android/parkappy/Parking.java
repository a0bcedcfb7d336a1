package it.norrezo.android.parkappy;

import it.norrezo.android.parkappy.model.Zona;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializing a Parking also serializes its non-transient zone field, so Zona must be serializable
 * as well.
 */
public class Parking implements Serializable {

    public int sessionId = 0;

    // Start parking time
    public Date startDate = null;

    // End parking time
    public Date endDate = null;

    public String plateNumber = null;

    public String receiptCode = null;

    public Float amount   = null;

    public String paymentId = null;

    // Indicates that parking has been paid
    public boolean paid = false;

    // Flag to indicate if notification is active or not
    public boolean notified = false;

    // The total expected minutes of parking
    public int minutes = 0;

    // Contains the total minutes paid
    public Integer selectedMinutes = null;

    // The selected price
    public Float price = null;


    // The selected zone
    private Zona zone = null;


    /**
     * @return the selected zone
     */
    public Zona getZone() {
        return this.zone;
    }

    /**
     * @param zone the selected zone to set; null is ignored
     */
    public void setZone(Zona zone) {

        // Once a zone is set, this setter cannot clear it back to null.
        if( zone != null )
            this.zone = zone;

    }

}
