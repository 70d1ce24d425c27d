// Stand-in for the Unity Ads SDK's MetaData (see UnityAds): it keeps the values it is given;
// with no ad service here, commit() has nothing to hand them to.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
    }
}
