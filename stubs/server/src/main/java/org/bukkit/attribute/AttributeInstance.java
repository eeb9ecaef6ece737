// Stand-in for the Bukkit server API: one attribute's value on one entity.
package org.bukkit.attribute;

public class AttributeInstance {

    private double baseValue;

    public AttributeInstance(double baseValue) { this.baseValue = baseValue; }

    public double getBaseValue()             { return baseValue; }
    public void   setBaseValue(double value) { baseValue = value; }
}
