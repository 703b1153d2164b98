// Stand-in for jPCT-AE's Primitives (not the real engine): simple meshes made in code.
package com.threed.jpct;

public class Primitives {

    /** A square of quads x quads cells of size scale in the x/y plane (z = 0), centred on the origin. */
    public static Object3D getPlane(int quads, float scale) {
        int n = quads + 1;
        float[] v = new float[n * n * 3];
        float[] uv = new float[n * n * 2];
        int[] f = new int[quads * quads * 6];
        float half = quads * scale / 2;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int k = i * n + j;
                v[k * 3] = j * scale - half;
                v[k * 3 + 1] = i * scale - half;
                uv[k * 2] = (float) j / quads;
                uv[k * 2 + 1] = (float) i / quads;
            }
        }
        int p = 0;
        for (int i = 0; i < quads; i++) {
            for (int j = 0; j < quads; j++) {
                int a = i * n + j;
                f[p++] = a;
                f[p++] = a + 1;
                f[p++] = a + n;
                f[p++] = a + 1;
                f[p++] = a + n + 1;
                f[p++] = a + n;
            }
        }
        return new Object3D(new Mesh(v, f, uv), null);
    }
}
