package com.torvetor;

public final class Manifest {
    /**
     * The custom permission name used for cloud-to-device messaging in this package.
     */
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public final static String C2D_MESSAGE = "com.torvetor.permission.C2D_MESSAGE";
    }
}
