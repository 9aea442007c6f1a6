/*
 * Adds signing headers to outgoing OkHttp requests that carry a client key. intercept finds the
 * key with clientKeyOf and asks the shared TicketManager whether a ticket is cached for it. Only
 * then does it fetch the header list for that key and the request path, and copy the list onto a
 * new request. Every other case forwards the request untouched, so no request fails here for want
 * of a ticket.
 */
package com.bytedance.sdk.open.aweme.openticket;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs open-platform requests that name a client key: when a ticket is cached for that key, the
 * request goes out with the consumer headers built from it. The ticket request itself, and requests
 * without a key or a cached ticket, pass unchanged; no ticket is fetched from here.
 */
public class ClientTicketInterceptor implements Interceptor {
  private static final String TICKET_PATH = "/oauth/get_client_ticket";

  private static final String CLIENT_KEY = "client_key";

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // Matched exactly against TICKET_PATH, so a ticket path with a trailing slash counts as an
    // ordinary request.
    String path = request.url().encodedPath();
    String clientKey = clientKeyOf(request);
    if (TICKET_PATH.equals(path) || TextUtils.isEmpty(clientKey)
        || TextUtils.isEmpty(TicketManager.getInstance().getCachedTicket(clientKey))) {
      return chain.proceed(request);
    }
    List<Pair<String, String>> headers = TicketManager.getInstance().getCachedHeaders(clientKey, path);
    if (headers == null) {
      return chain.proceed(request);
    }
    Request.Builder signed = request.newBuilder();
    for (Pair<String, String> header : headers) {
      // header replaces any value of that name that the caller set, so the cached headers win.
      signed.header(header.first, header.second);
    }
    return chain.proceed(signed.build());
  }

  /** The client_key query parameter, else the client_key form field, else null. */
  private static String clientKeyOf(Request request) {
    String clientKey = request.url().queryParameter(CLIENT_KEY);
    // A query value wins even when empty: ?client_key= gives "", so the form is not searched and
    // intercept forwards the request unsigned.
    if (clientKey == null && request.body() instanceof FormBody) {
      FormBody form = (FormBody) request.body();
      for (int i = 0; i < form.size(); i++) {
        if (CLIENT_KEY.equals(form.name(i))) {
          return form.value(i);
        }
      }
    }
    return clientKey;
  }
}
