// Stand-in for the game host's ICoreDataService: the host's event log, implemented by the host.
package com.bytedance.ttgame.tob.common.host.base.api.core;

import org.json.JSONObject;

public interface ICoreDataService {
    void sendLog(String event, JSONObject params);
}
