// Stand-in for the jPCT-AE 3D engine (not served by any registry): picks the first OpenGL ES 2 config.
package com.threed.jpct.util;

import android.opengl.GLSurfaceView;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class AAConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final boolean withAlpha;

    public AAConfigChooser(GLSurfaceView view, boolean withAlpha) { this.withAlpha = withAlpha; }

    /** No anti-aliasing in the stand-in; null if the display has no such config. */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, withAlpha ? 8 : 0, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        return egl.eglChooseConfig(display, spec, configs, 1, count) && count[0] > 0 ? configs[0] : null;
    }
}
