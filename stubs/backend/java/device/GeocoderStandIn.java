/*
 * Part of the device stand-in (see Device): the platform geocoder (android.location.Geocoder,
 * which Robolectric answers with empty lists). It finds the addresses of the backend stand-in's
 * data by name; reverse lookups find nothing, as before.
 */
package device;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        return Collections.emptyList();
    }

    @Implementation
    protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(Collections.emptyList());
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
            double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (String line : Device.backend().store().geocode(name)) {
            String[] f = line.split("\\|");
            String[] parts = f[2].split(", ");
            Address a = new Address(Locale.getDefault());
            a.setLatitude(Double.parseDouble(f[0]));
            a.setLongitude(Double.parseDouble(f[1]));
            for (int i = 0; i < parts.length; i++) {
                a.setAddressLine(i, parts[i]);
            }
            a.setLocality(parts[parts.length - 1].replaceAll("^\\d+ ", ""));
            if (found.size() < max) {
                found.add(a);
            }
        }
        listener.onGeocode(found);
    }
}
