/*
 * Holds one permission name as a string constant in a nested class.
 */
package com.norsano.randomcams;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norsano.randomcams.permission.C2D_MESSAGE";
    }
}
