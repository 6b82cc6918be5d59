/*
 * Stand-in for the Ad Generation SDK's global settings (com.socdm.d.adgeneration.ADGSettings):
 * the child-directed setting, unset until an app sets it.
 */
package com.socdm.d.adgeneration;

public final class ADGSettings {
    private static Boolean childDirected;

    private ADGSettings() {
    }

    public static void setChildDirected(boolean enabled) {
        childDirected = enabled;
    }

    public static boolean isSetChildDirected() {
        return childDirected != null;
    }

    public static boolean isChildDirectedEnabled() {
        return childDirected != null && childDirected;
    }
}
