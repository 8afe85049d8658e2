/*
 * Starts HomeActivity on a host with Wi-Fi, then checks that all six cards are inflated and that
 * the new monitoring card is shown.
 */
package np.com.softwel.cosmos_csm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import np.com.softwel.cosmos_csm.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launchShowsTheCards() throws Exception {
        Drive.host(true);
        HomeActivity home = Drive.home();
        for (int id : new int[] {R.id.cv_new_monitoring, R.id.cv_edit_monitoring, R.id.cv_utility,
                R.id.cv_upload, R.id.cv_sync, R.id.cv_view_map}) {
            assertNotNull(home.findViewById(id));
        }
        // isShown also requires every parent to be visible, so this checks the card is on screen,
        // not merely inflated.
        assertTrue(home.findViewById(R.id.cv_new_monitoring).isShown());
    }
}
