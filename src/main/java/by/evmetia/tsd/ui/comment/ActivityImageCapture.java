/*
 * Lets the user view, capture or clear a single image held as a Base64 string, and hands that
 * string back to the calling screen. onCreate reads an optional "image" extra, decodes it and
 * shows it in the PhotoView. The capture button checks permissions (request code 1000), then
 * launchCamera creates an empty MediaStore entry and starts the camera with it as output (request
 * code 1001). onActivityResult reads the photo back, recompresses it to JPEG, stores it in
 * imageBase64 and shows it, and the OK menu item returns imageBase64 under the same "image" key.
 */
package by.evmetia.tsd.ui.comment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.activities.BaseActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActivityImageCapture extends BaseActivity {

    /**
     * An empty string means no image. An image passed in through the extras or a capture fills
     * this field.
     */
    String imageBase64 = "";
    /**
     * Assigned in onCreate; clearImage and onActivityResult use it without a null check, so both
     * rely on onCreate having run.
     */
    PhotoView photoView;
    /**
     * Content URI of the MediaStore entry made by launchCamera; the camera writes the full photo
     * there, and onActivityResult either reads it or deletes it on cancel.
     */
    Uri imageUri;

    /**
     * After this, imageBase64 is empty, so the OK item returns an intent with no "image" extra.
     */
    private void clearImage(View view) {
        imageBase64 = "";
        photoView.setImageResource(R.drawable.ic_image_24);
    }

    private void requestCapture(View view) {
        // On API 23 and later both runtime permissions must be granted; if either is denied, both
        // are requested together and the answer arrives in onRequestPermissionsResult with code
        // 1000. Below API 23 the camera starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 1000);
        } else {
            launchCamera();
        }
    }

    /**
     * The entry is inserted first so the camera app has a URI to write the full-size picture to;
     * without EXTRA_OUTPUT only a small thumbnail comes back in the result intent.
     */
    private void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 1001);
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image, and
     * setImageBitmap(null) then leaves the view empty.
     */
    Bitmap decodeBase64(String value) {
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // On cancel or failure the empty MediaStore entry is deleted, so no blank picture is
            // left in the gallery.
            if (resultCode != RESULT_OK) {
                if (imageUri != null) {
                    getContentResolver().delete(imageUri, null, null);
                }
                return;
            }
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 50 shrinks the Base64 string returned to the caller; the preview is
                // decoded from these same bytes, so it shows exactly what will be returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] bytes = bos.toByteArray();

                imageBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);

                Bitmap bitmapBase64 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                photoView.setImageBitmap(bitmapBase64);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_capture);
        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.activity_image_capture));


        FloatingActionButton fabClearImage = (FloatingActionButton) findViewById(R.id.fabClear);
        fabClearImage.setOnClickListener(v -> clearImage(v));

        FloatingActionButton fabTakePhoto = (FloatingActionButton) findViewById(R.id.fabCapture);
        fabTakePhoto.setOnClickListener(v -> requestCapture(v));

        photoView = (PhotoView) findViewById(R.id.photoView);

        // A missing or empty "image" extra leaves imageBase64 as "" and the view as the layout set
        // it.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            imageBase64 = data.getString("image", "");
            if (!TextUtils.isEmpty(imageBase64)) {
                Bitmap bitmap = decodeBase64(imageBase64);
                photoView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // RESULT_OK is sent even when there is no image, so the caller tells "no image" from
        // "image" by whether the "image" extra is present.
        if (item.getItemId() == R.id.action_ok) {
            Intent intent = new Intent();
            if (!imageBase64.isEmpty()) {
                intent.putExtra("image", imageBase64);
            }
            setResult(RESULT_OK, intent);
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        if (requestCode == 1000) {
            // Only the first result, which belongs to CAMERA because of the array order in
            // requestCapture, decides whether the camera launches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                // Permission is denied
                Toast.makeText(this, "Permission denied...", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
