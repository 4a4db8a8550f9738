/*
 * Runs as an accessibility service that shows a draggable floating button in an overlay window and
 * expands it into two panels of buttons that trigger system and device actions. initOverlayUI
 * inflates the layout, tags each button with a ButtonTag so that onClick can route it, and adds
 * two windows: a zero-sized probe and the overlay itself. onCreate builds these windows hidden,
 * and onServiceConnected shows them. The overlay switches between a wrap-content float layout,
 * placed by saved or dragged coordinates, and a full-screen layout used while a panel is open; the
 * visibility of lockButton and hideButton records which panel is open. torchActive and
 * actionInProgress are shared flags that stop the panels from collapsing after a torch or back
 * press.
 */
package com.galvator.touchoverlay.overlay.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvator.pushnotification.AdManager;
import com.galvator.touchoverlay.R;
import com.galvator.touchoverlay.prefs.LocalePrefs;
import com.galvator.utils.DeviceHelper;
import com.galvator.utils.FrameworkApplication;
import com.galvator.utils.LocaleHelper;
import com.galvator.utils.Log;
import com.galvator.utils.TextViewHelper;
import com.galvator.utils.VolumeController;

public class OverlayService extends AccessibilityService
        implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Real display size in pixels, refreshed by updateScreenSize after each layout pass of the
     * overlay; used to clamp drags and to pick the default and snapped positions.
     */
    public static int screenWidth, screenHeight;
    /**
     * Set in both onCreate and onServiceConnected; setOverlayAlpha and showRecents reach the
     * running service through it.
     */
    static OverlayService instance;
    private final String logTag = this.getClass().getName();
    /**
     * Current tutorial page; advanceTutorial moves it through 2, 3 and 4, then resets it to 0 once
     * the tutorial is done.
     */
    int tutorialStep = 1;
    int tutorialStepCount = 4;
    /**
     * Pixels the finger must move from the press point before a move counts as a drag, so a plain
     * tap still reaches onClick.
     */
    float touchSlop = 10;
    /**
     * Pixel gap kept between the overlay and the screen edges by clamp, and used to offset the
     * default position.
     */
    float edgeMargin = 10;
    /**
     * When either flag is true, collapseIfIdle and hideMenuButtons return early, so the open panel
     * stays on screen.
     */
    boolean torchActive = false, actionInProgress = false;
    private TextView lockButton, torchButton, settingsButton, backButton, homeButton, recentButton;
    TextView captureButton, customizeButton, hideButton;
    TextView volDownButton, volUpButton, powerButton;
    ImageView floatButton;
    View backgroundView;
    TextView tutorialText, tutorialCloseText;
    View controlsBox;
    private WindowManager windowManager;
    private View overlayView;
    // Zero-sized window whose screen location is used as the origin while dragging
    private View touchProxy;
    /**
     * Window position minus finger position at ACTION_DOWN; adding it to a later raw finger
     * position gives where the window's corner should go.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Screen location of the overlay at ACTION_DOWN, used as the reference for the touchSlop test.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * True once a move has passed the slop; it makes ACTION_UP snap and save the position, and it
     * stops onLongClick from hiding the overlay.
     */
    private boolean dragging;

    public static OverlayService getInstance() {
        return instance;
    }

    /**
     * Uses GONE rather than removing the view, so the window stays attached and showOverlay can
     * bring it back; both calls do nothing until initOverlayUI has created the view.
     */
    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            AdManager.hideAd();
        }
    }

    private void showOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
            AdManager.showAd();
        }
    }

    /**
     * On API 17 and up getRealSize reports the full display, including areas taken by system bars;
     * older versions fall back to getSize.
     */
    void updateScreenSize() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            windowManager.getDefaultDisplay().getRealSize(size);
        else
            display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Each tap on the tutorial text moves one page forward. Starting from 1: the first tap shows
     * text 2, the second shows text 3, and the third reaches 4, which has no text, so the tutorial
     * is marked done, hidden and reset to 0. A later call from 0 starts again at text 1.
     */
    void advanceTutorial() {
        if (tutorialStep < tutorialStepCount) {
            tutorialStep++;
            tutorialCloseText.setVisibility(View.VISIBLE);
        }

        switch (tutorialStep) {
            case 1:
                TextViewHelper.setTextFromResource(tutorialText, R.string.tuto_text_1);
                break;
            case 2:
                TextViewHelper.setTextFromResource(tutorialText, R.string.tuto_text_2);
                break;
            case 3:
                tutorialText.setText(R.string.tuto_text_3);
                break;
        }

        if (tutorialStep >= tutorialStepCount) {
            LocalePrefs.setTutorialDone(true);
            tutorialText.setVisibility(View.GONE);
            tutorialStep = 0;
            tutorialCloseText.setVisibility(View.GONE);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        Log.logInfo(logTag, "attachBaseContext");
        try {
            LocaleHelper.setLocale(newBase, LocaleHelper.getCurrentLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Collapses the window to wrap its content at START|TOP, so the x and y in its layout params
     * place the button on screen; the opacity preference applies to the whole overlay only in this
     * mode.
     */
    public void applyFloatLayout() {
        tutorialCloseText.setVisibility(View.GONE);

        backgroundView.setVisibility(View.GONE);
        WindowManager.LayoutParams viewLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();

        viewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        viewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        viewLayoutParams.gravity = Gravity.START | Gravity.TOP;
        overlayView.setBackgroundResource(R.color.transparent);

        controlsBox.setBackgroundResource(R.drawable.overlay_bg_full_controls_alone);
        overlayView.setAlpha(LocalePrefs.isUsingAlphaForBackground() ? getBackgroundAlpha() : 1f);

        windowManager.updateViewLayout(overlayView, viewLayoutParams);
    }

    /**
     * Grows the window to full screen, so that touches outside the controls land on overlayView's
     * own touch listener, which closes the panel; the dim background is shown only when the alpha
     * preference is on.
     */
    public void showFullscreenControls() {
        WindowManager.LayoutParams viewLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();

        viewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        viewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        viewLayoutParams.gravity = Gravity.CENTER;
        overlayView.setBackgroundResource(R.color.transparent);
        overlayView.setAlpha(1f);

        controlsBox.setBackgroundResource(R.drawable.overlay_bg_full_controls);
        backgroundView.setVisibility(LocalePrefs.isUsingAlphaForBackground() ? View.VISIBLE : View.GONE);
        if (!LocalePrefs.isUsingAlphaForBackground())
            backgroundView.setAlpha(0);

        windowManager.updateViewLayout(overlayView, viewLayoutParams);
    }


    /**
     * Same window setup as showFullscreenControls; showMenuControls calls this one after making
     * the menu buttons visible.
     */
    public void showFullscreenMenu() {
        WindowManager.LayoutParams viewLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();

        viewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        viewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        viewLayoutParams.gravity = Gravity.CENTER;
        overlayView.setBackgroundResource(R.color.transparent);
        overlayView.setAlpha(1f);

        controlsBox.setBackgroundResource(R.drawable.overlay_bg_full_controls);
        backgroundView.setVisibility(LocalePrefs.isUsingAlphaForBackground() ? View.VISIBLE : View.GONE);
        if (!LocalePrefs.isUsingAlphaForBackground())
            backgroundView.setAlpha(0);
        windowManager.updateViewLayout(overlayView, viewLayoutParams);

    }

    /**
     * Applies the upper bound first, so when max is below min the result is min: clamp(500, 10,
     * -20) gives max(10, -20) = 10.
     */
    float clamp(float x, float min, float max) {
        return Math.max(min, Math.min(x, max));
    }

    @SuppressLint("NewApi")
    public float getBackgroundAlpha() {
        return LocalePrefs.getOverlayAlpha();
    }

    /**
     * Clears actionInProgress first, then sets it only after a back action has been sent, so
     * onClick's auto-hide step leaves the panel open after a back press.
     */
    void goBack() {
        actionInProgress = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;
        // Without a running service instance, or with accessibility turned off, ads are paused and
        // the user is asked to enable the permission instead.
        if (OverlayService.getInstance() == null) {
            AdManager.pauseAds();
            DeviceHelper.showPermissionDialog(getString(R.string.main_ui_activate_accesibility), "accessibility");
        } else {
            if (!DeviceHelper.isAccessibilityActive()) {
                AdManager.pauseAds();
                DeviceHelper.showPermissionDialog(getString(R.string.main_ui_activate_accesibility), "accessibility");
                return;
            }
            performGlobalAction(GLOBAL_ACTION_BACK);
            actionInProgress = true;
        }
    }


    /**
     * Replaces the main controls with the lone float button unless the torch is on or a back
     * action has just run.
     */
    void collapseIfIdle() {
        if (torchActive || actionInProgress)
            return;

        showFloatButton();

        tutorialText.setVisibility(View.GONE);
    }

    /**
     * Hides only the main control buttons; the menu buttons are handled by hideMenuButtons. Does
     * nothing without overlay permission, and any exception is printed rather than thrown.
     */
    void showFloatButton() {
        try {
            if (!DeviceHelper.canDrawOverlays())
                return;
            lockButton.setVisibility(View.GONE);
            torchButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            recentButton.setVisibility(View.GONE);
            floatButton.setVisibility(View.VISIBLE);
            floatButton.setImageResource(R.drawable.ic_mainui_dark_floating);
            floatButton.setBackgroundResource(R.drawable.overlay_function_center_button_alone);
            applyFloatLayout();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of showMenuControls, with the same guard as collapseIfIdle, that restores the
     * float button's collapsed icon and background.
     */
    void hideMenuButtons() {
        if (torchActive || actionInProgress)
            return;


        captureButton.setVisibility(View.GONE);
        customizeButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        powerButton.setVisibility(View.GONE);
        volDownButton.setVisibility(View.GONE);
        volUpButton.setVisibility(View.GONE);

        floatButton.setVisibility(View.VISIBLE);
        floatButton.setImageResource(R.drawable.ic_mainui_dark_floating);
        floatButton.setBackgroundResource(R.drawable.overlay_function_center_button_alone);

        tutorialText.setVisibility(View.GONE);
    }

    /**
     * Has to run after overlayView is inflated, because the panel methods use these fields
     * directly.
     */
    void bindMenuButtons() {
        captureButton = overlayView.findViewById(R.id.tv_overlay_menu_capture);
        captureButton.setTag(ButtonTag.CAPTURE);
        captureButton.setOnClickListener(this);

        customizeButton = overlayView.findViewById(R.id.tv_overlay_menu_options);
        customizeButton.setTag(ButtonTag.CUSTOMIZE);
        customizeButton.setOnClickListener(this);

        hideButton = overlayView.findViewById(R.id.tv_overlay_menu_hide);
        hideButton.setTag(ButtonTag.HIDE);
        hideButton.setOnClickListener(this);

        powerButton = overlayView.findViewById(R.id.tv_overlay_menu_power);
        powerButton.setTag(ButtonTag.POWER);
        powerButton.setOnClickListener(this);

        volDownButton = overlayView.findViewById(R.id.tv_overlay_vol_down);
        volDownButton.setTag(ButtonTag.VOL_DOWN);
        volDownButton.setOnClickListener(this);

        volUpButton = overlayView.findViewById(R.id.tv_overlay_vol_up);
        volUpButton.setTag(ButtonTag.VOL_UP);
        volUpButton.setOnClickListener(this);
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    void initOverlayUI() {
        try {
            if (!DeviceHelper.canDrawOverlays())
                return;
            updateScreenSize();

            // On API 26 and up apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; older versions use TYPE_SYSTEM_ALERT.
            int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            // Placed at window coordinate (0,0) with zero size, so its screen location shows where
            // window coordinates start; onTouch subtracts it while dragging.
            touchProxy = new View(this);
            WindowManager.LayoutParams touchProxyParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,

                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            touchProxyParams.gravity = Gravity.START | Gravity.TOP;
            touchProxyParams.x = 0;
            touchProxyParams.y = 0;
            touchProxyParams.width = 0;
            touchProxyParams.height = 0;

            windowManager.addView(touchProxy, touchProxyParams);


            Log.logInfo(this.logTag, "OverlayService - initOverlayUI");
            LayoutInflater layoutInflater = LayoutInflater.from(FrameworkApplication.getAppContext());
            overlayView = layoutInflater.inflate(R.layout.overlay_layout, null);
            overlayView.setVisibility(View.VISIBLE);

            // Touches that no child button consumes, such as taps on the empty full-screen area,
            // close both panels. It re-reads the flashlight state so a lit torch keeps the panel
            // open, and returns false so the touch is not consumed.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.logInfo(logTag, "FULLSCREEN TOUCH OUTSIDE \n" + event.toString());
                    torchActive = DeviceHelper.isFlashlightOn();
                    actionInProgress = false;
                    collapseIfIdle();
                    hideMenuButtons();

                    return false;
                }
            });

            // Runs after every layout pass, so screen size changes are picked up before the next
            // drag is clamped.
            overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.logInfo(logTag, "mView.getViewTreeObserver().addOnGlobalLayoutListener");
                    updateScreenSize();
                }
            });


            backButton = overlayView.findViewById(R.id.tv_overlay_back);
            backButton.setTag(ButtonTag.BACK);
            backButton.setOnClickListener(this);
            homeButton = overlayView.findViewById(R.id.tv_overlay_home);
            homeButton.setTag(ButtonTag.HOME);
            homeButton.setOnClickListener(this);
            recentButton = overlayView.findViewById(R.id.tv_overlay_recent);
            recentButton.setTag(ButtonTag.RECENT);
            recentButton.setOnClickListener(this);

            settingsButton = overlayView.findViewById(R.id.tv_overlay_settings);
            settingsButton.setTag(ButtonTag.SETTINGS);
            settingsButton.setOnClickListener(this);
            torchButton = overlayView.findViewById(R.id.tv_overlay_torch);
            torchButton.setTag(ButtonTag.TORCH);
            torchButton.setOnClickListener(this);
            lockButton = overlayView.findViewById(R.id.tv_overlay_lock);
            lockButton.setTag(ButtonTag.LOCK);
            lockButton.setOnClickListener(this);

            floatButton = overlayView.findViewById(R.id.iv_overlay_float_button);
            floatButton.setTag(ButtonTag.FLOAT_ALONE);
            floatButton.setOnClickListener(this);
            floatButton.setOnTouchListener(this);
            floatButton.setOnLongClickListener(this);

            backgroundView = overlayView.findViewById(R.id.v_overlay_background);


            tutorialText = overlayView.findViewById(R.id.tv_overlay_tutorial_touch_to_continue);
            tutorialCloseText = overlayView.findViewById(R.id.tv_overlay_tutorial_touch_to_continue_close);

            controlsBox = overlayView.findViewById(R.id.box_overlay_controls);
            tutorialText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advanceTutorial();
                }
            });
            bindMenuButtons();

            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            overlayParams.gravity = Gravity.START | Gravity.TOP;
            // A stored x of -1 is taken as "no position saved". The default is then near the right
            // edge, halfway down: on a 1080 x 2340 screen that is x = 1080 - 20 = 1060 and y =
            // 1170.
            int x = LocalePrefs.getSavedPosition().x;
            int y = LocalePrefs.getSavedPosition().y;
            if (x == -1) {
                x = screenWidth - (int) (edgeMargin * 2);
                y = screenHeight / 2;
            }
            overlayParams.x = x;
            overlayParams.y = y;

            windowManager.addView(overlayView, overlayParams);

            // The window is added hidden, and onServiceConnected shows it. setOverlayAlpha then
            // applies the float layout and saved opacity.
            setOverlayShown(false);
            setOverlayAlpha(getBackgroundAlpha());
        } catch (Exception e) {
            e.printStackTrace();
            DeviceHelper.showToast(e.getMessage());
        }
    }

    public boolean isOverlayVisible() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }

    @Override
    public void onClick(View view) {
        if (view == null || view.getTag() == null)
            return;

        actionInProgress = false;
        // The torch case toggles based on this fresh reading of the flashlight, not on the
        // previous value of the flag.
        torchActive = DeviceHelper.isFlashlightOn();

        ButtonTag tag = (ButtonTag) view.getTag();
        switch (tag) {
            case LOCK:
                Log.logInfo(logTag, "case LOCK");
                // Below API 28 locking goes through device admin rights, so they are checked
                // first; on API 28 and up the lockScreen accessibility action is used.
                if (!DeviceHelper.isAdminActive()) {
                    AdManager.pauseAds();
                    DeviceHelper.showPermissionDialog(getString(R.string.mai_ui_activate_phone_admin_right), "admin");
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        lockScreen();
                    else
                        DeviceHelper.lockScreen();
                }
                break;
            case TORCH:
                Log.logInfo(logTag, "case TORCH");
                if (DeviceHelper.hasFlashFeature()) {
                    if (torchActive) {
                        DeviceHelper.turnOffFlashlight();
                        torchButton.setSelected(false);
                    } else {
                        DeviceHelper.turnOnFlashlight();
                        torchButton.setSelected(true);
                    }
                }
                break;
            case SETTINGS:
                Log.logInfo(logTag, "case SETTINGs");
                DeviceHelper.openSettings();
                AdManager.showAd();
                break;
            case BACK:
                Log.logInfo(logTag, "case BACK");
                AdManager.showAd();
                goBack();
                break;
            case HOME:
                Log.logInfo(logTag, "case HOME");
                DeviceHelper.goHome();
                break;
            case RECENT:
                Log.logInfo(logTag, "case RECENT");
                // The global recents action is used only when DeviceHelper's toggle reports
                // failure.
                if (!DeviceHelper.toggleRecentApps()) {
                    showRecents();
                }
                break;
            case CAPTURE:
                Log.logInfo(logTag, "case CAPTURE");
                takeScreenshot();
                break;
            case POWER:
                Log.logInfo(logTag, "case POWER");
                showPowerMenu();
                break;
            case CUSTOMIZE:
                Log.logInfo(logTag, "case CUSTOMIZE");
                FrameworkApplication.launchMainActivity();

                break;
            case HIDE:
                Log.logInfo(logTag, "case HIDE");
                setOverlayShown(false);
                break;
            case VOL_DOWN:
                Log.logInfo(logTag, "case VOL_DOWN");
                VolumeController.decreaseVolume();
                break;
            case VOL_UP:
                Log.logInfo(logTag, "case VOL_UP");
                VolumeController.increaseVolume();
                break;
        }
        // After a torch press torchActive stays true, so the auto-hide step below keeps the panel
        // open. Any other button clears it.
        torchActive = tag == ButtonTag.TORCH;


        // The float button cycles through three states: collapsed opens the main controls, the
        // main controls switch to the menu, and the menu switches back to the main controls. In
        // the second case both flags are false at this point, so collapseIfIdle always hides the
        // main buttons before the menu is shown.
        if (tag == ButtonTag.FLOAT_ALONE) {

            Log.logInfo(logTag, "case FLOAT_ALONE");

            if (!isMainControlsShown() && !isMenuShown()) {
                showMainControls();
                Log.logInfo(logTag, "case FLOAT_ALONE showControls");
            } else if (isMainControlsShown()) {
                collapseIfIdle();
                showMenuControls();
            } else if (isMenuShown()) {
                hideMenuButtons();
                showMainControls();
            }
        } else {
            // Other buttons close the panels only when auto-hide is on; after a torch press or a
            // back action the flags make both calls return early.
            if (LocalePrefs.isAutoHideEnabled()) {
                collapseIfIdle();
                hideMenuButtons();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // windowManager has to be set before initOverlayUI, which uses it to measure the screen
        // and add the windows.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        initOverlayUI();
        showFloatButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // touchProxy is added before overlayView, so a non-null overlayView means both windows
        // were added and both can be removed.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            windowManager.removeView(touchProxy);
            touchProxy = null;
        }

    }


    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onLongClick(View view) {
        if (!dragging && !isMainControlsShown()
                && !isMenuShown()) {
            setOverlayShown(false);
        }
        return true;
    }


    @Override
    protected void onServiceConnected() {
        // Called after onCreate has built the hidden windows; showing the overlay here starts it
        // collapsed.
        super.onServiceConnected();

        instance = this;
        setOverlayShown(true);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isMainControlsShown())
                return false;

            float x = event.getRawX(); // X coordinate of finger
            float y = event.getRawY(); // Y coordinate of finger
            dragging = false;


            int[] location = new int[2];
            overlayView.getLocationOnScreen(location);
            touchStartX = location[0];
            touchStartY = location[1];

            // For example, with the window at x = 900 and the finger pressed at rawX 930, the
            // offset is -30; a move to rawX 600 places the corner at 570.
            dragOffsetX = touchStartX - x;
            dragOffsetY = touchStartY - y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isMainControlsShown())
                return false;

            int[] location = new int[2];
            if (touchProxy != null)
                touchProxy.getLocationOnScreen(location);
            float x = event.getRawX(); // X coordinate of finger
            float y = event.getRawY(); // Y coordinate of finger

            WindowManager.LayoutParams dragParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();

            int newX = (int) (dragOffsetX + x);
            int newY = (int) (dragOffsetY + y);

            // With the window starting at x = 900, a move that gives newX 905 is within the 10
            // pixel slop and ignored. Once dragging is set, small moves are applied too.
            if (Math.abs(newX - touchStartX) < touchSlop && Math.abs(newY - touchStartY) < touchSlop && !dragging) {
                return false;
            }
            // Finger positions are in screen coordinates while layout params are in window
            // coordinates, so the probe's screen location is subtracted.
            dragParams.x = newX - location[0];
            dragParams.y = newY - location[1];


            // For example, with screenWidth 1080, a 150 pixel wide overlay and a margin of 10, x
            // stays within 10 to 920.
            dragParams.x = (int) clamp(dragParams.x,
                    edgeMargin,
                    screenWidth - overlayView.getWidth() - edgeMargin
            );
            dragParams.y = (int) clamp(dragParams.y,
                    edgeMargin,
                    screenHeight - overlayView.getHeight() - edgeMargin
            );

            windowManager.updateViewLayout(overlayView, dragParams);

            dragging = true;


        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isMainControlsShown())
                return false;

            // Returning true after a drag consumes the UP event, so the release does not count as
            // a click on the float button.
            if (dragging) {
                Point mid = new Point(
                        screenWidth / 2,
                        screenHeight / 2);
                WindowManager.LayoutParams viewLayoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();

                // Snap to the nearest horizontal edge unless free dragging is enabled
                if (!LocalePrefs.isFreeDragEnabled()) {
                    // With screenWidth 1080 the midpoint is 540: x = 300 snaps to 0, which the
                    // clamp below raises to 10, and x = 700 snaps to 1080, which the clamp lowers
                    // to 920 for a 150 pixel wide overlay.
                    if (viewLayoutParams.x < mid.x) {
                        viewLayoutParams.x = 0;
                    } else {
                        viewLayoutParams.x = screenWidth;
                    }
                }
                viewLayoutParams.x = (int) clamp(viewLayoutParams.x,
                        edgeMargin,
                        screenWidth - overlayView.getWidth() - edgeMargin
                );

                windowManager.updateViewLayout(overlayView, viewLayoutParams);


                // Saved in window coordinates. On the next start, initOverlayUI reads it back
                // unchanged.
                LocalePrefs.savePosition(viewLayoutParams.x, viewLayoutParams.y);
                return true;
            }
        }

        return false;
    }

    /**
     * The lock button is always visible while the main controls are open, unlike the torch button,
     * which has no flash hardware to depend on, so its visibility marks this state.
     */
    public boolean isMainControlsShown() {
        return lockButton.getVisibility() == View.VISIBLE;
    }

    /**
     * The hide button is visible only while the menu panel is open, so its visibility marks that
     * state.
     */
    public boolean isMenuShown() {
        return hideButton.getVisibility() == View.VISIBLE;
    }

    void lockScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    void showPowerMenu() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
        }
    }

    /**
     * The alpha argument is stored only when background alpha is enabled. The layout methods below
     * read the stored value back through getBackgroundAlpha and do not use the argument.
     */
    public void setOverlayAlpha(float alpha) {
        Log.logInfo(logTag, String.format(" setAlpha alpha %f", alpha));

        if (LocalePrefs.isUsingAlphaForBackground()) {
            Log.logInfo(logTag, String.format(" setAlpha isUsingAlphaForBackground alpha %f", alpha));
            LocalePrefs.saveOverlayAlpha(alpha);
        }
        if (overlayView == null)
            return;
        // Re-applies whichever layout is current, so that a change in opacity takes effect
        // immediately.
        if (!OverlayService.getInstance().isMainControlsShown())
            OverlayService.getInstance().applyFloatLayout();
        else
            OverlayService.getInstance().showFullscreenControls();
    }

    /**
     * Showing always starts from the collapsed float button, with any open panel closed. Without
     * overlay permission when the service was created there are no views, and nothing is shown.
     */
    public void setOverlayShown(boolean show) {
        if (show && overlayView != null) {
            showOverlay();
            collapseIfIdle();

            hideMenuButtons();

        } else {
            hideOverlay();
        }
    }

    /**
     * Switches the float button to its expanded icon and shows the tutorial text until the
     * tutorial is marked done; the torch button appears only on devices with a flash.
     */
    void showMainControls() {
        lockButton.setVisibility(View.VISIBLE);
        torchButton.setVisibility(DeviceHelper.hasFlashFeature() ? View.VISIBLE : View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        recentButton.setVisibility(View.VISIBLE);

        floatButton.setVisibility(View.VISIBLE);
        floatButton.setImageResource(R.drawable.ic_more_right);
        floatButton.setBackgroundResource(R.drawable.overlay_function_center_button_selector);

        if (!LocalePrefs.isTutorialDone()) {
            tutorialText.setVisibility(View.VISIBLE);
            tutorialCloseText.setVisibility(View.VISIBLE);
        } else {
            tutorialCloseText.setVisibility(View.GONE);
        }
        showFullscreenControls();
    }

    void showMenuControls() {
        customizeButton.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);

        volDownButton.setVisibility(View.VISIBLE);
        volUpButton.setVisibility(View.VISIBLE);

        // Capture and power buttons appear only on API 28 and up, and are explicitly hidden on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            captureButton.setVisibility(View.VISIBLE);
            powerButton.setVisibility(View.VISIBLE);
        } else {
            powerButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
        }

        floatButton.setVisibility(View.VISIBLE);
        floatButton.setImageResource(R.drawable.ic_more_left);
        floatButton.setBackgroundResource(R.drawable.overlay_function_center_button_selector);

        if (!LocalePrefs.isTutorialDone()) {
            tutorialText.setVisibility(View.VISIBLE);
            tutorialCloseText.setVisibility(View.VISIBLE);
        } else {
            tutorialCloseText.setVisibility(View.GONE);
        }
        showFullscreenMenu();
    }

    /**
     * Fallback for the recents button; on versions below API 16 it does nothing, and without
     * accessibility it asks for that permission.
     */
    void showRecents() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;
        if (!DeviceHelper.isAccessibilityActive()) {
            AdManager.pauseAds();
            DeviceHelper.showPermissionDialog(getString(R.string.main_ui_activate_accesibility), "accessibility");
        } else if (OverlayService.getInstance() != null) {
            OverlayService.getInstance().performGlobalAction(GLOBAL_ACTION_RECENTS);
        }
    }

    /**
     * Stored as each button's view tag and switched on in onClick; FLOAT_ALONE is the draggable
     * button that opens and switches the panels.
     */
    public enum ButtonTag {LOCK, TORCH, SETTINGS, BACK, HOME, RECENT, VOL_DOWN, VOL_UP, FLOAT_ALONE, CAPTURE, CUSTOMIZE, HIDE, POWER}

}
