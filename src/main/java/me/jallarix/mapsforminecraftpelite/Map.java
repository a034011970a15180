/*
 * Map listing parsed from a JSON object and passed between Android components as a Parcelable.
 * fromJson reads every field, turning an empty or "null" creator or youtube value into a real null
 * and the status text into a Status. The URL getters build addresses from the id alone.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package me.jallarix.mapsforminecraftpelite;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Map implements Parcelable {

    private String id, name, description, youtube, creator;
    private long downloads, likes;
    private Status status;

    public static Map fromJson(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String name = object.getString("name");
        String description = object.getString("description");
        String creator = object.getString("creator");
        // An empty value, or the text "null" in any case, becomes a Java null. getString itself
        // throws JSONException rather than returning null when the key is absent.
        if (creator != null && (creator.isEmpty() || creator.equalsIgnoreCase("null"))) {
            creator = null;
        }
        String youtube = object.getString("youtube");
        if (youtube != null && (youtube.isEmpty() || youtube.equalsIgnoreCase("null"))) {
            youtube = null;
        }
        long downloads = object.getLong("downloads");
        long likes = object.getLong("likes");
        // Any status text other than the accepted and rejected forms becomes PENDING, so an
        // unknown status value does not make fromJson fail.
        Status status = Status.fromString(object.getString("status"));
        return new Map(id, name, description, downloads, likes, creator, youtube, status);
    }

    public Map(String id, String name, String description, long downloads, long likes, String creator, String youtube, Status status) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.creator = creator;
        this.youtube = youtube;
        this.downloads = downloads;
        this.likes = likes;
        this.status = status;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, and creator and youtube may come
     * back null. valueOf needs the constant's name, which toString supplies because Status does
     * not override it.
     */
    public Map(Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.description = parcel.readString();
        this.creator = parcel.readString();
        this.youtube = parcel.readString();
        this.downloads = parcel.readLong();
        this.likes = parcel.readLong();
        this.status = Status.valueOf(parcel.readString());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getYoutube() {
        return youtube;
    }

    public long getDownloads() {
        return downloads;
    }

    public long getLikes() {
        return likes;
    }

    public String getDownloadUrl() {
        return "https://maps.example/projects/mapsforminecraftpe/static/maps/" + this.getId() + ".zip";
    }

    public Status getStatus() {
        return status;
    }

    public String getImageUrl(int index) {
        return "https://maps.example/projects/mapsforminecraftpe/static/images/" + this.getId() + ".png";
    }

    public String getWebUrl() {
        return "https://maps.example/maps/map.php?id=" + this.getId();
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(creator);
        parcel.writeString(youtube);
        parcel.writeLong(downloads);
        parcel.writeLong(likes);
        // Writes the constant's name. A null status here throws NullPointerException; fromJson
        // cannot produce one, but the public constructor can.
        parcel.writeString(status.toString());
    }

    /**
     * Required by Parcelable to rebuild Map objects and arrays; createFromParcel and newArray
     * simply delegate to the two helpers above them.
     */
    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {

        public Map parseMap(Parcel parcel) {
            return new Map(parcel);
        }

        public Map[] newMapArray(int size) {
            return new Map[size];
        }

        @Override
        public Map createFromParcel(Parcel parcel) {
            return parseMap(parcel);
        }

        @Override
        public Map[] newArray(int size) {
            return newMapArray(size);
        }

    };

    public enum Status {

        ACCEPTED,
        PENDING,
        REJECTED;

        /**
         * Case-insensitive: "A" or "accepted" gives ACCEPTED, "r" or "REJECTED" gives REJECTED,
         * and anything else, including "p" or the empty string, gives PENDING. A null value throws
         * NullPointerException at toLowerCase.
         */
        public static Status fromString(String value) {
            Status status;
            switch (value.toLowerCase()) {
                case "a":
                case "accepted": {
                    status = ACCEPTED;
                    break;
                }
                case "r":
                case "rejected": {
                    status = REJECTED;
                    break;
                }
                default: {
                    status = PENDING;
                    break;
                }
            }
            return status;
        }

    }

}
