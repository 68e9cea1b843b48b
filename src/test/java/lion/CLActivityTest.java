/*
 * Builds a CLActivity under Robolectric and checks that results delivered through the shadow's
 * permission and activity-result paths reach the callbacks given to askPermissions and
 * startForResult.
 */
package lion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CLActivityTest {

    /** The store's export asks for storage, then picks a folder; each answer reaches its callback. */
    @Test
    public void permissionAndActivityAnswersReachTheirCallbacks() {
        CLActivity activity = Robolectric.buildActivity(CLActivity.class).setup().get();
        // The sentinel is -9 because PERMISSION_DENIED and RESULT_OK are both -1, so a callback
        // that never ran cannot pass either assert.
        final int[] got = {-9, -9};
        activity.askPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (p, grants) -> got[0] = grants[0]);
        // The request code is read back from the shadow, so the test does not depend on which code
        // askPermissions chose.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.PERMISSION_DENIED, got[0]);

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startForResult(pick, 666, (resultCode, data) -> got[1] = resultCode);
        // The shadow matches this result to the pick intent started above and delivers it with
        // that intent's request code, 666.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, got[1]);
    }
}
