/*
 * Drives playback of a list of MusicInfo songs for the play service by keeping an IPlayerList in
 * mPlayerList and sending most navigation (next, previous, current, jump, remove) straight to it.
 * initPlayerList builds the first list from the params content; messages from the service can
 * queue songs after the current one, rebuild the list for a new play mode, or set a song's liked
 * flag. goNextDataSource walks forward until a source is playable, using loopTimes as a retry
 * budget that onPrepared resets. logMusicStart and logMusicEnd build small maps (file status,
 * played time, end type, mode) for PlayAnalyseHelper.
 */
package com.netease.cloudmusic.mini.player.playermanager;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.BasePlayerListPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.base.BasePlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.playlist.IPlayerList;
import com.netease.cloudmusic.mini.player.service.PlayService;
import com.netease.cloudmusic.miniplayer.AbstractPlayerList;
import com.netease.cloudmusic.miniplayer.ShufflePlayerList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MusicPlayerManager extends BasePlayerListPlayerManager<MusicInfo> {
	private static final String TAG = "MusicPlayerManager";
	/**
	 * Counts goNextDataSource calls since the last onPrepared, so skipping can stop after one pass
	 * over the list.
	 */
	private int loopTimes = 0;
	/**
	 * Taken from params at construction and again in updatePlayerManager, then passed to
	 * createPlayer by initPlayerList.
	 */
	private boolean mFromPlayAll;

	public MusicPlayerManager(PlayerListManagerParamsBundle params) {
		super(params);
		mFromPlayAll = params.isFromPlayAll();
	}

	@Override
	public int getPlayType() {
		return 2;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {

	}

	@Override
	public void handleMessage(Message msg) {
		// The base class handles the message first; the cases below only add handling for this
		// manager.
		super.handleMessage(msg);
		Intent bundle = null;

		if (msg.obj instanceof Intent) {
			bundle = (Intent) msg.obj;
		}
		switch (msg.what) {
			// Queues the songs in msg.obj after the current one without switching playback.
			case 270:
				addNextToPlayRefs(msg.obj);
				break;
			case 9:
				// The requested play mode arrives in arg1.
				int newplayMode = msg.arg1;
				int oldPlayMode = mService.getPlayMode();
				Log.d(TAG, "setPlayResource1: \n playType: " + getPlayType() + "\n newplayMode: " + newplayMode + "\n oldplayType: " + oldPlayMode + "," + ((getRefs() != null) ? getRefs().size() : 0));

				// Rebuild the play list when the mode changes or a shuffle list must be reshuffled
				if (mService.switchPlayModeWithCurPlayType(newplayMode, getPlayType())
						|| (newplayMode == 2 && mPlayerList instanceof ShufflePlayerList)) {
					final IPlayerList<MusicInfo> preList = mPlayerList;
					// The new list is built from the current refs and current ref, and msg.obj is
					// passed through to createPlayer.
					mPlayerList = AbstractPlayerList.createPlayer(mService, getRefs(), newplayMode, getCurrentRef(), false, true, null, msg.obj,true);
					// Carries the old list's position over so playback stays on the same song;
					// with no previous list it starts at 0.
					mPlayerList.setCurrentIndex((preList != null) ? preList.getCurrentIndex() : 0, true);
					if (preList != null) {
						// The old list is told about its replacement only after the new list has
						// its index.
						preList.onDestory(mPlayerList);
					}
				}
				// The cover is re-sent only when entering or leaving mode 2 ("random" in
				// mapModeToString): 1 to 2 sends it, 1 to 3 does not.
				if (oldPlayMode != newplayMode
						&& (oldPlayMode == 2
						|| newplayMode == 2)) {
					sendCoverToClient();
				}
				break;
			case 168:
				// obj must be an Intent with "music_id" and "music_liked"; liked defaults to
				// false, and only the first song with a matching id is updated.
				Intent intent = (Intent) msg.obj;
				String id = intent.getStringExtra("music_id");
				boolean like = intent.getBooleanExtra("music_liked", false);
				for (MusicInfo music : mPlayerList.getRefs()) {
					if (Objects.equals(music.getId(), id)) {
						music.setLiked(like);
						break;
					}
				}
				break;

		}

	}

	@Override
	public IPlayerList initPlayerList(PlayerListManagerParamsBundle params, MusicEndConfig config) {
		IPlayerList<MusicInfo> playerList = null;
		ArrayList tempList = new ArrayList<>();
		ArrayList<Long> list = new ArrayList<>();
		Serializable content = params.getContent();
		PlayExtraInfo extraInfo = params.getCurrentPlayExtraInfo();
		if (content instanceof List) {
			try {
				for (MusicInfo musicInfo : (List<MusicInfo>) content) {
					tempList.add(musicInfo);
					list.add(musicInfo.getFilterMusicId());
				}
			} catch (ClassCastException e) {
				// An element that is not a MusicInfo makes the loop's cast fail, and this is
				// rethrown as the same "content error" exception.
				e.printStackTrace();
				throw new RuntimeException("content error:" + content);
			}

		} else if (content instanceof MusicInfo) {
			MusicInfo musicInfo = (MusicInfo) content;
			tempList.add(musicInfo);
			list.add(musicInfo.getFilterMusicId());
		} else {
			throw new RuntimeException("content error:" + content);
		}
		int position = params.getPosition();
		int playMode = params.getPlayMode();
		boolean hasShuffleResource = params.isFromNewPlaySource();

		MusicInfo first = null;
		if (tempList.isEmpty()) {
			// With no songs, first stays null and createPlayer is still called.
			PlayerLog.logStage(TAG, "initPlayerList_empty_musics");
		} else {
			// An out-of-range position picks the first song: position 5 in a 3-song list gives
			// index 0. setCurrentIndex below still receives the raw position.
			first = (MusicInfo) tempList.get(position < tempList.size() && position >= 0 ? position : 0);
		}
		playerList = AbstractPlayerList.createPlayer(mService, tempList, playMode, first,
				mFromPlayAll,
				hasShuffleResource,
				extraInfo,
				null
				,true);
		playerList.setCurrentIndex(position, false);

		return playerList;
	}

	@Override
	public MusicInfo goNextMusic() {
		return mPlayerList.goNext();
	}

	@Override
	public MusicInfo goPriviousMusic() {
		return mPlayerList.goPrevious();
	}

	@Override
	public String prepareFilePathFromDownloadMap(MusicInfo musicInfo, int format) {
		return null;
	}

	@Override
	public MusicInfo getCurrentMusic() {
		return mPlayerList.getCurrentRef();
	}

	@Override
	public MusicInfo getNextMusic() {
		return mPlayerList.getNext();
	}

	@Override
	public MusicInfo getPrevMusic() {
		return mPlayerList.getPrevious();
	}

	@Override
	public boolean canSwitchByUser() {
		return true;
	}

	@Override
	public void addToPlayRefs(Object object) {
		// If the first song differs from the current one, or nothing is current, the current song
		// ends as completed, the songs are inserted after it, and playback advances to the first
		// inserted song. If it is already current, the songs are inserted only when there are more
		// of them. gotoPlay runs in every non-empty case.
		ArrayList<MusicInfo> musics = convertToRefList(object);
		if (musics == null || musics.size() == 0) {
			return;
		}
		MusicInfo newCurrent = musics.get(0);
		MusicInfo current = getCurrentRef();
		if (current == null || !newCurrent.getId().equals(current.getId()))  {
			onMusicEnd(true, -1, null);
			mPlayerList.addRefAfterCurrentIndex(musics);
			goNextMusic();
		} else {
			if (musics.size() > 1) {
				mPlayerList.addRefAfterCurrentIndex(musics);
			}
		}
		gotoPlay();
	}

	public void addNextToPlayRefs(Object object) {
		// Unlike addToPlayRefs, this never ends or changes the current song. The client gets
		// message 270 with the current index only when the first song is not already current; the
		// cover is sent in both cases.
		ArrayList<MusicInfo> musics = convertToRefList(object);
		if (musics == null || musics.size() == 0) {
			return;
		}
		MusicInfo newCurrent = musics.get(0);
		MusicInfo current = getCurrentMusic();


		if (current != null && Objects.equals(newCurrent.getId(), current.getId())) {
			if (musics.size() > 0) {
				mPlayerList.addRefAfterCurrentIndex(musics);
			}
		} else {
			mPlayerList.addRefAfterCurrentIndex(musics);
			if (musics != null && musics.size() > 0) {
				PlayerLog.logStage(TAG, "addNextToPlayRefs after add", PlayerLog.keyVals("currentIndex", getCurrentIndex(), "musicName", musics.get(0).getMusicName(), "songSize", mPlayerList.getRefs().size()));
			}
			sendMessageToClient(270, 0, getCurrentIndex(), null);
		}
		mService.sendCoverToClient();
	}

	@Override
	public void goToPlayRef(MusicInfo musicInfo, int playType, MusicEndConfig musicEndConfig) {
		// The current song is ended before the jump so its end log is still written for it.
		onMusicEnd(true, -1, musicEndConfig);
		mPlayerList.goTo(musicInfo);
		gotoPlay();
	}

	public ArrayList<MusicInfo> convertToRefList(Object object) {
		return super.convertToRefList(MusicInfo.class, object);
	}

	@Override
	public MusicInfo getCurrentRef() {
		return mPlayerList.getCurrentRef();
	}

	@Override
	public MusicInfo getNextRef() {
		return mPlayerList.getNext();
	}

	@Override
	public MusicInfo getPrevRef() {
		return mPlayerList.getPrevious();
	}

	public MusicInfo removeRef(MusicInfo ref) {
		return mPlayerList.removeRef(ref);
	}

	public MusicInfo goToRef(MusicInfo ref) {
		return mPlayerList.goTo(ref);
	}

	public MusicInfo goNextRef() {
		return mPlayerList.goNext();
	}

	public MusicInfo goPrevRef() {
		return mPlayerList.goPrevious();
	}

	@Override
	public List<MusicInfo> getMusics() {
		return mPlayerList.getRefs();
	}

	@Override
	public void onPrepared() {
		loopTimes = 0;
	}

	@Override
	public IDataSource getDataSource() {
		return super.getDataSource();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig config) {
		mFromPlayAll = params.isFromPlayAll();
		// The shared static sUpdatePlayResourceTime is set to Long.MAX_VALUE before the base class
		// applies the update; onSwitchPlayerManager does the same.
		BasePlayerListPlayerManager.sUpdatePlayResourceTime = Long.MAX_VALUE;
		return super.updatePlayerManager(params, config);
	}

	@Override
	public void onSwitchPlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig config) {
		BasePlayerListPlayerManager.sUpdatePlayResourceTime = Long.MAX_VALUE;
		super.onSwitchPlayerManager(params, config);
	}

	@Override
	public IDataSource goNextDataSource(boolean isCompletePlay, MusicEndConfig musicEndConfig) {
		// Stop once every song in the list has been tried without one becoming playable
		if (loopTimes >= mPlayerList.getRefs().size()) {
			loopTimes = 0;
			return null;
		} else {
			loopTimes++;
		}
		onMusicEnd(isCompletePlay, -1, musicEndConfig);
		// PRESENT is chosen only for a play that did not complete while in one-loop mode; every
		// other case moves to NEXT. The second argument is 1 for a completed play and 0 otherwise.
		BasePlayerManager.PrepareType prepareType = isCompletePlay || !mService.isPlayModeOneLoop() ? BasePlayerManager.PrepareType.NEXT : BasePlayerManager.PrepareType.PRESENT;
		return preparePlayableDataSource(prepareType, isCompletePlay ? 1 : 0);
	}

	@Override
	public boolean checkIfStopWhenPlayComplete() {
		return super.checkIfStopWhenPlayComplete();
	}

	@Override
	public int getPlayMode() {
		// Before a list exists, the mode comes from the base class.
		if (mPlayerList != null) {
			return mPlayerList.getPlayMode();
		}
		return super.getPlayMode();
	}

	@Override
	public void logMusicStart() {
		// At start nothing has played yet, so file is fixed at 1, time at 0.0 and end is empty.
		HashMap<String, Object> map = new HashMap();
		map.put("file", 1);
		map.put("time", 0.0);
		map.put("end", "");
		map.put("mode", mapModeToString(getPlayMode()));
		PlayAnalyseHelper.INSTANCE.startPlay(getCurrentMusic(), map);
	}

	@Override
	public void logMusicEnd(Boolean isComplete, int error, MusicEndConfig config) {
		HashMap<String, Object> map = genEndLog(isComplete, error);
		PlayAnalyseHelper.INSTANCE.play(getCurrentMusic(), map);
	}

	private HashMap<String, Object> genEndLog(Boolean isComplete, int error) {
		HashMap<String, Object> map = new HashMap<>();
		MusicInfo musicInfo = getCurrentMusic();
		// With no current song the map is returned empty, so no fields are logged.
		if (musicInfo == null) {
			return map;
		}
		map.put("file", getFileStatus());
		map.put("time", PlayService.getPlayedTimeWithSpeed(musicInfo.getRealMusicId()));
		map.put("end", getEndType(isComplete, error));
		map.put("mode", mapModeToString(getPlayMode()));
		return map;
	}

	public static String getEndType(Boolean isComplete, int error) {
		// Checks run in order: any error other than -1 gives "exception", a null isComplete gives
		// "interrupt", true gives "ui" and false gives "playend". For example, (true, 5) gives
		// "exception".
		if (error != -1) {
			return "exception";
		}
		if (isComplete == null) {
			return "interrupt";
		}
		return isComplete ? "ui" : "playend";
	}

	private String mapModeToString(int playMode) {
		// Only 2 and 3 have their own labels; every other mode is logged as "circulation".
		switch (playMode) {
			case 2:
				return "random";
			case 3:
				return "single";
			default:
				return "circulation";
		}
	}

	private int getFileStatus() {
		IDataSource dataSource = mService.getPlayBackDataSource();
		// With no playback data source the file counts as online; otherwise HTTP sources count as
		// online and all other types as cache.
		if (dataSource == null) {
			return MusicInfo.FILESTATUS_ONLINE;
		}

		return dataSource.getDataSourceType()
				== IDataSource.DataSourceType.HTTP ? MusicInfo.FILESTATUS_ONLINE : MusicInfo.FILESTATUS_CACHE;
	}

	public void performChangePlayMode(int oldMode, int newPlayMode) {
		Log.i("devuser", "performChangePlayMode: " + oldMode + "," + newPlayMode);

		// Rebuilds the list the same way as message 9, but passes null instead of a message object
		// and does not send the cover.
		final IPlayerList<MusicInfo> preList = mPlayerList;
		mPlayerList = AbstractPlayerList.createPlayer(mService, getRefs(), newPlayMode, getCurrentRef(), false, true, null,
				null, true);
		mPlayerList.setCurrentIndex((preList != null) ? preList.getCurrentIndex() : 0, true);
		if (preList != null) {
			preList.onDestory(mPlayerList);
		}
	}

	public void sendCoverToClient() {
		mService.sendCoverToClient();
	}
}
