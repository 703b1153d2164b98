// Stand-in for jPCT-AE's Loader (not the real engine): reads the chunks of a 3DS file into one
// Object3D per named object with a triangle mesh. Vertices are taken as stored in the file
// (multiplied by the scale), names as stored; chunks other than those below are skipped.
package com.threed.jpct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Loader {
    private static final int MAIN = 0x4D4D;
    private static final int EDITOR = 0x3D3D;
    private static final int NAMED_OBJECT = 0x4000;
    private static final int TRIANGLE_MESH = 0x4100;
    private static final int VERTEX_LIST = 0x4110;
    private static final int FACE_LIST = 0x4120;
    private static final int MAPPING_COORDS = 0x4140;

    /** The parts of the named object being read. */
    private static final class Part {
        float[] vertices;
        int[] faces = new int[0];
        float[] uvs;
    }

    public static Object3D[] load3DS(InputStream is, float scale) {
        ByteBuffer b;
        try {
            b = ByteBuffer.wrap(is.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the 3DS data", e);
        }
        ArrayList<Object3D> objects = new ArrayList<Object3D>();
        readChunks(b, b.limit(), scale, objects, null);
        return objects.toArray(new Object3D[0]);
    }

    /** Nothing is cached here: every load reads its stream. */
    public static void clearCache() {
    }

    /** Reads the chunks from the buffer's position up to end; each chunk is 2 bytes id, 4 bytes length (header included). */
    private static void readChunks(ByteBuffer b, int end, float scale, ArrayList<Object3D> objects, Part part) {
        while (b.position() + 6 <= end) {
            int start = b.position();
            int id = b.getShort() & 0xFFFF;
            int next = start + b.getInt();
            if (next < start + 6 || next > end) {
                break;
            }
            switch (id) {
                case MAIN:
                case EDITOR:
                case TRIANGLE_MESH:
                    readChunks(b, next, scale, objects, part);
                    break;
                case NAMED_OBJECT:
                    StringBuilder name = new StringBuilder();
                    for (byte c = b.get(); c != 0; c = b.get()) {
                        name.append((char) (c & 0xFF));
                    }
                    Part p = new Part();
                    readChunks(b, next, scale, objects, p);
                    if (p.vertices != null) {
                        objects.add(new Object3D(new Mesh(p.vertices, p.faces, p.uvs), name.toString()));
                    }
                    break;
                case VERTEX_LIST:
                    part.vertices = new float[(b.getShort() & 0xFFFF) * 3];
                    for (int i = 0; i < part.vertices.length; i++) {
                        part.vertices[i] = b.getFloat() * scale;
                    }
                    break;
                case FACE_LIST:
                    part.faces = new int[(b.getShort() & 0xFFFF) * 3];
                    for (int i = 0; i < part.faces.length; i++) {
                        part.faces[i] = b.getShort() & 0xFFFF;
                        if (i % 3 == 2) {
                            b.getShort(); // the face's flags
                        }
                    }
                    break;
                case MAPPING_COORDS:
                    part.uvs = new float[(b.getShort() & 0xFFFF) * 2];
                    for (int i = 0; i < part.uvs.length; i++) {
                        part.uvs[i] = b.getFloat();
                    }
                    break;
                default:
                    break;
            }
            b.position(next);
        }
    }
}
