// Stand-in for the short-video open SDK's OpenSdkTicketService: registered once the SDK is set up;
// the ticket code only checks that it is there.
package com.bytedance.sdk.open.aweme.core;

public interface OpenSdkTicketService {
}
