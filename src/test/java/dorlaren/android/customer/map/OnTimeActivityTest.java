package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class OnTimeActivityTest extends AppTestCase {

    @Test
    public void startBuildsTheScreen() throws Exception {
        saveClient("Riverside", 101, 10);
        final OnTimeActivity activity = launch();
        for (int i = 0; i < 50; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
            System.out.println(i + " map=" + map(activity) + " " + (map(activity) == null ? "" : map(activity).getMarkers().size() + " " + map(activity).getPolylines().size())
              + " loaders=" + activity.getLoaderManager().getLoader(75) + " " + activity.getLoaderManager().getLoader(99));
        }
    }
}
