// Stand-in for jPCT-AE's SimpleVector (not the real engine): a plain 3D vector of floats.
package com.threed.jpct;

import java.io.Serializable;

public class SimpleVector implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x, y, z;

    public SimpleVector() {
    }

    public SimpleVector(float x, float y, float z) {
        set(x, y, z);
    }

    public SimpleVector(SimpleVector v) {
        set(v);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SimpleVector v) {
        set(v.x, v.y, v.z);
    }

    public void add(SimpleVector v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    public void sub(SimpleVector v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    public void scalarMul(float f) {
        set(x * f, y * f, z * f);
    }

    /** Returns a new vector of length 1 in this direction; this one is left as it is. */
    public SimpleVector normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return len == 0 ? new SimpleVector(this) : new SimpleVector(x / len, y / len, z / len);
    }

    /** this x v, as a new vector. */
    SimpleVector cross(SimpleVector v) {
        return new SimpleVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleVector && ((SimpleVector) o).x == x && ((SimpleVector) o).y == y
                && ((SimpleVector) o).z == z;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
