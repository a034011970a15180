/*
 * Unit checks for Map: building it from JSON, mapping status strings to Status, and the Parcelable
 * round trip. fromJson splices raw JSON fragments for creator and youtube into an object whose
 * other fields are fixed. parcel writes a Map and rewinds the Parcel, and creator reads through it
 * to reach the creator string.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.*;

import android.os.Parcel;

import me.jallarix.mapsforminecraftpelite.Map.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static Map fromJson(String creator, String youtube) throws Exception {
        // creator and youtube are spliced in unquoted, so callers pass JSON literals such as null,
        // '' or a quoted name; org.json accepts the single quotes and the unquoted keys.
        return Map.fromJson(new JSONObject("{id:'7',name:'Sky',description:'D',creator:" + creator
                + ",youtube:" + youtube + ",downloads:5,likes:2,status:'r'}"));
    }

    private static Parcel parcel(Map map) {
        Parcel p = Parcel.obtain();
        map.writeToParcel(p, 0);
        // Without rewinding to 0, reading would start at the end of the written data.
        p.setDataPosition(0);
        return p;
    }

    /** Map has no creator getter: read it from the parcel, after id, name and description. */
    private static String creator(Map map) {
        Parcel p = parcel(map);
        // The three skipped reads rely on writeToParcel writing id, name and description first,
        // each as a string; any other order makes this return a different field.
        p.readString(); p.readString(); p.readString();
        return p.readString();
    }

    @Test
    public void fromJsonTurnsNullOrEmptyCreatorAndYoutubeIntoNull() throws Exception {
        // a has a null creator and an empty youtube, and b the reverse, so both null and empty
        // input are checked for each field.
        Map a = fromJson("null", "''"), b = fromJson("''", "null"), c = fromJson("'Steve'", "'yt1'");
        assertNull(creator(a));
        assertNull(a.getYoutube());
        assertNull(creator(b));
        assertNull(b.getYoutube());
        assertEquals("Steve", creator(c));
        assertEquals("yt1", c.getYoutube());
    }

    @Test
    public void statusFromStringKnowsShortAndLongNamesAndDefaultsToPending() {
        assertEquals(Status.ACCEPTED, Status.fromString("a"));
        assertEquals(Status.ACCEPTED, Status.fromString("ACCEPTED"));
        assertEquals(Status.REJECTED, Status.fromString("r"));
        assertEquals(Status.PENDING, Status.fromString("unknown"));
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        // The second map has a null creator and youtube, so the loop also checks that null strings
        // survive the parcel.
        for (Map map : new Map[]{fromJson("'Steve'", "'yt1'"), fromJson("null", "null")}) {
            Map copy = Map.CREATOR.createFromParcel(parcel(map));
            // The fields are joined into one string so a single failure shows every value at once;
            // status 'r' from the JSON must come back as REJECTED.
            assertEquals("7 Sky D 5 2 REJECTED " + map.getYoutube(), copy.getId() + " " + copy.getName() + " "
                    + copy.getDescription() + " " + copy.getDownloads() + " " + copy.getLikes() + " "
                    + copy.getStatus() + " " + copy.getYoutube());
            assertEquals(creator(map), creator(copy));
        }
    }
}
