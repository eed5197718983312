package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the simple-crop-image library's CropImage screen (the library is not served). It
 * takes the crop the user would get without moving the frame: the largest centred area of
 * aspectX:aspectY in the image at "image-path", scaled to outputX x outputY (when given and
 * "scale" is not false), written back to that path (PNG for a .png name, else JPEG) and returned
 * as "image-path" with RESULT_OK.
 * An image that cannot be read or written gives RESULT_CANCELED.
 */
public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();
        String path = extras.getStringExtra("image-path");
        Bitmap image = path != null ? BitmapFactory.decodeFile(path) : null;
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = extras.getIntExtra("aspectX", 0), aspectY = extras.getIntExtra("aspectY", 0);
        int width = image.getWidth(), height = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            width = Math.min(width, image.getHeight() * aspectX / aspectY);
            height = Math.min(height, width * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        int outputX = extras.getIntExtra("outputX", 0), outputY = extras.getIntExtra("outputY", 0);
        if (extras.getBooleanExtra("scale", true) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            cropped.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        finish();
    }
}
