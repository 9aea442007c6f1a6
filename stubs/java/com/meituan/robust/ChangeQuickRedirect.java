// Stand-in for the hot-fix runtime's ChangeQuickRedirect: the type of the static redirect field each
// patchable class carries. No patch is ever loaded here, so the fields stay null.
package com.meituan.robust;

public interface ChangeQuickRedirect {
}
