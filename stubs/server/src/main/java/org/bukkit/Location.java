// Stand-in for the Bukkit server API: a place in the world.
package org.bukkit;

public class Location implements Cloneable {

    private double x;
    private double y;
    private double z;
    private final float yaw;

    public Location(double x, double y, double z, float yaw) {
        this.x   = x;
        this.y   = y;
        this.z   = z;
        this.yaw = yaw;
    }

    public double getX()   { return x; }
    public double getY()   { return y; }
    public double getZ()   { return z; }
    public float  getYaw() { return yaw; }

    /**
     * Moves this location itself and returns it, so calls can be chained.
     */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public double distance(Location other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public Location clone() {
        return new Location(x, y, z, yaw);
    }
}
