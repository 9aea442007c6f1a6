/*
 * Keeps an ordered queue of MusicInfo refs with a current position, plus a map of known tracks
 * keyed by id. The position lives in the inherited refs list and currentIndex field, and
 * Integer.MIN_VALUE there means no current ref. insertRefs filters the incoming tracks, pulls any
 * that already sit in the queue out of their old slots, inserts them as one block and shifts
 * currentIndex so it keeps pointing at the same track. removeRefs likewise walks the list and
 * pulls currentIndex back. addRef, removeRefs and moveTo hold the instance lock, and LoopPlayList
 * takes the same lock around its reads.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public abstract class BasePlayList extends AbstractPlayerList<MusicInfo> {
    /**
     * Filled by putAllMusic and insertRefs under getId() keys; removeRefs and the 10000 cap leave
     * it untouched.
     */
    public HashMap<String, MusicInfo> musicMap = new HashMap<>();

    public BasePlayList() {
    }

    /**
     * Converts the numeric id to its decimal string, so it finds only entries stored under that
     * exact string; returns null when absent.
     */
    public MusicInfo getMusicById(long musicId) {
        return musicMap.get(String.valueOf(musicId));
    }

    /**
     * Holds the instance lock for the whole insert, so it cannot interleave with removeRefs or
     * moveTo.
     */
    @Override
    public List<MusicInfo> addRef(List<MusicInfo> newRefs, int startIndex, List<MusicInfo> deletedRef, List<MusicInfo> insertedRef) {
        synchronized (this) {
            return insertRefs(newRefs, startIndex, deletedRef, insertedRef);
        }
    }

    /**
     * Checks each item's getFilterMusicId() against the map keys, which were stored under getId();
     * a null or empty list gives false, and a null element throws.
     */
    public boolean containsAllMusic(List<MusicInfo> musicList) {
        if (musicList != null && !musicList.isEmpty()) {
            for (int i = 0; i < musicList.size(); i++){
                if (!musicMap.containsKey(musicList.get(i).getFilterMusicId())) return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Skips null items; a later item with the same id replaces an earlier one. The list itself
     * must not be null.
     */
    public void putAllMusic(List<MusicInfo> musicList) {
        for (MusicInfo musicItem : musicList) {
            if (musicItem != null) {
                musicMap.put(musicItem.getId(), musicItem);
            }
        }
    }


    @Override
    public MusicInfo removeRefs(List<MusicInfo> removeRefs) {
        synchronized (this) {
            // index counts positions in the list as it was before removal, so it is compared with
            // the current ref's old position, and currentIndex drops by one for each removed ref
            // ahead of it. Example: current 5, refs at 1 and 3 removed, current becomes 3.
            int index = 0;
            int current = this.currentIndex;
            Iterator<MusicInfo> iterator = this.refs.iterator();

            while (iterator.hasNext()) {
                MusicInfo ref = iterator.next();
                // Matching is by getId(), so any ref sharing an id goes, not only the same object.
                // When the current ref itself is removed, index equals current and currentIndex
                // stays, landing on the next ref: [a,b,c,d] with current 2, remove c, current 2 is
                // now d.
                if (this.containsMusic(removeRefs, ref)) {
                    if (index < current) {
                        --this.currentIndex;
                    }

                    iterator.remove();
                }

                ++index;
            }

            // Removing the last ref while it was current leaves currentIndex past the end, so it
            // wraps: [a,b,c] with current 2, remove c, 2 > 1, current becomes 0.
            if (this.refs.size() == 0) {
                this.currentIndex = Integer.MIN_VALUE;
            } else if (this.currentIndex > this.refs.size() - 1) {
                this.currentIndex = 0;
            }

            onPlayerListCleared();
            return this.getCurrentRef();
        }
    }

    @Override
    public MusicInfo removeMusic(MusicInfo removeRef) {
        return removeRef(removeRef);
    }

    /**
     * Moves to the first ref with the same id. A null or unknown track leaves the position alone
     * unless force is set, and then currentIndex becomes Integer.MIN_VALUE.
     */
    public MusicInfo moveTo(MusicInfo music, boolean force) {
        synchronized (this) {
            int i = music != null ? this.indexOf(music) : Integer.MIN_VALUE;
            if (i != Integer.MIN_VALUE || force) {
                this.currentIndex = i;
            }

            return this.getCurrentRef();
        }
    }

    @Override
    public MusicInfo removeRef(MusicInfo removeRef) {
        // Wraps the single ref in a list so the id matching and index adjustment of removeRefs
        // apply unchanged.
        ArrayList<MusicInfo> list = new ArrayList<MusicInfo>(1);
        list.add(removeRef);
        return this.removeRefs(list);
    }

    /**
     * Linear scan by getId() that skips null slots. A ConcurrentModificationException thrown by
     * the list during the scan is swallowed and reported as Integer.MIN_VALUE, the same as a null
     * or missing track.
     */
    public int indexOf(MusicInfo music) {
        if (music != null) {
            try {
                for (int i = 0; i < this.refs.size(); ++i) {
                    if (this.refs.get(i) != null && Objects.equals(this.refs.get(i).getId(), music.getId())) {
                        return i;
                    }
                }
            } catch (ConcurrentModificationException e) {
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * True only when some non-null entry has the same getId() as music; a null or empty list, or
     * null music, gives false.
     */
    public final boolean containsMusic(List<MusicInfo> list, MusicInfo music) {
        if (list != null && list.size() != 0 && music != null) {
            Iterator<MusicInfo> iterator = list.iterator();

            while (iterator.hasNext()) {
                MusicInfo ref = iterator.next();
                if (ref != null && Objects.equals(ref.getId(), music.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Not synchronized itself; addRef and LoopPlayList reach it under the instance lock.
     * deletedRef receives refs moved from their old slots, and insertedRef receives the block that
     * was actually inserted.
     */
    public List<MusicInfo> insertRefs(List<MusicInfo> newRefs, int insertIndex, List<MusicInfo> deletedRef, List<MusicInfo> insertedRef) {
        if (newRefs != null && newRefs.size() != 0) {
            int currentIndex = this.getCurrentIndex();
            MusicInfo currentRef = this.getCurrentRef();
            String currentRefId = "NOT_FOUND";
            if (currentRef != null) {
                currentRefId = currentRef.getId();
            }

            // Keeps the first occurrence of each id in incoming order, and later serves as the set
            // of ids to pull out of refs.
            LinkedHashMap<String, MusicInfo> linkedHashMap = new LinkedHashMap();
            Iterator<MusicInfo> iterator = newRefs.iterator();

            // The body runs once, because every path after the filtering returns.
            while(true) {
                MusicInfo musicInfo;
                while(iterator.hasNext()) {
                    musicInfo = iterator.next();
                    // Null entries and the current track are removed from the caller's newRefs, so
                    // that list must support Iterator.remove(). Duplicates are skipped but stay in
                    // newRefs.
                    if (musicInfo != null && !Objects.equals(musicInfo.getId(), currentRefId)) {
                        String refId = musicInfo.getId();
                        if (!linkedHashMap.containsKey(refId) && !Objects.equals(refId, currentRefId)) {
                            linkedHashMap.put(refId, musicInfo);
                        }
                    } else {
                        iterator.remove();
                    }
                }

                // Nothing is left to insert, for example when only the current track was offered;
                // refs and currentIndex are untouched.
                if (linkedHashMap.size() == 0) {
                    return this.refs;
                }

                int outRemoveIndex = 0;
                int deletedBeforeCurrent = 0;
                int index = 0;
                Iterator<MusicInfo> refIterator = this.refs.iterator();

                // Existing copies are removed first. The loop counts how many sat before the
                // insert point and how many sat before the current ref, so both positions can be
                // re-expressed in the shortened list.
                while(refIterator.hasNext()) {
                    MusicInfo ref = refIterator.next();
                    if (linkedHashMap.containsKey(ref.getId())) {
                        refIterator.remove();
                        if (deletedRef != null) {
                            deletedRef.add(ref);
                        }

                        if (index < insertIndex) {
                            ++outRemoveIndex;
                        }

                        if (index < currentIndex) {
                            ++deletedBeforeCurrent;
                        }
                    }

                    ++index;
                }

                // Example: refs [a,b,c,d,e], current 3 (d), insertIndex 4, new [b,x]. Removing b
                // at 1 gives realInsertIndex 3 and currentIndex 2, still d. The result is
                // [a,c,d,b,x,e] and the current ref is unchanged.
                int realInsertIndex = insertIndex - outRemoveIndex;
                this.currentIndex = currentIndex - deletedBeforeCurrent;
                // Every existing ref was displaced and the insert point is not 0, so nothing is
                // inserted and the empty list is returned. deletedRef is already filled by then.
                if (this.refs.size() == 0 && realInsertIndex != 0) {
                    return this.refs;
                }

                // Out-of-range points become size - 1, so the block goes just before the last
                // remaining ref: with size 4 and point 9, it is inserted at 3.
                if (realInsertIndex < 0 || realInsertIndex > this.refs.size()) {
                    realInsertIndex = this.refs.size() - 1;
                }

                // Inserting at or before the current ref pushes currentIndex right by the inserted
                // count.
                if (this.refs.addAll(realInsertIndex, linkedHashMap.values()) && realInsertIndex <= this.currentIndex) {
                    this.currentIndex += linkedHashMap.size();
                }

                this.musicMap.putAll(linkedHashMap);
                // insertedRef is refreshed only when deletedRef is also supplied, and its previous
                // contents are discarded.
                if (deletedRef != null && insertedRef != null) {
                    insertedRef.clear();
                    insertedRef.addAll(linkedHashMap.values());
                }

                // keep at most 10000 refs, starting from the current one, which becomes index 0
                if (this.refs.size() > 10000) {
                    // With 10005 refs and current 10, only 9995 refs run from the current one to
                    // the end. The else branch takes them and wraps around for indices 0 to 4 to
                    // reach 10000. The first branch keeps a subList view of the old list.
                    if (this.refs.size() - this.currentIndex > 10000) {
                        this.refs = this.refs.subList(this.currentIndex, this.currentIndex + 10000);
                    } else {
                        List<MusicInfo> trimmed = new ArrayList<MusicInfo>();
                        trimmed.addAll(this.refs.subList(this.currentIndex, this.refs.size()));
                        trimmed.addAll(this.refs.subList(0, 10000 - trimmed.size()));
                        this.refs = trimmed;
                    }
                    this.currentIndex = 0;
                }

                return this.refs;
            }
        } else {
            return this.refs;
        }
    }


    /**
     * Inserts right after the current ref, or at the front when currentIndex is Integer.MIN_VALUE;
     * LoopPlayList calls it under the instance lock.
     */
    public List<MusicInfo> insertRefsAfterCurrent(List<MusicInfo> musicListToInsertAfterCurrent, List<MusicInfo> out_removedRef, List<MusicInfo> out_insertedRef) {
        int insertAddIndex = this.currentIndex;
        if (insertAddIndex == Integer.MIN_VALUE) {
            insertAddIndex = 0;
        } else {
            ++insertAddIndex;
        }

        return this.insertRefs(musicListToInsertAfterCurrent, insertAddIndex, out_removedRef, out_insertedRef);
    }


}
