// Stand-in for the hot-fix runtime's PatchProxy. This build ships no patches, so every method runs
// its own body: proxy answers null, which the callers read as "not patched".
package com.meituan.robust;

public final class PatchProxy {
    private PatchProxy() {
    }

    /**
     * @param args     the method's arguments
     * @param self     the receiver, null for a static method
     * @param redirect the class's redirect field; null while no patch is installed
     * @param isStatic whether the method is static
     * @param methodId the patch tool's id of the method
     * @return the patch's result, or null to run the original body
     */
    public static PatchProxyResult proxy(Object[] args, Object self, ChangeQuickRedirect redirect,
            boolean isStatic, String methodId) {
        return null;
    }
}
