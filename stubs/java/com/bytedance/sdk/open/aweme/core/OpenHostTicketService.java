// Stand-in for the short-video open SDK's OpenHostTicketService: the host app implements it to hand
// out the client code that is exchanged for a client ticket.
package com.bytedance.sdk.open.aweme.core;

public interface OpenHostTicketService {
    void requestClientCode(OpenCallback<String> callback);
}
