/*
 * Exposes this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.callalin.spw.global;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.callalin.spw.global.permission.C2D_MESSAGE";
    }
}
