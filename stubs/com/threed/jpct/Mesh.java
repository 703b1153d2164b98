// Stand-in for jPCT-AE's Mesh (not the real engine): the vertices, triangles and texture
// coordinates of an object, kept in memory.
package com.threed.jpct;

import java.io.Serializable;
import java.util.Arrays;

public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;

    /** x, y, z per vertex. */
    final float[] vertices;
    /** Three vertex indices per triangle. */
    final int[] faces;
    /** u, v per vertex. */
    final float[] uvs;

    /** Without uvs (null), every vertex gets u, v = 0, 0. */
    Mesh(float[] vertices, int[] faces, float[] uvs) {
        this.vertices = vertices;
        this.faces = faces;
        this.uvs = uvs != null ? uvs : new float[vertices.length / 3 * 2];
    }

    Mesh copy() {
        return new Mesh(vertices.clone(), faces.clone(), uvs.clone());
    }

    /** The vertices and triangles of a followed by those of b. */
    static Mesh merge(Mesh a, Mesh b) {
        float[] v = Arrays.copyOf(a.vertices, a.vertices.length + b.vertices.length);
        System.arraycopy(b.vertices, 0, v, a.vertices.length, b.vertices.length);
        float[] uv = Arrays.copyOf(a.uvs, a.uvs.length + b.uvs.length);
        System.arraycopy(b.uvs, 0, uv, a.uvs.length, b.uvs.length);
        int[] f = Arrays.copyOf(a.faces, a.faces.length + b.faces.length);
        for (int i = 0; i < b.faces.length; i++) {
            f[a.faces.length + i] = b.faces[i] + a.vertices.length / 3;
        }
        return new Mesh(v, f, uv);
    }

    /** {minX, maxX, minY, maxY, minZ, maxZ} of the vertices in object space, or null without vertices. */
    public float[] getBoundingBox() {
        if (vertices.length == 0) {
            return null;
        }
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < vertices.length; i++) {
            int axis = i % 3;
            b[axis * 2] = Math.min(b[axis * 2], vertices[i]);
            b[axis * 2 + 1] = Math.max(b[axis * 2 + 1], vertices[i]);
        }
        return b;
    }
}
