/*
 * Switch widget that also carries a request id, a label and a pending flag as public fields set by
 * its user.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class AcceptanceRequestSwitch extends Switch {

    public String requestId;
    public String requestLabel;
    public boolean pending;

    public AcceptanceRequestSwitch(Context context, AttributeSet as) {
        super(context, as);
        this.pending = false;
    }

}
