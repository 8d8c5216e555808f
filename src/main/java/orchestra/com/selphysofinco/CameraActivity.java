/*
 * Runs a camera screen that streams a camera2 preview into a TextureView, freezes the current
 * frame when the shutter is tapped, and lets the user place picture overlays (through photoSorter)
 * and a draggable, coloured text tag over that frame. The composed layout is then captured as a
 * bitmap and saved as a numbered PNG in the public camera folder and the media store, shared
 * through a chooser, or printed. Opening follows a fixed chain: surface available or onResume,
 * then openCamera, then stateCallback.onOpened, then createCameraPreview, then the session's
 * onConfigured, then updatePreview. cameraDevice, cameraCaptureSessions, captureRequestBuilder and
 * the background handler are shared along that chain, and onPause closes the camera before
 * stopping the thread.
 */
package orchestra.com.selphysofinco;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orchestra.com.selphysofinco.utils.PhotoSortrView;

public class CameraActivity extends AppCompatActivity{

    //region Variables & Statics

    private static final String TAG = "CameraActivity";
    /**
     * Maps the display rotation reported by the window manager to the degrees put in
     * CaptureRequest.JPEG_ORIENTATION. The four values are fixed here rather than read from the
     * camera's characteristics. For example, a display at ROTATION_90 yields 0 and one at
     * ROTATION_270 yields 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private TextureView textureView;
    private ProgressBar progressSave;
    private EditText editTextTag;
    private ImageView backButton,takePicture;
    private ImageView orchestraButton,cvcoButton,sofincoButton,cacfButton,loveButton,LMButton,addTextButton,poubelleButton;
    private PhotoSortrView photoSorter;
    private Button validateTextButton;
    private TextView textFinalTag;
    TextView tv;
    Matrix m;
    InputMethodManager imm;

    private String cameraId;
    /**
     * Besides the toggle button, onResume reads this flag to reopen the same camera after a pause,
     * and stateCallback.onError sets it to false.
     */
    private boolean cameraIsFront=false;

    View rootView;
    RelativeLayout rl;
    int idIV;
    public Context context;

    protected CameraDevice cameraDevice;
    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest captureRequest;
    protected CaptureRequest.Builder captureRequestBuilder;
    /**
     * Set by openCamera to the first SurfaceTexture output size of the chosen camera.
     * createCameraPreview sizes the texture buffer from it, so openCamera must have run before a
     * preview is built.
     */
    private Size imageDimension;
    /**
     * Created by takePicture and closed and cleared by closeCamera.
     */
    private ImageReader imageReader;
    private List<Surface> outputSurfaces;
    CameraCharacteristics cameraCharacteristics;

    private File file;
    private boolean logoEditText = true;
    private boolean logoOrchestraEnabled = true;
    private boolean logoCvcoEnabled = true;
    private boolean logoSofincoEnabled = true;
    private boolean logoCacfEnabled = true;
    private boolean logoLoveEnabled = true;
    private boolean logoLMEnabled = true;

    private ImageView photoImageView;
    private HorizontalScrollView scrollWatermarks;
    private CaptureRequest.Builder captureBuilder;
    private ImageReader reader;
    private FloatingActionMenu showMenuLogos;

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    private Bitmap bmSofinco,bmOrchestra,bmCvco,bmCacf,bmText;

    /**
     * Holds whichever bitmap was produced last: the frozen preview frame from the shutter tap, or
     * the layout screenshot taken for saving or printing. Each of these overwrites it.
     */
    private Bitmap bitmap;
    private Bitmap bitmap2;

    private String mCurrentPictureName;

    private VerticalSlideColorPicker colorPicker;

    private boolean mFlashSupported;

    /**
     * Mirrors the "count_key" preference after each save. It starts at 0 in onCreate and is the
     * default used when the preference does not exist yet.
     */
    private int count;

    private Uri uriFileName;

    //endregion

    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            openCamera(0);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * When a capture completes, this listener shows the saved file and rebuilds the preview
     * session through createCameraPreview.
     */
    final CameraCaptureSession.CaptureCallback captureCallbackListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Toast.makeText(CameraActivity.this, "Saved:" + file, Toast.LENGTH_SHORT).show();
            createCameraPreview();
        }
    };

    //region OnCreate()

    @Override
    protected void onCreate(Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById call below, since those views come from this layout.
        setContentView(R.layout.camera_activity);

        context = this;
        rl = (RelativeLayout) findViewById(R.id.relativelayout_container);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Must run before the colour picker setup and the text colour calls below. Those
        // dereference editTextTag and textFinalTag, which initButtons assigns.
        initButtons();

        count = 0;
        // Saved files are named this prefix plus the counter plus ".png", for example
        // "sofincophoto3.png" when count is 3.
        mCurrentPictureName = "sofincophoto";
        Log.e("CAMERA: ","nom: "+mCurrentPictureName);

        textureView = (TextureView) findViewById(R.id.texture);
        assert textureView != null;
        // The camera is opened from this listener the first time the surface is ready. When the
        // texture is already available, onResume opens it instead.
        textureView.setSurfaceTextureListener(textureListener);

        photoImageView = (ImageView) findViewById(R.id.affichage_photo);
        photoImageView.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        colorPicker = (VerticalSlideColorPicker) findViewById(R.id.color_picker);
        // The chosen colour goes to both the editable tag and the final tag, so the text keeps its
        // colour after it is validated.
        colorPicker.setOnColorChangeListener(new VerticalSlideColorPicker.OnColorChangeListener() {
            @Override
            public void onColorChange(int selectedColor) {
                editTextTag.setTextColor(selectedColor);
                textFinalTag.setTextColor(selectedColor);
            }
        });

        editTextTag.setTextColor(getResources().getColor(R.color.color_white));
        textFinalTag.setTextColor(getResources().getColor(R.color.color_white));
        // Stays hidden until addLogo(0) shows it for text editing.
        colorPicker.setVisibility(View.INVISIBLE);
        progressSave = (ProgressBar) findViewById(R.id.progressBar);
        progressSave.setVisibility(View.GONE);

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

    }

    //endregion

    //region Initialisations des boutons

    private void initButtons(){
        //region buttons

        backButton = (ImageView) findViewById(R.id.back_button);
        // Hidden until a photo is frozen. A click closes the camera first so the device is free,
        // then starts a fresh instance of this activity and finishes the current one. This
        // discards the frozen frame and every overlay.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCamera();
                Intent restartIntent = new Intent(CameraActivity.this, CameraActivity.class);
                startActivity(restartIntent);
                finish();
            }
        });

        showMenuLogos = (FloatingActionMenu) findViewById(R.id.menu_misc_button);
        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.menu_item_save);
        FloatingActionButton printButton = (FloatingActionButton) findViewById(R.id.menu_item_print);
        FloatingActionButton emailButton = (FloatingActionButton) findViewById(R.id.menu_item_email);

        // The save/print/email menu is hidden until the shutter is tapped.
        showMenuLogos.setVisibility(View.GONE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Menus: ","saved");
                // An empty type only saves. "EMAIL" also opens the share chooser once the save
                // succeeds.
                saveToFiles("");
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Menus: ","print");
                doPhotoPrint();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Menus: ","email");
                saveToFiles("EMAIL");
            }
        });

        final ImageView changeCameraButton = (ImageView) findViewById(R.id.change_camera_button);
        changeCameraButton.setVisibility(View.VISIBLE);

        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Menus: ","changecamera");
                // cameraIsFront true means the front camera (type 1) is in use. The device is
                // closed before the other is opened, and the flag flips only after openCamera
                // returns.
                if(cameraIsFront){
                    closeCamera();
                    openCamera(0);
                    cameraIsFront = false;
                }else{
                    closeCamera();
                    openCamera(1);
                    cameraIsFront = true;
                }
            }
        });

        poubelleButton = (ImageView) findViewById(R.id.poubelle_button);
        poubelleButton.setVisibility(View.VISIBLE);

        poubelleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Menus: ","poubelle");
                // Removes every overlay from photoSorter, clears the text tag, and puts each
                // toggle button back on its unselected _0 drawable.
                photoSorter.removeAllImages();
                textFinalTag.setText("");
                colorPicker.setVisibility(View.INVISIBLE);
                sofincoButton.setImageResource(R.drawable.bt_sofinco_0);
                cvcoButton.setImageResource(R.drawable.bt_cvco_0);
                loveButton.setImageResource(R.drawable.bt_love_0);
                LMButton.setImageResource(R.drawable.bt_lm_0);
                orchestraButton.setImageResource(R.drawable.bt_carte_0);
                cacfButton.setImageResource(R.drawable.bt_cacf_0);
                addTextButton.setImageResource(R.drawable.bt_texte_0);
            }
        });

        scrollWatermarks = (HorizontalScrollView) findViewById(R.id.scrollWatermarks);
        takePicture = (ImageView) findViewById(R.id.btn_takepicture);
        addTextButton = (ImageView) findViewById(R.id.add_text_button);
        orchestraButton = (ImageView) findViewById(R.id.orchestra_button);
        cvcoButton = (ImageView) findViewById(R.id.cvco_button);
        sofincoButton = (ImageView) findViewById(R.id.sofinco_button);
        cacfButton = (ImageView) findViewById(R.id.cacf_button);
        loveButton = (ImageView) findViewById(R.id.love_button);
        LMButton = (ImageView) findViewById(R.id.lm_button);
        validateTextButton = (Button) findViewById(R.id.validate_text_button);
        validateTextButton.setVisibility(View.GONE);

        addTextButton.setImageResource(R.drawable.bt_texte_0);
        orchestraButton.setImageResource(R.drawable.bt_carte_0);
        cvcoButton.setImageResource(R.drawable.bt_cvco_0);
        sofincoButton.setImageResource(R.drawable.bt_sofinco_0);
        cacfButton.setImageResource(R.drawable.bt_cacf_0);
        loveButton.setImageResource(R.drawable.bt_love_0);
        LMButton.setImageResource(R.drawable.bt_lm_0);

        textFinalTag = (TextView) findViewById(R.id.text_final_tag);
        textFinalTag.setVisibility(View.GONE);

        assert takePicture != null;
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the still request, then freezes what is on screen by copying the
                // TextureView's current frame into photoImageView, which covers the live preview.
                // The shutter and camera switch are hidden and the editing controls are shown.
                takePicture();
                photoImageView.setVisibility(View.VISIBLE);
                bitmap = textureView.getBitmap();
                photoImageView.setImageBitmap(bitmap);
                takePicture.setVisibility(View.GONE);
                changeCameraButton.setVisibility(View.GONE);
                scrollWatermarks.setVisibility(View.VISIBLE);
                showMenuLogos.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                Log.e("takepicture: ","BITMAP DE LECRAN APPLIQUÉ A PHOTOIMAGEVIEW");

                // Sets each overlay flag back to true for the new photo. logoLoveEnabled is not
                // among them.
                logoCvcoEnabled = true;
                logoCacfEnabled = true;
                logoSofincoEnabled = true;
                logoOrchestraEnabled = true;
                logoEditText = true;
                logoLMEnabled = true;
            }
        });

        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears and recolours the final tag, then opens the text editor through
                // addLogo(0) and gives the editor focus.
                imm.showSoftInput(editTextTag, InputMethodManager.SHOW_FORCED);
                textFinalTag.setText("");
                textFinalTag.setTextColor(getResources().getColor(R.color.color_white));
                addLogo(0);
                logoEditText = false;
                addTextButton.setImageResource(R.drawable.bt_texte_1);
                editTextTag.setTextColor(getResources().getColor(R.color.color_white));
                editTextTag.requestFocus();
            }
        });

        cacfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds overlay 1. addLogo sets logoCacfEnabled to true and this handler then sets
                // it to false, so false is the value that remains. The handler also hides any open
                // text editor.
                addLogo(1);
                logoCacfEnabled = false;
                cacfButton.setImageResource(R.drawable.bt_cacf_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);

            }
        });

        orchestraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same pattern as the other overlay buttons, with index 2 and the carte
                // drawables.
                addLogo(2);
                logoOrchestraEnabled = false;
                orchestraButton.setImageResource(R.drawable.bt_carte_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        cvcoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 3. The flag ends up false after addLogo has set it to true.
                addLogo(3);
                logoCvcoEnabled = false;
                cvcoButton.setImageResource(R.drawable.bt_cvco_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        sofincoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 4. The text editor and its validate button are hidden so that only the
                // overlay stays editable.
                addLogo(4);
                logoSofincoEnabled = false;
                sofincoButton.setImageResource(R.drawable.bt_sofinco_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        loveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 5 adds the love image.
                addLogo(5);
                logoLoveEnabled = false;
                loveButton.setImageResource(R.drawable.bt_love_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        LMButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 6, the last overlay index that addLogo handles.
                addLogo(6);
                logoLMEnabled = false;
                LMButton.setImageResource(R.drawable.bt_lm_1);
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        // photoSorter holds the overlay images that addLogo adds and that poubelleButton clears.
        photoSorter = (PhotoSortrView) findViewById(R.id.photosortr);

        // Centres the tag under the finger. getX/getY are relative to the tag, so adding its
        // position gives the finger's place in the parent, where setX/setY work.
        // Returning true consumes ACTION_DOWN, which is needed to keep receiving ACTION_MOVE.
        textFinalTag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    view.setX(view.getX() + motionEvent.getX() - (view.getWidth() / 2.0F));
                    view.setY(view.getY() + motionEvent.getY() - (view.getHeight() / 2.0F));
                }
                return true;
            }
        });

        // Assigned late in initButtons. The listeners above only read editTextTag when clicked,
        // which is after this point.
        editTextTag = (EditText) findViewById(R.id.editTextTag);
        // The editor is hidden until addLogo(0) shows it.
        editTextTag.setVisibility(View.GONE);

        validateTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard, locks the editor and hides its cursor, then builds the
                // drawing cache so that getDrawingCache returns the current text. createBitmap
                // copies that cache into bmText. The text itself is then moved into textFinalTag,
                // which can be dragged.
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                editTextTag.setEnabled(false);
                editTextTag.buildDrawingCache();
                editTextTag.setCursorVisible(false);
                bmText = Bitmap.createBitmap(editTextTag.getDrawingCache());
                textFinalTag.setVisibility(View.VISIBLE);
                textFinalTag.setText(String.valueOf(editTextTag.getText()));
                editTextTag.setVisibility(View.GONE);
                validateTextButton.setVisibility(View.GONE);
            }
        });

        //endregion
    }

    //endregion

    //region BackgroundThread / FrontFacingCameraId

    protected void startBackgroundThread(){

        // The handler built on this thread's looper is the one updatePreview passes to
        // setRepeatingRequest, so this must run before any preview starts. onResume calls it
        // before openCamera.
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

    }

    protected void stopBackgroundThread(){
        // quitSafely lets the messages already queued finish, and join waits for the thread to
        // end. The fields are cleared only when join returns normally. If join is interrupted,
        // they keep their old values.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first id whose LENS_FACING is FRONT, in the order of getCameraIdList. It returns
     * null when no camera faces front or when an access error is caught.
     */
    public String getFrontFacingCameraId(CameraManager cManager)
    {
        try {
            for (String cameraId : cManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
                // The Integer from the characteristics is unboxed into an int here.
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    Log.e("Fttttt",": "+cameraId);
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion

    //region TakePicture()

    protected void takePicture() {
        // Without an open device there is nothing to configure.
        if(null == cameraDevice) {
            Log.e(TAG, "cameraDevice is null");
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraDevice.getId());

            Log.e("FRONT ID",": "+characteristics);
            Size[] jpegSizes = null;

            if (characteristics != null) {
                jpegSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            }
            // The first JPEG size listed is used. If the list is empty or missing, the size falls
            // back to 640x480.
            int width = 640;
            int height = 480;
            if (jpegSizes != null && 0 < jpegSizes.length) {
                width = jpegSizes[0].getWidth();
                height = jpegSizes[0].getHeight();
            }
            // A reader holding at most one image at a time. closeCamera later closes and clears
            // it.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            outputSurfaces = new ArrayList<Surface>(2);
            outputSurfaces.add(imageReader.getSurface());
            // The list holds the reader surface and a new surface over the preview texture.
            outputSurfaces.add(new Surface(textureView.getSurfaceTexture()));
            captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Orientation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Example: a display at ROTATION_0 sets JPEG_ORIENTATION to 90.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

        } catch (CameraAccessException e){
            e.printStackTrace();
        }
    }

    //endregion

    //region CreateCameraPreview()

    protected void createCameraPreview() {
        try {

            // Sizes the texture buffer to imageDimension so the preview stream matches the size
            // chosen in openCamera.
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
            Surface surface = new Surface(texture);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            // The session has a single output, the preview surface. A null handler makes the
            // session callbacks run on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback(){
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // The device can be closed and cleared between the request for the session and
                    // its configuration. In that case no repeating request is started.
                    if (cameraDevice == null) {
                        return;
                    }
                    cameraCaptureSessions = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(CameraActivity.this, "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On an access error the activity restarts itself in the same way the back button
            // does.
            Intent restartIntent = new Intent(CameraActivity.this, CameraActivity.class);
            startActivity(restartIntent);
            finish();
        }
    }

    //endregion

    //region OpenCamera()

    private void openCamera(int type) {

        // Example: with ids ["0","1"] and "1" facing front, type 1 gives index 1 and id "1". If no
        // camera faces front, indexOf(null) is -1 and Math.max makes it 0, so type 1 falls back to
        // id "0". Type 0 always takes the first id.
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Log.e(TAG, "is camera open");
        try {
            if(type == 1){
                // The front camera's place in the id list, or the first camera when none faces front.
                int typeCam = Math.max(0, Arrays.asList(manager.getCameraIdList()).indexOf(getFrontFacingCameraId(manager)));
                cameraId = manager.getCameraIdList()[typeCam];
            }else{
                cameraId = manager.getCameraIdList()[0];
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            assert map != null;
            // Both branches keep the first SurfaceTexture output size of the chosen camera. The
            // type 1 branch also resolves the front id again.
            if(type == 1){
                int typeCam = Math.max(0, Arrays.asList(manager.getCameraIdList()).indexOf(getFrontFacingCameraId(manager)));
                cameraId = manager.getCameraIdList()[typeCam];
                imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];
            }else{
                imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];
            }
            // Opening is asynchronous. The preview is built later in stateCallback.onOpened, and
            // the null handler delivers that callback on this thread's looper.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "openCamera X");
    }

    //endregion

    //region updatePreview()

    protected void updatePreview() {
        if(null == cameraDevice) {
            Log.e(TAG, "updatePreview error, return");
        }
        // Auto control mode is applied on the preview builder, and the built request repeats on
        // the background handler until the session or device closes.
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region CloseCamera()

    private void closeCamera() {
        // Each part is closed only if present and then cleared, so calling this twice in a row
        // does nothing the second time.
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    //endregion

    //region STATECALLBACK

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            Log.e(TAG, "onOpened");
            // cameraDevice must be stored before createCameraPreview, which builds its request
            // from it.
            cameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closes the disconnected device.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int i) {
            // After an error cameraIsFront is false, so the next toggle tap opens with type 1.
            cameraIsFront = false;
            camera.close();
            cameraDevice = null;
        }
    };

    //endregion

    //region OnResume() / OnPause()

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // The thread starts before the camera opens so that updatePreview has a handler.
        startBackgroundThread();
        // After a pause the texture is still there, so the camera in use before it opens again.
        if (textureView.isAvailable()) {
            openCamera(cameraIsFront ? 1 : 0);
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        // The camera closes and the background thread stops before super.onPause. onResume
        // opens the camera and starts a new thread.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    //endregion

    //region RAJOUT DE LA PHOTO A LA GALLERY EXTERNE

    private Uri addImageToGallery(ContentResolver cr, File filepath)
    {
        // Title, display name and description all take the name of the file field, while DATA
        // takes the path passed in. The content Uri returned by insert is discarded by
        // saveToFiles.
        ContentValues values = new ContentValues();


        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DESCRIPTION, file.getName());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATA, filepath.toString());

        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    //endregion

    //region CAPTURE - SAVE CAPTURE IN FILES ET GALLERY
    private void saveToFiles(final String type){

        // The screenshot is taken on the UI thread before the task starts, because getScreenShot
        // changes view visibility and reads the layout's drawing cache.
        progressSave.setVisibility(View.VISIBLE);
        bitmap = getScreenShot(rl);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... args) {
                setVisibleLoader();
                // Example: a stored value of 4 becomes 5, is committed and read back into count,
                // so the file is sofincophoto5.png. If that file exists, the name moves to
                // sofincophoto6.png and the preference is set to 6.
                int c = getPreferences(MODE_PRIVATE).getInt("count_key", count);
                c = c + 1;
                // commit writes synchronously, which is acceptable here because this runs on the
                // task's background thread.
                getPreferences(MODE_PRIVATE).edit().putInt("count_key", c).commit();
                count=getPreferences(MODE_PRIVATE).getInt("count_key", count);

                Log.e("The count value is ",": "+count);
                file = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+mCurrentPictureName+count+".png");
                Log.e("CAMERA: ","location: "+Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+mCurrentPictureName+count+".png");
                try {
                    if(file.exists()){
                        count = count + 1;
                        Log.e("photo existe: ","location: "+Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+mCurrentPictureName+count+".png");
                        file = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+mCurrentPictureName+count+".png");
                        c = c + 1;
                        getPreferences(MODE_PRIVATE).edit().putInt("count_key", c).commit();
                    }

                    OutputStream fOut = new FileOutputStream(file);
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    // Registers the saved file with the media store so that gallery apps can list
                    // it.
                    addImageToGallery(getContentResolver(),file.getAbsoluteFile());
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // False when the file could not be written. onPostExecute then neither tells of a
                // saved photo nor shares it.
                return false;
            }

            private void setVisibleLoader() {

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Restores the controls that getScreenShot hid, whether the save succeeded or not.
                backButton.setVisibility(View.VISIBLE);
                showMenuLogos.setVisibility(View.VISIBLE);
                scrollWatermarks.setVisibility(View.VISIBLE);
                poubelleButton.setVisibility(View.VISIBLE);
                progressSave.setVisibility(View.GONE);
                Toast.makeText(context,result ? "La photo a bien été enregistrée." : "La photo n'a pas pu être enregistrée.", Toast.LENGTH_LONG).show();
                if(result && type == "EMAIL"){
                    // The share intent points at the saved file through a file Uri with type
                    // image/png. Request code 59835 is the one onActivityResult checks.
                    uriFileName = Uri.fromFile(file);
                    Log.e("CAMERA: ","locationEmail: "+uriFileName);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uriFileName);
                    sharingIntent.setType("image/png");
                    startActivityForResult(Intent.createChooser(sharingIntent, "Partager cette image"),59835);
                    setResult(RESULT_OK, sharingIntent);
                }
            }
        }.execute();
    }

    private void doPhotoPrint() {
        // getScreenShot hides the editing controls, PrintHelper fits the image to the page, and
        // the controls are shown again afterwards.
        bitmap = getScreenShot(rl);
        PrintHelper photoPrinter = new PrintHelper(this);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("Imprimer cette photo",bitmap);
        backButton.setVisibility(View.VISIBLE);
        showMenuLogos.setVisibility(View.VISIBLE);
        scrollWatermarks.setVisibility(View.VISIBLE);
        poubelleButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the share chooser's request code together with RESULT_OK produces the confirmation
        // toast.
        if(requestCode == 59835 && resultCode == RESULT_OK){
            Toast.makeText(context,"L'email a bien été envoyé.", Toast.LENGTH_LONG).show();
        }
    }


    private void deleteFile(){

    }

    //endregion

    //region Haut de page Initializations

    public static Bitmap getBitmapFromView(RelativeLayout view) {
        //Define a bitmap with the same size as the view
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED lets the view take the size it wants. A bitmap of that
        // measured size is created, the view is laid out at the origin, and it is drawn into the
        // bitmap.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Draw the view inside the canvas
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return returnedBitmap;
    }

    public Bitmap getScreenShot(RelativeLayout rl) {

        // The editing controls are hidden first so they do not appear in the captured image. The
        // caller is responsible for showing them again.
        editTextTag.setVisibility(View.GONE);
        validateTextButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        showMenuLogos.setVisibility(View.GONE);
        scrollWatermarks.setVisibility(View.GONE);
        colorPicker.setVisibility(View.INVISIBLE);
        poubelleButton.setVisibility(View.GONE);

        rl.setDrawingCacheEnabled(true);
        // The cache is copied before caching is turned off, because the next line can free the
        // cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(rl.getDrawingCache());
        rl.setDrawingCacheEnabled(false);

        return bitmap;

    }

    private void initWatermarks(){

    }
    //endregion

    //region Interactions Utillisateur

    private void addLogo(int typeLogo){
        // Case 0 opens the text editor, the colour picker and the validate button. Cases 1 to 6
        // add the matching drawable to photoSorter and set that overlay's flag to true. Any other
        // value does nothing.
        switch (typeLogo){
            case 0 :
                colorPicker.setVisibility(View.VISIBLE);
                editTextTag.setVisibility(View.VISIBLE);
                editTextTag.setEnabled(true);
                validateTextButton.setVisibility(View.VISIBLE);
                validateTextButton.requestFocus();
                imm.showSoftInput(editTextTag, InputMethodManager.SHOW_IMPLICIT);
                break;
            case 1 :
                photoSorter.addImages(this,R.drawable.image_cacf);
                logoCacfEnabled = true;
                break;
            case 2:
                photoSorter.addImages(this,R.drawable.image_carte);
                logoOrchestraEnabled = true;
                break;
            case 3:
                photoSorter.addImages(this,R.drawable.image_cvco);
                logoCvcoEnabled = true;
                break;
            case 4:
                photoSorter.addImages(this,R.drawable.image_sofinco);
                logoSofincoEnabled = true;
                break;
            case 5:
                photoSorter.addImages(this,R.drawable.image_love);
                logoLoveEnabled = true;
                break;
            case 6:
                photoSorter.addImages(this,R.drawable.image_lm);
                logoLMEnabled = true;
                break;
        }
    }

    /**
     * 1 to 6 are passed unchanged to photoSorter.disableImage. Case 0 leaves editTextTag null, and
     * only initButtons assigns it.
     */
    private void disableLogo(int typeLogo){
        switch (typeLogo){
            case 0 :
                editTextTag.setVisibility(View.GONE);
                editTextTag = null;
                break;
            case 1 :
                photoSorter.disableImage(1);
                break;
            case 2:
                photoSorter.disableImage(2);
                break;
            case 3:
                photoSorter.disableImage(3);
                break;
            case 4:
                photoSorter.disableImage(4);
                break;
            case 5:
                photoSorter.disableImage(5);
                break;
            case 6:
                photoSorter.disableImage(6);
                break;
        }
    }

    //endregion

}
