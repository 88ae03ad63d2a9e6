package dorlaren.android.customer.map.animation;

/**
 * A course between a and b, in degrees, at the given fraction of the turn.
 */
public interface RotationInterpolator {
    float interpolate(float fraction, float a, float b);

    /**
     * Turns the short way round: from 350 to 10 goes through 0, not back through 180. The result
     * stays in [0, 360).
     */
    class CourseLinear implements RotationInterpolator {
        @Override
        public float interpolate(float fraction, float a, float b) {
            float delta = ((b - a) % 360 + 540) % 360 - 180;
            float course = (a + fraction * delta) % 360;
            return course < 0 ? course + 360 : course;
        }
    }
}
