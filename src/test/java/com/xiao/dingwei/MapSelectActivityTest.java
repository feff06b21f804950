/*
 * Robolectric tests of MapSelectActivity, the screen that returns a chosen latitude and longitude.
 * The point comes from the intent's start extras, the device's fix reported by LocationClient,
 * taps on the map, or a default. LocationClient reports the fix FIX_DELAY_MILLIS after start, so
 * waitForLocation advances the main looper by that much. Each test checks the label, the toasts or
 * the result intent that confirm builds.
 */
package com.xiao.dingwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapSelectActivityTest {
    /**
     * Tolerance for coordinates read back as doubles.
     */
    private static final double DELTA = 1e-9;

    private static MapSelectActivity start(Intent intent) {
        return Robolectric.buildActivity(MapSelectActivity.class, intent).setup().get();
    }

    private static MapSelectActivity startAt(double lat, double lng) {
        return start(new Intent()
                .putExtra(MapSelectActivity.EXTRA_INITIAL_LAT, lat)
                .putExtra(MapSelectActivity.EXTRA_INITIAL_LNG, lng));
    }

    private static void waitForLocation() {
        // Runs the main looper forward by LocationClient's delay, which delivers its single
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationClient.FIX_DELAY_MILLIS));
    }

    private static void assertConfirmReturns(MapSelectActivity activity, double lat, double lng) {
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A missing extra reads as 0, which fails against every point used here.
        assertEquals(lat, result.getDoubleExtra(MapSelectActivity.EXTRA_LATITUDE, 0), DELTA);
        assertEquals(lng, result.getDoubleExtra(MapSelectActivity.EXTRA_LONGITUDE, 0), DELTA);
    }

    private static void setDeviceFix(String provider, double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant LocationClient reports no fix at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Becomes the reported radius.
        fix.setAccuracy(20f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, fix);
    }

    @Test
    public void opensAtTheGivenPointAndConfirmReturnsIt() {
        MapSelectActivity activity = startAt(30.5, 114.3);
        // The label shows each coordinate to six decimals.
        assertEquals("纬度: 30.500000, 经度: 114.300000",
                ((TextView) activity.findViewById(R.id.tv_selected_location)).getText().toString());
        assertConfirmReturns(activity, 30.5, 114.3);
    }

    @Test
    public void aLaterDeviceFixOrItsFailureKeepsTheGivenPoint() {
        // No permission is granted yet, so the reported fix is a failure.
        MapSelectActivity failed = startAt(30.5, 114.3);
        waitForLocation();
        assertConfirmReturns(failed, 30.5, 114.3);

        setDeviceFix(LocationManager.GPS_PROVIDER, 22.54, 114.06);
        // Now a fix exists, yet the point given in the intent still wins.
        MapSelectActivity located = startAt(30.5, 114.3);
        waitForLocation();
        assertConfirmReturns(located, 30.5, 114.3);
    }

    @Test
    public void withoutAStartPointSelectsTheDevicesFix() {
        setDeviceFix(LocationManager.NETWORK_PROVIDER, 22.54, 114.06);
        MapSelectActivity activity = start(new Intent());
        // Until the fix arrives, the label only says that a position is being fetched.
        assertEquals("正在获取当前位置...",
                ((TextView) activity.findViewById(R.id.tv_selected_location)).getText().toString());
        waitForLocation();
        assertEquals("已定位到当前位置", ShadowToast.getTextOfLatestToast());
        // LocationClient passes device coordinates through unconverted, so the fix comes back
        // unchanged.
        assertConfirmReturns(activity, 22.54, 114.06);
    }

    @Test
    public void aStartPointOfZeroCountsAsNone() {
        setDeviceFix(LocationManager.GPS_PROVIDER, 31.23, 121.47);
        // A latitude of 0 makes the start point count as missing even with a longitude of 121, so
        // confirm waits for the device fix.
        MapSelectActivity activity = startAt(0.0, 121.0);
        assertFalse(activity.findViewById(R.id.btn_confirm).isEnabled());
        waitForLocation();
        assertConfirmReturns(activity, 31.23, 121.47);
    }

    @Test
    public void withNoFixFallsBackToTheDefaultPoint() {
        // Permission is granted but there is no fix, so the report is a failure and the activity
        // falls back to its default point.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapSelectActivity activity = start(new Intent());
        waitForLocation();
        assertEquals("无法获取当前位置，已设置为默认位置", ShadowToast.getTextOfLatestToast());
        assertConfirmReturns(activity, 39.915, 116.404);
    }

    @Test
    public void aTapOnTheMapOrAPoiSelectsTheNewCentreOnceTheMoveFinishes() {
        MapSelectActivity activity = startAt(30.5, 114.3);
        BaiduMap map = ((MapView) activity.findViewById(R.id.map_view)).getMap();
        TextView label = activity.findViewById(R.id.tv_selected_location);

        // The label keeps the old point until the main looper runs, so the selection follows the
        // finished move, not the tap itself.
        map.tap(new LatLng(31.0, 121.0));
        assertEquals("纬度: 30.500000, 经度: 114.300000", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("纬度: 31.000000, 经度: 121.000000", label.getText().toString());

        // A tap on a point of interest selects its position in the same way.
        map.tapPoi(new MapPoi(new LatLng(23.13, 113.26)));
        shadowOf(Looper.getMainLooper()).idle();
        assertConfirmReturns(activity, 23.13, 113.26);
    }

    @Test
    public void confirmStaysDisabledUntilAPointIsSelected() {
        MapSelectActivity activity = start(new Intent());
        Button confirm = activity.findViewById(R.id.btn_confirm);
        assertFalse(confirm.isEnabled());
        // performClick runs the listener even on a disabled view, so this checks the activity's
        // own refusal.
        confirm.performClick();
        assertEquals("请先选择一个位置", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        waitForLocation();
        // The first location report, here a failure that falls back to the default point, enables
        // confirm.
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void cancelAndUpReturnCanceled() {
        MapSelectActivity activity = startAt(30.5, 114.3);
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        MapSelectActivity up = startAt(30.5, 114.3);
        // android.R.id.home is the Up button in the action bar.
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }
}
