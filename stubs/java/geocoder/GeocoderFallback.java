/*
 * Stand-in for the fallback geocoder library of devices without Play services (no registry serves
 * it): it hands each lookup on to the platform Geocoder.
 */
package geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GeocoderFallback {
    private final Geocoder geocoder;

    public GeocoderFallback(Context context) {
        geocoder = new Geocoder(context);
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }

    public List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        return geocoder.getFromLocationName(name, maxResults);
    }
}
