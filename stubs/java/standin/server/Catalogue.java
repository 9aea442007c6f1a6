/*
 * Part of the stand-in open-API server: the songs of catalogue.json, their open-API answers and
 * the audio the server generates for each (a WAV tone as long as the song).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {

    private static final int SAMPLE_RATE = 8000;

    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final List<Song> fmSongs = new ArrayList<>();

    static Catalogue load() {
        Catalogue catalogue = new Catalogue();
        JsonArray list = JsonParser.parseReader(StandInServer.resource("catalogue.json")).getAsJsonArray();
        for (JsonElement element : list) {
            Song song = new Song(element.getAsJsonObject());
            catalogue.songs.put(song.id, song);
            if (song.json.get("fm").getAsBoolean()) {
                catalogue.fmSongs.add(song);
            }
        }
        return catalogue;
    }

    Song song(String id) {
        return songs.get(id);
    }

    /** The FM songs walked in a ring. */
    Song fm(int index) {
        return fmSongs.get(index % fmSongs.size());
    }

    static final class Song {
        final String id;
        private final JsonObject json;
        private byte[] audio;

        private Song(JsonObject json) {
            this.json = json;
            this.id = json.get("id").getAsString();
        }

        private boolean vip() {
            return json.get("vip").getAsBoolean();
        }

        private JsonObject freeTrialPrivilege() {
            JsonObject privilege = new JsonObject();
            privilege.addProperty("resConsumable", false);
            privilege.addProperty("userConsumable", false);
            privilege.add("cannotListenReason", vip() ? json.get("trialReason") : null);
            return privilege;
        }

        JsonObject openMusicInfo() {
            JsonObject album = json.getAsJsonObject("album");
            JsonObject info = new JsonObject();
            info.addProperty("id", id);
            info.add("name", json.get("name"));
            info.add("duration", json.get("durationMs"));
            info.add("artists", json.get("artists"));
            info.add("album", album);
            info.add("albumId", album.get("id"));
            info.add("albumName", album.get("name"));
            info.add("coverImgUrl", json.get("coverImgUrl"));
            info.addProperty("vipPlayFlag", vip());
            info.addProperty("playMaxBr", 320000);
            info.addProperty("liked", false);
            info.addProperty("playFlag", !vip());
            info.add("songFee", json.get("fee"));
            info.add("freeTrialPrivilege", freeTrialPrivilege());
            return info;
        }

        /** A free song's URL back at this server; a VIP song answers unpaid, without a URL. */
        JsonObject urlInfo(String baseUrl) {
            JsonObject info = new JsonObject();
            info.add("freeTrialPrivilege", freeTrialPrivilege());
            if (vip()) {
                info.addProperty("br", 0);
                info.addProperty("size", 0);
                return info;
            }
            byte[] bytes = audio();
            info.addProperty("url", baseUrl + "audio/" + id + ".wav");
            info.addProperty("br", 128000);
            info.addProperty("size", bytes.length);
            info.addProperty("md5", md5(bytes));
            return info;
        }

        /** 8 kHz 8-bit mono PCM, a tone whose pitch follows the id, as long as the song. */
        synchronized byte[] audio() {
            if (audio == null) {
                int samples = SAMPLE_RATE * json.get("durationMs").getAsInt() / 1000;
                double hz = 220 + 55 * (Math.abs(id.hashCode()) % 5);
                ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
                wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
                wav.put("data".getBytes()).putInt(samples);
                for (int i = 0; i < samples; i++) {
                    wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
                }
                audio = wav.array();
            }
            return audio;
        }
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
