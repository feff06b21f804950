// Stand-in for the Baidu map SDK's MapView (the SDK is not served here, and its map draws through
// native code): a plain view that holds the map's state and draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops the listeners, so nothing reaches a destroyed activity. */
    public void onDestroy() {
        map.setOnMapClickListener(null);
        map.setOnMapStatusChangeListener(null);
    }
}
