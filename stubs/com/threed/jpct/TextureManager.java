// Stand-in for the jPCT-AE 3D engine (not served by any registry): textures by name.
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();

    private final Map<String, Texture> textures = new HashMap<String, Texture>();

    public static TextureManager getInstance() { return INSTANCE; }

    /** A name already in use is an error, as in the engine. */
    public synchronized void addTexture(String name, Texture texture) {
        if (textures.containsKey(name)) throw new RuntimeException("Texture name in use: " + name);
        textures.put(name, texture);
    }

    public synchronized boolean containsTexture(String name) { return textures.containsKey(name); }

    public synchronized void removeTexture(String name) { textures.remove(name); }

    public synchronized void flush() { textures.clear(); }

    /** Bytes the textures would take at 4 bytes a pixel. */
    public synchronized long getMemoryUsage() {
        long bytes = 0;
        for (Texture t : textures.values()) bytes += 4L * t.width * t.height;
        return bytes;
    }
}
