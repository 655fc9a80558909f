/*
 * Scans a barcode either from the live camera preview of a DecoratedBarcodeView or from an image
 * picked from the gallery, then hands the first non-empty text to the parent fragment manager
 * under the key "qrcode" and goes back. onCreateView builds every view in code; onViewCreated
 * wires the listeners and the decoder, sizes the framing square, and then starts the camera,
 * requests permission or shows the message text. Starting and stopping go through pauseScanning
 * and resumeScanning, which keep bit flags in scanState so that onPause and onResume restart only
 * a scan they stopped themselves. Both scan paths store their text in scannedText and finish
 * through returnResult.
 */
package app.scanner;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.theme.ThemeDrawables;
import app.util2.AppChannels;
import app.util2.DeviceInfo;
import app.util2.MenuItemHelper;
import app.util2.PermissionHelper;
import app.util2.SystemBarUtils;
import app.util2.ViewStyles;
import app.rx.bind.Observables;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CenterCropStrategy;

import io.reactivex.rxjava3.core.Maybe;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import app.anchor.ViewAnchor;
import lib.ui.kit.contract.PickImageContract;
import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.progress.TopBar;

import mark.viz.gp.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class QrScanFragment extends Fragment {

  /**
   * Created in onCreateView; the other methods that use it run after that, and only pauseScanning
   * and resumeScanning check it for null.
   */
  public DecoratedBarcodeView barcodeView;
  /**
   * Starts false and is flipped only by toggleTorch, so it tracks the state that was last
   * requested.
   */
  public boolean torchOn = false;
  public ImageView flashButton;
  public ImageView galleryButton;
  public FrameLayout overlayLayout;
  /**
   * Holds the last text accepted from either path. In continuous decoding the same code is
   * reported again on later frames, and comparing against this field lets returnResult run once
   * for that text.
   */
  public String scannedText;
  /**
   * 0 means no layout has been applied yet; the ratio is always 0.6 or 0.75, so the first
   * updateLayoutForConfiguration call never takes its early return.
   */
  public double framingRatio = 0;
  /**
   * Both device flags default to true and are replaced in onViewCreated before anything reads
   * them.
   */
  public boolean hasCamera = true;
  public boolean hasFlash = true;
  /**
   * Becomes true once the camera permission is known to be granted; the lifecycle callbacks do
   * nothing while it is false.
   */
  public boolean cameraPermitted = false;
  public TextView permissionText;
  /**
   * Registered with decodeContinuous in onViewCreated and called for each decoded frame.
   */
  public final BarcodeCallback scanCallback = new BarcodeCallback()
  {
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints)
    {
      // nop
    }

    @Override
    public void barcodeResult(BarcodeResult result)
    {
      // Null text and a repeat of the text already accepted are ignored.
      if (result.getText() != null && !result.getText()
        .equals(scannedText))
      {
        scannedText = result.getText();

        barcodeView.setStatusText(result.getText());
        returnResult();
      }
    }

  };

  /**
   * Launchers are registered in field initializers so that registration happens while the fragment
   * is constructed, as registerForActivityResult requires. The picked Uri goes to
   * loadImageFromUri.
   */
  public final ActivityResultLauncher<Void> galleryLauncher =
    registerForActivityResult(new PickImageContract(), this::loadImageFromUri);

  /**
   * The Boolean grant result goes to onCameraPermissionResult, which requestCameraPermission also
   * calls directly.
   */
  public final ActivityResultLauncher<String> cameraPermissionLauncher =
    registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);

  /**
   * RUNNING and PAUSED are each cleared by the opposite call, so after any pause or resume exactly
   * one of them is set; FORCE_STOP marks a pause made by onPause.
   */
  private static final int STATE_RUNNING = 0b0010;
  private static final int STATE_FORCE_STOP = 0b0100;
  private static final int STATE_PAUSED = 0b0001;

  /**
   * Starts at 0, so neither bit is set and the first resumeScanning call does start the camera.
   * Trace: running 0b0010, onPause sets FORCE_STOP to give 0b0110, pauseScanning gives 0b0101,
   * onResume clears FORCE_STOP to give 0b0001, and resumeScanning gives 0b0010.
   */
  public int scanState = 0;

  private void loadImageFromUri(Uri imageUri)
  {
    if (imageUri == null)
    {
      return;
    }

    // Decoding runs on the scheduler passed to subscribeOn(), results come back on the one passed to observeOn(),
    // and the chain is bound to the view lifecycle so a late result does not reach a destroyed
    // fragment.
    Maybe.fromCallable(() -> decodeBitmap(imageUri))
      .map(bitmap ->
      {
        // Maybe.fromCallable completes empty when decodeBitmap returns null, so this step runs
        // only for a bitmap that was decoded. In that case neither handleGalleryResult nor the
        // error handler is reached.
        final String result = BarcodeImageDecoder.decode(bitmap);
        // Recycled on the worker thread right after decoding, because nothing else in this class
        // keeps the bitmap.
        if (bitmap != null && !bitmap.isRecycled())
        {
          bitmap.recycle();
        }
        // An Rx map may not return null: no code found is passed on as empty text.
        return result == null ? "" : result;
      })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .to(Observables.fromLiveData(getViewLifecycleOwner()))
      .subscribe(this::handleGalleryResult, Timber::w);
  }

  /**
   * A denial only shows the permission dialog; scanState and cameraPermitted stay unchanged.
   */
  private void onCameraPermissionResult(Boolean isGranted)
  {
    if (!isGranted)
    {
      PermissionHelper.showPermissionDialog(requireActivity());
    }
    else
    {
      permissionText.setVisibility(View.GONE);
      // Must be set before resumeScanning so the lifecycle callbacks onPause and onResume manage this scan.
      cameraPermitted = true;
      Timber.d("resume bar after granting permission");
      resumeScanning();
      // The flash button looks enabled only when the device reports a flash.
      ViewStyles.setEnabledAlpha(flashButton, hasFlash);
    }

  }

  /**
   * Runs on the io scheduler. A FileNotFoundException from openInputStream becomes an Rx error
   * that is only logged through Timber::w, so no toast is shown.
   */
  private Bitmap decodeBitmap(Uri uri) throws FileNotFoundException
  {
    InputStream stream = requireContext().getContentResolver()
      .openInputStream(uri);
    return BitmapFactory.decodeStream(stream);
  }

  /**
   * Empty text means the picked image held no code, and a toast is shown instead. A non-empty
   * result takes the same exit as a camera scan.
   */
  private void handleGalleryResult(String text)
  {
    if (text != null && !text.isEmpty())
    {
      scannedText = text;
      returnResult();
    }
    else
    {
      UiMessages.showToastRes(requireContext(), R.string.str027e);
    }
  }

  /**
   * The text starts hidden; onViewCreated and onCameraPermissionResult decide when it appears. The
   * size is given in pixels because getLargeSize is passed with COMPLEX_UNIT_PX.
   */
  private void styleStatusText(final TextView textView)
  {
    final Context context = requireContext();
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getLargeSize(context));
    textView.setTextColor(ResourceUtils.getColor(context, R.color.color002e));
    textView.setGravity(Gravity.CENTER);
    textView.setVisibility(View.GONE);
    textView.setText(R.string.str0188);
  }

  private void styleFlashButton(final ImageView flashButton)
  {
    final Context context = requireContext();
    ViewStyles.tintImage(flashButton, Color.WHITE);
    flashButton.setImageDrawable(ThemeDrawables.getIcon(context, R.drawable.draw00a2, R.string.str037c));
  }

  private void styleGalleryButton(final ImageView galleryIcon)
  {
    final Context context = requireContext();
    ViewStyles.tintImage(galleryIcon, Color.WHITE);
    galleryIcon.setImageDrawable(ThemeDrawables.getIcon(context, R.drawable.draw0057, R.string.str033a));
  }

  /**
   * Posted from onViewCreated, so it runs on a later pass of the main thread rather than during
   * view creation.
   */
  private void setSystemBarColors()
  {
    SystemBarUtils.setStatusBarColor(requireContext(), Color.BLACK);
    SystemBarUtils.setNavigationBarColor(requireContext(), Color.BLACK);
  }

  /**
   * Click handler of permissionText; the permission check avoids launching a request when the
   * permission is already held.
   */
  private void requestCameraPermission(View root, View v)
  {
    Context context = requireContext();
    // If already granted, the grant is handled directly instead of launching a request.
    if (ResourceUtils.hasPermission(context, Manifest.permission.CAMERA))
    {
      // Already granted
      onCameraPermissionResult(true);
    }
    else
    {
      cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }
  }

  private void onFlashButtonClicked(View v)
  {
    toggleTorch();
  }

  private void onGalleryButtonClicked(View v)
  {
    try
    {
      // The contract takes Void, so null is the only input. When no app can handle the pick,
      // ActivityNotFoundException is caught and only logged.
      galleryLauncher.launch(null);
    }
    catch (android.content.ActivityNotFoundException err)
    {
      Timber.w(err);
    }
  }

  /**
   * Only key-down events reach DecoratedBarcodeView.onKeyDown, and its return value tells the view
   * whether the key was consumed; all other actions return false.
   */
  private boolean handleKeyEvent(View v, int keyCode, KeyEvent event)
  {
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {
      return barcodeView.onKeyDown(keyCode, event);
    }
    else
    {
      return false;
    }
  }

  public final void pauseScanning() {
    // Without a camera or a view, scanState is left untouched.
    if (!hasCamera || barcodeView == null) {
      return;
    }
    // The PAUSED bit makes repeated pauses a no-op, so barcodeView.pause() is called once per pause;
    // RUNNING is cleared even when already paused.
    if ((scanState & STATE_PAUSED) == 0) {
      barcodeView.pause();
      scanState |= STATE_PAUSED;
      Timber.d("pause barcode");
    }
    scanState &= ~STATE_RUNNING;
  }

  public final void resumeScanning() {
    if (!hasCamera || barcodeView == null) {
      return;
    }

    // Mirror of pauseScanning: barcodeView.resume() runs only on the transition into RUNNING, so a
    // second resume does not restart the camera.
    if ((scanState & STATE_RUNNING) == 0) {
      barcodeView.resume();
      scanState |= STATE_RUNNING;
      Timber.d("resume barcode");
    }
    scanState &= ~STATE_PAUSED;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final Context context = requireContext();

    final FrameLayout root = new ViewAnchor<>(new FrameLayout(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)).getView();
    overlayLayout = new ViewAnchor<>(new FrameLayout(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)).getView();
    // Centre-crop scaling fills the view with the preview, and setUseTextureView(false) keeps the
    // default SurfaceView.
    barcodeView = new ViewAnchor<>(new DecoratedBarcodeView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .apply(scanner -> {
              BarcodeView view = scanner.getBarcodeView();
              if (view == null) {
                return;
              }
              view.setPreviewScalingStrategy(new CenterCropStrategy());
              view.setUseTextureView(false);
            })
            .getView();

    final TopBar topBar = new ViewAnchor<>(new TopBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            .apply(widget -> {
              MenuItemHelper.setupItemFromResource(widget, R.string.str02b4);
              widget.setBackgroundColor(Color.TRANSPARENT);
              widget.setContentColor(Color.WHITE);
              widget.setDividerColor(Color.TRANSPARENT);
            })
            .getView();

    // Fills the overlay below the top bar, using the top margin; the horizontal padding keeps the
    // text off the screen edges.
    permissionText = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
            .setTopMargin(ResourceUtils.getDimen(context, R.dimen.dimen0051))
            .apply(this::styleStatusText)
            .getView();

    // Both buttons are 48dp square. Their gravity and margins are set later by
    // updateLayoutForConfiguration, which casts their params to FrameLayout.LayoutParams, so they
    // must stay FrameLayout children.
    flashButton = new ViewAnchor<>(new ImageView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
            .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
            .setContentDescriptionRes(R.string.str030e)
            .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 10)
            .setBackgroundRes(R.drawable.draw0004)
            .apply(this::styleFlashButton)
            .getView();

    galleryButton = new ViewAnchor<>(new ImageView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
            .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
            .setContentDescriptionRes(R.string.str02b5)
            .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 10)
            .setBackgroundRes(R.drawable.draw0004)
            .apply(this::styleGalleryButton)
            .getView();

    // Children added later are drawn on top, so the overlay added after barcodeView sits over the
    // camera preview.
    overlayLayout.addView(topBar);
    overlayLayout.addView(permissionText);

    overlayLayout.addView(flashButton);
    overlayLayout.addView(galleryButton);
    root.addView(barcodeView);
    root.addView(overlayLayout);

    // The swipe-back wrapper is what the fragment returns, so the view passed to onViewCreated is
    // this wrapper, not root.
    final View swipeWrapper = ViewUtils.wrapWithSwipeBack(this, root, true, false);
    return swipeWrapper;
  }

  public final void toggleTorch()
  {
    // The flag flips first; setTorchOn() is called when the torch is turned on and setTorchOff() when turned off, and
    // the icon tint follows the same flag.
    torchOn = !torchOn;
    if (torchOn)
    {
      barcodeView.setTorchOn();
    }
    else
    {
      barcodeView.setTorchOff();
    }

    final ImageView flash = flashButton;

    // The selected state and the tint follow torchOn: the border colour when on, white when off.
    flash.setSelected(torchOn);

    if (torchOn)
    {
      ViewUtils.tintAll(app.ui.theme.ThemeDrawables.getBorderColor(requireContext()), flash);
    }
    else
    {
      ViewUtils.tintAll(ResourceUtils.getColor(requireContext(), android.R.color.white), flash);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only a scan that is actually running and permitted is marked FORCE_STOP, so onResume restarts just
    // what this method stopped and never starts a scan the user had not begun.
    if (cameraPermitted && (scanState & STATE_RUNNING) != 0) {
      scanState |= STATE_FORCE_STOP;
      Timber.d("pause barcode from lifecycle");
      pauseScanning();
    }
  }

  /**
   * Both FORCE_STOP and PAUSED must be set, and FORCE_STOP is cleared first, so a second onResume
   * without an onPause in between does not resume again.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (cameraPermitted && (scanState & STATE_FORCE_STOP) != 0 && (scanState & STATE_PAUSED) != 0) {
      scanState &= ~STATE_FORCE_STOP;
      Timber.d("resume barcode from lifecycle");
      resumeScanning();
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final Context context = requireContext();

    view.post(this::setSystemBarColors);

    // Read before the branch below and before onCameraPermissionResult uses hasFlash.
    hasCamera = DeviceInfo.hasCamera(context);
    hasFlash = DeviceInfo.hasCameraFlash(context);
    permissionText.setVisibility(View.GONE);
    permissionText.setOnClickListener(v -> requestCameraPermission(view, v));

    // The decoder factory is set before decodeContinuous so that live decoding is limited to
    // BarcodeImageDecoder.FORMATS.
    barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(BarcodeImageDecoder.FORMATS));
    barcodeView.decodeContinuous(scanCallback);

    flashButton.setOnClickListener(v -> onFlashButtonClicked(v));

    galleryButton.setOnClickListener(v -> onGalleryButtonClicked(v));

    ViewUtils.tintImage(galleryButton, Color.WHITE);

    // The first layout uses the system Resources configuration; later changes arrive through
    // onConfigurationChanged.
    updateLayoutForConfiguration(Resources.getSystem()
      .getConfiguration());

    SystemBarUtils.applyStatusBarPadding(overlayLayout);

    // Focus is requested so the key listener below receives key events.
    view.requestFocus();
    view.setOnKeyListener((v, keyCode, event) -> handleKeyEvent(v, keyCode, event));

    // Without a camera, the text shows a disabled message. With permission, scanning starts.
    // Otherwise the flash is dimmed and, depending on AppChannels, either the tap-to-request text
    // appears or the request launches at once.
    if (!hasCamera)
    {
      ViewStyles.setEnabledAlpha(flashButton, false);
      permissionText.setVisibility(View.VISIBLE);

      permissionText.setEnabled(false);
      permissionText.setText(R.string.str021e);
    }
    else if (ResourceUtils.hasPermission(context, Manifest.permission.CAMERA))
    {
      cameraPermitted = true;
      ViewStyles.setEnabledAlpha(flashButton, hasFlash);
      Timber.d("resume barcode with permission");
      resumeScanning();
    }
    else
    {
      ViewStyles.setEnabledAlpha(flashButton, false);
      if (AppChannels.requiresPermissionPrompt())
      {
        permissionText.setVisibility(View.VISIBLE);
      }
      else
      {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
      }
    }

  }

  /**
   * Nothing is posted for empty text. The haptic tap ignores the global setting, and the bundle
   * goes out under the same "qrcode" key as the request key before onBackPressed leaves the
   * screen.
   */
  public final void returnResult()
  {
    if (scannedText == null || scannedText.isEmpty())
    {
      return;

    }

    barcodeView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

    final Bundle result = new Bundle();
    result.putString("qrcode", scannedText);
    getParentFragmentManager().setFragmentResult("qrcode", result);
    requireActivity().onBackPressed();
  }

  /**
   * Sizes a square framing rect: the shorter screen side times the ratio, capped at 320dp.
   * Portrait example at density 2 on 360x640dp: min(720, 1280) × 0.75 = 540, under the 640 cap.
   * With 96px buttons, horizontalMargin = 270 − 48 = 222, a right margin on flash and a left
   * margin on gallery that push the two bottom-centred buttons in opposite directions.
   */
  public final void updateLayoutForConfiguration(Configuration config)
  {
    final Context context = requireContext();
    final int screenWidth = ViewUtils.dpToPx(context, config.screenWidthDp);
    final int screenHeight = ViewUtils.dpToPx(context, config.screenHeightDp);
    final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    final double newRatio = landscape ? 0.6 : 0.75;
    // Only a change of orientation changes the ratio, so a size change within the same orientation
    // keeps the old layout.
    if (framingRatio == newRatio)
    {
      return;
    }
    framingRatio = newRatio;
    final int framingWidthHeight = Math.min((int) (Math.min(screenHeight, screenWidth) * newRatio), ViewUtils.dpToPx(context, 320.0F));

    // Calculate and set the size of the square view to bound the barcode
    // image.
    barcodeView.getBarcodeView()
      .setFramingRectSize(new Size(framingWidthHeight, framingWidthHeight));

    final FrameLayout.LayoutParams btnFlashParams = (FrameLayout.LayoutParams) flashButton.getLayoutParams();
    final FrameLayout.LayoutParams btnGalleryParams = (FrameLayout.LayoutParams) galleryButton.getLayoutParams();
    final int buttonHeight = ViewUtils.dpToPx(requireContext(), 48.0F);

    int statusBarHeight = 0;
    if (landscape)
    {
      // Landscape example at density 2 on 800x360dp: min(1600, 720) × 0.6 = 432, so verticalMargin
      // = 216 − 48 = 168, stacking the buttons above and below the vertical centre at the right
      // edge.
      int rightMargin = ViewUtils.dpToPx(context, 32.0F);
      int verticalMargin = framingWidthHeight / 2 - buttonHeight / 2;
      // On API 30 and later, when not full screen and the insets are known, the right system bar
      // inset is added to the margin. Half the difference between the top and bottom bars shifts
      // the pair, e.g. top 48 and bottom 0 gives 24, so flash gets 192 below and gallery 144
      // above.
      if (Build.VERSION.SDK_INT >= 30)
      {
        final WindowInsets rootInsets = overlayLayout.getRootWindowInsets();
        if (!SystemBarUtils.isFullScreen(flashButton) && rootInsets != null)
        {
          final Insets sysbars = rootInsets
            .getInsets(WindowInsets.Type.systemBars());
          rightMargin += sysbars.right;
          statusBarHeight = Math.abs(sysbars.top - sysbars.bottom) >> 1;
        }
      }


      btnFlashParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
      btnGalleryParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
      btnFlashParams.setMargins(0, 0, rightMargin, verticalMargin + statusBarHeight);
      btnGalleryParams.setMargins(0, verticalMargin - statusBarHeight, rightMargin, 0);
    }
    else
    {
      int verticalMargin = ViewUtils.dpToPx(context, 32.0F);
      int horizontalMargin = framingWidthHeight / 2 - buttonHeight / 2;

      btnFlashParams.setMargins(0, 0, horizontalMargin, verticalMargin);
      btnFlashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      btnGalleryParams.setMargins(horizontalMargin, 0, 0, verticalMargin);
      btnGalleryParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }


    // The params are set back so that the changed margins and gravity are applied to the views.
    flashButton.setLayoutParams(btnFlashParams);
    galleryButton.setLayoutParams(btnGalleryParams);
  }

  /**
   * Android calls this when the fragment stays alive through a configuration change, so the
   * framing square and buttons follow rotation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    updateLayoutForConfiguration(newConfig);
  }
}
