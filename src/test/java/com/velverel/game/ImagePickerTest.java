/*
 * Drives ImagePicker through its gallery and camera paths by playing Android's part: answer
 * settles the permission request the picker starts, next takes the next started activity and
 * checks its request code, and receiveResult feeds that activity's result back. The tests check
 * which activity follows each step, that a permission is asked only while missing, that a failed
 * copy or missing crop output ends without a native call, and that a finished crop leaves one JPEG
 * in the files folder.
 */
package com.velverel.game;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import com.velverel.lib.FileUtils;
import com.velverel.lib.ImagePicker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

public class ImagePickerTest extends GameTest {

    private ShadowActivity sa;

    @Before
    public void mount() throws Exception {
        // as on a device: Pictures under the storage root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps roots per process; each test has new dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // setAccessible opens the private static cache so the clear below can empty it, making
        // FileProvider read its roots again for this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        sa = shadowOf(activity);
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 40x30 image, so ImageIO.read can later decode the saved file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private void answer(String perm, boolean grant) {
        String names = PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
        // Robolectric records the permission request as an activity started for result, whose
        // intent carries the requested names.
        Intent ask = sa.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{perm}, ask.getStringArrayExtra(names));
        // Granting in the app shadow first makes later permission checks pass, as they would after
        // a real grant.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(perm);
        sa.receiveResult(ask, RESULT_OK, new Intent().putExtra(names, new String[]{perm})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1}));
    }

    private Intent next(int requestCode) {
        IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void galleryPickIsCroppedAndSavedForTheGame() throws Exception {
        ImagePicker.openPhoto();
        answer(WRITE_EXTERNAL_STORAGE, true);
        Intent pick = next(ImagePicker.PHOTOZOOM);
        Uri picked = Uri.parse("content://media/7");
        byte[] image = jpeg();
        // Registering the stream lets the picker read the picked content URI as if the gallery had
        // supplied it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        sa.receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        Intent crop = next(ImagePicker.PHOTORESOULT);
        // The crop input must hold the same bytes as the pick, showing the picker copied it before
        // cropping.
        assertArrayEquals(image, activity.getContentResolver().openInputStream(crop.getData()).readAllBytes());
        // Writes the image where the crop activity was told to put its output, as a real crop
        // would.
        Files.write(new File(crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).toPath(), image);
        sa.receiveResult(crop, RESULT_OK, new Intent());
        assertEquals(1, Natives.calls.size());
        File saved = new File(Natives.calls.get(0).substring(6));
        // The name is @ci_ plus a 36-character string of hex digits and dashes, then .jpg,
        // directly under the files folder.
        assertTrue(saved.getPath().matches(activity.getFilesDir() + "/@ci_[-0-9a-f]{36}\\.jpg"));
        assertNotNull(ImageIO.read(saved));
    }

    @Test
    public void cameraShotStartsTheCropOnceTheFileExists() throws Exception {
        ImagePicker.openCamera();
        answer(CAMERA, true);
        answer(WRITE_EXTERNAL_STORAGE, true);
        Intent capture = next(ImagePicker.PHOTOHRAPH);
        File file = new File(FileUtils.getFileDir(), ImagePicker.IMAGE_CAMERA + ".jpg");
        Uri shot = FileUtils.getUriForFile(activity, file);
        assertEquals(shot, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // With no file written yet, a RESULT_OK capture must start no crop.
        sa.receiveResult(capture, RESULT_OK, null);
        assertNull(sa.getNextStartedActivityForResult());
        Files.write(file.toPath(), jpeg());
        sa.receiveResult(capture, RESULT_OK, null);
        // Once the shot exists, the crop gets the same content URI the camera wrote to.
        assertEquals(shot, next(ImagePicker.PHOTORESOULT).getData());
        // Revoking only CAMERA checks that the second round asks for the camera alone.
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        ImagePicker.openCamera();
        answer(CAMERA, true); // storage already held
        next(ImagePicker.PHOTOHRAPH);
    }

    @Test
    public void failedCopyCropsThePickAndAMissingCropSavesNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ImagePicker.openPhoto();
        Intent pick = next(ImagePicker.PHOTOZOOM);
        Uri picked = Uri.parse("content://media/8");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new InputStream() {
            private int reads;

            @Override
            public int read() throws IOException {
                // Fails the test if the copy keeps reading after errors instead of giving up.
                assertTrue("the copy retries without end", ++reads < 10);
                throw new IOException("unreadable");
            }
        });
        sa.receiveResult(pick, RESULT_OK, new Intent().setData(picked));
        Intent crop = next(ImagePicker.PHOTORESOULT);
        // Deleting the output file makes the crop's result look as if it produced nothing.
        new File(crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()).delete();
        sa.receiveResult(crop, RESULT_OK, new Intent()); // no crop output
        assertEquals("[]", Natives.calls.toString());
    }

    @Test
    public void deniedPermissionOrCancelledResultStartsNothing() throws Exception {
        ImagePicker.openPhoto();
        answer(WRITE_EXTERNAL_STORAGE, false);
        // A denied permission ends the request without starting the gallery.
        assertNull(sa.getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ImagePicker.openPhoto();
        // A cancelled pick must not lead on to a crop.
        sa.receiveResult(next(ImagePicker.PHOTOZOOM), RESULT_CANCELED, new Intent());
        assertNull(sa.getNextStartedActivityForResult());
    }
}
