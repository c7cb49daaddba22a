/*
 * Builds an osmdroid map screen from a list of marker bundles passed as the "markers" argument.
 * Each station is drawn as a black text label and, where a target is known, either as a
 * translucent red triangle projected along its azimuth or as a straight red line to the target,
 * with a blue label near the far end. In online mode, type 1 entries first have their target
 * coordinates looked up from the "targets" place name. All labels go into one ItemizedIconOverlay
 * added after the loop, while polygons and lines are added to the map as they are built. A static
 * last known location adds a "Your Location" label, and location permission is requested and
 * answered under request code 6.
 */
package app.list;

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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import geocoder.GeocoderFallback;


public class MapFragment2 extends Fragment {

    /**
     * Shared by every instance. checkLocationPermission writes the GPS fix here, and onCreateView
     * and onRequestPermissionsResult then overwrite it with the network fix. It is read once per
     * onCreateView to place the "Your Location" label, and it stays null when the provider has no
     * fix.
     */
    static Location lastLocation;
    /**
     * Collects every label built during onCreateView; it is handed to the ItemizedIconOverlay only
     * after both the marker loop and the location step have appended to it.
     */
    ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    ArrayList<OverlayItem> extraItems = new ArrayList<OverlayItem>();


    /**
     * Returns whether the permission is granted and, only when it is, stores the GPS provider's
     * last known fix in lastLocation as a side effect; con is used for the check and act for the
     * system service.
     */
    public static boolean checkLocationPermission(String permission, Context con, Activity act){
        int result = ContextCompat.checkSelfPermission(con, permission);
        if (result == PackageManager.PERMISSION_GRANTED){

            LocationManager locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return true;

        }else{
            Log.i("SW2","Checkpermfalse");
            return false;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_map_osm, null, false);

        // The lower-right button acts as a back control, popping this fragment off the parent back
        // stack; bringToFront keeps it drawn above the map view.
        MaterialButton fab = (MaterialButton) rootView.findViewById(R.id.lowerRight);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        if (getParentFragmentManager() != null) {
                            getParentFragmentManager().popBackStack();
                        }

                }
            });

            fab.bringToFront();
        }

        // Lifts StrictMode thread checks on the calling main thread so that blocking work in the
        // marker loop, such as the geocoder lookup, is not flagged inside onCreateView.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        MapView map = rootView.findViewById(R.id.map);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.getController().setZoom(2);
        // This osmdroid GeoPoint constructor takes integer microdegrees, so 53.6f*1000000 and
        // -3.0f*1000000 centre the map near 53.6 N, 3.0 W; zoom 2 shows most of the world.
        GeoPoint startPoint = new GeoPoint((int)(53.6f*1000000.0),(int)(-3.0f*1000000.0));
        map.getController().setCenter(startPoint);
        Bundle bundle = getArguments();
        // Each bundle is read for the strings long, lat, targetlat, targetlong, name, stationname,
        // azi, power, targets and freq, plus a long "type"; most of these are dereferenced without
        // null checks, so they must be present for drawn entries.
        ArrayList<Bundle> array = (ArrayList<Bundle>) bundle.getSerializable("markers");
        bundle.getBoolean("all");
        // offline decides whether type 1 targets are geocoded and whether type 1 entries are drawn
        // at all, and later caps the zoom.
        Boolean offline = bundle.getBoolean("offline");

        for (Bundle b : array) {


            Log.i("SW4",b.toString());

            String long2 = "";
            String lat2 = "";
            String long3 = b.getString("long");
            String lat3 = b.getString("lat");
            String targetLat = b.getString("targetlat");
            String targetLong = b.getString("targetlong");
            String name = b.getString("name");
            String stationname = b.getString("stationname");
            String azimuth = b.getString("azi");
            String power = b.getString("power");
            Long type = b.getLong("type");
            String locations = b.getString("targets");
            String frequency = b.getString("freq");
            // For type 1 entries when online, the "targets" text is trimmed, lowercased and looked
            // up as a place name, and only the first result replaces targetlat and targetlong. An
            // empty result list or an IOException leaves the bundle's own target values in place.
            if (type == 1 ) {
                if (!offline) {
                    GeocoderFallback geocoder;
                    List<Address> addressList = null;

                    geocoder = new GeocoderFallback(getActivity());
                    try {
                        Log.i("SW4", "HERE2");
                        locations = locations.trim().toLowerCase();
                        addressList = geocoder.getFromLocationName(locations, 1);

                        if (addressList.size() > 0) {
                            targetLat = String.valueOf(addressList.get(0).getLatitude());
                            targetLong = String.valueOf(addressList.get(0).getLongitude());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Type 0 entries are always drawn and type 1 only when online; any other type, or type
            // 1 offline, produces nothing.
            if (type == 0 || (type == 1 && !offline)) {

                // Coordinates arrive with the hemisphere letter as the separator: the letter
                // becomes a decimal point, and W or S adds a minus sign. For example "3W15"
                // becomes "-3.15" and "53N40" becomes "53.40", which parses as 53.4 because the
                // digits after the letter are read as a decimal fraction.
                if(long3.contains("W")) {
                    long3 = long3.replace("W",".");
                    long2 = "-"+long3;
                }else{
                    long2 = long3.replace("E",".");
                }

                if(lat3.contains("S")) {
                    lat3 = lat3.replace("S",".");
                    lat2 = "-"+lat3;
                }else{
                    lat2 = lat3.replace("N",".");
                }

                // Names of zero or one character skip the entry entirely, including its target
                // drawing.
                if (name.length()>1) {
                    Bitmap bm = createLabelBitmap(name, 20, Color.BLACK);

                    Drawable myImage = new BitmapDrawable(getResources(), bm);
                    OverlayItem homeOverlayItem = new OverlayItem(name, name, new GeoPoint(Double.parseDouble(lat2), Double.parseDouble(long2)));
                    homeOverlayItem.setMarker(myImage);
                    overlayItems.add(homeOverlayItem);


                    // The beam triangle needs an azimuth longer than one character that does not
                    // contain "ND", plus a non-empty target latitude; otherwise the else branch
                    // may draw a straight line instead.
                    if (azimuth.length() > 1 && !azimuth.contains("ND") && !targetLat.equals("")) {


                        Location locationA = new Location("point A");

                        locationA.setLatitude(Double.valueOf(lat2));
                        locationA.setLongitude(Double.valueOf(long2));

                        Location locationB = new Location("point B");
                        locationB.setLatitude(Double.parseDouble(targetLat));
                        locationB.setLongitude(Double.parseDouble(targetLong));

                        // Great-circle distance in metres from the station to the target, used as
                        // the base length of the beam.
                        float distance = locationA.distanceTo(locationB);

                        double lat1 = Math.toRadians(Double.valueOf(lat2));
                        double lon1 = Math.toRadians(Double.valueOf(long2));


                        // Power is normalised before it is used as a length term. Empty power
                        // becomes "0", and text containing ")" is stripped to its digits, so
                        // "(250)" becomes "250". Any frequency below 2000 once "Khz" is removed,
                        // such as "1548 Khz", forces power to "0".
                        if (power.length() < 1) {
                            power = "0";
                        }

                        if (power.contains(")")) {

                              power = power.replaceAll("[^0-9]", "");


                        }


                        if (Double.valueOf(frequency.replace("Khz","").trim()) < 2000) {

                            power = "0";
                        }

                        // Beam length in km is the target distance plus ten km per power unit:
                        // 500000 m with power "100" gives 500 + 1000 = 1500 km.
                        double distanceKm = (distance/1000) + (Double.valueOf(power) * 10);

                        //KM
                        Double latDest = 0.0;
                        Double lonDest = 0.0;

                        double R = 6371; // km

                        // Destination-point formula on a sphere of radius 6371 km: starting from
                        // lat1 and lon1 and travelling distanceKm along bearing brng (the azimuth
                        // in degrees clockwise from north, converted to radians) gives latDest and
                        // lonDest in radians.
                        Double brng = Math.toRadians(Double.valueOf(azimuth));

                        // destination point from start point, bearing and distance
                        latDest = Math.asin( Math.sin(lat1)*Math.cos(distanceKm/R) +
                                Math.cos(lat1)*Math.sin(distanceKm/R)*Math.cos(brng) );

                        lonDest = lon1 + Math.atan2(Math.sin(brng)*Math.sin(distanceKm/R)*Math.cos(lat1),
                                Math.cos(distanceKm/R)-Math.sin(lat1)*Math.sin(latDest));


                        // A random whole number from 0 to 4 is added to both the latitude and the
                        // longitude of the blue label. This spreads labels apart instead of
                        // stacking them, placing each up to 4 degrees north-east of the computed
                        // end point.
                        Random rand = new Random();
                        int jumpy = rand.nextInt(5);

                        Bitmap bm2 = createLabelBitmap(stationname + " - " + frequency, 20, Color.BLUE);
                        Drawable myImage2 = new BitmapDrawable(getResources(),bm2);
                        OverlayItem homeOverlayItem2 = new OverlayItem(name, name, new GeoPoint(Math.toDegrees(latDest) + jumpy, Math.toDegrees(lonDest) + jumpy));
                        homeOverlayItem2.setMarker(myImage2);
                        overlayItems.add(homeOverlayItem2);


                        // The two far corners sit 20 degrees either side of the end point. The
                        // offset runs east-west for azimuths near north or south (0-45, 135-224,
                        // 315-360) and north-south for those near east or west (46-134, 225-314),
                        // so the beam widens across its direction. An azimuth outside every range
                        // leaves all shifts at 0, and the triangle collapses to a line.
                        double shiftLatN, shiftLonN, shiftLatS, shiftLonS;

                        shiftLatN = 0;
                        shiftLonN = 0;

                        shiftLatS = 0;
                        shiftLonS = 0;

                        if (Double.valueOf(azimuth) > -1 & Double.valueOf(azimuth) < 46) { //0 to 45

                            shiftLatN = 0;
                            shiftLonN = 20;

                            shiftLatS = 0;
                            shiftLonS = -20;


                        }else if(Double.valueOf(azimuth) > 45 & Double.valueOf(azimuth) < 135) { //46-134

                            shiftLatN = 20;
                            shiftLonN = 0;

                            shiftLatS = -20;
                            shiftLonS = 0;

                        }else if(Double.valueOf(azimuth) > 134 & Double.valueOf(azimuth) < 225) { //135 to 224

                            shiftLatN = 0;
                            shiftLonN = 20;

                            shiftLatS = 0;
                            shiftLonS = -20;


                        }else if(Double.valueOf(azimuth) > 224 & Double.valueOf(azimuth) < 315) { //225 to 314

                            shiftLatN = 20;
                            shiftLonN = 0;

                            shiftLatS = -20;
                            shiftLonS = 0;


                        }else if(Double.valueOf(azimuth) > 314 & Double.valueOf(azimuth) < 361) { //315 to 360

                            shiftLatN = 0;
                            shiftLonN = 20;

                            shiftLatS = 0;
                            shiftLonS = -20;

                        }


                        // The station point is repeated at the end so the polygon is closed
                        // explicitly: station, first corner, second corner, station.
                        ArrayList<GeoPoint> geoPointsHull = new ArrayList<>();
                        geoPointsHull.add(new GeoPoint(Double.parseDouble(lat2), Double.parseDouble(long2))); //our marker position
                        geoPointsHull.add(new GeoPoint(Math.toDegrees(latDest) + shiftLatN ,Math.toDegrees(lonDest) + shiftLonN )); //corner position
                        geoPointsHull.add(new GeoPoint(Math.toDegrees(latDest) + shiftLatS,Math.toDegrees(lonDest) + shiftLonS )); //corner position
                        geoPointsHull.add(new GeoPoint(Double.parseDouble(lat2), Double.parseDouble(long2))); //closing the polygon

                        Polygon polygon = new Polygon(map);
                        polygon.setPoints(geoPointsHull);

                        // 0x3FFF0000 is ARGB with alpha 0x3F, giving translucent red, and a zero
                        // stroke width leaves only the fill visible.
                        polygon.setFillColor(0x3FFF0000);
                        polygon.setStrokeWidth((float) 0.0);
                        polygon.setStrokeColor(0x3FFF0000);
                        map.getOverlays().add(polygon);


                    } else {
                        // Without a usable azimuth, a known target gets a blue label with the same
                        // 0-4 degree random offset, plus a 5-pixel red line from the station to
                        // the target's exact coordinates.
                        if (!targetLat.equals("")) {

                            Random rand = new Random();
                            int jumpy = rand.nextInt(5);

                            Bitmap bm2 = createLabelBitmap(stationname + " - " + frequency, 20, Color.BLUE);
                            Drawable myImage2 = new BitmapDrawable(getResources(), bm2);
                            OverlayItem homeOverlayItem2 = new OverlayItem(name, name, new GeoPoint(Double.parseDouble(targetLat) + jumpy, Double.parseDouble(targetLong) + jumpy));
                            homeOverlayItem2.setMarker(myImage2);
                            overlayItems.add(homeOverlayItem2);


                            List<GeoPoint> linePoints = new ArrayList<GeoPoint>();
                            linePoints.add(new GeoPoint(Double.parseDouble(lat2), Double.parseDouble(long2)));
                            linePoints.add(new GeoPoint(Double.parseDouble(targetLat), Double.parseDouble(targetLong)));
                            Polyline line = new Polyline(map);
                            line.setPoints(linePoints);
                            line.setWidth(5.0f);
                            line.setColor(Color.RED);
                            map.getOverlays().add(line);

                        }
                    }

                }
            }}



        // The permission helper already stored the GPS fix, and this replaces it with the network
        // provider's last fix, which may be null even when GPS had one. When permission is
        // missing, the request starts here and its answer arrives in onRequestPermissionsResult
        // after this view is built.
        if (checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity(),getActivity())){

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            lastLocation= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        }else{
            // requests the location permission
            requestLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, 6,getActivity(),getActivity());
        }

        // Uses whatever lastLocation holds, which may be a fix left by an earlier instance because
        // the field is static.
        if (lastLocation != null) {

        Bitmap bm = createLabelBitmap("Your Location", 20, Color.BLACK);

        Drawable myImage = new BitmapDrawable(getResources(), bm);
        GeoPoint homepoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
        OverlayItem homeOverlayItem = new OverlayItem("home", "home", homepoint);
        homeOverlayItem.setMarker(myImage);
        overlayItems.add(homeOverlayItem);
    }

        // With a null gesture listener, the labels are display only and taps on them reach no
        // handler here.
        ItemizedIconOverlay<OverlayItem> items = new ItemizedIconOverlay<OverlayItem>(getActivity(), overlayItems, null);
        map.getOverlays().add(items);

        // MAPNIK is osmdroid's standard OpenStreetMap tile style; in offline mode, zoom is capped
        // at level 4.
        map.setTileSource(TileSourceFactory.MAPNIK);

        if (offline) {
            map.setMaxZoomLevel(4.0);
        }

        return rootView;
    }

    /**
     * Handles only request code 6, the code passed from onCreateView. On a grant it refreshes
     * lastLocation from the network provider, which shows up only the next time the view is built,
     * because the overlay already exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("SW2","Run this please");
        if(requestCode == 6)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION,getActivity(),getActivity())) {

                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    lastLocation= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                }
                Log.i("SW2","Granted");
            } else{
                Log.i("SW2","Not Granted");

            }
        }
    }

    /**
     * If the user denied before, shows a dialog where "I'M SURE" just closes it and "RE-TRY" asks
     * again with the same permission and code; otherwise it asks at once. Either way the answer
     * returns through onRequestPermissionsResult, and con is not used.
     */
    public void requestLocationPermission(final String permission, final int code, final Context con, final Activity act) {
        Log.i("SW2","here");
        // Should we show an explanation?
        if (shouldShowRequestPermissionRationale(permission)) {

            Log.i("SW2","here2");
            AlertDialog.Builder dialog = new AlertDialog.Builder(act);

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
                    requestPermissions(
                            new String[]{permission},
                            code

                    );

                }
            });

            dialog.show();

        } else {
            Log.i("SW2","here3");
            // No explanation needed, we can request the permission.

            requestPermissions(
                    new String[]{permission},
                    code

            );

            // app-defined int constant. The callback method gets the
            // result of the request.
        }

    }



    /**
     * Renders text onto a bitmap sized tightly to it: width is the measured text width, and height
     * is the ascent above the baseline plus the descent, each rounded by adding 0.5 before
     * truncating. For example, ascent -18.6 and descent 4.9 give baseline 19 and height 24. Empty
     * text would give width 0, which Bitmap.createBitmap rejects, but every caller here passes
     * non-empty text.
     */
    public Bitmap createLabelBitmap(String text, float textSize, int textColor) {

        Paint paint = new Paint( );
        paint.setTextSize( textSize );
        paint.setColor( textColor );
        paint.setTextAlign( Paint.Align.LEFT );
        int width = (int) ( paint.measureText( text ) + 0.5f );
        float baseline = (int) ( -paint.ascent( ) + 0.5f );
        int height = (int) ( baseline + paint.descent( ) + 0.5f );
        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        canvas.drawText( text, 0, baseline, paint );
        return bitmap;

    }


}
