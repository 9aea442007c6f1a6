// Stand-in for the hot-fix runtime's PatchProxyResult: what a patch answers in place of a method body.
package com.meituan.robust;

public class PatchProxyResult {
    /** The patched method's return value. */
    public Object result;
}
