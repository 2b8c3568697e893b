/*
 * Rebuilds a TrackGroupArray from a Bundle for ExoPlayer's Bundleable restore path; kind is
 * stored, but fromBundle does not read it.
 */
package unnamed;

import android.os.Bundle;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.BundleableUtil;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;

public final class BundleCreator implements Bundleable.Creator<TrackGroupArray> {
    public final int kind;

    public BundleCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public TrackGroupArray fromBundle(Bundle bundle) {
        // kind 6: a TrackGroupArray from the list that toBundle stores under key "0".
        ArrayList<Bundle> list = bundle.getParcelableArrayList(Integer.toString(0, 36));
        // A bundle without the list yields an empty array, not null.
        if (list == null) {
            return new TrackGroupArray();
        }
        // TrackGroup.CREATOR turns each nested bundle back into a TrackGroup, keeping the list's
        // order.
        ImmutableList<TrackGroup> groups = BundleableUtil.fromBundleList(TrackGroup.CREATOR, list);
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }
}
