// Stand-in for the jPCT-AE 3D engine (not served by any registry): asks the VM to free memory.
package com.threed.jpct.util;

public class MemoryHelper {
    public static void compact() { System.gc(); }
}
