/*
 * Walks a driver through photographing a car, one shot for each Photo passed in the "types_array"
 * intent extra, and then uploads the shots. showPhotoHint shows the outline and text for
 * photos[currentIndex]. Each capture writes a JPEG to photoDir, stores its path in that Photo and
 * advances currentIndex, and once the index passes the end a grid gallery appears. Tapping a
 * gallery item deletes its file and returns to capture for that one item (reviewMode). Sending
 * builds one request per photo, uploads them one after another from onResponse, then asks the
 * server to complete the report and opens WorkShiftActivity.
 */
package com.jalralin.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.jalralin.driver.events.ChatSendEvent;
import com.jalralin.driver.adapters.GalleryAdapter;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Photo;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.service.MainService;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
        GalleryAdapter.OnPhotoClickListener, ApiClient.ResponseCallback {

    private TextView captureLabel, lightLabel;
    private Button sendButton;
    private RecyclerView photoGallery;
    private FloatingActionButton captureButton;
    private ImageView frameImage;
    private TextView frameText;
    /**
     * True means the torch is wanted; it only reaches the hardware when configureCamera runs.
     */
    private boolean flashOn = false;
    /**
     * False during the first pass through the list. onPhotoClick sets it and nothing here clears
     * it; after that, a capture goes back to the gallery instead of on to the next hint.
     */
    private boolean reviewMode;
    private Camera camera;
    /**
     * Stays -1 until findBackCameraId finds a back-facing camera, and stays -1 if there is none.
     */
    private int cameraId = -1;
    private ArrayList<Photo> photos;
    /**
     * One request per photo, in the same order as photos, so entry i uploads photos.get(i); it is
     * rebuilt on every send.
     */
    private ArrayList<RequestParams> uploadRequests;
    /**
     * Every shot is saved here as <descr>.jpg, so retaking a type overwrites the same file;
     * deleteAllPhotos empties this folder.
     */
    private File photoDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/Photocontrol/");
    private ApiClient apiClient;
    private ProgressDialog progressDialog;
    /**
     * Scratch field that holds each upload while it is built and later the completion request; the
     * list keeps the upload objects.
     */
    private RequestParams uploadRequest;
    private SurfaceView surfaceView;
    private ProgressBar captureProgress, sendProgress;
    private PrefsStore preferences;
    private Driver driver;
    private Service service;
    private LinearLayout frameLayout, controlsLayout, lightButton;
    private RelativeLayout galleryLayout;

    /**
     * Static, so shared by every instance of this class, which is why onCreate resets them.
     * currentIndex runs from 0 to photos.size(), and size means all shots are taken. uploadCount
     * is the number of requests built; responseCount is the number of uploads answered.
     */
    private static int currentIndex, uploadCount, responseCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        preferences = new PrefsStore(this);
        photos = new ArrayList<>();
        // The incoming list sets both the shooting order and the upload order.
        photos = (ArrayList<Photo>) getIntent().getSerializableExtra("types_array");
        uploadRequests = new ArrayList<>();
        driver = ((App) getApplication()).getDriver();
        service = ((App) getApplication()).getService();
        apiClient = new ApiClient(this, getApplicationContext());
        surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraId = findBackCameraId();
        captureLabel = findViewById(R.id.tv_capture);
        captureProgress = findViewById(R.id.progressBar);
        captureProgress.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        sendProgress = findViewById(R.id.pbHeaderProgress);
        sendProgress.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        frameLayout = findViewById(R.id.ll_frame);
        controlsLayout = findViewById(R.id.ll_controls);
        galleryLayout = findViewById(R.id.rl_gallery);
        // Starts in the capture layout; the gallery stays hidden until every photo is taken.
        frameLayout.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        galleryLayout.setVisibility(View.GONE);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotos();
            }
        });
        lightLabel = findViewById(R.id.light_label);
        lightButton = findViewById(R.id.btn_light);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the wanted state and reapplies the parameters. Any exception, such as
                // having no open camera, is printed and flashOn stays flipped.
                flashOn = !flashOn;
                try {
                    configureCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        frameImage = findViewById(R.id.frame_image);
        frameText = findViewById(R.id.frame_text);
        captureButton = findViewById(R.id.fab_capture);
        captureButton.setOnClickListener(this);
        // Reset here because the static counters keep their values from an earlier instance.
        reviewMode = false;
        uploadCount = 0;
        responseCount = 0;
        currentIndex = 0;
        showPhotoAt(photos, currentIndex);
    }

    @Override
    public void onPhotoClick(Photo photo) {
        frameLayout.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        galleryLayout.setVisibility(View.GONE);
        reviewMode = true;
        // indexOf looks the item up by equality in the same list the adapter shows; tapping the
        // third tile gives 2.
        currentIndex = photos.indexOf(photo);
        // The old file goes first, so a retake writes a fresh file under the same name. If the
        // delete fails, for example because the file is absent, the activity closes.
        if (deletePhotoFile(photos.get(currentIndex).getPhotoDescr())) {
            showPhotoHint(photo);
        } else {
            finish();
        }
    }

    private void showPhotoAt(ArrayList<Photo> photos, int index) {
        // An index equal to the size means every shot is done; with 8 photos, index 8 opens the
        // gallery.
        if (index < photos.size()) {
            showPhotoHint(photos.get(index));
        } else {
            showGallery();
        }
    }

    private void showPhotoHint(Photo photo) {
        // Restores the capture controls that onClick hid while a picture was being taken.
        captureProgress.setVisibility(View.GONE);
        captureLabel.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        // Front and back share one outline. Interior, truck and documents clear the outline with
        // resource 0. An unmatched descr leaves the previous outline and text on screen.
        switch (photo.getPhotoDescr()) {
            case "front":
                frameImage.setImageResource(R.drawable.countour_1);
                frameText.setText(getString(R.string.pc_car_front));
                break;
            case "back":
                frameImage.setImageResource(R.drawable.countour_1);
                frameText.setText(getString(R.string.pc_car_back));
                break;
            case "right_side":
                frameImage.setImageResource(R.drawable.contour_right);
                frameText.setText(getString(R.string.pc_car_right_side));
                break;
            case "left_side":
                frameImage.setImageResource(R.drawable.contour_left);
                frameText.setText(getString(R.string.pc_car_left_side));
                break;
            case "front_interior":
                frameImage.setImageResource(0);
                frameText.setText(getString(R.string.pc_car_front_interior));
                break;
            case "back_interior":
                frameImage.setImageResource(0);
                frameText.setText(getString(R.string.pc_car_back_interior));
                break;
            case "truck":
                frameImage.setImageResource(0);
                frameText.setText(getString(R.string.pc_car_truck));
                break;
            case "documents":
                frameImage.setImageResource(0);
                frameText.setText(getString(R.string.pc_car_documents));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Hiding the button stops a second tap until showPhotoHint shows it again.
        captureButton.setVisibility(View.GONE);
        captureLabel.setVisibility(View.GONE);
        captureProgress.setVisibility(View.VISIBLE);
        try {
            // Only the JPEG callback is given; no shutter or raw callback is set.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {

                        // Built again and created if needed, since the folder may be missing at
                        // capture time.
                        photoDir = new File(Environment.getExternalStorageDirectory()
                                + "/Pictures/Photocontrol/");
                        if (!photoDir.exists()) {
                            photoDir.mkdirs();
                            Log.i(getClass().getSimpleName(), "'Photocontrol' directory was created");
                        }

                        FileOutputStream fos = new FileOutputStream(new File(photoDir
                                + "/" + photos.get(currentIndex).getPhotoDescr()
                                + ".jpg"));
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }

                        // The path is recorded only after the write succeeds; sendPhotos uploads
                        // from this path.
                        photos.get(currentIndex).setPhotoPath(photoDir + "/"
                                + photos.get(currentIndex).getPhotoDescr() + ".jpg");

                    } catch (FileNotFoundException e) {
                        // On a write failure the preview restarts and the same hint comes back
                        // without advancing, so the driver retakes the same item.
                        e.printStackTrace();
                        camera.startPreview();
                        showPhotoAt(photos, currentIndex);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        camera.startPreview();
                        showPhotoAt(photos, currentIndex);
                        return;
                    }

                    // The preview stops after takePicture, so it must restart before the next
                    // shot.
                    camera.startPreview();
                    // Keeps currentIndex at most photos.size(); with 8 photos, 7 becomes 8 and
                    // showPhotoAt then opens the gallery.
                    if (photos.size() > currentIndex) {
                        currentIndex++;
                    }
                    if (!reviewMode) {
                        showPhotoAt(photos, currentIndex);
                    } else {
                        // After a retake the torch is turned off and the gallery returns, now
                        // showing the new path.
                        flashOn = false;
                        configureCamera();
                        showGallery();
                    }
                }
            });
        } catch (RuntimeException e) {
            // A RuntimeException, including one caused by a null camera, restores the current hint
            // so the driver can try again.
            showPhotoAt(photos, currentIndex);
        }
    }

    private boolean deletePhotoFile(String name) {
        // Returns true only when File.delete removed the file; a missing file gives false.
        File file = new File(photoDir + "/" + name + ".jpg");
        if (file.delete()) {
            Log.i(getClass().getSimpleName(), "Incorrect photo was deleted");
            return true;
        } else {
            Log.e(getClass().getSimpleName(), "Error on deleting photo!");
            return false;
        }
    }

    private void showGallery() {
        frameLayout.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);
        galleryLayout.setVisibility(View.VISIBLE);
        photoGallery = findViewById(R.id.rv_gallery);
        photoGallery.setHasFixedSize(true);
        // RecyclerView keeps every decoration added to it. The spacing is added only while
        // reviewMode is false, so returning from a retake reuses the spacing already there.
        if (!reviewMode) {
            photoGallery.addItemDecoration(new GalleryAdapter.GridSpacingItemDecoration(this.
                    getResources()
                    .getDimensionPixelSize(R.dimen.spacing), 200));
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        photoGallery.setLayoutManager(layoutManager);
        // A new adapter over the same photos list on each call, so tiles show the latest paths.
        GalleryAdapter adapter = new GalleryAdapter(this,
                this, photos);
        photoGallery.setAdapter(adapter);
    }

    /**
     * SurfaceHolder.Callback callbacks
     */

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to set up without a camera; otherwise the parameters are reapplied, the hint or
        // gallery is redrawn for currentIndex, and the preview restarts.
        if (camera == null) {
            return;
        }
        configureCamera();
        showPhotoAt(photos, currentIndex);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // On API 23 and up, a camera already opened by onResume is reused and the default
            // camera opens only if none is held. Older releases release any camera and reopen the
            // back camera by id.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (camera == null) {
                    camera = Camera.open();
                }
            } else {
                try {
                    releaseCamera();
                    camera = Camera.open(findBackCameraId());
                } catch (Exception e) {
                    // If opening fails, camera may stay null; the outer catch absorbs the failures
                    // that follow, and surfaceChanged then returns early.
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    e.printStackTrace();
                }
            }
            camera.startPreview();
            camera.setPreviewDisplay(surfaceView.getHolder());
            configureCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public static Camera openCamera() {
        // Returns null when Camera.open throws, so callers must cope with a null camera.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private int findBackCameraId() {
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.d("TEST", "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * The camera is released in onPause, not here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, then CarInspectionActivity opens.
        super.onBackPressed();
        startActivity(new Intent(this, CarInspectionActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null) {
            camera = openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every saved shot, so the pictures do not outlive this screen.
        deleteAllPhotos();
        finish();
    }

    private void sendPhotos() {
        // The dialog opens first; the offline branch and the catch both dismiss it.
        showProgressDialog();
        try {
            // check network available
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                uploadCount = 0;
                responseCount = 0;
                uploadRequests.clear();
                // One request per photo, each with a single file under photos[0], its id under
                // type_ids[0], and the tenant and worker logins. With 3 photos, uploadCount ends
                // at 3 and uploadRequests holds entries 0 to 2.
                while (photos.size() > uploadCount) {
                    progressDialog.setIndeterminate(false);
                    uploadRequest = new RequestParams();
                    uploadRequest.put("photos[0]", new File(photos.get(uploadCount).getPhotoPath()));
                    uploadRequest.add("tenant_login", service.getUri());
                    uploadRequest.add("type_ids[0]", photos.get(uploadCount).getPhotoId());
                    uploadRequest.add("worker_login", driver.getCallsign());
                    uploadRequests.add(uploadRequest);
                    sendButton.setVisibility(View.GONE);
                    sendProgress.setVisibility(View.VISIBLE);
                    uploadCount++;
                }
                // Uploads go one at a time. The first starts here, and each successful response in
                // onResponse starts the next, until responseCount reaches uploadCount.
                sendPhotoAt(0);
            } else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                progressDialog.dismiss();
                ToastUtils.show(getApplicationContext(), getApplicationContext()
                        .getString(R.string.text_internet_access));
            }
            Log.d("TEST", "REQ: " + uploadCount);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            sendButton.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Horizontal bar with max set to the number of photos; it is indeterminate until the first
     * request is built, and not cancelable, so the driver waits for the upload.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle(getString(R.string.download_data));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(this.photos.size());
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    void sendPhotoAt(final int index) {
        // The Handler uses the looper of the calling thread, the UI thread here, so the post runs
        // after the current work finishes.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("TEST", uploadRequests.get(index).toString());
                apiClient.postForm("send_photos_to_review", uploadRequests.get(index), driver.getSecretCode());
            }
        });
    }

    @Override
    public void onResponse(JSONObject response, String methodName) {
        // Replies are sorted by methodName; a null reply from either call falls to the last
        // branch.
        if (response != null && methodName.equals("send_photos_to_review")) {
            try {
                // "info" is read before counting, so a reply without it throws into the catch
                // below and is neither counted nor followed by the next upload.
                Log.d("TEST", "RESP: send_photos_to_review " + response.getString("info"));
                responseCount++;
                progressDialog.incrementProgressBy(responseCount);
                // setProgress overrides the increment above, so the bar shows responseCount; with
                // 3 photos, the second reply shows 2 of 3 and starts upload 2.
                progressDialog.setProgress(responseCount);
                if (responseCount < uploadCount) {
                    sendPhotoAt(responseCount);
                }
                Log.d("TEST", "RESP: " + responseCount);
                // After the last upload, the completion request carries only the tenant and worker
                // logins and is sent one second later.
                if (responseCount == uploadCount) {
                    uploadRequest = new RequestParams();
                    uploadRequest.add("tenant_login", service.getUri());
                    uploadRequest.add("worker_login", driver.getCallsign());
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            apiClient.get("complete_upload_photo_report", uploadRequest, driver.getSecretCode());
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response != null && methodName.equals("complete_upload_photo_report")) {
            try {
                // Completion restores the send controls, clears the saved shots, opens the work
                // shift screen and starts MainService.
                sendButton.setVisibility(View.VISIBLE);
                sendProgress.setVisibility(View.GONE);
                ToastUtils.show(getApplicationContext(),
                        getString(R.string.pc_photo_send_succesful));
                deleteAllPhotos();
                progressDialog.dismiss();
                startActivity(new Intent(this, WorkShiftActivity.class));
                Intent msgIntent = new Intent(getApplicationContext(), MainService.class);
                // From API 26 on, a service started this way must be started as a foreground
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(msgIntent);
                } else {
                    startService(msgIntent);
                }
                final Handler handler = new Handler();

                // Ten seconds later a chat message with the driver's name and the description of
                // the car stored under "car_id" is posted. Any failure, such as finding no car, is
                // printed and no message is sent.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Car car = Car.findByField("carId", preferences.getString("car_id"));
                            String chatMsg = String.format(getString(R.string.pc_required_text_message),
                                    driver.getName(), car.getDescription());
                            EventBus.getDefault().post(new ChatSendEvent("worker", chatMsg, driver));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response == null) {
            // A null reply to either call ends the send with an error toast. The counters are left
            // as they are; the next sendPhotos resets them.
            progressDialog.dismiss();
            sendButton.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
            ToastUtils.show(getApplicationContext(), getString(R.string.pc_error_loading_types));
        }
    }

    private void deleteAllPhotos() {
        photoDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/Photocontrol/");
        // Deletes only the direct children of the folder; File.delete does not remove a non-empty
        // subfolder.
        if (photoDir.isDirectory()) {
            String[] children = photoDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(photoDir, children[i]).delete();
            }
        }
    }

    private void configureCamera() {
        // Needs an open camera. The current preview size is reapplied and the picture size is
        // fixed at 640 by 480.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = camera.getParameters().getPreviewSize();
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPictureSize(640, 480);

        /**
         * FLASHLIGHT
         */
        if (parameters.getFlashMode() != null) {
            lightButton.setVisibility(View.VISIBLE);
        } else {
            lightButton.setVisibility(View.GONE);
        }

        if (flashOn) {
            lightLabel.setText(R.string.pc_light_turn_off);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            lightLabel.setText(R.string.pc_light_turn_on);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // Continuous video focus is used where supported; otherwise the device's default focus
        // mode stays.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // set the focus mode
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // set Camera parameters
        camera.setParameters(parameters);
    }

}
