/*
 * Lets the user pick a coordinate on a Baidu map and returns it to the calling activity as two
 * double extras on RESULT_OK. The map opens on a coordinate passed in by the caller, on a one-shot
 * device location fix, or on a fixed fallback point if the fix fails or takes more than ten
 * seconds. Taps, POI taps and drags all end in the map's status-change finish callback, which
 * writes the shared selection fields that Confirm reads. The location callback and the timeout
 * read hasInitialLocation, so any starting point from the caller stays selected.
 */
package com.xiao.dingwei;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

public class MapSelectActivity extends AppCompatActivity {
    /**
     * Keys of the result extras. Confirm puts the selected latitude and longitude under these as
     * doubles.
     */
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    /**
     * Keys the caller may set to open the map on a known point. Both must be present and both
     * values non-zero, or they are ignored.
     */
    public static final String EXTRA_INITIAL_LAT = "extra_initial_lat";
    public static final String EXTRA_INITIAL_LNG = "extra_initial_lng";
    
    private MapView mapView;
    private TextView tvSelectedLocation;
    private Button btnConfirm;
    private Button btnCancel;
    private ImageView centerMarker;
    
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    /**
     * Posts the ten-second timeout on the main looper. The location callback and onDestroy clear
     * its pending runnable so the fallback cannot fire after a real fix or after teardown.
     */
    private Handler locationTimeoutHandler;
    
    /**
     * Selection returned by Confirm. It is only valid once hasSelectedLocation is true, which
     * selectLocation sets.
     */
    private double selectedLatitude = 0.0;
    private double selectedLongitude = 0.0;
    private boolean hasSelectedLocation = false;
    /**
     * Set by the location callback and read by the timeout runnable, so a fix that arrives first
     * stops the fallback.
     */
    private boolean locationReceived = false;
    /**
     * Set only when the caller's coordinates were applied. While true, neither a device fix nor
     * the fallback moves the camera or replaces the selection.
     */
    private boolean hasInitialLocation = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);
        
        // Order matters: initMap reads the text view found in initViews. It must also set
        // hasInitialLocation before initLocation starts the client whose callback checks that
        // flag.
        initViews();
        initMap();
        initLocation();
    }
    
    private void initViews() {
        // 设置工具栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        mapView = findViewById(R.id.map_view);
        tvSelectedLocation = findViewById(R.id.tv_selected_location);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
        centerMarker = findViewById(R.id.center_marker);
        
        btnConfirm.setOnClickListener(this::onConfirmClick);
        btnCancel.setOnClickListener(this::onCancelClick);
    }
    
    private void initMap() {
        try {
            baiduMap = mapView.getMap();
            
            // 设置地图类型为普通地图
            baiduMap.setMapType(1);
            // 启用定位图层
            baiduMap.setMyLocationEnabled(true);
            
            // 监听地图点击事件
            baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A null position is ignored. Otherwise the camera animates to the tapped
                    // point, and the selection follows when the animation finishes.
                    if (latLng != null) {
                        try {
                            // 点击地图时，将中心点移动到那里
                            moveMapToLocation(latLng.latitude, latLng.longitude);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MapSelectActivity.this, "地图点击处理失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                
                @Override
                public void onMapPoiClick(MapPoi mapPoi) {
                    try {
                        if (mapPoi != null && mapPoi.getPosition() != null) {
                            // 点击POI时，将中心点移动到该位置
                            moveMapToLocation(mapPoi.getPosition().latitude, mapPoi.getPosition().longitude);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MapSelectActivity.this, "POI点击处理失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
            // 监听地图状态变化（拖动时实时更新显示）
            baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {
                    // 地图开始移动
                }
                
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
                    // 地图开始移动（带原因）
                }
                
                // Only the label changes while the map moves. The selection fields and Confirm
                // still hold the last finished position until the movement stops.
                @Override
                public void onMapStatusChange(MapStatus mapStatus) {
                    // 地图正在移动，实时更新中心点位置显示
                    if (mapStatus != null && mapStatus.target != null) {
                        updateCenterLocation(mapStatus.target.latitude, mapStatus.target.longitude);
                    }
                }
                
                // Each finished pan, zoom or animation re-selects the current map centre. This is
                // also how taps and POI taps become the selection.
                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    // 地图移动完成，更新选定的位置
                    if (mapStatus != null && mapStatus.target != null) {
                        // 拖动结束后，将中心点位置作为选定位置
                        selectLocation(mapStatus.target.latitude, mapStatus.target.longitude);
                    }
                }
            });
            
            // 检查是否有初始位置传递
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_INITIAL_LAT) && intent.hasExtra(EXTRA_INITIAL_LNG)) {
                // The 0.0 defaults cannot be reached here because hasExtra was checked. A real
                // zero in either coordinate, as in (0.0, 116.4), still fails the next test and the
                // map falls back to device location.
                double initialLat = intent.getDoubleExtra(EXTRA_INITIAL_LAT, 0.0);
                double initialLng = intent.getDoubleExtra(EXTRA_INITIAL_LNG, 0.0);
                if (initialLat != 0.0 && initialLng != 0.0) {
                    // 将地图定位到初始位置
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
                        new LatLng(initialLat, initialLng), 15.0f);
                    // Zoom 15 for a caller's point, against 16 for a device fix and 12 for the
                    // fallback.
                    baiduMap.setMapStatus(mapStatusUpdate);
                    // 自动选择该位置
                    selectLocation(initialLat, initialLng);
                    // Set after the selection so the location callback, which runs later, sees it
                    // and leaves this point alone.
                    hasInitialLocation = true;
                    // Returning skips only the "locating" text. initLocation still runs from
                    // onCreate; a later location result only shows on the location layer and
                    // leaves this selection in place.
                    return;
                }
            }
            
            // 更新初始中心位置显示
            if (tvSelectedLocation != null) {
                tvSelectedLocation.setText("正在获取当前位置...");
            }
        } catch (Exception e) {
            // If setup fails here, hasInitialLocation stays false, so a later fix or the fallback
            // can still supply a selection.
            e.printStackTrace();
            Toast.makeText(this, "地图初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private void initLocation() {
        try {
            // The client is built on the application context, and onDestroy stops it.
            locationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            // 设置为高精度模式
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // Fixes come back in this named coordinate system and are given straight to the map
            // and the selection with no conversion.
            option.setCoorType("bd09ll");
            option.setScanSpan(0); // 单次定位
            option.setIsNeedAddress(false);
            option.setIsNeedLocationDescribe(false);
            option.setNeedDeviceDirect(false);
            option.setLocationNotify(false);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationPoiList(false);
            option.SetIgnoreCacheException(false);
            option.setEnableSimulateGps(false);
            
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // 标记已收到定位结果
                    locationReceived = true;
                    // 取消超时定时器
                    if (locationTimeoutHandler != null) {
                        // A null token removes every pending callback on this handler, which
                        // cancels the timeout.
                        locationTimeoutHandler.removeCallbacksAndMessages(null);
                    }
                    
                    // A null location goes to the fallback without stopping the client. Only this
                    // branch skips the stop call.
                    if (location != null && mapView != null) {
                        // 检查定位类型
                        int locType = location.getLocType();
                        
                        // 判断定位是否成功
                        if (locType == BDLocation.TypeGpsLocation || 
                            locType == BDLocation.TypeNetWorkLocation ||
                            locType == BDLocation.TypeOffLineLocation) {
                            // 定位成功
                            MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(location.getRadius())
                                .direction(location.getDirection())
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude())
                                .build();
                            // The location layer is always updated, even when the caller's point
                            // is kept as the selection.
                            baiduMap.setMyLocationData(locData);
                            
                            // With a caller-supplied point, the fix only draws the location marker
                            // and no toast is shown.
                            if (!hasInitialLocation) {
                                // 将地图定位到当前位置
                                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(), location.getLongitude()), 16.0f);
                                baiduMap.setMapStatus(mapStatusUpdate);
                                
                                // 自动选择当前位置
                                selectLocation(location.getLatitude(), location.getLongitude());
                                
                                Toast.makeText(MapSelectActivity.this, "已定位到当前位置", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 定位失败，使用默认位置
                            handleLocationFailed();
                        }
                        // 停止定位
                        locationClient.stop();
                    } else {
                        // 定位失败，使用默认位置
                        handleLocationFailed();
                    }
                }
            });
            
            // 开始定位
            locationClient.start();
            
            // 设置超时定时器（10秒），如果定位失败会自动切换到默认位置
            locationTimeoutHandler = new Handler(Looper.getMainLooper());
            // Runs on the main looper after 10000 ms, that is 10 s, so it can touch the map and
            // views. Because the callback clears this runnable, the locationReceived check only
            // matters if the two race.
            locationTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 如果10秒后仍未收到定位结果，使用默认位置
                    if (!locationReceived) {
                        handleLocationFailed();
                        if (locationClient != null) {
                            locationClient.stop();
                        }
                    }
                }
            }, 10000);
        } catch (Exception e) {
            // If building or starting the client throws, the fallback applies at once instead of
            // after ten seconds.
            e.printStackTrace();
            Toast.makeText(this, "定位初始化失败", Toast.LENGTH_SHORT).show();
            handleLocationFailed();
        }
    }
    
    /**
     * Stores the point, shows it latitude first with six decimals, and enables Confirm. For
     * example, 39.915 and 116.404 display as "纬度: 39.915000, 经度: 116.404000".
     */
    private void selectLocation(double latitude, double longitude) {
        try {
            selectedLatitude = latitude;
            selectedLongitude = longitude;
            hasSelectedLocation = true;
            
            if (tvSelectedLocation != null) {
                String locationText = String.format("纬度: %.6f, 经度: %.6f", latitude, longitude);
                tvSelectedLocation.setText(locationText);
            }
            
            if (btnConfirm != null) {
                btnConfirm.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "选择位置时发生错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Animates instead of jumping, so the status-change callbacks run and the finish callback
     * selects the point. Nothing happens before the map exists.
     */
    private void moveMapToLocation(double latitude, double longitude) {
        try {
            if (baiduMap == null) {
                return;
            }
            
            // 将地图中心移动到选择的位置
            LatLng latLng = new LatLng(latitude, longitude);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
            baiduMap.animateMapStatus(mapStatusUpdate);
            // selectLocation会在onMapStatusChangeFinish中被自动调用
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "移动地图失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reads the centre from the map's current status rather than taking arguments. Like the
     * overload below, it changes only the label.
     */
    private void updateCenterLocation() {
        if (baiduMap == null) {
            return;
        }
        
        // 更新中心位置显示
        LatLng centerLatLng = baiduMap.getMapStatus().target;
        if (tvSelectedLocation != null) {
            String locationText = String.format("经度: %.6f, 纬度: %.6f", 
                centerLatLng.longitude, centerLatLng.latitude);
            tvSelectedLocation.setText(locationText);
        }
    }
    
    /**
     * Used during drags. It shows longitude before latitude, the reverse of selectLocation's
     * label, and leaves the selection untouched.
     */
    private void updateCenterLocation(double latitude, double longitude) {
        if (tvSelectedLocation != null) {
            String locationText = String.format("经度: %.6f, 纬度: %.6f", 
                longitude, latitude);
            tvSelectedLocation.setText(locationText);
        }
    }
    
    /**
     * The fallback both moves the camera and selects the same point, so Confirm returns these
     * coordinates. A position the caller supplied is kept instead.
     */
    private void handleLocationFailed() {
        if (hasInitialLocation) {
            return;
        }
        // 定位失败，使用默认坐标
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
            new LatLng(39.915, 116.404), 12.0f);
        // Jumps without animation, then selects the same point directly instead of waiting for a
        // finish callback.
        baiduMap.setMapStatus(mapStatusUpdate);
        selectLocation(39.915, 116.404);
        Toast.makeText(this, "无法获取当前位置，已设置为默认位置", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns the stored selection, not the live map centre. Without a selection it shows a toast
     * and the activity stays open.
     */
    private void onConfirmClick(View view) {
        if (hasSelectedLocation) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_LATITUDE, selectedLatitude);
            resultIntent.putExtra(EXTRA_LONGITUDE, selectedLongitude);
            // The result must be set before finish so the caller receives both extras with
            // RESULT_OK.
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            Toast.makeText(this, "请先选择一个位置", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void onCancelClick(View view) {
        // Cancel, back-arrow and home all return RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Cancel, not like normal up navigation.
        if (item.getItemId() == android.R.id.home) {
            onCancelClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The MapView needs the activity's resume, pause and destroy events forwarded to it.
        mapView.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消未触发的超时定时器
        if (locationTimeoutHandler != null) {
            // A pending timeout would otherwise call handleLocationFailed on a destroyed activity.
            locationTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if (locationClient != null) {
            locationClient.stop();
        }
        // Turns off the location layer before the MapView is destroyed on the next line.
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
    }
}
