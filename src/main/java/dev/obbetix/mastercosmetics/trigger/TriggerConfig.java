/*
 * Pairs a trigger type with an interval that the constructor raises to at least 1, so 0 becomes 1.
 */
package dev.obbetix.mastercosmetics.trigger;

public class TriggerConfig {
    private final TriggerType type;
    private final int         interval;

    public TriggerConfig(TriggerType type, int interval) {
        this.type     = type;
        this.interval = Math.max(1, interval);
    }

    public TriggerType getType()     { return type; }
    public int        getInterval() { return interval; }
}
