/*
 * Holds this package's cloud-to-device messaging permission name as a constant.
 */
package com.meltabex.fakelocation;

public  final class Manifest {
    public  static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.meltabex.fakelocation.permission.C2D_MESSAGE";
    }
}
