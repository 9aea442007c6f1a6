/*
 * Stand-in for the native disk cache (NMCommonCache) the player keeps its audio in, which can't be
 * had here. It really stores the byte ranges a SourceDataRequest delivers, one data file and one
 * index file per cache id under the cache folder, keeps the folder under its size limit, and
 * answers CacheInfo / AllCacheInfo / Delete from what it holds.
 */
package com.netease.cloudmusic.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NMCommonCache {

    /**
     * The source of an entry's bytes: the cache asks it for a range with Start and it answers with
     * OnDataRequestData calls, then one OnDataRequestEnd ({"code":0} when the range is whole).
     */
    public abstract static class SourceDataRequest {
        private volatile Entry entry;

        public abstract long Start(long requestId, long offset, long length);

        public abstract void Stop();

        public void OnDataRequestData(long requestId, byte[] buf, long offset, long len) {
            Entry target = entry;
            if (target != null) {
                target.write(buf, offset, (int) len);
            }
        }

        public void OnDataRequestEnd(long requestId, String json) {
            Entry target = entry;
            if (target != null) {
                target.end(requestId, json);
            }
        }
    }

    public static class NMVirtualFileManager {
        private final File dir;
        private final long maxSize;
        private final Map<String, Entry> entries = new HashMap<>();
        private long nextRequestId = 1;

        /**
         * @param maxSize the most bytes the folder keeps; -1 keeps everything
         */
        public NMVirtualFileManager(String dir, long maxSize) {
            this.dir = new File(dir);
            this.maxSize = maxSize;
            this.dir.mkdirs();
            File[] indexes = this.dir.listFiles((d, name) -> name.endsWith(".idx"));
            if (indexes != null) {
                for (File index : indexes) {
                    Entry entry = Entry.load(this.dir, index.getName().replace(".idx", ""));
                    if (entry != null) {
                        entries.put(entry.id, entry);
                    }
                }
            }
        }

        /**
         * Returns the whole file of {@code id}, first asking {@code request} for every range the
         * cache lacks, one at a time, each within {@code timeoutMs}.
         */
        public File Fetch(String id, long size, SourceDataRequest request, long timeoutMs) throws IOException {
            Entry entry;
            synchronized (this) {
                dir.mkdirs();
                entry = entries.get(id);
                if (entry == null || entry.size != size) {
                    if (entry != null) {
                        entry.delete();
                    }
                    entry = new Entry(dir, id, size);
                    entries.put(id, entry);
                }
                entry.tRead = System.currentTimeMillis();
            }
            request.entry = entry;
            try {
                for (long[] gap : entry.missing()) {
                    long requestId;
                    synchronized (this) {
                        requestId = nextRequestId++;
                    }
                    request.Start(requestId, gap[0], gap[1] - gap[0]);
                    int code = entry.await(requestId, timeoutMs);
                    if (code != 0) {
                        request.Stop();
                        throw new IOException("range " + gap[0] + "-" + gap[1] + " of " + id + " failed: " + code);
                    }
                }
            } finally {
                request.entry = null;
                entry.save();
            }
            evict(entry);
            return entry.data;
        }

        public synchronized String CacheInfo(String idsJsonArray, int matchType) {
            JSONArray caches = new JSONArray();
            for (Entry entry : matching(idsJsonArray, matchType)) {
                caches.put(entry.info());
            }
            return caches(caches);
        }

        public synchronized String AllCacheInfo(boolean withDetail) {
            JSONArray caches = new JSONArray();
            for (Entry entry : entries.values()) {
                caches.put(entry.info());
            }
            return caches(caches);
        }

        public synchronized String Delete(String idsJsonArray, int matchType) {
            JSONArray deleted = new JSONArray();
            for (Entry entry : matching(idsJsonArray, matchType)) {
                entry.delete();
                entries.remove(entry.id);
                deleted.put(entry.id);
            }
            return "{\"deleted\":" + deleted + "}";
        }

        /**
         * matchType 0 takes an id as it is; any other also takes every entry of a music id, whose
         * cache ids are {@code <musicId>_<bitrate>_<md5>}.
         */
        private List<Entry> matching(String idsJsonArray, int matchType) {
            List<Entry> result = new ArrayList<>();
            try {
                JSONArray ids = new JSONArray(idsJsonArray);
                for (Entry entry : entries.values()) {
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.getString(i);
                        if (entry.id.equals(id) || (matchType != 0 && entry.id.startsWith(id + "_"))) {
                            result.add(entry);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        private static String caches(JSONArray caches) {
            return "{\"caches\":" + caches + "}";
        }

        /** Drops the least recently read whole entries until the folder fits its size limit. */
        private synchronized void evict(Entry keep) {
            if (maxSize < 0) {
                return;
            }
            List<Entry> byAge = new ArrayList<>(entries.values());
            byAge.sort((a, b) -> Long.compare(a.tRead, b.tRead));
            long total = 0;
            for (Entry entry : byAge) {
                total += entry.cached();
            }
            for (Entry entry : byAge) {
                if (total <= maxSize) {
                    return;
                }
                if (entry != keep) {
                    total -= entry.cached();
                    entry.delete();
                    entries.remove(entry.id);
                }
            }
        }
    }

    /** One cached file: its bytes, the ranges of it held, and when it was last read. */
    static final class Entry {
        final String id;
        final long size;
        final File data;
        private final File index;
        private final List<long[]> ranges = new ArrayList<>();
        private final Map<Long, Integer> ends = new LinkedHashMap<>();
        volatile long tRead;

        Entry(File dir, String id, long size) {
            this.id = id;
            this.size = size;
            this.data = new File(dir, id + ".data");
            this.index = new File(dir, id + ".idx");
        }

        /** Index file: the size, then the held ranges as start-end, then the last read time. */
        static Entry load(File dir, String id) {
            try {
                String[] lines = new String(Files.readAllBytes(new File(dir, id + ".idx").toPath()), StandardCharsets.UTF_8).split("\n", -1);
                Entry entry = new Entry(dir, id, Long.parseLong(lines[0]));
                for (String range : lines[1].split(",")) {
                    if (!range.isEmpty()) {
                        String[] bounds = range.split("-");
                        entry.ranges.add(new long[]{Long.parseLong(bounds[0]), Long.parseLong(bounds[1])});
                    }
                }
                entry.tRead = Long.parseLong(lines[2]);
                return entry.data.exists() ? entry : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        synchronized void save() {
            StringBuilder text = new StringBuilder().append(size).append('\n');
            for (long[] range : ranges) {
                text.append(range[0]).append('-').append(range[1]).append(',');
            }
            text.append('\n').append(tRead);
            try {
                Files.write(index.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        synchronized void write(byte[] buf, long offset, int len) {
            try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
                file.seek(offset);
                file.write(buf, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            ranges.add(new long[]{offset, offset + len});
            ranges.sort((a, b) -> Long.compare(a[0], b[0]));
            List<long[]> merged = new ArrayList<>();
            for (long[] range : ranges) {
                long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                if (last != null && range[0] <= last[1]) {
                    last[1] = Math.max(last[1], range[1]);
                } else {
                    merged.add(new long[]{range[0], range[1]});
                }
            }
            ranges.clear();
            ranges.addAll(merged);
        }

        synchronized void end(long requestId, String json) {
            int code;
            try {
                code = new JSONObject(json).optInt("code", -1);
            } catch (JSONException e) {
                code = -1;
            }
            ends.put(requestId, code);
            notifyAll();
        }

        /** The result code of a request, or -1 when it didn't end in time. */
        synchronized int await(long requestId, long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!ends.containsKey(requestId)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            return ends.remove(requestId);
        }

        synchronized List<long[]> missing() {
            List<long[]> gaps = new ArrayList<>();
            long from = 0;
            for (long[] range : ranges) {
                if (range[0] > from) {
                    gaps.add(new long[]{from, range[0]});
                }
                from = Math.max(from, range[1]);
            }
            if (from < size) {
                gaps.add(new long[]{from, size});
            }
            return gaps;
        }

        synchronized long cached() {
            long total = 0;
            for (long[] range : ranges) {
                total += range[1] - range[0];
            }
            return total;
        }

        synchronized JSONObject info() {
            try {
                return new JSONObject()
                        .put("id", id)
                        .put("cached", size > 0 && cached() >= size)
                        .put("cd_size", cached())
                        .put("t_read", tRead);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void delete() {
            data.delete();
            index.delete();
            ranges.clear();
        }
    }
}
