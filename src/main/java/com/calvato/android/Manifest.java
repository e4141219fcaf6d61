/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.calvato.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvato.android.permission.C2D_MESSAGE";
    }
}
