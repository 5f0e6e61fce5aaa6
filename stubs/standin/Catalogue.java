/*
 * Part of the stand-in API server (standin.ApiServer), a local replacement for the music service's
 * outside server: the catalogue it serves (artists, albums, tracks read from catalogue.json), the
 * JSON shapes the app parses for them, the audio bytes generated per track and the plain cover images.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Catalogue {
    public static final String IMAGE_SERVER = "http://m.imageserver.example/_is/";

    public static class Artist {
        public final long id;
        public final String name;
        public final List<Long> albumIDs = new ArrayList<>();
        Artist(long id, String name) { this.id = id; this.name = name; }
    }

    public static class Album {
        public final long id, artistID;
        public final String name, releaseDate;
        public final List<Long> trackIDs = new ArrayList<>();
        Album(long id, String name, long artistID, String releaseDate) {
            this.id = id; this.name = name; this.artistID = artistID; this.releaseDate = releaseDate;
        }
    }

    public static class Track {
        public final long id, artistID;
        public final String name;
        public final int duration;
        public long albumID;
        public int number;
        Track(long id, String name, long artistID, int duration) {
            this.id = id; this.name = name; this.artistID = artistID; this.duration = duration;
        }
    }

    public final Map<Long, Artist> artists = new LinkedHashMap<>();
    public final Map<Long, Album> albums = new LinkedHashMap<>();
    public final Map<Long, Track> tracks = new LinkedHashMap<>();

    Catalogue(JSONObject data) throws Exception {
        JSONArray list = data.getJSONArray("artists");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            artists.put(o.getLong("id"), new Artist(o.getLong("id"), o.getString("name")));
        }
        list = data.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            artist(o.getLong("artistID"));
            tracks.put(o.getLong("id"), new Track(o.getLong("id"), o.getString("name"), o.getLong("artistID"), o.getInt("duration")));
        }
        list = data.getJSONArray("albums");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Album a = new Album(o.getLong("id"), o.getString("name"), o.getLong("artistID"), o.getString("releaseDate"));
            artist(a.artistID).albumIDs.add(a.id);
            JSONArray ids = o.getJSONArray("tracks");
            for (int j = 0; j < ids.length(); j++) {
                Track t = track(ids.getLong(j));
                t.albumID = a.id;
                t.number = j + 1;
                a.trackIDs.add(t.id);
            }
            albums.put(a.id, a);
        }
        for (Track t : tracks.values()) {
            if (t.albumID == 0) throw new IllegalArgumentException("Track " + t.id + " is on no album");
        }
    }

    public Artist artist(long id) {
        Artist a = artists.get(id);
        if (a == null) throw ApiServer.fail(404, "No artist " + id);
        return a;
    }

    public Album album(long id) {
        Album a = albums.get(id);
        if (a == null) throw ApiServer.fail(404, "No album " + id);
        return a;
    }

    public Track track(long id) {
        Track t = tracks.get(id);
        if (t == null) throw ApiServer.fail(404, "No track " + id);
        return t;
    }

    public List<Track> tracksBy(long artistID) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values()) if (t.artistID == artistID) out.add(t);
        return out;
    }

    static String icon(String path, int size) {
        return IMAGE_SERVER + "?m=" + path + "&w=" + size + "&h=" + size;
    }

    static String albumArt(long albumID) {
        return "album/" + albumID + "/square-200.png";
    }

    static String artistArt(long artistID) {
        return "artist/" + artistID + "/square-200.png";
    }

    public JSONObject song(Track t) throws Exception {
        Album al = albums.get(t.albumID);
        return new JSONObject().put("id", t.id).put("type", "t").put("name", t.name).put("duration", t.duration)
            .put("album", al.name).put("albumID", al.id).put("artist", artists.get(t.artistID).name)
            .put("artistID", t.artistID).put("icon", icon(albumArt(al.id), 200)).put("trackNum", t.number)
            .put("length", 1).put("can_stream", true).put("can_sample", true).put("can_tether", true);
    }

    public JSONArray songs(Iterable<Track> list) throws Exception {
        JSONArray a = new JSONArray();
        for (Track t : list) a.put(song(t));
        return a;
    }

    /** An album; tracks null means all of them, a user's copy ("al", secondary_id) names the user's tracks. */
    public JSONObject album(Album a, String type, long userID, List<Track> shown, boolean details) throws Exception {
        if (shown == null) shown = tracksOf(a);
        JSONObject o = new JSONObject().put("id", a.id).put("type", type).put("name", a.name)
            .put("artist", artists.get(a.artistID).name).put("artistID", a.artistID).put("releaseDate", a.releaseDate)
            .put("baseIcon", albumArt(a.id)).put("length", shown.size()).put("trackIDs", new JSONArray(a.trackIDs))
            .put("can_stream", true).put("can_sample", true).put("can_tether", true);
        if (userID > 0) o.put("secondary_id", userID);
        if (details) o.put("tracks", songs(shown));
        return o;
    }

    public List<Track> tracksOf(Album a) {
        List<Track> out = new ArrayList<>();
        for (long id : a.trackIDs) out.add(tracks.get(id));
        return out;
    }

    /** An artist; tracks null means all tracks by the artist, a user's copy ("rl", secondary_id) names the user's. */
    public JSONObject artist(Artist r, String type, long userID, List<Long> albumIDs, List<Track> shown, boolean details) throws Exception {
        if (shown == null) shown = tracksBy(r.id);
        JSONObject o = new JSONObject().put("id", r.id).put("type", type).put("name", r.name)
            .put("albumIDs", new JSONArray(albumIDs)).put("hasRadio", true).put("length", shown.size())
            .put("baseIcon", artistArt(r.id));
        if (userID > 0) o.put("secondary_id", userID);
        if (details) o.put("tracks", songs(shown));
        return o;
    }

    static boolean matches(String name, String query) {
        return name.toLowerCase().contains(query.toLowerCase());
    }

    /** MPEG-1 layer III frames of silence (mono, 44.1 kHz); the ancillary bytes come from the track id. */
    public static byte[] audio(long trackID, boolean high) {
        int frame = high ? 417 : 208, frames = 12;
        byte[] out = new byte[frame * frames];
        Random random = new Random(trackID * 2 + (high ? 1 : 0));
        for (int f = 0; f < frames; f++) {
            int at = f * frame;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) (high ? 0x90 : 0x50);
            out[at + 3] = (byte) 0xC4;
            byte[] fill = new byte[frame - 21];
            random.nextBytes(fill);
            System.arraycopy(fill, 0, out, at + 21, fill.length);
        }
        return out;
    }

    /** The first 30 seconds of the track in whole frames, the song file standing for the track's whole duration. */
    public static byte[] clip(Track t, boolean high) {
        byte[] all = audio(t.id, high);
        int frame = high ? 417 : 208, frames = all.length / frame;
        return Arrays.copyOf(all, frame * Math.max(1, Math.min(frames, frames * 30 / t.duration)));
    }

    public static byte[] png(int w, int h, String seed) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(seed.hashCode(), 12) / 12f, 0.55f, 0.8f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
