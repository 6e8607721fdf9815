/*
 * Lets a web page's file input be filled from the camera or the image gallery. show first asks for
 * the camera and storage-write permissions, then builds a chooser whose main choice is a gallery
 * pick with a camera capture as an extra option. It registers a result callback under
 * REQUEST_FILECHOOSER_EX before starting the chooser. That callback maps the outcome to a single
 * URI string for the listener. Every failure path hands the listener null.
 */
package kr.co.callalin.mdev.android.web;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.io.File;
import java.util.Date;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXPRequestPermissionInfo;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NXPFileChooser {
    private static final int REQUEST_FILECHOOSER_EX = 10011;
    /**
     * Both directories sit under the external storage root, so captured photos go to
     * <external>/Upload/Photo.
     */
    private static final String UPLOAD_FILE_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + "Upload";
    private static final String PHOTH_FILE_DIRECTORY = UPLOAD_FILE_DIRECTORY + File.separator + "Photo";

    /**
     * The result always comes back asynchronously through fileChooserListener, and only when it is
     * non-null; a null listener still opens the chooser, but the outcome is dropped.
     */
    public static void show(@NonNull Activity activity, @Nullable String requestPermissionTitle, NXPFileChooserListener fileChooserListener){
        final Activity activityRef = activity;
        final NXPFileChooserListener listenerRef = fileChooserListener;
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
        NXPRequestPermissionInfo requestPermissionInfo
                = new NXPRequestPermissionInfo.Builder().setTitle(requestPermissionTitle).
                addPermission(Manifest.permission.CAMERA, 0, localeManager.getString(R.string.npres_runtime_permission_group_camera_description_2)).
                addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, localeManager.getString(R.string.npres_runtime_permission_group_read_storage_description_2)).build();
        NXRuntimePermissionManager.getInstance().requestPermissionsInternal(activity, requestPermissionInfo, 10004, new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                // If the activity finished while the permission prompt was open, no chooser is
                // started and the listener gets null.
                if(activityRef.isFinishing()) {
                    if (listenerRef != null) {
                        listenerRef.onReceiveResult(null);
                    }
                } else {
                    // An empty grantResults array, for example when the request was interrupted,
                    // is treated the same as a denial.
                    if (grantResults != null && grantResults.length > 0) {
                        if (NXRuntimePermissionManager.isGrantsAllPermission(grantResults)) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            String imageUri = null;
                            // If no camera app resolves the intent, it is kept without
                            // EXTRA_OUTPUT and imageUri stays null, so a picture taken that way
                            // yields a null path in the callback.
                            if (takePictureIntent.resolveActivity(activityRef.getPackageManager()) != null) {
                                File photoFile = createPhotoFile();
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // imageUri is kept as the fallback result because a camera
                                    // that writes to EXTRA_OUTPUT usually returns no data Uri.
                                    Uri photoUri = Uri.fromFile(photoFile);
                                    imageUri = photoUri.toString();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                } else {
                                    // Without a target file the camera option is dropped, leaving
                                    // the chooser with the gallery pick only.
                                    takePictureIntent = null;
                                }
                            }

                            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
                            contentSelectionIntent.setType("image/*");

                            Intent[] intentArray;
                            if (takePictureIntent != null) {
                                intentArray = new Intent[]{takePictureIntent};
                            } else {
                                intentArray = new Intent[0];
                            }

                            // EXTRA_INTENT is the primary gallery pick, and EXTRA_INITIAL_INTENTS
                            // adds the camera entry, which may be an empty array.
                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                            // The callback is registered before startActivityForResult so that it
                            // already exists when the result for REQUEST_FILECHOOSER_EX arrives.
                            registerActivityResultCallback(imageUri, listenerRef);

                            activityRef.startActivityForResult(chooserIntent, REQUEST_FILECHOOSER_EX);
                        } else {
                            if (listenerRef != null) {
                                listenerRef.onReceiveResult(null);
                            }
                        }
                    } else {
                        if (listenerRef != null) {
                            listenerRef.onReceiveResult(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * create a file for save a photo
     *
     * @return File
     */
    private static File createPhotoFile(){
        // Returns null when the directory cannot be created; on another exception it may also
        // return null, because the File is assigned only at the end of the try.
        File photoFile = null;
        try {
            File path = new File(PHOTH_FILE_DIRECTORY);
            //검색할 디렉토리 없으면 생성
            if(!path.exists() && !path.mkdirs()) {
                return null;
            }
            // Only the File path is built here, named photo_<current millis>.jpg; the camera app
            // writes the file itself.
            photoFile = new File(path, "photo_" + (new Date()).getTime() + ".jpg");
        } catch (Exception e){
            ToyLog.d("Exception while creating photo file : " + e.getMessage());
            e.printStackTrace();
        }
        return photoFile;
    }

    /**
     * cameraPhotoPath is the camera target URI captured at chooser time and may be null.
     */
    private static void registerActivityResultCallback(final String cameraPhotoPath, final NXPFileChooserListener fileChooserListener) {
        NPActivityResultManager activityResultManager = NPActivityResultManager.getInstance();
        activityResultManager.registerActivityResultCallback(REQUEST_FILECHOOSER_EX, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if(fileChooserListener != null) {
                    String result = null;
                    // Cancel or any non-OK result gives the listener null.
                    if (resultCode != Activity.RESULT_OK) {
                        fileChooserListener.onReceiveResult(result);
                    } else {
                        // An OK result with no data Uri is taken to be a camera capture, so the
                        // pre-chosen photo URI is returned; a gallery pick returns its content Uri
                        // string.
                        if (data == null || data.getData() == null) {
                            result = cameraPhotoPath;
                        } else {
                            result = data.getDataString();
                        }

                        fileChooserListener.onReceiveResult(result);
                    }
                }
            }
        });
    }
}
