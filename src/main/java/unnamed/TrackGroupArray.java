/*
 * Holds an immutable list of TrackGroups with value equality, a lazily cached hash, and conversion
 * to a Bundle. The constructor copies the given groups and logs an error for each identical pair,
 * but keeps the duplicates.
 */
package unnamed;

import android.os.Bundle;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.BundleableUtil;
import com.google.android.exoplayer2.util.Log;
import com.google.common.collect.ImmutableList;

public final class TrackGroupArray implements Bundleable {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();
    public static final BundleCreator CREATOR = new BundleCreator(6);
    public int cachedHashCode;
    public final int length;
    public final ImmutableList<TrackGroup> trackGroups;

    public TrackGroupArray(TrackGroup... trackGroupArr) {
        this.trackGroups = ImmutableList.copyOf(trackGroupArr);
        // Taken from the array, so it always equals the list size.
        this.length = trackGroupArr.length;
        int i = 0;
        // Compares every pair once; for example, one group added three times gives three equal
        // pairs and so three logged errors, and nothing is removed.
        while (i < this.trackGroups.size()) {
            int next = i + 1;
            for (int j = next; j < this.trackGroups.size(); j++) {
                if (this.trackGroups.get(i).equals(this.trackGroups.get(j))) {
                    Log.e("TrackGroupArray", "", new IllegalArgumentException("Multiple identical TrackGroups added to one TrackGroupArray."));
                }
            }
            i = next;
        }
    }

    public final TrackGroup getTrackGroup(int index) {
        return this.trackGroups.get(index);
    }

    public final int indexOf(TrackGroup trackGroup) {
        int indexOf = this.trackGroups.indexOf(trackGroup);
        if (indexOf >= 0) {
            return indexOf;
        }
        // Absent groups give -1.
        return -1;
    }

    @Override // Bundleable
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The list is stored under the key "0", radix 36 of zero.
        bundle.putParcelableArrayList(Integer.toString(0, 36), BundleableUtil.toBundleArrayList(this.trackGroups));
        return bundle;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            // Requires the exact same class, so a subclass instance never compares equal.
            if (obj != null && TrackGroupArray.class == obj.getClass()) {
                TrackGroupArray trackGroupArray = (TrackGroupArray) obj;
                return this.length == trackGroupArray.length && this.trackGroups.equals(trackGroupArray.trackGroups);
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Zero means not yet computed, so a list whose hash really is 0 is rehashed on every call.
        if (this.cachedHashCode == 0) {
            this.cachedHashCode = this.trackGroups.hashCode();
        }
        return this.cachedHashCode;
    }
}
