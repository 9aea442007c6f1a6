/*
 * Serves byte-range requests from the native cache layer by downloading the range over HTTP and
 * streaming it back through OnDataRequestData and OnDataRequestEnd. Start cancels any attempt in
 * flight and runs getDataFromServer on a pool thread, which issues Range requests, resumes from
 * the last byte received after a short read, and retries a connection reset once per stretch of
 * progress. Stop cancels the current HTTP request, while releaseCallbacks sets the volatile
 * cancelled flag so the read loop quits without reporting an end. Failures that escape
 * getDataFromServer are reported as code -1000.
 */
package com.netease.cloudmusic.mini.player.buffersource;

import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IDataRequest;
import com.netease.cloudmusic.mini.player.network.IDataResponse;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool;
import com.netease.cloudmusic.sdk.NMCommonCache.SourceDataRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.util.Calendar;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class NMCacheRequestCallback extends SourceDataRequest {
    public static final String TAG = "NMCacheRequestCallback";
    public static final String SOURCE_CDN = "cdn";

    /**
     * Bytes per second from the last updateDownloadSpeed call, shared by all instances;
     * Integer.MAX_VALUE until a call is made.
     */
    public static int downloadSpeed = Integer.MAX_VALUE;
    public static int counter = 0;
    public static long DEFAULT_TIMEOUT_MS = 2000;
    /**
     * The request of the latest attempt, kept so closeHttpRequest can cancel it from another
     * thread.
     */
    public IDataRequest currentRequest;
    /**
     * Its length, six, sets how many attempts getDataFromServer makes per Start.
     */
    public static int[] RETRY_DELAYS_MS = {4000, 8 * 1000, 10 * 1000, 20 * 1000, 60 * 1000, 2 * 60 * 1000};
    /**
     * Start of the quiet window in milliseconds since local midnight, as isInQuietPeriod compares
     * it with the clock.
     */
    public static int quietStartTime = -1; //-1不生效
    public static int quietDuration = -1;
    public static int retryIntervalMs = 30 * 1000;

    public BizMusicMeta musicMeta;
    public UrlInfo urlInfo;
    public long songId;
    public HttpSongUrlCallback urlCallback;
    public RequestCallback requestCallback;

    public IPlayerNetRequest netRequest;

    public boolean pcdnPrefetchEnabled;


    public interface RequestCallback {
        void requestStart();

        void requestStop(String reason);
    }

    public final void log(String info) {
        PlayerLog.Companion.logNormal(TAG, this + "  " + info);
    }

    public NMCacheRequestCallback(IPlayerNetRequest netRequest , BizMusicMeta musicMeta, UrlInfo urlInfo, HttpSongUrlCallback callback, boolean prefetch) {
        this.musicMeta = musicMeta;
        this.urlInfo = urlInfo;
        this.urlCallback = callback;
        this.netRequest = netRequest;
        this.prefetch = prefetch;
    }

    public boolean prefetch;
    /**
     * 当前时间是否处于静默时段
     */
    public static boolean isInQuietPeriod() {
        // Both bounds are exclusive and the window does not wrap past midnight. At 01:30 the clock
        // value is (1*60+30)*60*1000 = 5,400,000, inside a window starting at 3,600,000 with
        // duration 7,200,000. A non-positive retryIntervalMs also turns the check off.
        if (quietStartTime != -1 && quietDuration != -1 && retryIntervalMs > 0) {
            long currentTime = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60L + Calendar.getInstance().get(Calendar.MINUTE)) * 60L * 1000L;
            if (currentTime > quietStartTime && currentTime < quietStartTime + quietDuration) {
                return true;
            }
        }
        return false;
    }


    /**
     * Volatile because releaseCallbacks sets it from another thread while the read loop checks it
     * after every read.
     */
    public volatile boolean cancelled;

    /**
     * Returns 0 at once while the download runs on a MiniMusicThreadPool thread; this instance's
     * earlier request is cancelled before the new one starts.
     */
    @Override
    public long Start(final long requestId, final long offset, final long length) {
        log("Request Start" + requestId + " " + offset + "  " + length);

        songId = urlInfo.getId();
        closeHttpRequest("start");
        MiniMusicThreadPool.executeTask(() -> {
            try {
                getDataFromServer(musicMeta, urlInfo.getMd5(), urlInfo.getUrl(), offset, offset + length, urlInfo.getBr(), requestId);
            } catch (Throwable t) {
                t.printStackTrace();

                // Any throwable, including the IOExceptions getDataFromServer rethrows, is
                // reported as an end with code -1000.
                try {
                    JSONObject end = new JSONObject();
                    end.put("code", -1000);
                    OnDataRequestEnd(requestId, end.toString());
                } catch (JSONException e) {
                }
            }

        });
        return 0;
    }

    @Override
    public void Stop() {
        log("Request Stop");
        closeHttpRequest("stop");
    }

    public void setRequestCallback(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    /**
     * A running read loop stops at its next read and returns without OnDataRequestEnd.
     */
    public void releaseCallbacks() {
        urlCallback = null;
        cancelled = true;
    }

    public static class UrlHolder {
        public String url;

        public UrlHolder(String url) {
            this.url = url;
        }
    }

    /**
     * Blocks on network reads. Returns after reporting code 0, or silently on cancel or a JSON
     * error, and throws when an IOException is not an absorbed reset.
     */
    public void getDataFromServer(BizMusicMeta<MusicInfo> meta, String md5, String url, long start, long end, int br, long requestId) throws IOException, URISyntaxException, InterruptedException {

        // Start passes offset + length, an exclusive end, while HTTP Range ends are inclusive:
        // offset 0 and length 1000 become bytes=0-999. -1 means open-ended and is kept.
        if (end != -1) end--;
        UrlHolder urlHolder = new UrlHolder(url);
        int[] retryDelays = RETRY_DELAYS_MS;

        log(">>>>>>>>>>>>>>>>>>getDataFromServer:" + start + "," + end + ",pcdnPrefetchEnable=" + pcdnPrefetchEnabled);
        if (requestCallback != null) {
            requestCallback.requestStart();
        }
        // 连接被重置时，只有上次重试后读到过数据才再次重试
        boolean retryable = true;
        for (int retry = retryDelays.length; retry > 0; retry--) {
            // Rebuilt each attempt from the advanced start: after 400 bytes of bytes=0-999, a
            // retry asks for bytes=400-999.
            String range = "bytes=" + start + "-" + (end == -1 ? "" : end);
            IDataRequest req = netRequest.newPlayRequest(urlHolder.url, range);
            currentRequest = req;
            InputStream is = null;
            long innerStart = 0L;
            try {
                String contentRange = "";
                String contentLen = "";
                String contentType = "";
                IDataResponse response = req.play();
                // play() answers null when the network failed; that ends the request with -1000.
                if (response == null) {
                    throw new IOException("no response from " + urlHolder.url);
                }
                contentRange = response.contentRange();
                contentLen = response.contentLengthStr();
                contentType = response.contentType();

                log(">>>getDataFromServer, start request server:" + urlHolder.url + "," + start + "," + end + "," + br + "," + range + "," + contentRange + "," + contentLen);
                innerStart = System.currentTimeMillis();
                // Only 206 Partial Content is read. Other statuses become an IOException that is
                // not a reset, which ends the request with code -1000.
                if (response.code() == 206) {
                    is = response.byteStream();
                    // Recomputed per attempt from the current start, so it counts only the bytes
                    // this response should carry.
                    long expectLength = end - start + 1;
                    // One 64 KiB buffer is reused for every read, and OnDataRequestData gets it
                    // with start, the absolute offset of its first byte.
                    byte[] buffer = new byte[65536];
                    int lengthRead = 0;
                    while (true) {
                        int read = is.read(buffer);
                        if (cancelled) {
                            throw new RuntimeException("DataSource close");
                        }
                        // End of stream is a success only when exactly expectLength bytes came in
                        // this attempt. A short stream throws IllegalArgumentException, which
                        // moves on to the next attempt from the advanced start.
                        if (read != -1 || expectLength == lengthRead) {
                            if (read != -1) {
                                OnDataRequestData(requestId, buffer, start, (long) read);
                            } else {
                                retryable = true;
                                JSONObject result = new JSONObject();
                                result.put("code", 0);
                                OnDataRequestEnd(requestId, result.toString());
                                log(">>>OnDataRequestEnd");
                                return;
                            }
                            // Any data read re-arms one retry after a connection reset.
                            retryable = true;
                            start += read;
                            lengthRead += read;
                        } else {
                            retryable = true;
                            throw new IllegalArgumentException("expect:" + expectLength + ", but read:" + lengthRead);
                        }
                    }
                } else {
                    throw new IOException("code error:" + response.code());
                }
            } catch (IllegalArgumentException e) {
                log(">>>SocketReadInterruptedException:" + e);
                continue;
            } catch (IOException e) {
                e.printStackTrace();

                // Resets are recognised by exception type and message text. One reset is absorbed,
                // and a second is rethrown unless data arrived in between.
                boolean connectionReset = false;
                if (e instanceof ProtocolException && "unexpected end of stream".equals(e.getMessage())) {
                    connectionReset = true;
                } else if (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    connectionReset = true;
                } else if (e instanceof SSLException && e.getMessage() != null && e.getMessage().contains("Connection reset by peer")) {
                    connectionReset = true;
                }
                if (connectionReset && retryable) {
                    retryable = false;
                } else {
                    throw e;
                }

            } catch (JSONException e) {
                return;
            } catch (RuntimeException ex) {
                log("CloudMusicHttpException:" + Log.getStackTraceString(ex));
                ex.printStackTrace();
                return;
            } finally {
                // Runs after every attempt, success or not, so each attempt's request is cancelled
                // before the next one is created.
                req.cancel();
            }


        }
        // Every attempt ended short: the request ends with code -1000 too.
        throw new IOException("no attempt read the whole range");
    }

    /**
     * Bytes per second over the time since innerStart: 131,072 bytes in 250 ms gives 524,288. A
     * zero elapsed time returns early and keeps the old value, avoiding a division by zero.
     */
    public static void updateDownloadSpeed(long innerStart, int downloadSize) {
        long time = System.currentTimeMillis() - innerStart;
        if (time == 0) {
            return;
        }
        downloadSpeed = (int) ((downloadSize * 1000L) / time);
    }

    /**
     * Called from Start and Stop. It first tells requestCallback the reason, then cancels the
     * latest attempt's request if one exists.
     */
    public final void closeHttpRequest(String reason) {
        if (requestCallback != null) {
            requestCallback.requestStop(reason);
        }
        log(">>> closeHttpRequest");
        IDataRequest request = currentRequest;
        if (request != null) {
            request.cancel();
        }
    }
}
