package lion;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of the app's activities: permission requests and started activities that answer a
 * callback. Permission requests go out with request code 1001, which AcyMain handles itself.
 */
public class CLActivity extends AppCompatActivity {
    public interface PermissionCallback {
        void onResult(String[] permissions, int[] grantResults);
    }

    public interface ActivityResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    private PermissionCallback permissionCallback;
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, 1001);
    }

    public void requestPermission(String[] permissions, PermissionCallback callback) {
        requestPermissions(permissions, callback);
    }

    public void requestPermissionsWithCallback(String[] permissions, PermissionCallback callback) {
        requestPermissions(permissions, callback);
    }

    public void askPermissions(String[] permissions, PermissionCallback callback) {
        requestPermissions(permissions, callback);
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public void startForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallback;
        if (requestCode == 1001 && callback != null) {
            permissionCallback = null;
            callback.onResult(permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        }
    }
}
