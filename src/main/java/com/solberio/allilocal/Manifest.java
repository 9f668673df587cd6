/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.solberio.allilocal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solberio.allilocal.permission.C2D_MESSAGE";
    }
}
