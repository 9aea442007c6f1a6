/*
 * Holds the push permission's full name as one string constant.
 */
package com.netease.allstar;

public final class Manifest {
  public static final class permission {
    /**
     * Nested class named to match the manifest permission group.
     */
    public static final String ngpush = "com.netease.allstar.permission.ngpush";
  }
}
