// Stand-in for jPCT-AE's TextureManager (not the real engine): the process-wide registry of
// textures by name. Nothing is uploaded to or unloaded from a GPU.
package com.threed.jpct;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class TextureManager {
    private static final TextureManager sInstance = new TextureManager();

    private final LinkedHashMap<String, Texture> mTextures = new LinkedHashMap<String, Texture>();

    public static TextureManager getInstance() {
        return sInstance;
    }

    /** Throws if the name is taken. */
    public void addTexture(String name, Texture texture) {
        if (mTextures.containsKey(name)) {
            throw new RuntimeException("A texture named " + name + " was already added");
        }
        mTextures.put(name, texture);
    }

    public boolean containsTexture(String name) {
        return mTextures.containsKey(name);
    }

    /** The texture of that name, or null. */
    public Texture getTexture(String name) {
        return mTextures.get(name);
    }

    /** Throws if no texture has the name. */
    public void replaceTexture(String name, Texture texture) {
        if (!mTextures.containsKey(name)) {
            throw new RuntimeException("No texture named " + name);
        }
        mTextures.put(name, texture);
    }

    public HashSet<String> getNames() {
        return new HashSet<String>(mTextures.keySet());
    }

    /** Drops every texture. */
    public void flush() {
        mTextures.clear();
    }

    /** Nothing is on a GPU here. */
    public void unloadTexture(FrameBuffer buffer, Texture texture) {
    }

    /** Nothing is uploaded to a GPU here. */
    public void preWarm(FrameBuffer buffer) {
    }
}
