package com.netease.cloudmusic.core.webview

object WebviewMonitorConstants {
    const val TAG_MONITOR = "WebviewMonitor"
    const val TAG_REALTIME = "WebviewMonitorRealTime"
    /**
     * Loaded as a javascript: url, it emits DOMContentLoaded and load through
     * window.MonitorBridge. It emits DOMContentLoaded at once while readyState is interactive and
     * load at once when it is complete (WebViewPerformanceMonitor.postLoad then marks DOM ready
     * itself), and again on a persisted pageshow (back-forward cache restore).
     */
    const val MONITOR_SCRIPT = "javascript:(function(){\n   function emitEvent(event) {\n       if (window.MonitorBridge && window.MonitorBridge.emit) {\n           window.MonitorBridge.emit(event);\n       }\n   }\n   \n   function onDomReady() {\n       emitEvent('DOMContentLoaded');\n   }\n   \n   function onLoad() {\n       emitEvent('load')\n   }\n   \n   if (document.readyState === 'interactive') {\n       onDomReady()\n   } else {\n       window.addEventListener('DOMContentLoaded', onDomReady)\n   }\n   \n   if (document.readyState === 'complete') {\n       onLoad()\n   } else {\n       window.addEventListener('load', onLoad)\n   }\n\n   window.addEventListener('pageshow', function (event) {\n        if (event.persisted) {\n            if (document.readyState === 'interactive') {\n                onDomReady()\n            } else if (document.readyState === 'complete') {\n                onLoad()\n            }\n        }\n    })\n})()"
    const val MSPM_VALUE = "NativeApplication"
    const val TYPE_RES_CACHE = "webview-res-cache"
    const val CATEGORY_PERF = "Perf"
    const val CACHE_CHANNEL = "webView"
}
