// Stand-in for jPCT-AE's Object3D (not the real engine): a mesh with an id, a name, a rotation
// (about the object's centre, its rotation pivot), a translation and parents whose transforms
// it follows. Nothing is drawn; texture, visibility, transparency and collision mode are kept
// as state.
package com.threed.jpct;

import java.io.Serializable;
import java.util.ArrayList;

public class Object3D implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int COLLISION_CHECK_NONE = 0;
    public static final int COLLISION_CHECK_OTHERS = 1;
    public static final int COLLISION_CHECK_SELF = 2;
    public static final int NO_OBJECT = -100;

    private static int sNextId = 0;

    final int mId = sNextId++;
    private String mName = "object" + mId;
    private Mesh mMesh;
    private final Matrix mRotation = new Matrix();
    private final SimpleVector mTranslation = new SimpleVector();
    /** The object-space centre of the mesh, fixed by build() or on first use. */
    private SimpleVector mCenter;
    private final ArrayList<Object3D> mParents = new ArrayList<Object3D>();
    private String mTexture;
    private int mCollisionMode = COLLISION_CHECK_NONE;
    private boolean mVisible = true;
    private int mTransparency = -1;
    private boolean mBillboarding;
    private float mScale = 1;
    private Animation mAnimation;
    /** The world this object was last added to, for checkForCollisionSpherical. */
    transient World mWorld;

    Object3D(Mesh mesh, String name) {
        mMesh = mesh;
        if (name != null) {
            mName = name;
        }
    }

    /** An empty object for up to maxTriangles triangles. */
    public Object3D(int maxTriangles) {
        this(new Mesh(new float[0], new int[0], null), null);
    }

    public Object3D(Object3D obj) {
        this(obj, false);
    }

    /** A copy of obj (name, transforms and state) with a new id; the mesh is shared if reuseMesh. */
    public Object3D(Object3D obj, boolean reuseMesh) {
        this(reuseMesh ? obj.mMesh : obj.mMesh.copy(), obj.mName);
        mRotation.set(obj.mRotation);
        mTranslation.set(obj.mTranslation);
        mCenter = obj.mCenter == null ? null : new SimpleVector(obj.mCenter);
        mTexture = obj.mTexture;
        mCollisionMode = obj.mCollisionMode;
        mVisible = obj.mVisible;
        mTransparency = obj.mTransparency;
        mBillboarding = obj.mBillboarding;
        mScale = obj.mScale;
        mAnimation = obj.mAnimation;
    }

    /** One object with the meshes of all the objects given, as they are in object space. */
    public static Object3D mergeAll(Object3D[] objects) {
        Mesh mesh = new Mesh(new float[0], new int[0], null);
        for (Object3D o : objects) {
            mesh = Mesh.merge(mesh, o.mMesh);
        }
        return new Object3D(mesh, null);
    }

    /** Adds a triangle of three new vertices with their texture coordinates; returns its number. */
    public int addTriangle(SimpleVector a, float ua, float va, SimpleVector b, float ub, float vb,
            SimpleVector c, float uc, float vc) {
        mMesh = Mesh.merge(mMesh, new Mesh(new float[] {a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z},
                new int[] {0, 1, 2}, new float[] {ua, va, ub, vb, uc, vc}));
        return mMesh.faces.length / 3 - 1;
    }

    public Object3D cloneObject() {
        return new Object3D(this, true);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Mesh getMesh() {
        return mMesh;
    }

    /** Fixes the centre (and rotation pivot) from the current mesh. */
    public void build() {
        float[] b = mMesh.getBoundingBox();
        mCenter = b == null ? new SimpleVector()
                : new SimpleVector((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
    }

    private SimpleVector center() {
        if (mCenter == null) {
            build();
        }
        return mCenter;
    }

    public void translate(float x, float y, float z) {
        mTranslation.set(mTranslation.x + x, mTranslation.y + y, mTranslation.z + z);
    }

    public void translate(SimpleVector v) {
        mTranslation.add(v);
    }

    public void clearTranslation() {
        mTranslation.set(0, 0, 0);
    }

    public SimpleVector getTranslation(SimpleVector to) {
        to.set(mTranslation);
        return to;
    }

    public void rotateX(float angle) {
        mRotation.rotateX(angle);
    }

    public void rotateY(float angle) {
        mRotation.rotateY(angle);
    }

    public void rotateZ(float angle) {
        mRotation.rotateZ(angle);
    }

    /** Sets the scale (1 the mesh's own size), applied about the centre with the rotation. */
    public void setScale(float scale) {
        mScale = scale;
    }

    public void clearRotation() {
        mRotation.setIdentity();
    }

    public void addChild(Object3D child) {
        child.mParents.add(this);
    }

    public void removeChild(Object3D child) {
        child.mParents.remove(this);
    }

    /**
     * Object space to world space: scale and rotation about the centre, then the translation, then the
     * transform of the first parent (children follow their parent).
     */
    Matrix getWorldTransformation() {
        Matrix w = new Matrix();
        SimpleVector c = center();
        w.m[0] = w.m[5] = w.m[10] = mScale;
        w.translate(-c.x * mScale, -c.y * mScale, -c.z * mScale);
        w.matMul(mRotation);
        w.translate(c.x + mTranslation.x, c.y + mTranslation.y, c.z + mTranslation.z);
        if (!mParents.isEmpty()) {
            w.matMul(mParents.get(0).getWorldTransformation());
        }
        return w;
    }

    /** The centre in world space. */
    public SimpleVector getTransformedCenter(SimpleVector to) {
        return getWorldTransformation().transform(center(), to);
    }

    /** The world-space box around the transformed mesh box, {minX, maxX, minY, maxY, minZ, maxZ}, or null. */
    float[] getWorldBounds() {
        float[] b = mMesh.getBoundingBox();
        if (b == null) {
            return null;
        }
        Matrix w = getWorldTransformation();
        float[] r = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE};
        SimpleVector p = new SimpleVector();
        for (int i = 0; i < 8; i++) {
            p.set(b[i & 1], b[2 + ((i >> 1) & 1)], b[4 + ((i >> 2) & 1)]);
            w.transform(p, p);
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.max(r[1], p.x);
            r[2] = Math.min(r[2], p.y);
            r[3] = Math.max(r[3], p.y);
            r[4] = Math.min(r[4], p.z);
            r[5] = Math.max(r[5], p.z);
        }
        return r;
    }

    /** Whether World.checkCollision and checkForCollisionSpherical of others can hit this object. */
    boolean isCollidable() {
        return mVisible && (mCollisionMode & COLLISION_CHECK_OTHERS) != 0;
    }

    /**
     * Moving by translation with a sphere of the given radius around the centre: returns the
     * translation itself if the sphere then touches no collidable object of the world, else a
     * zero translation (staying put avoids the collision).
     */
    public SimpleVector checkForCollisionSpherical(SimpleVector translation, float radius) {
        SimpleVector c = getTransformedCenter(new SimpleVector());
        c.add(translation);
        if (mWorld != null) {
            for (Object3D o : mWorld.mObjects) {
                float[] b = o != this && o.isCollidable() ? o.getWorldBounds() : null;
                if (b != null) {
                    float dx = c.x - Math.max(b[0], Math.min(b[1], c.x));
                    float dy = c.y - Math.max(b[2], Math.min(b[3], c.y));
                    float dz = c.z - Math.max(b[4], Math.min(b[5], c.z));
                    if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                        return new SimpleVector();
                    }
                }
            }
        }
        return new SimpleVector(translation);
    }

    public void setTexture(String name) {
        mTexture = name;
    }

    /**
     * The name of the texture last set with setTexture(String), or null. A member of this
     * stand-in only (not of jPCT-AE), for the start host that shows what would be drawn.
     */
    public String getTextureName() {
        return mTexture;
    }

    public void setCollisionMode(int mode) {
        mCollisionMode = mode;
    }

    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    public boolean getVisibility() {
        return mVisible;
    }

    public void setTransparency(int transparency) {
        mTransparency = transparency;
    }

    /** -1 when opaque. */
    public int getTransparency() {
        return mTransparency;
    }

    /** A billboard would always face the camera when drawn; kept as state. */
    public void setBillboarding(boolean billboarding) {
        mBillboarding = billboarding;
    }

    public void setAnimationSequence(Animation animation) {
        mAnimation = animation;
    }

    /** Shows the keyframe mesh of the animation at index (0..1 over all keyframes); no animation, no change. */
    public void animate(float index) {
        Mesh frame = mAnimation == null ? null : mAnimation.getKeyFrame(index);
        if (frame != null) {
            mMesh = frame;
        }
    }
}
