// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, (double) y, (double) z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    /**
     * A zero vector stays zero here; Bukkit divides by its length and gives NaN components.
     */
    public Vector normalize() { double l = length(); return l == 0 ? this : multiply(1D / l); }
    @Override
    public Vector clone() { return new Vector(x, y, z); }
    @Override
    public String toString() { return x + "," + y + "," + z; }
}
