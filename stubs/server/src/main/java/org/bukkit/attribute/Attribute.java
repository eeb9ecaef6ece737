// Stand-in for the Bukkit server API: the attributes of a living entity, as a 1.20.5 server names them.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_SCALE(1.0),
    GENERIC_MOVEMENT_SPEED(0.25);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}
