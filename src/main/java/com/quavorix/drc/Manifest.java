package com.quavorix.drc;

/**
 * Holds the C2D_MESSAGE permission name, prefixed with the package com.quavorix.drc.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavorix.drc.permission.C2D_MESSAGE";
    }
}
