/*
 * Stand-in for the payment provider behind the backend (card checkout, prepaid credit with PIN,
 * direct debit). The server asks it for every payment; the default answers unpaid, so the checkout
 * page refuses, a status check answers canceled and an instant method refuses. Only code among the
 * tests may install a paying implementation, through StubServer.setBilling.
 */
package stubserver;

import java.util.Map;

public interface Billing {
    /**
     * Charges amount euro with the payment method (its entry in data.json); pin is null when none
     * was sent. True when paid.
     */
    boolean charge(Map<String, Object> method, String pin, double amount, String description);

    Billing UNPAID = (method, pin, amount, description) -> false;
}
