/*
 * Second stage of the asynchronous ticket flow. Once AsyncTicketTask has a non-empty client code,
 * this task runs on a worker thread. It passes that code, with the client key and callback held by
 * the originating task, to TicketManager.fetchClientTicketAsync.
 */
package com.bytedance.sdk.open.aweme.openticket;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import com.bytedance.sdk.open.aweme.openticket.TicketManager.AsyncTicketTask;

/**
 * Exchanges the obtained client code for a client ticket.
 **/

public class ClientTicketRunnable implements Runnable {
	public static ChangeQuickRedirect changeQuickRedirect;
	final AsyncTicketTask.ClientCodeCallback codeCallback;

	final String clientCode;

	ClientTicketRunnable(AsyncTicketTask.ClientCodeCallback codeCallback, String clientCode) {
		this.codeCallback = codeCallback;
		this.clientCode = clientCode;
	}

	@Override
	public void run() {
		PatchProxyResult proxy =
		    PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false, "81258881cc75393498b026741de7d4fc");
		// A non-null PatchProxy result means a registered patch handled the call, so the body is
		// skipped.
		if (proxy != null) {
			return;
		}
		// 请求开放平台ticket接口
		AsyncTicketTask asyncTask = codeCallback.asyncTask;
		asyncTask.manager.fetchClientTicketAsync(asyncTask.clientKey, clientCode, asyncTask.callback);
	}
}
