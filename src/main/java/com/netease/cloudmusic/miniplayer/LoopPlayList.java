/*
 * Walks the BasePlayList queue cyclically: stepping forward from the last ref returns to the
 * first, and stepping back from the first goes to the last while canWrapAround is true. nextRef
 * and previousRef compute the neighbour of currentIndex and move there only when autoMove is set,
 * so the get methods peek and the go methods advance. Each accessor takes the instance lock, the
 * same monitor BasePlayList mutators use, so a read sees list and index together.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

public class LoopPlayList extends BasePlayList {

    /**
     * setRefs must come first because goTo looks initMusic up in refs. A track that is not found
     * leaves currentIndex unchanged.
     */
    public LoopPlayList(List<MusicInfo> refs, MusicInfo initMusic) {
        super.setRefs(refs);
        this.initWithRefs(refs, initMusic);
        this.onPlayerListCleared();
    }

    public final MusicInfo nextRef(boolean autoMove) {
        synchronized (this) {
            if (this.refs.size() == 0) {
                return null;
            } else {
                // An invalid index, including the Integer.MIN_VALUE sentinel, is reset to 0 even
                // when autoMove is false, so a peek can change the position.
                if (this.currentIndex < 0 || this.currentIndex > this.refs.size() - 1) {
                    this.currentIndex = 0;
                }

                // With 4 refs and current 3, (3 + 1) % 4 gives 0, wrapping to the first ref.
                int nextIndex = (this.currentIndex + 1) % this.refs.size();
                if (autoMove) {
                    this.currentIndex = nextIndex;
                }

                return this.refs.get(nextIndex);
            }
        }
    }

    @Override
    public List<MusicInfo> addRefAfterCurrentIndex(List<MusicInfo> addRefs) {
        synchronized (this) {
            // No out-lists are passed, so nothing is reported back. The incoming list is still
            // filtered in place, and the value returned is the whole refs list.
            List<MusicInfo> insertedRefs = super.insertRefsAfterCurrent(addRefs, null, null);
            this.onPlayerListCleared();
            return insertedRefs;
        }
    }

    @Override
    public void initWithRefs(List<MusicInfo> refs, MusicInfo current) {
        this.goTo(current);
        this.putAllMusic(refs);
    }

    /**
     * Id-based goTo does nothing and returns 0; removeRef(Long) below also does nothing.
     */
    @Override
    public long goTo(Long refId) {
        return 0L;
    }

    @Override
    public void removeRef(Long refId) {
    }

    @Override
    public MusicInfo goTo(MusicInfo current) {
        synchronized (this) {
            return this.moveTo(current, false);
        }
    }

    public int getNextIndex() {
        synchronized (this) {
            // Returns Integer.MIN_VALUE for an empty list. No current ref counts as index 0, as in
            // nextRef.
            if (refs.size() == 0) {
                return Integer.MIN_VALUE;
            }
            // With 5 refs, current 4 gives 0, and no current ref gives 1.
            return (Math.max(this.getCurrentIndex(), 0) + 1) % this.refs.size();
        }
    }

    @Override
    public MusicInfo getPrevious() {
        synchronized (this) {
            return this.previousRef(false);
        }
    }

    @Override
    public MusicInfo goNext() {
        synchronized (this) {
            return this.nextRef(true);
        }
    }

    @Override
    public MusicInfo goPrevious() {
        synchronized (this) {
            return this.previousRef(true);
        }
    }

    @Override
    public int getCurrentIndex() {
        synchronized (this) {
            return this.currentIndex;
        }
    }

    @Override
    public String getCurrentRefId() {
        synchronized (this) {
            MusicInfo ref = this.getCurrentRef();
            // Returns the literal "NOT" when no ref is current.
            return ref == null ? "NOT" : ref.getId();
        }
    }

    @Override
    public MusicInfo getCurrentRef() {
        synchronized (this) {
            if (this.currentIndex == Integer.MIN_VALUE) {
                return null;
            } else {
                // Any index outside 0..size-1 yields null instead of throwing.
                return this.currentIndex >= 0 && this.currentIndex <= this.refs.size() - 1 ? this.refs.get(this.currentIndex) : null;
            }
        }
    }

    @Override
    public MusicInfo getNext() {
        synchronized (this) {
            return this.nextRef(false);
        }
    }

    public final MusicInfo previousRef(boolean autoMove) {
        synchronized (this) {
            if (this.refs.size() == 0) {
                return null;
            } else {
                int prevIndex;
                if (this.currentIndex < 0 || this.currentIndex > this.refs.size() - 1) {
                    this.currentIndex = 0;
                }

                // With wrapping allowed, stepping back from index 0 of 4 refs gives 3. Otherwise
                // -1 means there is no previous ref, and null is returned without moving.
                if (this.currentIndex == 0 && !this.canWrapAround()) {
                    prevIndex = -1;
                } else if (this.currentIndex == 0) {
                    prevIndex = this.refs.size() - 1;
                } else {
                    prevIndex = this.currentIndex - 1;
                }

                if (prevIndex == -1) {
                    return null;
                } else {
                    if (autoMove) {
                        this.currentIndex = prevIndex;
                    }

                    return this.refs.get(prevIndex);
                }
            }
        }
    }

    /**
     * Always true here, so previousRef wraps at the first ref; an override returning false stops
     * backward steps there.
     */
    public boolean canWrapAround() {
        return true;
    }

    @Override
    public int getPlayMode() {
        return 1;
    }
}
