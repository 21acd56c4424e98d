/*
 * Runs a full-screen camera screen in two phases. Phase 1 shows the live camera with back,
 * capture, switch and flash buttons. Phase 2 hides the camera and shows the captured shot with
 * confirm and cancel buttons. A capture either grabs the camera view as a bitmap or, for any other
 * implementation type, takes a picture whose bytes come back through the camera callback. Both
 * paths meet in takePicture, which crops the shot to the preview's aspect ratio, keeps it in a
 * static field for the caller, and switches to phase 2. Confirming or going back sets the result
 * code and finishes, and camera facing and flash mode persist through SConfigsBase.
 */
package com.velsadex.slib.activity.photo;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.aosp.camera.CameraView;
import com.velsadex.slib.aosp.camera.SCameraView;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SPhotoActivity extends SActivityBase {
    private static final String TAG = "SPhotoActivity";
    private static final boolean DEBUG = false;

    /**
     * Chosen by EXTRA_IMPL_TYPE; only IMPL_TYPE_CAPTURE_BITMAP takes the view-capture path, and
     * every other value uses the camera's own takePicture.
     */
    public static final int IMPL_TYPE_CAPTURE_BITMAP = 0;
    public static final int IMPL_TYPE_REAL_CAMERA = 1;
    public static final int IMPL_TYPE_SYSTEM_APP = 2;

    public static final int RESULT_CODE_CANCEL = 0;
    public static final int RESULT_CODE_CONFIRM = 1;
    public static final String EXTRA_IMPL_TYPE = "EXTRA_IMPL_TYPE";
    public static final String EXTRA_PHOTO_TAKEN = "EXTRA_PHOTO_TAKEN";

    /**
     * Static so the calling activity can read the shot after this one finishes; it outlives the
     * activity instance.
     */
    private static Bitmap sBitmap = null;
    public static Bitmap getLastTokenPhoto() {
        return sBitmap;
    }

    private int mImplType;

    private ImageView mIvPreview;
    private SCameraView mScvPhoto;
    private SImageButton mSibTakePic, mSibFlash, mSibSwitch, mSibBack, mSibConfirm, mSibCancel;

    /**
     * True while a captured shot is on screen; the back key, pause, resume and preview taps all
     * branch on it.
     */
    private boolean mInPhase2 = false;
    /**
     * Tracks whether a preview tap has slid the confirm and cancel buttons away during phase 2.
     */
    private boolean mConfirmButtonHid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.slib_activity_photo);

        // Asks the base class to obtain the camera permission.
        permissionList.add(Manifest.permission.CAMERA);
        allowLaunchAdActivity = false;

        // Drops any shot left from an earlier session, so the caller never reads a stale bitmap
        // from this run before a new capture.
        sBitmap = null;
        mImplType = getIntent().getIntExtra(EXTRA_IMPL_TYPE, IMPL_TYPE_CAPTURE_BITMAP);

        mSibConfirm = (SImageButton) findViewById(R.id.slib_aph_sib_confirm);
        // Confirm and cancel start invisible; setPhase2 makes them visible before sliding them in.
        mSibConfirm.setVisibility(View.INVISIBLE);

        mSibCancel = (SImageButton) findViewById(R.id.slib_aph_sib_cancel);
        mSibCancel.setVisibility(View.INVISIBLE);

        mSibBack = (SImageButton) findViewById(R.id.slib_aph_sib_back);
        mSibSwitch = (SImageButton) findViewById(R.id.slib_aph_sib_toggle_camera);
        mSibTakePic = (SImageButton) findViewById(R.id.slib_aph_sib_take_pic);
        mSibFlash = (SImageButton) findViewById(R.id.slib_aph_sib_toggle_flash);

        mSibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_CANCEL);
                finish();
            }
        });
        mSibTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScvPhoto != null) {
                    // The view-capture path returns a bitmap at once, while the camera path
                    // delivers bytes later to onPictureTaken.
                    if (mImplType == IMPL_TYPE_CAPTURE_BITMAP) {
                        takePicture(mScvPhoto.captureBitmap());
                    } else {
                        mScvPhoto.takePicture();
                    }
                }
            }
        });

        mSibConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_CONFIRM);
                finish();
            }
        });
        mSibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhase1();
            }
        });

        mSibSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScvPhoto != null) {
                    // Facing 1 is the front camera, 0 the back camera
                    int facing = mScvPhoto.getFacing();
                    if (facing == 1) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }
                    mScvPhoto.setFacing(facing);
                    // Persists the new facing so reset restores it the next time the screen opens.
                    SConfigsBase.setCameraFacingFront(facing != 0);
                }
            }
        });

        mSibFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the flash mode: auto -> on -> off -> auto
                int flash = SConfigsBase.getCameraFlashlight();
                switch (flash) {
                    case 3:
                        SConfigsBase.setCameraFlashlight(1);
                        break;
                    case 1:
                        SConfigsBase.setCameraFlashlight(0);
                        break;
                    default:
                        SConfigsBase.setCameraFlashlight(3);
                        break;
                }
                // Applies the new mode to both the camera and the button icon.
                setupFlashlight();
            }
        });

        mIvPreview = (ImageView) findViewById(R.id.slib_aph_iv_camera_preview);
        mIvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps act only in phase 2, toggling the confirm and cancel buttons so the whole
                // shot can be seen.
                if (mInPhase2) {
                    if (mConfirmButtonHid) {
                        mConfirmButtonHid = false;
                        mSibConfirm.show();
                        mSibCancel.show();
                    } else {
                        mConfirmButtonHid = true;
                        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
                    }
                }
            }
        });

        reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In phase 2, back discards the shot and returns to the camera instead of leaving the
            // screen.
            if (mInPhase2) {
                setPhase1();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScvPhoto != null) {
            // Releases the camera while paused; onResume starts it again.
            mScvPhoto.stop();
            mScvPhoto.setVisibility(View.INVISIBLE);
        }
        // A shot shown in phase 2 stays for the user to confirm after resuming.
        if (!mInPhase2) mIvPreview.setImageBitmap(null);
        // Exit animation, paired with the pop-up animation used when this screen is started.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_pull_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips restarting the camera when the base class has set this flag.
        if (isOnResumeFinished) return;

        // Phase 2 keeps the camera hidden behind the shot.
        if (!mInPhase2) mScvPhoto.setVisibility(View.VISIBLE);
        try {
            // A failure to open the camera is reported with a toast instead of ending the screen.
            mScvPhoto.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Can NOT open Camera!", Toast.LENGTH_SHORT).show();
        }
    }

    private void reset() {
        mScvPhoto = (SCameraView) findViewById(R.id.slib_aph_cv_photo);
        mScvPhoto.addCallback(new CameraView.Callback() {
            @Override
            public void onCameraOpened(CameraView cameraView) {
                Log.d(TAG, "onCameraOpened");
            }

            @Override
            public void onCameraClosed(CameraView cameraView) {
                Log.d(TAG, "onCameraClosed");
            }

            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                Log.d(TAG, "onPictureTaken " + data.length);
                int facing = mScvPhoto.getFacing();
                // decodeByteArray yields null for undecodable data; takePicture then ignores it
                // and the screen stays in phase 1.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (facing == 1 && bitmap != null) {
                    // Mirror pictures from the front camera horizontally
                    Matrix matrix = new Matrix();
                    matrix.preScale(-1, 1);
                    // Scaling x by -1 flips the image left to right; the new bitmap keeps the same
                    // size.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                }
                takePicture(bitmap);
            }
        });

        // Restores the saved facing before onResume starts the camera.
        mScvPhoto.setFacing(SConfigsBase.getCameraFacingFront() ? 1 : 0);

        setupFlashlight();

        // Starts in phase 1 with the live camera and its controls.
        setPhase1();
    }

    /**
     * Returns to the live camera by dropping the shown shot, sliding confirm and cancel out, and
     * restoring the capture controls; sBitmap keeps the last shot.
     */
    private void setPhase1() {
        mInPhase2 = false;
        mIvPreview.setImageBitmap(null);
        mIvPreview.setVisibility(View.INVISIBLE);

        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
        mSibBack.setVisibility(View.VISIBLE);
        mSibTakePic.setVisibility(View.VISIBLE);
        mSibSwitch.setVisibility(View.VISIBLE);
        mSibFlash.setVisibility(View.VISIBLE);
        mScvPhoto.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the captured shot by hiding the camera and its controls and bringing confirm and
     * cancel back in, marked as not hidden.
     */
    private void setPhase2() {
        mInPhase2 = true;
        mConfirmButtonHid = false;

        mScvPhoto.setVisibility(View.INVISIBLE);
        mSibBack.setVisibility(View.INVISIBLE);
        mSibTakePic.setVisibility(View.INVISIBLE);
        mSibSwitch.setVisibility(View.INVISIBLE);
        mSibFlash.setVisibility(View.INVISIBLE);

        mSibConfirm.setVisibility(View.VISIBLE);
        mSibConfirm.show();
        mSibCancel.setVisibility(View.VISIBLE);
        mSibCancel.show();
    }

    /**
     * Maps the stored flash value to the camera and the button icon: 0 shows the off icon, 1 the
     * on icon, and any other value falls to the auto icon with camera value 3.
     */
    private void setupFlashlight() {
        switch (SConfigsBase.getCameraFlashlight()) {
            case 0:
                mScvPhoto.setFlash(0);
                mSibFlash.setImageResource(R.drawable.btn_flash_off);
                break;
            case 1:
                mScvPhoto.setFlash(1);
                mSibFlash.setImageResource(R.drawable.btn_flash_on);
                break;
            default:
                mScvPhoto.setFlash(3);
                mSibFlash.setImageResource(R.drawable.btn_flash_auto);
                break;
        }
    }

    private void takePicture(Bitmap bitmap) {
        if (bitmap != null) {
            mIvPreview.setVisibility(View.VISIBLE);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Ratio of preview height to width; the shot is cut from its top-left corner to this
            // same ratio.
            float ratio = ((float) mIvPreview.getHeight()) / mIvPreview.getWidth();
            // Example: a 1080x1920 preview gives a ratio of about 1.778. A 1200x1600 shot has
            // 1200*1.778 = 2133 > 1600, so its width becomes 1600/1.778 + 0.5 = 900 and the crop
            // is 900x1600. A 900x2000 shot keeps its width instead, and its height becomes 1600.
            if ((float) w * ratio > (float) h) {
                w = (int) ((float) h / ratio + 0.5f);
            } else {
                h = (int) ((float) w * ratio + 0.5f);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
            mIvPreview.setImageBitmap(bitmap);

            if (sBitmap != null) {
                sBitmap = null;
            }
            // The cropped shot becomes what getLastTokenPhoto returns, already before confirm is
            // pressed.
            sBitmap = bitmap;

            setPhase2();
        }
    }

    /**
     * Opens the screen with the default view-capture path.
     */
    public static void startActivityForResult(SActivityBase origin, int requestCode) {
        startActivityForResult(origin, IMPL_TYPE_CAPTURE_BITMAP, requestCode);
    }

    public static void startActivityForResult(SActivityBase origin, int implType, int requestCode) {
        // A null origin does nothing.
        if (origin != null) {
            Intent intent = new Intent(origin, SPhotoActivity.class);
            intent.putExtra(SPhotoActivity.EXTRA_IMPL_TYPE, implType);
            origin.startActivityForResult(intent, requestCode);
            // Animates the origin out while this screen pops up.
            origin.overridePendingTransition(R.anim.anim_activity_pop_up, R.anim.anim_activity_fade_out);
        }
    }
}
