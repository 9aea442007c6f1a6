/*
 * Obtains a client ticket for each clientKey, caches it, and turns it into consumer request
 * headers. A ticket takes two steps: the host's OpenHostTicketService supplies a client code, and
 * the code is posted to the ticket endpoint with provider headers from the ticket-guard service.
 * The guard service then extracts the ticket from the response headers, and the ticket is stored
 * in private SharedPreferences under clientKey. getCachedHeaders hands the stored ticket and a
 * path to the guard service's buildClientData to produce headers. Synchronous paths block on a
 * CountDownLatch for the code, while asynchronous paths chain AsyncTicketTask and
 * ClientTicketRunnable on ThreadUtils workers.
 */
package com.bytedance.sdk.open.aweme.openticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.sdk.open.aweme.commonbase.OpenEvent;
import com.bytedance.sdk.open.aweme.commonbase.net.OpenNetworkManager;
import com.bytedance.sdk.open.aweme.core.OpenCallback;
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;
import com.bytedance.sdk.open.aweme.core.OpenResult;
import com.bytedance.sdk.open.aweme.core.OpenSdkTicketService;
import com.bytedance.sdk.open.aweme.core.OpenServiceManager;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;
import com.bytedance.sdk.open.aweme.core.net.OpenNetHeaders;
import com.bytedance.sdk.open.aweme.core.net.OpenResponseBody;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.bytedance.sdk.open.aweme.utils.OpenUtils;
import com.bytedance.sdk.open.aweme.utils.ThreadUtils;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import jaldalix.optional.aweme.ConsumerRequest;
import jaldalix.optional.aweme.TicketGuardLogger;
import jaldalix.optional.aweme.TicketGuardMonitor;
import jaldalix.optional.aweme.TicketHeaders;
import jaldalix.optional.aweme.TicketRequest;
import jaldalix.optional.aweme.TicketData;
import jaldalix.optional.aweme.TicketGuardManager;
import jaldalix.optional.aweme.TicketGuardInitParam;
import jaldalix.optional.aweme.TicketGuardBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class TicketManager {
  /**
   * Robust hook field; every method here treats a non-null PatchProxy.proxy result as a patch
   * having taken over, and returns early or returns that result.
   */
  public static ChangeQuickRedirect changeQuickRedirect;

  private static final String TAG = "TicketManager";

  /**
   * Preferences file in which each entry maps a clientKey to the last ticket string fetched for
   * it.
   */
  private static final String clientTicketSpName = "dy_open_client_ticket_sp";

  /**
   * Opened once in the constructor and shared by every ticket read, write and removal in this
   * class.
   */
  private final SharedPreferences prefs;

  /**
   * Volatile so that the double-checked locking in getInstance never hands another thread a partly
   * constructed manager.
   */
  private static volatile TicketManager instance;

  /**
   * Appended to the host prefix for the ticket POST, and also reported to the guard service as the
   * TicketRequest path.
   */
  private static final String TICKET_PATH = "/oauth/get_client_ticket";

  private static final String TICKET_TYPE = "open_sdk_get_client_ticket";

  /**
   * Returns a callback that logs failures with code and message before forwarding them, and
   * forwards successes unchanged through deliver. A null callback is accepted; both branches then
   * drop the result after any logging.
   */
  private OpenCallback<String> wrapCallback(OpenCallback<String> callback) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {callback}, this, changeQuickRedirect, false,
            "6f0e6292376e262a0395c5c9b9c40882");
    if (proxy != null) {
      return (OpenCallback) proxy.result;
    }
    return new OpenCallback<String>() {
      public static ChangeQuickRedirect changeQuickRedirect;

      @Override
      public void onSuccess(String data) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {data}, this,
                changeQuickRedirect, false, "370e052fcda459e03a2aeaea9f03af0f");
        if (proxy != null) {
          return;
        }
        deliver(data);
      }

      @Override
      public void onFail(int errCode, String msg) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {errCode, msg}, this,
                changeQuickRedirect, false, "242e84793bfcf482c6934f0e9e5e2701");
        if (proxy != null) {
          return;
        }
        LogUtils.e(TAG, "errCode=" + errCode + " msg=" + msg);
        if (callback != null) {
          callback.onFail(errCode, msg);
        }
      }

      private void deliver(String ticket) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {ticket}, this,
                changeQuickRedirect, false, "af5383c13d5756ce6f6d8858e6aaf5c2");
        if (proxy != null) {
          return;
        }
        if (callback != null) {
          callback.onSuccess(ticket);
        }
      }
    };
  }

  /**
   * Lazily creates the singleton. The second null check inside the lock stops two threads that
   * both saw null from each building a manager.
   */
  public static TicketManager getInstance() {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {}, null, changeQuickRedirect, true,
            "4f22553aec2efae82fa87e53fb73535f");
    if (proxy != null) {
      return (TicketManager) proxy.result;
    }
    if (instance == null) {
      synchronized (TicketManager.class) {
        if (instance == null) {
          instance = new TicketManager();
        }
      }
    }
    return instance;
  }

  /**
   * Reads the application context from DouYinSdkContext, so the first getInstance call relies on
   * that context being available.
   */
  private TicketManager() {
    prefs =
        DouYinSdkContext.inst().getContext().getSharedPreferences(clientTicketSpName,
            Context.MODE_PRIVATE);
  }

  /**
   * Flushes one header event carrying the code, message and path; callers pass 0 and "success" on
   * success and the failure code and message otherwise.
   */
  private void reportHeaderEvent(int errCode, String errMsg, String path) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {errCode, errMsg, path}, this, changeQuickRedirect, false,
            "8c4e71d55636429cff793824d7ee7026");
    if (proxy != null) {
      return;
    }
    OpenEvent event =
        new OpenEvent.Builder("dysdk_client_ticket_header_event")
            .kv("err_code", errCode)
            .kv("err_msg", errMsg)
            .kv("path", path)
            .build();
    event.flush();
  }

  /**
   * @param callback 这里可能是主线程, 也可能是后台线程
   */
  @Deprecated
  public void getConsumerHeadersAsync(String clientKey, final String path,
      final OpenCallback<List<Pair<String, String>>> callback) {
    // Delivers consumer headers for path asynchronously. It uses the cached ticket when one exists
    // and yields headers, and otherwise fetches a new ticket through getClientTicketAsync. Every
    // outcome goes through reportingCallback, so each call notifies the caller once and reports
    // one header event.
    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{clientKey, path, callback}, this,
            changeQuickRedirect, false, "55a4ec2b1b11321b4a3f4aec7a7e8c80");
    if (proxy != null) {
      return;
    }
    // Notifies the caller first and only then reports the header event, both for failures and for
    // successful header lists.
    final OpenCallback<List<Pair<String, String>>> reportingCallback =
        new OpenCallback<List<Pair<String, String>>>() {
          public static ChangeQuickRedirect changeQuickRedirect;

          @Override
          public void onSuccess(List<Pair<String, String>> data) {
            PatchProxyResult proxy =
                PatchProxy.proxy(new Object[] {data}, this,
                    changeQuickRedirect, false, "c69f4ce99bde951206ba6736dae60743");
            if (proxy != null) {
              return;
            }
            handleHeaders(data);
          }

          @Override
          public void onFail(int errCode, String msg) {
            PatchProxyResult proxy =
                PatchProxy.proxy(new Object[] {errCode, msg}, this,
                    changeQuickRedirect, false, "fcac3e06ef2ac0f143f1ab05a37c76e9");
            if (proxy != null) {
              return;
            }
            callback.onFail(errCode, msg);
            reportHeaderEvent(errCode, msg, path);
          }

          public void handleHeaders(List<Pair<String, String>> data) {
            PatchProxyResult proxy =
                PatchProxy.proxy(new Object[] {data}, this,
                    changeQuickRedirect, false, "02e02da0abcfee6c564699863f251804");
            if (proxy != null) {
              return;
            }
            callback.onSuccess(data);
            reportHeaderEvent(0, "success", path);
          }
        };

    // 检查参数
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "clientKey is empty");
      // An empty key fails with 40004 before any cache or network access, and it is still reported
      // as a header event.
      reportingCallback.onFail(40004, "clientKey is empty");
      return;
    }

    // The cache counts as present only for a non-empty stored string; the "" default makes a
    // missing key behave like an empty ticket.
    boolean hasCached = !TextUtils.isEmpty(prefs.getString(clientKey, ""));

    // An exception or a null result while building headers from the cache is not fatal: it is
    // logged and control falls through to refreshing the ticket.
    if (hasCached) {
      try {
        List<Pair<String, String>> headers = getCachedHeaders(clientKey, path);
        if (headers != null) {
          reportingCallback.onSuccess(headers);
          return;
        }
      } catch (Exception e) {
        LogUtils.e(TAG, e);
      }
    }

    // 没有缓存的ticket, 或者headers为null则去更新ticket。
    getClientTicketAsync(clientKey, new OpenCallback<String>() {
      public static ChangeQuickRedirect changeQuickRedirect;

      @Override
      public void onSuccess(String data) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {data}, this,
                changeQuickRedirect, false, "c067e2adf5544d97c89ebec7290a27fb");
        if (proxy != null) {
          return;
        }
        handleTicket(data);
      }

      @Override
      public void onFail(int errCode, String msg) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {errCode, msg}, this,
                changeQuickRedirect, false, "922ab832dd8e95df25d900aeca691d41");
        if (proxy != null) {
          return;
        }
        reportingCallback.onFail(errCode, msg);
      }

      public void handleTicket(String data) {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {data}, this,
                changeQuickRedirect, false, "a1347fccbd1104052a3f8225db4079a8");
        if (proxy != null) {
          return;
        }
        List<Pair<String, String>> headers = getCachedHeaders(clientKey, path);
        if (headers != null) {
          reportingCallback.onSuccess(headers);
        } else {
          // A fresh ticket from which the guard service still builds no headers is reported as
          // 41002.
          reportingCallback.onFail(41002, "get consumer header error");
        }
      }
    });
  }

  /**
   * Synchronous counterpart of getConsumerHeadersAsync that returns the outcome instead of calling
   * back. It tries the cached ticket first, then a blocking getClientTicket refresh followed by a
   * second header build.
   */
  private OpenResult<List<Pair<String, String>>> getConsumerHeaders(String clientKey,
      String path) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, path}, this, changeQuickRedirect, false,
            "4df6486034a1066dd2b1b6a2727147e1");
    if (proxy != null) {
      return (OpenResult) proxy.result;
    }
    // 检查参数
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "clientKey is empty");
      return new OpenResult<>(40004, "clientKey is empty");
    }

    boolean hasCached = !TextUtils.isEmpty(prefs.getString(clientKey, ""));

    if (hasCached) {
      try {
        List<Pair<String, String>> headers = getCachedHeaders(clientKey, path);
        if (headers != null) {
          return new OpenResult<>(0, "success", headers);
        }
      } catch (Exception e) {
        LogUtils.e(TAG, e);
      }
    }

    // 没有缓存的ticket, 或者headers为null则去更新ticket。
    try {
      OpenResult<String> result = getClientTicket(clientKey);
      if (result.isSuccess()) {
        List<Pair<String, String>> headers = getCachedHeaders(clientKey, path);
        if (headers != null) {
          return new OpenResult<>(0, "success", headers);
        }
      } else {
        // A failed refresh passes its own code and message through unchanged. A successful refresh
        // with null headers, or an exception, falls through to the 41002 result below.
        return new OpenResult<>(result.getErrCode(), result.getMsg());
      }
    } catch (Exception e) {
      LogUtils.e(TAG, e);
    }
    return new OpenResult<>(41002, "get consumer header error");
  }

  /**
   * Requests the client code synchronously and exchanges it for a client ticket.
   */
  public OpenResult<String> getClientTicket(String clientKey) {
    // Fails fast with 40003 when the host ticket service is missing and with 40002 when the SDK
    // ticket service is missing, before any code is requested.
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey}, this, changeQuickRedirect,
            false, "071a6a662506803d84415b37f4578bf7");
    if (proxy != null) {
      return (OpenResult) proxy.result;
    }
    OpenHostTicketService hostTicketService =
        OpenServiceManager.getInst().getService(OpenHostTicketService.class);
    if (hostTicketService == null) {
      LogUtils.e(TAG, "hostTicketService is null");
      return new OpenResult<>(40003, "please implement OpenHostTicketService");
    }
    OpenSdkTicketService sdkTicketService =
        OpenServiceManager.getInst().getService(OpenSdkTicketService.class);
    if (sdkTicketService == null) {
      LogUtils.e(TAG, "sdkTicketService is null");
      return new OpenResult<>(40002, "please init sdk");
    }
    String clientCode;
    try {
      // A one-count latch and a one-element array let the host's callback, which may run on
      // another thread, hand its result back to this thread.
      final CountDownLatch latch = new CountDownLatch(1);
      final OpenResult<String>[] codeResult = new OpenResult[] {null};
      hostTicketService.requestClientCode(new OpenCallback<String>() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onSuccess(String data) {
          PatchProxyResult proxy =
              PatchProxy.proxy(new Object[] {data}, this,
                  changeQuickRedirect, false, "ec97180686d06c31d811efc49251dace");
          if (proxy != null) {
            return;
          }
          handleCode(data);
        }

        @Override
        public void onFail(int errCode, String msg) {
          PatchProxyResult proxy =
              PatchProxy.proxy(new Object[] {errCode, msg}, this,
                  changeQuickRedirect, false, "b94682e6e09aa06652691befc12261bf");
          if (proxy != null) {
            return;
          }
          codeResult[0] = new OpenResult<>(errCode, msg);
          latch.countDown();
        }

        public void handleCode(String data) {
          PatchProxyResult proxy =
              PatchProxy.proxy(new Object[] {data}, this,
                  changeQuickRedirect, false, "a07e6bcd7ea5c6c0ff5f6715f2226071");
          if (proxy != null) {
            return;
          }
          codeResult[0] = new OpenResult<>(0, "success", data);
          latch.countDown();
        }
      });
      // Blocks the calling thread until the host invokes onSuccess or onFail on the callback
      // above.
      latch.await();
      if (codeResult[0] == null) {
        return new OpenResult<>(41001, "requestClientCode exception");
      }
      OpenResult<String> code = codeResult[0];
      // Any non-zero host error becomes 41001 with the original values embedded. For example, host
      // code 5 with message "x" yields "errCode=5msg=x".
      if (code.getErrCode() != 0) {
        return new OpenResult<>(41001, "errCode=" + code.getErrCode() + "msg=" + code.getMsg());
      }
      clientCode = code.getData();
    } catch (Exception e) {
      LogUtils.e(TAG, e);
      return new OpenResult<>(41001, "requestClientCode " + e.getMessage());
    }
    // A null or empty client code is rejected before any network request is made.
    if (TextUtils.isEmpty(clientCode)) {
      return new OpenResult<>(41001, "client_code is empty");
    }
    // Exceptions escaping the exchange, such as those thrown while parsing the response, are
    // mapped to 41002 carrying the exception message.
    try {
      return fetchClientTicket(clientKey, clientCode);
    } catch (Exception e) {
      LogUtils.e(TAG, e);
      return new OpenResult<>(41002, e.getMessage());
    }
  }

  /**
   * @param callback 这里可能是主线程, 也可能是后台线程
   */
  @Deprecated
  public void getClientTicketAsync(String clientKey, final OpenCallback<String> callback) {
    // Checks both services on the calling thread and reports missing ones synchronously through
    // the logging wrapper. The code request and the exchange then run on ThreadUtils workers, so
    // the callback may arrive on the caller's thread or on a worker.
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, callback}, this, changeQuickRedirect,
            false, "6dc5fe2f1ccccb612297708cd144345b");
    if (proxy != null) {
      return;
    }
    OpenCallback<String> loggingCallback = wrapCallback(callback);
    OpenHostTicketService hostTicketService =
        OpenServiceManager.getInst().getService(OpenHostTicketService.class);
    if (hostTicketService == null) {
      LogUtils.e(TAG, "hostTicketService is null");
      loggingCallback.onFail(40003,
          "please implement OpenHostTicketService");
      return;
    }
    OpenSdkTicketService sdkTicketService =
        OpenServiceManager.getInst().getService(OpenSdkTicketService.class);
    if (sdkTicketService == null) {
      LogUtils.e(TAG, "sdkTicketService is null");
      loggingCallback.onFail(40002, "please init sdk");
      return;
    }

    ThreadUtils.summit(new AsyncTicketTask(this, hostTicketService, loggingCallback, clientKey));
  }

  /**
   * Exchanges a client code for a ticket on the calling thread. It posts the code as a url-encoded
   * form with the guard's provider headers, then lets the guard service read the ticket from the
   * response headers and caches it under clientKey.
   */
  private OpenResult<String> fetchClientTicket(final String clientKey, String clientCode) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, clientCode}, this, changeQuickRedirect,
            false, "a8fcc3c5e252cab079001ecbe997815c");
    if (proxy != null) {
      return (OpenResult) proxy.result;
    }
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "requestClientTicket clientKey is empty");
      return new OpenResult<>(40004, "clientKey is empty");
    }
    TicketGuardBridge ticketGuardService = TicketGuardManager.INSTANCE.getTicketGuardService();
    if (ticketGuardService == null) {
      LogUtils.e(TAG, "TicketGuardService is null");
      return new OpenResult<>(40002,
          "TicketGuardService is null");
    }
    final TicketHeaders ticketHeaders = ticketGuardService.getTicketHeaders();
    List<Pair<String, String>> providerHeaders = ticketHeaders.getProviderHeaders();
    // Without provider headers the request is not sent and the result is 41002.
    if (providerHeaders == null) {
      LogUtils.e(TAG, "requestClientTicket providerHeaders is null");
      return new OpenResult<>(41002, "providerHeaders is null");
    }

    Map<String, String> headers = new HashMap<>();
    // Null pairs are skipped, and because a HashMap keeps one value per name, a later pair with a
    // repeated name replaces the earlier one.
    for (Pair<String, String> header : providerHeaders) {
      if (header != null) {
        headers.put(header.first, header.second);
      }
    }

    Map<String, String> params = new HashMap<>();
    params.put("client_code", clientCode);
    String urlPrefix = "https://open-client.douyin.com";
    // isBoe selects the alternate host prefix; TICKET_PATH is the same for both hosts.
    if (DouYinSdkContext.inst().isBoe()) {
      urlPrefix = "http://open-client-boe.douyin.com";
    }
    String url = urlPrefix + TICKET_PATH;

    OpenHostResponse serverResponse =
        OpenNetworkManager.with(DouYinSdkContext.inst().getContext())
            .postUrlEncode(url, headers, params, false);

    // Only a successful response with a body is parsed; a null response, a failed status or a
    // missing body all give 40005 "response error".
    if (serverResponse != null && serverResponse.isSuccessful() && serverResponse.body != null) {
      JSONObject resp = serverResponse.body.jsonBody();

      if (resp == null) {
        return new OpenResult<>(40005, "body is null");
      }

      // A missing top-level message reads as "", which never equals "success".
      String errMessage = resp.optString("message", "");
      JSONObject data = resp.optJSONObject("data");

      // Success needs both levels: the top-level message must be exactly "success" with a data
      // object, and data.error_code must be 0. optInt also reads a missing error_code as 0.
      if (TextUtils.equals(errMessage, "success") && data != null) {
        int errorCode = data.optInt("error_code");
        String description = data.optString("description");
        if (errorCode != 0) {
          LogUtils.e(TAG, "error_code=" + errorCode + " error_msg=" + description +" logid="+serverResponse.headers.getLogId());
          return new OpenResult<>(41002, "errCode=" + errorCode + " msg=" + description);
        }
        // All response headers are copied as name and value pairs, because the guard service
        // extracts the ticket from these headers rather than from the JSON body.
        List<Pair<String, String>> responseHeaders = new ArrayList<>();
        for (OpenNetHeaders.Header header : serverResponse.headers.getHeaderList()) {
          responseHeaders.add(new Pair<>(header.getName(), header.getValue()));
        }
        TicketData ticketData =
            ticketGuardService.handleResponse(new TicketRequest() {
              public static ChangeQuickRedirect changeQuickRedirect;

              @Override
              public String getPath() {
                return TICKET_PATH;
              }

              @Override
              public String getRequestCert() {
                PatchProxyResult proxy =
                    PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false,
                        "9ac9c825efe41e6514184012df35e673");
                if (proxy != null) {
                  return (String) proxy.result;
                }
                return ticketHeaders.getRequestCert();
              }

              @Override
              public String getType() {
                return TICKET_TYPE;
              }

              @Override
              public long getDuration() {
                return 0;
              }
            }, responseHeaders);

        // Only a non-empty ticket is cached and returned. apply() writes to disk in the background
        // but updates memory at once, so an immediate getCachedHeaders sees the ticket.
        if (ticketData != null && !TextUtils.isEmpty(ticketData.getTicket())) {
          prefs.edit().putString(clientKey, ticketData.getTicket()).apply();
          return new OpenResult<>(0, "success", ticketData.getTicket());
        }
        return new OpenResult<>(41002, "ticket is empty");
      } else if (data != null) {
        String description = data.optString("description");
        int code = data.optInt("error_code");
        LogUtils.e(TAG, "error_code=" + code + " error_msg=" + description +" logid="+serverResponse.headers.getLogId());
        return new OpenResult<>(41002, "errCode=" + code + " msg=" + description);
      }
      // With no data object, the raw top-level message, possibly "", becomes the 41002 message.
      return new OpenResult<>(41002, errMessage);
    }
    LogUtils.e(TAG, "request client code to ticket error");
    return new OpenResult<>(40005, "response error");
  }

  @Deprecated
  final void fetchClientTicketAsync(String clientKey, String clientCode, OpenCallback<String> callback) {
    // Callback version of fetchClientTicket that still blocks on the network call, which is why it
    // is reached only from ClientTicketRunnable on a worker thread. It expects a non-null
    // callback, and each path below ends in exactly one onSuccess or onFail.
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, clientCode, callback}, this,
            changeQuickRedirect, false, "d5d74631087795b05d9f9dc667b49822");
    if (proxy != null) {
      return;
    }
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "requestClientTicket clientKey is empty");
      callback.onFail(40004, "clientKey is empty");
      return;
    }
    TicketGuardBridge ticketGuardService = TicketGuardManager.INSTANCE.getTicketGuardService();
    if (ticketGuardService == null) {
      LogUtils.e(TAG, "TicketGuardService is null");
      callback.onFail(40002, "TicketGuardService is null");
      return;
    }
    final TicketHeaders ticketHeaders = ticketGuardService.getTicketHeaders();
    List<Pair<String, String>> providerHeaders = ticketHeaders.getProviderHeaders();
    if (providerHeaders == null) {
      LogUtils.e(TAG, "requestClientTicket providerHeaders is null");
      callback.onFail(41002, "providerHeaders is null");
      return;
    }

    Map<String, String> headers = new HashMap<>();
    for (Pair<String, String> header : providerHeaders) {
      if (header != null) {
        headers.put(header.first, header.second);
      }
    }

    Map<String, String> params = new HashMap<>();
    params.put("client_code", clientCode);
    String urlPrefix = "https://open-client.douyin.com";
    if (DouYinSdkContext.inst().isBoe()) {
      urlPrefix = "http://open-client-boe.douyin.com";
    }
    String url = urlPrefix + TICKET_PATH;

    OpenHostResponse serverResponse =
        OpenNetworkManager.with(DouYinSdkContext.inst().getContext())
            .postUrlEncode(url, headers, params, false);

    if (serverResponse != null && serverResponse.isSuccessful() && serverResponse.body != null) {
      JSONObject resp = serverResponse.body.jsonBody();

      if (resp == null) {
        callback.onFail(40005, "body is null");
        return;
      }

      String errMessage = resp.optString("message", "");
      JSONObject data = resp.optJSONObject("data");

      if (TextUtils.equals(errMessage, "success") && data != null) {
        int errorCode = data.optInt("error_code");
        String description = data.optString("description");
        if (errorCode != 0) {
          LogUtils.e(TAG, "error_code=" + errorCode + " error_msg=" + description +" logid="+serverResponse.headers.getLogId());
          callback.onFail(41002, "errCode=" + errorCode + " msg=" + description);
          return;
        }
        // The synchronous version lets such exceptions reach getClientTicket. Here, failures while
        // copying headers or parsing the ticket are caught and turned into a 41002 callback.
        try {
          List<Pair<String, String>> responseHeaders = new ArrayList<>();
          for (OpenNetHeaders.Header header : serverResponse.headers.getHeaderList()) {
            responseHeaders.add(new Pair<>(header.getName(), header.getValue()));
          }
          TicketData ticketData =
              ticketGuardService.handleResponse(new TicketRequest() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public String getPath() {
                  return TICKET_PATH;
                }

                @Override
                public String getRequestCert() {
                  PatchProxyResult proxy =
                      PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false,
                          "f72958a893e8fe520fc588e8c7be7efc");
                  if (proxy != null) {
                    return (String) proxy.result;
                  }
                  return ticketHeaders.getRequestCert();
                }

                @Override
                public String getType() {
                  return TICKET_TYPE;
                }

                @Override
                public long getDuration() {
                  return 0;
                }
              }, responseHeaders);

          if (ticketData != null && !TextUtils.isEmpty(ticketData.getTicket())) {
            prefs.edit().putString(clientKey, ticketData.getTicket()).apply();
            callback.onSuccess(ticketData.getTicket());
          } else {
            callback.onFail(41002, "ticket is empty");
          }
        } catch (Exception e) {
          LogUtils.e(TAG, e);
          callback.onFail(41002, e.getMessage());
        }
        return;
      } else if (data != null) {
        String description = data.optString("description");
        int code = data.optInt("error_code");
        LogUtils.e(TAG, "error_code=" + code + " error_msg=" + description +" logid="+serverResponse.headers.getLogId());
        // A data object overrides the raw message with its error_code and description, so both
        // failure shapes share the single onFail below.
        errMessage = "errCode=" + code + " msg=" + description;
      }
      callback.onFail(41002, errMessage);
      return;
    }
    // Reached when the transport fails or the body is missing; the callback fires before the log
    // line.
    callback.onFail(40005, "response error");
    LogUtils.e(TAG, "request client code to ticket error");
  }

  /**
   * Initialises the guard manager with an init param exposing the application context, a logger
   * and a monitor, then registers ClientTicketInterceptor with OpenNetworkManager.
   */
  public void init(final Context context) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {context}, this, changeQuickRedirect, false,
            "cb97a8fb0b2f5c8c63ef52fabdea6395");
    if (proxy != null) {
      return;
    }
    TicketGuardManager.INSTANCE.init(new TicketGuardInitParam() {
      public static ChangeQuickRedirect changeQuickRedirect;

      @Override
      public Context getApplicationContext() {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false,
                "b787a1eaf94cc86a9455242fb3b4a495");
        if (proxy != null) {
          return (Context) proxy.result;
        }
        // Returns the application context derived from the context given to init, not that context
        // itself.
        return context.getApplicationContext();
      }

      @Override
      public TicketGuardLogger getLogger() {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false,
                "7348311f000fc0367598df78434fd9b0");
        if (proxy != null) {
          return (TicketGuardLogger) proxy.result;
        }
        return new TicketGuardLogger() {
          public static ChangeQuickRedirect changeQuickRedirect;

          @Override
          public void log(String tag, String msg) {
            PatchProxyResult proxy =
                PatchProxy.proxy(new Object[] {tag, msg}, this,
                    changeQuickRedirect, false, "9d4739c0647a0370f96f6ba739c8f2ac");
            if (proxy != null) {
              return;
            }
            // Guard log lines are forwarded to LogUtils at info level with the guard's own tag.
            LogUtils.i(tag, msg);
          }
        };
      }

      @Override
      public TicketGuardMonitor getMonitor() {
        PatchProxyResult proxy =
            PatchProxy.proxy(new Object[] {}, this, changeQuickRedirect, false,
                "8e502e322654924ea9e4d425a7b2e60a");
        if (proxy != null) {
          return (TicketGuardMonitor) proxy.result;
        }
        return new TicketGuardMonitor() {
          public static ChangeQuickRedirect changeQuickRedirect;

          @Override
          public void onEvent(String event, JSONObject obj) {
            PatchProxyResult proxy =
                PatchProxy.proxy(new Object[] {event, obj}, this,
                    changeQuickRedirect, false, "da308ff7713fdfb7665c7e5c26d4fa8d");
            if (proxy != null) {
              return;
            }
            // Guard events become OpenEvents only when OpenUtils.isInternal() is true, and only
            // the event name is used; otherwise they are dropped.
            if (OpenUtils.isInternal()) {
              new OpenEvent.Builder(event)
                  .build()
                  .flush();
            }
          }
        };
      }
    }, null);
    OpenNetworkManager.addInterceptor(new ClientTicketInterceptor());
  }

  /**
   * Removes the stored ticket so the next header request for this key fetches a new one; an empty
   * key is logged and ignored.
   */
  public void clearClientTicket(String clientKey) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey}, this, changeQuickRedirect, false,
            "1919a45f4bbdf4143b7506563f8ee312");
    if (proxy != null) {
      return;
    }
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "clientKey is empty");
      return;
    }
    prefs.edit().remove(clientKey).apply();
  }

  public OpenResult<List<Pair<String, String>>> requestConsumerHeaders(
      String clientKey, String path) {
    // Synchronous public entry point that reports one header event per call with the result's code
    // and message, success included.
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, path}, this, changeQuickRedirect,
            false, "af9b1dee7f8a039acf0f653a5c708710");
    if (proxy != null) {
      return (OpenResult) proxy.result;
    }
    OpenResult<List<Pair<String, String>>> result = getConsumerHeaders(clientKey, path);
    reportHeaderEvent(result.getErrCode(), result.getMsg(), path);
    return result;
  }

  /**
   * Returns null for an empty key and "" when no ticket is stored for the key.
   */
  public String getCachedTicket(String clientKey) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey}, this, changeQuickRedirect,
            false, "3af3230e5a368d8679bc3f530b73039c");
    if (proxy != null) {
      return (String) proxy.result;
    }
    if (TextUtils.isEmpty(clientKey)) {
      LogUtils.e(TAG, "clientKey is empty");
      return null;
    }
    return prefs.getString(clientKey, "");
  }

  /**
   * Builds consumer headers for path from the cached ticket. Returns null for an empty key or a
   * missing guard service. Other results come from buildClientData.
   */
  public List<Pair<String, String>> getCachedHeaders(String clientKey, final String path) {
    PatchProxyResult proxy =
        PatchProxy.proxy(new Object[] {clientKey, path}, this, changeQuickRedirect,
            false, "9ac9f15985df4e67c8fc67213a4ee051");
    if (proxy != null) {
      return (List<Pair<String, String>>) proxy.result;
    }
    if (TextUtils.isEmpty(clientKey)) {
      return null;
    }
    // The ticket may be "" when nothing is cached and is still passed on, which is why the header
    // paths check for a non-empty cache first.
    final String ticket = prefs.getString(clientKey, "");
    TicketGuardBridge ticketGuardService = TicketGuardManager.INSTANCE.getTicketGuardService();
    if (ticketGuardService == null) {
      LogUtils.e(TAG, "TicketGuardService is null");
      return null;
    }
    // The anonymous request captures the ticket read above, so a later cache change does not alter
    // a request already built.
    return ticketGuardService.buildClientData(new ConsumerRequest() {
      public static ChangeQuickRedirect changeQuickRedirect;

      @Override
      public String getTarget() {
        return ticket;
      }

      @Override
      public String getPath() {
        return path;
      }
    });
  }

  /**
   * First stage of the asynchronous flow, run on a ThreadUtils worker. It requests a client code,
   * waits for it, validates it, and then submits ClientTicketRunnable for the exchange. Its
   * package-private fields are read by ClientTicketRunnable through ClientCodeCallback.asyncTask.
   */
  static class AsyncTicketTask implements Runnable {

    final TicketManager manager;

    private final OpenHostTicketService hostTicketService;

    final OpenCallback<String> callback;

    final String clientKey;

    AsyncTicketTask(TicketManager manager, OpenHostTicketService hostTicketService,
        OpenCallback<String> callback, String clientKey) {
      this.manager = manager;
      this.hostTicketService = hostTicketService;
      this.callback = callback;
      this.clientKey = clientKey;
    }

    @Override
    public void run() {
      // 耗时操作放到异步线程处理
      final ClientCodeCallback codeCallback = new ClientCodeCallback(this);
      // The host may answer on any thread; await blocks this worker until onSuccess or onFail
      // releases the latch.
      hostTicketService.requestClientCode(codeCallback);
      codeCallback.await();

      // code stays null when await returned through an interrupt before any callback arrived,
      // which is reported as 41001.
      if (codeCallback.code == null) {
        callback.onFail(41001, "requestClientCode exception");
        return;
      }

      if (codeCallback.code.getErrCode() != 0) {
        // For example, host code 7 with message "m" is reported as 41001 "errCode=7msg=m".
        callback.onFail(41001, "errCode="
            + codeCallback.code.getErrCode() + "msg=" + codeCallback.code.getMsg());
        return;
      }

      final String clientCode = codeCallback.code.getData();
      if (TextUtils.isEmpty(clientCode)) {
        callback.onFail(41001, "client_code is empty");
        return;
      }

      // The exchange is submitted as a separate worker task rather than being run inline on this
      // one.
      ThreadUtils.summit(new ClientTicketRunnable(codeCallback, clientCode));
    }

    /**
     * One-shot holder for the host's answer. The one-count latch is released by whichever callback
     * runs first, and code is volatile so the waiting worker sees the value set on the callback
     * thread.
     */
    static class ClientCodeCallback implements OpenCallback<String> {
      final AsyncTicketTask asyncTask;

      private final CountDownLatch latch;

      volatile OpenResult<String> code;

      ClientCodeCallback(AsyncTicketTask asyncTask) {
        this.asyncTask = asyncTask;
        latch = new CountDownLatch(1);
      }

      @Override
      public void onSuccess(String data) {
        code = new OpenResult<>(0, "success", data);
        latch.countDown();
      }

      @Override
      public void onFail(int errCode, String msg) {
        code = new OpenResult<>(errCode, msg);
        latch.countDown();
      }

      /**
       * An interrupt is logged and swallowed here; the caller then decides from whether code is
       * still null.
       */
      void await() {
        try {
          latch.await();
        } catch (InterruptedException e) {
          LogUtils.e(TAG, e);
        }
      }
    }
  }
}
