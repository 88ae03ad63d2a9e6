/*
 * Gives the point a fraction of the way between two positions; the Spherical form follows the
 * great circle rather than a straight line in degrees.
 */
package dorlaren.android.customer.map.animation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position between a and b at the given fraction of the way.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Along the great circle from a to b.
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            // The angle between the two points, by the haversine formula
            double angle = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((fromLat - toLat) / 2), 2)
                    + cosFromLat * cosToLat * Math.pow(Math.sin((fromLng - toLng) / 2), 2)));
            // For points under about 1E-9 radians apart, sin(angle) is near zero, and the weights
            // below divide by it, so the start point is returned instead.
            if (angle < 1E-9) {
                return from;
            }
            // Spherical linear weights: at fraction 0, a is 1 and b is 0, which gives the start;
            // at fraction 1 the values are reversed, which gives the end.
            double a = Math.sin((1 - fraction) * angle) / Math.sin(angle);
            double b = Math.sin(fraction * angle) / Math.sin(angle);

            double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
            double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

            // Converts the unit vector back to latitude and longitude; atan2 keeps the longitude
            // in (-180, 180].
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }
    }
}
