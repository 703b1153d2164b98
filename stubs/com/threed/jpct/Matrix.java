// Stand-in for jPCT-AE's Matrix (not the real engine): a 4x4 affine matrix for row vectors
// (v' = v * M, the translation in the last row), as jPCT uses it.
package com.threed.jpct;

import java.io.Serializable;
import java.util.Arrays;

class Matrix implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Row-major: m[row * 4 + column]. */
    final float[] m = new float[16];

    Matrix() {
        setIdentity();
    }

    void setIdentity() {
        Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    void set(Matrix o) {
        System.arraycopy(o.m, 0, m, 0, 16);
    }

    /** this = this * b, so b is applied after this. */
    void matMul(Matrix b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    r[i * 4 + j] += m[i * 4 + k] * b.m[k * 4 + j];
                }
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** y' = y cos a + z sin a, z' = z cos a - y sin a: rotateX(-PI/2) turns +z into -y (up, as y grows downwards). */
    void rotateX(float a) {
        rotate(1, 2, a);
    }

    /** z' = z cos a + x sin a, x' = x cos a - z sin a. */
    void rotateY(float a) {
        rotate(2, 0, a);
    }

    /** x' = x cos a + y sin a, y' = y cos a - x sin a: rotateZ(a) turns (0, -1, 0) into (-sin a, -cos a). */
    void rotateZ(float a) {
        rotate(0, 1, a);
    }

    private void rotate(int p, int q, float a) {
        Matrix r = new Matrix();
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        r.m[p * 5] = c;
        r.m[q * 5] = c;
        r.m[p * 4 + q] = -s;
        r.m[q * 4 + p] = s;
        matMul(r);
    }

    /** Adds a translation after this transform. */
    void translate(float x, float y, float z) {
        m[12] += x;
        m[13] += y;
        m[14] += z;
    }

    /** Writes the point v transformed by this matrix into out (which may be v). */
    SimpleVector transform(SimpleVector v, SimpleVector out) {
        out.set(v.x * m[0] + v.y * m[4] + v.z * m[8] + m[12],
                v.x * m[1] + v.y * m[5] + v.z * m[9] + m[13],
                v.x * m[2] + v.y * m[6] + v.z * m[10] + m[14]);
        return out;
    }
}
