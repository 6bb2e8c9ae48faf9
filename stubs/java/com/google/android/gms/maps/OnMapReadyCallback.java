// Stand-in for Google Maps' OnMapReadyCallback: Google's map library and the Google Play services
// app are not on these machines.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
