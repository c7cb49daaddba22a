/*
 * Shows the stations passed in the fragment arguments on a map, together with the user's last
 * known location. onCreateView builds a location client with a one-shot low-power request and
 * starts connecting. onConnected then either starts location updates or asks for fine-location
 * permission, and in both cases requests the map asynchronously. onMapReady places a label marker
 * for each station that has a name and coordinates, and draws its coverage as a wedge, a circle or
 * a line to its target, depending on the azimuth text. The camera then fits every marker held in
 * the markers list, and tapping a marker shows its title and snippet.
 */
package app.list;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


public class MapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    static final LatLng DEFAULT_POINT_A = new LatLng(53.558, 9.927);
    static final LatLng DEFAULT_POINT_B = new LatLng(53.551, 9.993);

    private Location currentLocation;
    /**
     * Static, so a fix stored by one instance is still read by the onMapReady of a later one; it
     * is written only in checkLocationPermission and onRequestPermissionsResult.
     */
    static Location lastKnownLocation;
    LocationRequest locationRequest;
    /**
     * Raw list of the Marker objects put on the current map; onMapReady casts it to
     * ArrayList<Marker> to build the camera bounds, so anything else added here makes that loop
     * throw a ClassCastException.
     */
    ArrayList markers = new ArrayList<>();

    View rootView;

    private GoogleMap googleMap;
    private GoogleApiClient apiClient;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_map, null, false);
        MaterialButton button = rootView.findViewById(R.id.map_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getParentFragmentManager() != null) {
                        getParentFragmentManager().popBackStack();
                    }
                }
            });
            // Moves the button to the top of its parent's drawing order so sibling views drawn
            // later do not hide it.
            button.bringToFront();
        }
        // The client reports back through this fragment: onConnected on success,
        // onConnectionFailed otherwise.
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The request asks for one update (setNumUpdates(1)), delivered as soon as one is
        // available (interval 0) at low-power accuracy; onLocationChanged keeps that single fix in
        // currentLocation.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(0L);
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Connecting is asynchronous, and the map is requested only from onConnected, so nothing
        // is drawn until the client has connected.
        apiClient.connect();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ends the location updates and the connection that onCreateView started for this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Updates are removed only while connected, because the fused location calls need a
        // connected client; disconnect runs either way.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
    }

    /*
    Checks if the permission has been granted and, if so, requests location updates
     */
    public boolean checkLocationPermission(String permission,Context ctx, Activity activity){
        // Only when the permission is granted does it start the update request and copy the last
        // fix into the static lastKnownLocation, so a true result means both side effects have
        // happened.
        if(ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED){
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            return true;
        }else{
            return false;
        }
    }

    /*
    Handles the result of the location permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("SW2", "Run this please");
        // Code 2 is the one onConnected passes to requestLocationPermission; any other code passes
        // through the switch untouched.
        switch (requestCode) {
            case 2:
                // An empty grantResults means the request was cancelled, which is treated like a
                // denial; only the first result is checked because a single permission is
                // requested.
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
                    // A fix stored here reaches the map only when onMapReady runs again, because
                    // onConnected requests the map without waiting for this answer.
                    if (checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity(), getActivity())) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                    Log.i("SW2", "Granted");
                }else{
                    Log.i("SW2", "Not Granted");
                }
                break;
        }
    }

    public void requestLocationPermission(String permission, int requestCode,Context ctx, Activity activity){
        Log.i("SW2", "here");
        // shouldShowRequestPermissionRationale is true after an earlier denial that did not block
        // further prompts; in that case the user first sees a dialog, where I'M SURE only closes
        // it and RE-TRY asks again with the same request code.
        if(shouldShowRequestPermissionRationale(permission)){
            Log.i("SW2", "here2");
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Permission Denied");
            dialog.setMessage("Without this permission your location will not be shown on the map, are you use you want to deny this permission?");
            dialog.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermissions(new String[]{permission}, requestCode);
                }
            });
            dialog.show();
        }else{
            Log.i("SW2", "here3");
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Renders str in the given colour as a tight bitmap for marker icons. The width is the
     * measured text width rounded to the nearest pixel. m is the ascent, negated because Paint
     * reports it as negative, and it serves as the baseline so the tops of the glyphs touch the
     * top edge; the height adds the descent. Example: width 120.3 gives 120, ascent -27.8 gives m
     * 28, and descent 7.3 gives height (int)(35.8) = 35. An empty str gives width 0, which
     * Bitmap.createBitmap rejects.
     */
    public Bitmap createLabelBitmap(String str, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float w = (float) ((int) (paint.measureText(str) + 0.5f));
        float m = (float) ((int) (-paint.ascent() + 0.5f));
        Bitmap image = Bitmap.createBitmap((int) w, (int) (paint.descent() + m + 0.5f), Bitmap.Config.ARGB_8888);
        new Canvas(image).drawText(str, 0.0f, m, paint);
        return image;
    }

    /**
     * A failed connection is ignored, so onConnected never runs and the map is not requested for
     * this view.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the single fix from the low-power request; the drawing code reads
        // lastKnownLocation instead.
        currentLocation = location;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // A recreated view gets a new map, so the markers of the earlier one are dropped.
        markers.clear();

        // The user marker depends on the static field, so it may come from an earlier instance,
        // and it is absent if no fix was stored before the map became ready.
        if(lastKnownLocation != null){
            double longitude = lastKnownLocation.getLongitude();
            double latitude = lastKnownLocation.getLatitude();

            Log.i("SW6", "long" + String.valueOf(longitude));
            Log.i("SW6", "lat" + String.valueOf(latitude));
            // This local LatLng shadows the static field of the same name for the rest of the
            // block.
            LatLng lastKnownLocation = new LatLng(latitude, longitude);
            Marker locationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(lastKnownLocation)
                    .title("Your Location")
                    .icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap("Your Location", 30, Color.BLACK))));
            markers.add(locationMarker);
        }

        Bundle args = getArguments();
        // The arguments must hold a serializable "markers" list of bundles; missing arguments or a
        // missing list throw a NullPointerException here or at the loop.
        ArrayList<Bundle> marks = (ArrayList<Bundle>) args.getSerializable("markers");

        boolean allStation = args.getBoolean("all");

        /*
        Gets the list of markers selected
         */
        for (Bundle value: marks){
            Log.i("SW5", value.toString());
            // jit is a random offset of 0 to 4 whole degrees that is added to target marker
            // positions; one degree of latitude is about 111 km.
            int jit =0;

            //Required for the map markers, points of the masts and locations of the various arrays
            String longe = value.getString("long");
            String lati = value.getString("lat");
            String tarLat = value.getString("targetlat");
            String tarLong = value.getString("targetlong");
            String stationName = value.getString("name");
            String St = value.getString("stationname");
            String lan = value.getString("language");
            String azt = value.getString("azi");
            String pow = value.getString("power");
            // Bundle.getLong returns 0 for a missing key, so a station without "type" is treated
            // as not type 1.
            Long isMob = value.getLong("type");
            String locTar = value.getString("targets");
            String freq = value.getString("freq");

            // For type 1, the "targets" text is geocoded and the first match replaces
            // targetlat/targetlong; with no match or an IOException, the bundle's values stay. A
            // null "targets" value throws.
            if(isMob==1){
                Geocoder geocoder = new Geocoder(getActivity());
                List<Address> listAddress;
                try {
                    listAddress  = geocoder.getFromLocationName(locTar.trim().toLowerCase(),1);
                    if (listAddress.size() > 0)
                    {
                        tarLat = (String.valueOf(listAddress.get(0).getLatitude()));
                        tarLong = (String.valueOf(listAddress.get(0).getLongitude()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            /*
                West and south coordinates become negative values
             */
            if (longe.contains("W"))
                longe = "-"+ longe.replace("W", ".");
            else
                longe = longe.replace("E", ".");

            // The hemisphere letter becomes the decimal point and W or S adds a minus sign: for
            // example "9W55" becomes "-9.55" and "53N33" becomes "53.33". A string with no letter
            // is left unchanged.
            if(lati.contains("S"))
                lati = "-"+lati.replace("S", ".");
            else
                lati = lati.replace("N", ".");

            /*
             Only stations with a name and coordinates are placed on the map
             */
            if (stationName.length()>1 && lati.length()>1 && longe.length()>1){
                Log.i("SW5", "Lat ="+lati+" Long="+longe);
                Marker markerA = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(lati), Double.parseDouble(longe)))
                        .title(stationName)
                        .icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(stationName, 30, Color.BLACK))));
                // The station marker always goes into markers, so it counts toward the camera
                // bounds even when no coverage is drawn.
                markers.add(markerA);

                // Directional case: an azimuth of at least two characters that is not "ND", plus a
                // non-empty target latitude. A one-character azimuth such as "5" fails length()>1
                // and goes to the else branch.
                if(azt.length()>1 && ( azt.contains("ND") == false )&& (tarLat.equals("")==false)) {
                    Location pointA = new Location("point A");

                    pointA.setLatitude(Double.valueOf(lati));
                    pointA.setLongitude(Double.valueOf(longe));

                    Location pointB = new Location("point B");

                    Log.i("SW3", tarLat);
                    pointB.setLatitude(Double.parseDouble(tarLat));
                    pointB.setLongitude(Double.parseDouble(tarLong));

                    // Great-circle distance from the station to the target in metres; the power
                    // term below extends the wedge beyond the target.
                    float distance = pointA.distanceTo(pointB);
                    double lat1 = Math.toRadians(Double.valueOf(lati));
                    double lng1 =  Math.toRadians(Double.valueOf(longe));

                    if(pow.length()<1){
                        pow="0";
                    }

                    // Power in brackets keeps only its digits; for example "(250)" gives "250".
                    if(pow.contains(")"))
                        pow = pow.replaceAll("[^0-9]", "");

                    // When the numeric part of freq is below 2000, the power term is zeroed, so
                    // the wedge ends at the target. freq must parse as a number once "Khz" is
                    // removed, or a NumberFormatException is thrown.
                    if(Double.valueOf(freq.replace("Khz", "").trim())<2000){
                        pow = "0";
                    }

                    // Reach in km: the target distance plus ten per power unit. Example: 500000 m
                    // to the target and power "250" at 6000 Khz give 500 + 2500 = 3000 km.
                    double radius = (distance / 1000) + (Double.valueOf(pow)*10);

                    Double brng = Math.toRadians(Double.valueOf(azt));
                    double earthR = 6371;
                    double rad = radius/earthR;

                    //finding the end coordinates of the polyline
                    Double lat2 = asin(sin(lat1)*cos(rad) + cos(lat1)*sin(rad)*cos(brng));

                    // Destination-point formula on a sphere of radius 6371 km: from (lat1, lng1)
                    // along bearing brng for angular distance rad. For 3000 km, rad ≈ 0.471, about
                    // 27 degrees of arc. The results are in radians and are converted back with
                    // Math.toDegrees.
                    Double lng2 =lng1+ atan2(sin(brng)*sin(rad)*cos(lat1), cos(rad)-sin(lat1)*sin(lat2));


                    Random r = new Random();
                    // The target marker is shifted by jit degrees both north and east, while the
                    // wedge corners below use the unshifted end point.
                    jit= r.nextInt(5);

                    //Placing location for finding the coordinates for the arc drawing

                    Marker markerTarget = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Math.toDegrees(lat2)+jit, Math.toDegrees(lng2)+jit))
                            .snippet("Target: "+locTar+"\nLanguage: "+lan+"\n"+"Power: "+pow+"\nAzimuth: "+azt)
                            .title(St+" "+freq)
                            .icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(St+" - "+freq, 30, Color.BLUE))));

                    // Degree offsets for the two wedge corners around the end point. They stay 0
                    // when the azimuth is outside every range below, such as 400, which collapses
                    // the wedge into a line.
                    double lat3 = 0;
                    double lat4 = 0;
                    double lng3 = 0;
                    double lng4 = 0;

                    // Azimuths near north or south (0–45, 135–224, 315–360) spread the corners 20
                    // degrees east and west; azimuths near east or west (46–134, 225–314) spread
                    // them 20 degrees north and south. With & both sides are evaluated, and at
                    // boundaries such as 45.5 the first matching range wins.
                    if(Double.valueOf(azt)>-1 & Double.valueOf(azt)<46)  /*first quarter*/
                    {
                        lng4 = 20;
                        lng3 = -20;
                    }
                    else if (Double.valueOf(azt)>45 & Double.valueOf(azt)<135)   /*second quarter*/
                    {
                        lat3 = 20;
                        lat4 = -20;
                    }
                    else if (Double.valueOf(azt)>134 & Double.valueOf(azt)<225) /*third quarter*/
                    {
                        lng4 = 20;
                        lng3 = -20;
                    }
                    else if (Double.valueOf(azt)>224 & Double.valueOf(azt)<315) /*fourth quarter*/
                    {
                        lat3 = 20;
                        lat4 = -20;
                    }
                    else if (Double.valueOf(azt)>314 & Double.valueOf(azt)<361){/*last quarter*/
                        lng4 = 20;
                        lng3 = -20;
                    }



                    markers.add(markerTarget);

                //drawing the ground coverage
                PolygonOptions polyline2 = new PolygonOptions()
                            .add(new LatLng(Double.parseDouble(lati),Double.parseDouble(longe)), new LatLng(Math.toDegrees(lat2)+lat3,Math.toDegrees(lng2)+lng4), new LatLng(Math.toDegrees(lat2)+lat4,Math.toDegrees(lng2)+lng3))
                            .fillColor(0x3FFF0000)
                            .strokeWidth(0)
                            .geodesic(true);
                    // The triangle runs from the station to the end point plus (lat3, lng4) and to
                    // the end point plus (lat4, lng3). An azimuth of 90 gives corners 20 degrees
                    // north and south of the end point; the 0x3F alpha makes the red fill about a
                    // quarter opaque.
                    googleMap.addPolygon(polyline2);
                }else{
                    Random r = new Random();
                    // Non-directional "ND" stations get a circle around the station instead of a
                    // wedge, with a label marker jit degrees north of the station.
                    if(azt.length()>1 && azt.contains("ND")) {
                        jit= r.nextInt(5);
                        // The power is cleaned as in the directional branch: "" gives 0, "(100)" 100.
                        if(pow.length()<1){
                            pow="0";
                        }
                        if(pow.contains(")"))
                            pow = pow.replaceAll("[^0-9]", "");
                        // The circle radius in metres is the power times 1000 below 2000 Khz and
                        // times 15000 otherwise; for example, power "100" at 6000 Khz gives
                        // 1,500,000 m. Unlike the wedge, a low frequency does not zero the power.
                        int multi = (Double.valueOf(freq.replace("Khz", "").trim())<2000) ? 1000: 15000;
                        //Adding ground coverage for the non-directional stations

                        googleMap.addCircle(new CircleOptions()
                                .center(new LatLng(Double.parseDouble(lati), Double.parseDouble(longe)))
                                .radius(Double.valueOf(pow)*multi)
                                .strokeWidth(0)
                                .fillColor(0x3FFF0000));

                        Marker markerTarget = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(Double.parseDouble(lati)+jit, Double.parseDouble(longe)))
                                .snippet("Target: "+locTar+"\nLanguage: "+lan+"\n"+"Power: "+pow+"\nAzimuth: "+azt)
                                .title(St+" "+freq)
                                .icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(St+" - "+freq, 30, Color.BLUE))));

                        markers.add(markerTarget);
                    }else{
                        // The remaining stations, with a short azimuth or none, get a red geodesic
                        // line to the target and a label jit degrees north of it when a target is
                        // known; without a target, only the station marker remains.
                        if(tarLat.equals("")==false){
                            jit= r.nextInt(5);
                            Marker markerTarget = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(Double.parseDouble(tarLat)+jit, Double.parseDouble(tarLong)))
                                    .snippet("Target: "+locTar+"\nLanguage: "+lan+"\n"+"Power: "+pow+"\nAzimuth: "+azt)
                                    .title(St+" "+freq)
                                    .icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(St+" - "+freq, 30, Color.BLUE))));

                            markers.add(markerTarget);
                            PolylineOptions polyline = new PolylineOptions()
                            .add(new LatLng(Double.parseDouble(lati), Double.parseDouble(longe)), new LatLng(Double.parseDouble(tarLat), Double.parseDouble(tarLong)))
                            .width(5.0f)
                            .color(Color.RED)
                            .geodesic(true);
                            googleMap.addPolyline(polyline);
                        }
                    }
                }
            }
        }
        // LatLngBounds.Builder.build throws an IllegalStateException when no point was included,
        // so at least one marker must have been placed.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker m : (ArrayList<Marker>) markers) {
            bounds.include(m.getPosition());
        }

        // 100 is the padding in pixels around the bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
        googleMap.moveCamera(cu);
        googleMap.animateCamera(cu);

        // Returning null from getInfoWindow keeps the default window frame, which is filled by
        // getInfoContents: a bold centred title over a grey snippet, whose \n separators give one
        // line per field.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker googleMapMarker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker googleMapMarker) {


                LinearLayout info = new LinearLayout(getActivity());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getActivity());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(googleMapMarker.getTitle());

                TextView desc = new TextView(getActivity());
                desc.setTextColor(Color.GRAY);
                desc.setText(googleMapMarker.getSnippet());

                info.addView(title);
                info.addView(desc);
                return info;
            }


        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("SW6", "Connected Loc");
        // The map is requested whether or not permission is granted, so it can be drawn before the
        // user answers the prompt. The cast requires the layout's map child to be a
        // SupportMapFragment.
        if(checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity(),getActivity())) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }else{
            requestLocationPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 2, getActivity(), getActivity());
        }
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }
}
