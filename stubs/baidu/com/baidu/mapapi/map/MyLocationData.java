// Stand-in for the Baidu map SDK's MyLocationData (the SDK is not served here): the device's
// position for the map's location layer. With nothing drawn, the layer reads none of it, so the
// builder takes the values and keeps none.
package com.baidu.mapapi.map;

public class MyLocationData {
    public static class Builder {
        public Builder latitude(double latitude) {
            return this;
        }

        public Builder longitude(double longitude) {
            return this;
        }

        public Builder accuracy(float accuracy) {
            return this;
        }

        public Builder direction(float direction) {
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData();
        }
    }
}
