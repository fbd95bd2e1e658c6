/*
 * Holds one constant: this app's own C2D_MESSAGE permission name string.
 */
package com.dalritra.redstone2.kr.gl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalritra.redstone2.kr.gl.permission.C2D_MESSAGE";
    }
}
