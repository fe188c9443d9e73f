/*
 * Part of the device stand-in (see Device): the device's geocoding service behind Android's
 * Geocoder, as a Robolectric shadow (Robolectric's own answers nothing unless a test seeds it). It
 * knows the backend stand-in's places (the data's default spot and the events' addresses): a name
 * finds the places whose name contains it, a position the places within 100 m, nearest first.
 * Device.geocoding(false) makes it fail, as the service does without a connection.
 */
package device;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import standin.BackendStandIn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    static volatile boolean works = true;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
            double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (place.getFeatureName().toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) {
                found.add(place);
            }
        }
        answer(found, max, listener);
    }

    @Implementation
    protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (meters(lat, lon, place) < 100) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> meters(lat, lon, place)));
        answer(found, max, listener);
    }

    private static void answer(List<Address> found, int max, Geocoder.GeocodeListener listener) {
        if (works) {
            listener.onGeocode(found.subList(0, Math.min(max, found.size())));
        } else {
            listener.onError("no connection");
        }
    }

    private static double meters(double lat, double lon, Address place) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lon, place.getLatitude(), place.getLongitude(), result);
        return result[0];
    }

    /** The places, "street, zip city" each: the street the first address line, the rest the second. */
    private static List<Address> places() {
        List<Address> places = new ArrayList<>();
        for (String place : BackendStandIn.running().store().places()) {
            String[] p = place.split(",", 3);
            String[] lines = p[2].split(", ", 2);
            Address a = new Address(Locale.getDefault());
            a.setFeatureName(p[2]);
            a.setLatitude(Double.parseDouble(p[0]));
            a.setLongitude(Double.parseDouble(p[1]));
            a.setAddressLine(0, lines[0]);
            if (lines.length > 1) {
                a.setAddressLine(1, lines[1]);
                String[] zipCity = lines[1].split(" ", 2);
                boolean zip = zipCity.length > 1 && zipCity[0].matches("\\d+");
                a.setPostalCode(zip ? zipCity[0] : null);
                a.setLocality(zip ? zipCity[1] : lines[1]);
            }
            places.add(a);
        }
        return places;
    }
}
