/*
 * Collects shared string keys and numeric codes for audio settings: preference and switch keys,
 * quality level names, intent and broadcast names, player command codes, bitrates and digest
 * values. Nested classes and interfaces only group related names. Nothing here holds state or runs
 * logic, so changing a string value changes the key that other code reads or writes.
 */
package com.netease.cloudmusic.mini.player.utils;

public class AudioConst {
    public static final String OPEN_PLAYER_LOUDNESS = "open_player_loudness";
    /**
     * Each threshold sits 1000 below a whole million (999000 is 1,000,000 minus 1000), except
     * THRESHOLD_4099000, which is 1000 below 4,100,000.
     */
    public static final int THRESHOLD_999000 = 999000;
    public static final int THRESHOLD_1999000 = 1999000;
    public static final int THRESHOLD_2999000 = 2999000;
    public static final int THRESHOLD_3999000 = 3999000;
    public static final int THRESHOLD_4099000 = 4099000;
    public static final int THRESHOLD_4999000 = 4999000;
    public static final String DEVICE_TYPE = "device";
    public static final String CLOUDMUSIC_TAG = "cloudmusic";
    /**
     * Marked deprecated; MUSIC_VOLUME_BALANCE_SWITCH and PROGRAM_VOLUME_BALANCE_SWITCH below are
     * different strings, so values kept under these older keys are not reached through them.
     */
    @Deprecated
    public static final String OPEN_MUSIC_VOICE_BALANCE = "open_music_voice_balance2";
    @Deprecated
    public static final String OPEN_DJ_VOICE_BALANCE = "open_dj_voice_balance2";
    public static final String MUSIC_VOLUME_BALANCE_SWITCH = "music_volume_balance_switch_230626";
    public static final String OPEN_MUSIC_VOICE_BALANCE_MAX_VOLUME = "open_music_voice_balance_max_volume";
    public static final String PROGRAM_VOLUME_BALANCE_SWITCH = "program_volume_balance_switch_230626";
    public static final String VOICE_BALANCE_CONFIG = "voice_balance_config_230626";

    public static final String SPATIAL_TYPE = "spatial";

    /**
     * String form of zero, kept apart from the int ZERO_VALUE further down.
     */
    public static final String ZERO_STRING = "0";

    public static final String SMART_AE_TYPE = "smartae";
    public static final String SMART_AE_MD5_KEY = "KEY_SMART_AE_MD5";
    public static final String EMPTY_VALUE_A = "";
    public static final String PREINSTALL_SOURCE = "preinstall";

    public static final class UnShowHiresKeys {
        public static final String AUDIO_QUALITY_UNSHOW_HIRES = "audio_quality_un_show_hires";
        public static final String DOWNLOAD_QUALITY_UNSHOW_HIRES = "download_quality_un_show_hires";
    }

    /**
     * Quality names are plain string values, so comparisons against them need equals; EXHIGH_ALT
     * holds the same text as EXHIGH, so the two match interchangeably.
     */
    public static final class QualityLevels {
        public static final String STANDARD = "standard";   //标准音质
        public static final String JYEFFECT = "jyeffect";
        public static final String EXHIGH = "exhigh";       //极高音质
        public static final String EXHIGH_ALT = "exhigh";
        public static final String LOSSLESS = "lossless";   //无损音质
        public static final String HIRES = "hires";         //Hires音质
        public static final String JYMASTER = "jymaster";
        public static final String SKY = "sky";
        public static final String DOLBY = "dolby";
        public static final String AUTO = "auto";           //自动
        public static final String HIGHER = "higher";       //较高音质
        public static final String AAC_64 = "64aac";
    }

    /**
     * AUDIO_EFFECT_PREF has the same text as AudioEffectNameKeys.AUDIO_EFFECT_KEY, so both name
     * one entry wherever they are used as keys.
     */
    public static final class PreferenceKeys {
        public static final String AUDIO_EFFECT_PREF = "audio_effect";  // 当前音效
        public static final String EQUALIZER_DEFAULT = "equalizer_default";// 均衡器默认模式
        public static final String CUSTOM_EQ_DEFAULT = "custom_eq_default";// 自定义均衡器默认模式
        public static final String CUSTOM_EQ_ID_DEFAULT = "custom_eq_id_default";// 自定义均衡器ID
        public static final String LAST_AUDIO_SESSION_ID = "lastAudioSessionId";
        public static final String IGNORE_AUDIO_FOCUS = "IGNORE_AUDIOFOCUS";
        public static final String VOLUME_BALANCE_NEW_AB = "volumeBalanceIsEnterNewAb";
        public static final String AUDIO_IMMERSION2_SUPPORT = "audioImmersion2Support";
        public static final String AUDIO_IMMERSION2_DETECT_TIME = "audioImmersion2DetectLastTime";
        public static final String SPATIAL_AUDIO_PREF = "spatial_audio";  // 当前空间音效
        public static final String SPATIAL_AUDIO_GUIDE = "spatial_audio_guide";  // 空间音效引导
    }

    public static final class SwitchKeys {
        public static final String AE_SWITCH = "ae_switch";
        public static final String ANIM_SWITCH = "anim_switch";
        public static final String THEME_SWITCH = "theme_switch";
        public static final String AE_SWITCH_LAST = "ae_switch_last";
        public static final String SPATIAL_AE_SWITCH = "spatial_ae_switch";
        public static final String SPATIAL_AE_SWITCH_WIFI = "spatial_ae_switch_wifi";
    }

    public static final class CurrentAeKeys {
        public static final String CURR_AE_NAME = "curr_ae_name";
        public static final String CURR_AE_VIP = "curr_ae_vip";
        public static final String CURR_ANIM_NAME = "curr_anim_name";
        public static final String CURR_ANIM_VIP = "curr_anim_vip";
        public static final String CURR_THEME_VIP = "curr_theme_vip";
    }

    public static final class AudioEffectNameKeys {
        public static final String AUDIO_EFFECT_KEY = "audio_effect";
    }

    /**
     * Fields of an interface are implicitly public, static and final, so these command codes are
     * compile-time constants; fade out and fade in use the adjacent values 60 and 61.
     */
    public interface PLAY_COMMAND {
        int AUDIOFOCUS_CHANGE = 500;
        int AUDIOFOCUS_TOAST = 805;
        int PLAY_PREPARE = 33;
        int PAUSE_PREPARE = 32;
        int VOLUME_FADE_OUT = 60;
        int VOLUME_FADE_IN = 61;
    }
    public interface BROADCAST_ACTIONS {
        public static final String AUDIOEFFECT_CHANGE = "com.netease.cloudmusic.action.AUDIOEFFECT_CHANGE";
    }

    /**
     * PATH and ON get implicitly the same public static final modifiers that AUDIOEFFECT states
     * explicitly.
     */
    public interface NETEASE_MUSIC_INTENT_KEY {
        String PATH = "path";
        String ON = "on";
        public static final String AUDIOEFFECT = "audioEffect";
    }

    /**
     * Negative codes; the lowercase l suffix makes the literals long rather than int.
     */
    public static final long NEG_110_CODE = -110l;
    public static final long NEG_102_CODE = -102l;

    /**
     * Algorithm name kept as a lowercase string; both default digests below are 32 hex characters,
     * the length of a 128-bit MD5 value written in hex.
     */
    public static final String DIGEST_ALGORITHM = "md5";
    public static final String DEFAULT_DIGEST_A = "e602fee103de055ad888b024142b7a43";
    public static final String DEFAULT_DIGEST_B = "81f3b6dfa9b6052500be01120678bbeb";
    public static final String EMPTY_VALUE_B = "";
    public static final int ZERO_VALUE = 0;
    /**
     * Bitrate steps are exact multiples of 1000 matching their names, for example 128000 is 128
     * times 1000.
     */
    public static final int BITRATE_64K = 64000;
    public static final int BITRATE_96K = 96000;
    public static final int BITRATE_128K = 128000;
    public static final int BITRATE_160K = 160000;
    public static final int BITRATE_192K = 192000;
    public static final int BITRATE_256K = 256000;
    public static final int BITRATE_320K = 320000;
    /**
     * Java ignores underscores in numeric literals, so this equals BITRATE_96K, and
     * BITRATE_320K_ALT equals BITRATE_320K.
     */
    public static final int BITRATE_96K_ALT = 96_000;
    public static final int BITRATE_320K_ALT = 320_000;
    public static final int VALUE_1000 = 1000;

    /**
     * Key strings grouped around audio effect defaults and the last or current effect.
     */
    public static final String SMART_AE_USED_KEY = "key_smart_ae_used";
    public static final String CLOUDMUSIC_AE_DEFAULT_KEY = "cloudmusic_ae_default";
    public static final String DEVICE_AE_DEFAULT_KEY = "device_ae_default";
    public static final String CUSTOM_EQ_AE_DEFAULT_KEY = "custom_eq_ae_default";
    public static final String LAST_AE_TYPE_KEY = "last_ae_type";
    public static final String LAST_AE_VIP_KEY = "last_ae_vip";
    public static final String CURR_AE_MD5_KEY = "curr_ae_md5";

    public static final String SONG_QUALITY_INFO = "song_qualityInfo_v2";
    public static final String SONG_SPATIAL_AUDIO = "song_spatialAudio";
    public static final String SONG_SPATIAL_AUDIO_NORMAL = "song_spatialAudioNormal";
    public static final String MUSIC_QUALITY_SUBTITLE_SETTING = "user#setting_musicQuality_subTitle";

}
