package headercallback;

/**
 * How collapsed a sticky header starts out: 0 is fully expanded, 1 fully collapsed.
 */
public class HeaderState {

    public final double collapseProgress;

    public HeaderState(double collapseProgress) {
        this.collapseProgress = collapseProgress;
    }

    /**
     * The header starts expanded.
     */
    public static HeaderState defaultState() {
        return new HeaderState(0);
    }
}
