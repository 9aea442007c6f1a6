/*
 * Plays a track list in shuffled order, kept as a growing list of rounds where each round is a
 * shuffle of the refs. The current entry is a (groupIndex, itemIndex) pair, with Integer.MIN_VALUE
 * meaning none, and setPosition updates it and reports the entry to the base class through moveTo.
 * Stepping forward past the end of the last round appends a freshly shuffled round. Stepping back
 * from the very first entry wraps to the last round and sets loopedAround, so the next forward
 * step from the end returns to the start instead of appending. Insertions and removals go through
 * the base class first; removeFromGroups and mergeIntoGroup then mirror them into the rounds and
 * repair the indices.
 */
package com.netease.cloudmusic.miniplayer;

import android.util.Log;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class ShufflePlayerList extends BasePlayList {
    // Successive shuffled rounds of the play list; groupIndex/itemIndex point at the current entry.
    public List<List<MusicInfo>> groups = new ArrayList<>();
    /**
     * Integer.MIN_VALUE here, together with itemIndex, marks that there is no current entry.
     */
    public int groupIndex;
    public int itemIndex;
    /**
     * Set when stepBack wraps from the first entry of the first round to the last round. It is
     * cleared when goNext wraps forward again, and by initWithRefs and clearPlayerList.
     */
    public boolean loopedAround;

    @Override
    public void removeRef(Long id) {
    }

    @Override
    public long goTo(Long id) {
        return 0L;
    }

    @Override
    public int getPlayMode() {
        return 2;
    }

    public ShufflePlayerList(List<MusicInfo> musicList, MusicInfo startMusic) {
        super.setRefs(musicList);
        initWithRefs(musicList, startMusic);
        // The override below only logs the current round and position.
        onPlayerListCleared();
    }

    /**
     * Returns a shuffled copy and leaves musicGroup unchanged; returns null for a null or empty
     * group. When firstMusic is given, it is moved to the front unless the shuffle already put
     * that same object there.
     */
    public List<MusicInfo> shuffleGroup(List<MusicInfo> musicGroup, MusicInfo firstMusic, boolean keepFirst, MusicInfo lastMusic) {
        if (musicGroup == null || musicGroup.isEmpty()) {
            return null;
        }
        boolean hasFixed = firstMusic != null;
        int size = musicGroup.size();
        ArrayList<MusicInfo> shuffledGroup = new ArrayList<>();
        shuffledGroup.addAll(musicGroup);
        Collections.shuffle(shuffledGroup);
        if (hasFixed && shuffledGroup.get(0) != firstMusic) {
            shuffledGroup.remove(firstMusic);
            shuffledGroup.add(0, firstMusic);
        }
        // Avoid starting the new round with the track that ended the previous one
        if (lastMusic != null && size > 1 && shuffledGroup.size() > 1 && shuffledGroup.get(0) == lastMusic) {
            int index = new Random().nextInt(size - 1) + 1;
            MusicInfo start = shuffledGroup.get(index);
            shuffledGroup.remove(0);
            shuffledGroup.add(0, start);
            shuffledGroup.remove(index);
            shuffledGroup.add(index, lastMusic);
        }
        return shuffledGroup;
    }

    @Override
    public void initWithRefs(List<MusicInfo> refs, MusicInfo startRef) {
        this.loopedAround = false;
        if (refs != null && refs.size() > 0) {
            this.groups.clear();
            // The first round starts with startRef when one is given, and position (0,0) makes
            // that entry current.
            this.groups.add(shuffleGroup(refs, startRef, false, null));
            setPosition(0, 0);
        } else {
            // Null or empty refs leave no current entry; rounds already present are not cleared in
            // this branch.
            setPosition(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        putAllMusic(refs);
    }

    public void setPosition(int group, int item) {
        synchronized (this) {
            if (group != Integer.MIN_VALUE && item != Integer.MIN_VALUE) {
                // Both coordinates must be valid indices into groups. Integer.MIN_VALUE in either
                // one clears the entry through moveTo(null), and the indices are stored only after
                // moveTo.
                moveTo(this.groups.get(group).get(item), true);
            } else {
                moveTo(null, true);
            }
            this.groupIndex = group;
            this.itemIndex = item;
        }
    }

    @Override
    public MusicInfo goTo(MusicInfo playingRef) {
        synchronized (this) {
            if (playingRef == null || this.refs.size() == 0) {
                return null;
            }
            String id = playingRef.getId();
            // Returns the current entry when it already has the requested id. Otherwise the
            // requested entry is placed right after the current one unless it is already next, and
            // goNext moves onto it.
            if (getCurrentRef() == null || !Objects.equals(id, getCurrentRef().getId())) {
                MusicInfo next = getNext();
                if (next != null && !Objects.equals(id, next.getId())) {
                    // Move the requested entry right behind the current one, then advance to it
                    int index = indexOfRef(playingRef);
                    // An entry that is not in the current round is left alone, so goNext simply
                    // advances to the usual next entry.
                    if (index != Integer.MIN_VALUE) {
                        MusicInfo current = getCurrentList().remove(index);
                        if (index < this.itemIndex) {
                            this.itemIndex--;
                        }
                        // When the current entry is last in its round, the moved entry is appended
                        // so that it still comes next.
                        if (this.itemIndex + 1 >= getCurrentList().size()) {
                            getCurrentList().add(current);
                        } else {
                            getCurrentList().add(this.itemIndex + 1, current);
                        }
                    }
                }
                return goNext();
            }
            return getCurrentRef();
        }
    }

    @Override
    public void clearPlayerList() {
        super.clearPlayerList();
        // Only the shuffle state is reset here; moveTo is not called.
        this.groupIndex = Integer.MIN_VALUE;
        this.itemIndex = Integer.MIN_VALUE;
        this.loopedAround = false;
        this.groups.clear();
    }

    public boolean isLocked() {
        return false;
    }

    @Override
    public MusicInfo removeRefs(List<MusicInfo> removedRefs) {
        synchronized (this) {
            super.removeRefs(removedRefs);
            if (isLocked()) {
                return getCurrentRef();
            }
            // removeFromGroups returns the entry that is current after the removal, and moveTo
            // reports it to the base class.
            MusicInfo prev = removeFromGroups(removedRefs);
            onRefsRemoved(removedRefs);
            moveTo(prev, true);
            onPlayerListCleared();
            return prev;
        }
    }

    /**
     * Always false here, so stepForward wraps to the start only after a backward wrap has set
     * loopedAround.
     */
    public boolean hasMoreGroups() {
        return false;
    }

    @Override
    public MusicInfo goNext() {
        synchronized (this) {
            return stepForward(true);
        }
    }

    @Override
    public MusicInfo getNext() {
        synchronized (this) {
            return stepForward(false);
        }
    }

    /**
     * With shouldAdvance false this only peeks. Peeking at the end of the last round still appends
     * the new round, so a later goNext moves into that same round and returns the same entry.
     */
    public final MusicInfo stepForward(boolean shouldAdvance) {
        synchronized (this) {
            // Stays 0 in the wrap-around branch, which sends the position to the first round.
            int group = 0;
            if (this.groupIndex != Integer.MIN_VALUE && this.itemIndex != Integer.MIN_VALUE) {
                List<MusicInfo> currentGroup = this.groups.get(this.groupIndex);
                int item = -1;
                if (this.itemIndex == currentGroup.size() - 1) {
                    if (this.groupIndex == this.groups.size() - 1) {
                        if (this.loopedAround || hasMoreGroups()) {
                            // Wrap around to the first entry of the first round
                            if (shouldAdvance) {
                                this.loopedAround = false;
                            }
                            item = 0;
                        } else {
                            // End of the last round: append a freshly shuffled one
                            this.groups.add(shuffleGroup(this.refs, null, false, currentGroup.get(currentGroup.size() - 1)));
                            group = this.groupIndex + 1;
                            item = 0;
                        }
                    } else {
                        group = this.groupIndex + 1;
                        item = 0;
                    }
                } else {
                    group = this.groupIndex;
                    item = this.itemIndex + 1;
                }
                MusicInfo nextRef = null;
                if (this.groups.get(group) != null) {
                    nextRef = this.groups.get(group).get(item);
                }
                if (shouldAdvance) {
                    setPosition(group, item);
                }
                return nextRef;
            }
            return null;
        }
    }

    @Override
    public MusicInfo goPrevious() {
        synchronized (this) {
            return stepBack(true);
        }
    }

    @Override
    public MusicInfo getPrevious() {
        synchronized (this) {
            return stepBack(false);
        }
    }

    /**
     * Trace with three rounds at (0,0): group becomes 2, item becomes that round's size (say 5),
     * and previousItem 4 selects its last entry. At (1,0) the result is instead the last entry of
     * round 0.
     */
    public final MusicInfo stepBack(boolean shouldStep) {
        synchronized (this) {
            if (this.groupIndex != Integer.MIN_VALUE && this.currentIndex != Integer.MIN_VALUE) {
                int group = this.groupIndex;
                int item = this.itemIndex;
                if (this.itemIndex == 0) {
                    if (this.groupIndex == 0) {
                        group = this.groups.size() - 1;
                        if (shouldStep) {
                            this.loopedAround = true;
                        }
                    } else {
                        group--;
                    }
                    // Setting item to the round's size makes previousItem its last index.
                    item = this.groups.get(group).size();
                }
                int previousItem = item - 1;
                MusicInfo ref = this.groups.get(group).get(previousItem);
                if (shouldStep) {
                    setPosition(group, previousItem);
                }
                return ref;
            }
            return null;
        }
    }

    public void onRefsAdded(List<MusicInfo> addedRefs) {
    }

    public void onRefsRemoved(List<MusicInfo> removedRefs) {
    }

    /**
     * Removes every entry whose id matches a removed ref from all rounds, drops rounds left empty,
     * and keeps the position on a surviving entry. It returns the entry that is current
     * afterwards, or null when none remains.
     */
    public MusicInfo removeFromGroups(List<MusicInfo> removedRefs) {
        if (removedRefs == null || removedRefs.size() == 0) {
            return getCurrentRef();
        }
        // Trace with round [A,B,C,D], current C (index 2), removing A and C: A at j 0 lowers
        // itemIndex to 1, and C at j 2 does not. The result is [B,D] with itemIndex 1, so D, the
        // entry after the removed current one, becomes current.
        int currentItem = this.itemIndex;
        for (int i = 0; i < this.groups.size(); i++) {
            Iterator<MusicInfo> iterator = this.groups.get(i).iterator();
            int j = 0;
            while (iterator.hasNext()) {
                MusicInfo ref = iterator.next();
                for (MusicInfo removedRef : removedRefs) {
                    if (!Objects.equals(removedRef.getId(), ref.getId())) {
                        continue;
                    }
                    iterator.remove();
                    // Only removals before the current entry in the current round shift it; j counts
                    // positions before any removal, so it is compared with the entry's old place.
                    if (i == this.groupIndex && j < currentItem) {
                        this.itemIndex--;
                    }
                    break;
                }
                j++;
            }
        }
        // Walk the rounds from last to first, dropping empty ones and duplicated round boundaries
        MusicInfo previousRef = null;
        // The rounds are walked from last to first so that each round can be compared with the
        // round after it. groupOriginalIndex follows each round's index from before any round is
        // dropped.
        Collections.reverse(this.groups);
        int groupOriginalIndex = this.groups.size() - 1;
        Iterator<List<MusicInfo>> groupIterator = this.groups.iterator();
        while (groupIterator.hasNext()) {
            List<MusicInfo> group = groupIterator.next();
            // When a round ends with the entry that starts the next round, that last entry is
            // dropped so the same track never plays twice across the boundary.
            if (previousRef != null && group.size() > 0 && Objects.equals(group.get(group.size() - 1).getId(), previousRef.getId())) {
                group.remove(group.size() - 1);
            }
            if (group.size() == 0) {
                // Dropping an empty round that came before the current one shifts groupIndex down.
                // If the current round itself is dropped, groupIndex is unchanged and now points
                // at the following round, from its first entry.
                if (this.groupIndex > groupOriginalIndex) {
                    this.groupIndex--;
                } else if (this.groupIndex == groupOriginalIndex) {
                    this.itemIndex = 0;
                }
                groupIterator.remove();
            } else {
                previousRef = group.get(0);
            }
            groupOriginalIndex--;
        }
        Collections.reverse(this.groups);
        // The current round was the last one and has been dropped, so no position remains.
        if (this.groupIndex == this.groups.size()) {
            this.groupIndex = Integer.MIN_VALUE;
            this.itemIndex = Integer.MIN_VALUE;
        } else {
            if (this.groupIndex == Integer.MIN_VALUE) {
                return getCurrentRef();
            }
            // The current entry was the last one in its round and has been removed, so the
            // position is clamped to the round's end and goNext moves on to the entry that
            // follows.
            if (this.itemIndex > this.groups.get(this.groupIndex).size() - 1) {
                this.itemIndex = this.groups.get(this.groupIndex).size() - 1;
                return goNext();
            }
        }
        return getCurrentRef();
    }

    /**
     * Adds newRefs to the base list at index. Entries the base class puts in withoutList are first
     * taken out of the rounds, and those it puts in withList are merged into the last round.
     * Returns the base list.
     */
    public List<MusicInfo> insertRefsAt(List<MusicInfo> newRefs, int index) {
        synchronized (this) {
            if (newRefs == null || newRefs.isEmpty()) {
                return this.refs;
            }
            List<MusicInfo> withoutList = new ArrayList<>();
            List<MusicInfo> withList = new ArrayList<>();
            super.insertRefs(newRefs, index, withoutList, withList);
            removeFromGroups(withoutList);
            int currentGroupIndex = Integer.MIN_VALUE;
            // currentGroupIndex holds the item index only when the current round is the last one.
            // This keeps that round's order up to the current entry; otherwise Integer.MIN_VALUE
            // makes mergeIntoGroup reshuffle the whole last round.
            if (this.groups.size() - 1 == this.groupIndex) {
                currentGroupIndex = this.itemIndex;
            }
            // A list created empty has no round yet: the new entries make the first one.
            if (this.groups.isEmpty()) {
                initWithRefs(withList, null);
                return this.refs;
            }
            // New entries join only the last round. itemIndex is searched again only when that
            // round is the current one.
            List<MusicInfo> mergedGroup = mergeIntoGroup(withList, this.groups.get(this.groups.size() - 1), currentGroupIndex, this.groups.size() - 1 == this.groupIndex, false);
            if (mergedGroup.size() > 0) {
                this.groups.remove(this.groups.size() - 1);
                this.groups.add(mergedGroup);
                // When there was no position before, the first entry of the first round becomes
                // current.
                if (this.groupIndex == Integer.MIN_VALUE || this.itemIndex == Integer.MIN_VALUE) {
                    setPosition(0, 0);
                }
            }
            return this.refs;
        }
    }

    @Override
    public List<MusicInfo> addRefAfterCurrentIndex(List<MusicInfo> newRefs) {
        synchronized (this) {
            if (newRefs == null || newRefs.size() == 0) {
                return this.refs;
            }
            List<MusicInfo> withoutList = new ArrayList<>();
            List<MusicInfo> withList = new ArrayList<>();
            super.insertRefsAfterCurrent(newRefs, withoutList, withList);
            removeFromGroups(withoutList);
            if (withList.size() == 0) {
                return this.refs;
            }
            // New entries join the current round and every later one. Only the current round uses
            // replace, so the first new entry plays next; later rounds keep their first entry and
            // reshuffle the rest.
            int group = this.groupIndex;
            // With no position, merging starts at round 0 with itemPos 0, and neither updateItem
            // nor replace applies.
            if (group == Integer.MIN_VALUE) {
                group = 0;
            }
            // Merge the new entries into the current round and every later one
            for (; group < this.groups.size(); group++) {
                int itemPos = group == this.groupIndex ? this.itemIndex : 0;
                List<MusicInfo> mergedGroup = mergeIntoGroup(withList, this.groups.get(group), itemPos, group == this.groupIndex, group == this.groupIndex);
                if (mergedGroup.size() > 0) {
                    // mergedList is a separate list, so the round can be cleared and refilled from
                    // it in place.
                    this.groups.get(group).clear();
                    this.groups.get(group).addAll(mergedGroup);
                    if (this.groupIndex == Integer.MIN_VALUE || this.itemIndex == Integer.MIN_VALUE) {
                        setPosition(0, 0);
                    }
                }
            }
            // A list created empty has no round to merge into: the new entries make the first one.
            if (this.groups.isEmpty()) {
                initWithRefs(withList, null);
            }
            onRefsAdded(withList);
            onPlayerListCleared();
            return this.refs;
        }
    }

    @Override
    public MusicInfo getCurrentRef() {
        synchronized (this) {
            if (this.groupIndex != Integer.MIN_VALUE && this.itemIndex != Integer.MIN_VALUE) {
                // Returns null instead of throwing when a stored index no longer fits the rounds.
                if (this.groupIndex < this.groups.size() && this.itemIndex < this.groups.get(this.groupIndex).size()) {
                    return this.groups.get(this.groupIndex).get(this.itemIndex);
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Returns oldList with newList shuffled in. With a valid itemPos, entries up
     * to itemPos keep their order and only the rest is reshuffled; otherwise the whole list is.
     * oldList is changed in place too, through the sublist view or directly, and callers replace
     * its content with the returned list. Returns this.refs when either list is null.
     */
    public List<MusicInfo> mergeIntoGroup(List<MusicInfo> newList, List<MusicInfo> oldList, int itemPos, boolean updateItem, boolean replace) {
        synchronized (this) {
            if (newList != null) {
                if (oldList != null) {
                    // Captured before the merge so that updateItem can find the current entry
                    // again by id.
                    MusicInfo currentRef = getCurrentRef();
                    List<MusicInfo> mergedList = new ArrayList<>();
                    if (itemPos != Integer.MIN_VALUE) {
                        // Only the part after the current entry is reshuffled
                        List<MusicInfo> shuffledPart = oldList.subList(itemPos + 1, oldList.size());
                        shuffledPart.addAll(newList);
                        Collections.shuffle(shuffledPart);
                        mergedList.addAll(oldList.subList(0, itemPos + 1));
                        mergedList.addAll(shuffledPart);
                    } else {
                        oldList.addAll(newList);
                        Collections.shuffle(oldList);
                        mergedList.addAll(oldList);
                    }
                    if (replace) {
                        // Put the first new entry right after the current position
                        int index = 0;
                        for (int i = 0; i < mergedList.size(); i++) {
                            MusicInfo musicInfo = mergedList.get(i);
                            if (musicInfo != null && Objects.equals(musicInfo.getId(), newList.get(0).getId())) {
                                index = i;
                                break;
                            }
                        }
                        // The first new entry, found by id, is swapped into the slot after
                        // itemPos, or into slot 0 when there is no itemPos. Trace: [A,B,D,X,C]
                        // with itemPos 1 swaps index 3 and index 2, giving [A,B,X,D,C]; if no
                        // entry matches, index 0 is swapped instead.
                        Collections.swap(mergedList, index, itemPos == Integer.MIN_VALUE ? 0 : itemPos + 1);
                    }
                    if (updateItem) {
                        // itemIndex is set to the current entry's new place; if that entry is not
                        // found, itemIndex is left unchanged.
                        for (int i = 0; i < mergedList.size(); i++) {
                            MusicInfo musicInfo = mergedList.get(i);
                            if (musicInfo != null && Objects.equals(musicInfo.getId(), currentRef.getId())) {
                                this.itemIndex = i;
                                return mergedList;
                            }
                        }
                        return mergedList;
                    }
                    return mergedList;
                }
            }
            return this.refs;
        }
    }

    // Drops every round but the last one; the current entry is found again in it.
    public final List<MusicInfo> keepLastGroup() {
        if (this.groups.size() > 1) {
            MusicInfo currentRef = getCurrentRef();
            List<MusicInfo> lastGroup = this.groups.remove(this.groups.size() - 1);
            this.groups.clear();
            this.groups.add(lastGroup);
            this.groupIndex = this.groups.size() - 1;
            // The current entry is searched by id in the kept round; if it is not there, itemIndex
            // becomes Integer.MIN_VALUE.
            this.itemIndex = indexOfRef(currentRef);
        }
        return this.groups.get(this.groupIndex);
    }

    /**
     * Matches by id within the current round only, and returns Integer.MIN_VALUE for a null ref or
     * when nothing matches.
     */
    public int indexOfRef(MusicInfo ref) {
        if (ref != null) {
            int i = 0;
            while (i < getCurrentList().size()) {
                if (getCurrentList().get(i) == null || !Objects.equals(getCurrentList().get(i).getId(), ref.getId())) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    public List<MusicInfo> getCurrentList() {
        List<MusicInfo> list;
        // A negative groupIndex, including Integer.MIN_VALUE, or one greater than the number of
        // rounds gives a new empty list, so edits made through it change no round.
        if (this.groupIndex <= this.groups.size() && this.groupIndex >= 0) {
            list = this.groups.get(this.groupIndex);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public synchronized int getCurrentIndex() {
        // The index is the current entry's place in the base list, not its place in the shuffled
        // round.
        return super.indexOf(getCurrentRef());
    }

    @Override
    public synchronized String getCurrentRefId() {
        MusicInfo ref = getCurrentRef();
        // "NOT_FOUND" stands in for the id when there is no current entry.
        return ref == null ? "NOT_FOUND" : ref.getId();
    }

    @Override
    public void onPlayerListCleared() {
        // Only logs each entry of the current round and the position; the list itself is not
        // changed.
        Iterator<MusicInfo> it = getCurrentList().iterator();
        while (it.hasNext()) {
            Log.e("IPlayerList", ">>>>>>integer:" + it.next().getMusicName());
        }
        Log.e("IPlayerList", ">>>>>> curIndex:" + this.currentIndex + " curMusic:" + (getCurrentRef() == null ? "null" : getCurrentRef().getMusicName()) + "cuX:" + this.groupIndex + "cuY:" + this.itemIndex);
    }
}
