package dorlaren.android.customer.map.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dorlaren.android.customer.map.shared.MapDisplayVehicle;

/**
 * Moves a vehicle's two markers to a new position and course with a property animation.
 */
public class MarkerAnimation {

    private static final long DURATION = 3000;

    /**
     * Must be called before the vehicle's new course is stored: the turn starts from the course
     * the vehicle still holds. The down marker is turned to course - 180, as it is drawn. At the
     * end the marker for the new course is the one shown.
     */
    public static void animateMarkerToHC(final MapDisplayVehicle mdv, final LatLng finalPosition,
                                         final LatLngInterpolator latLngInterpolator, final int finalCourse,
                                         final RotationInterpolator rotationInterpolator) {
        final Marker upMarker = mdv.getUpMarker();
        final Marker downMarker = mdv.getDownMarker();
        final LatLng startPosition = upMarker.getPosition();
        final float startCourse = mdv.getCourse();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                LatLng position = latLngInterpolator.interpolate(fraction, startPosition, finalPosition);
                float course = rotationInterpolator.interpolate(fraction, startCourse, finalCourse);
                upMarker.setPosition(position);
                downMarker.setPosition(position);
                upMarker.setRotation(course);
                downMarker.setRotation(course - 180);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                upMarker.setVisible(finalCourse < 180);
                downMarker.setVisible(finalCourse > 180);
            }
        });
        valueAnimator.start();
    }
}
