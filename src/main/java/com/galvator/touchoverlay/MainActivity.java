/*
 * Drives the app's single screen by toggling the visibility of a welcome box, a four-page
 * permission tutorial, a footer, and a working box and settings box. Tutorial pages 0 to 2 each
 * stand for one permission (overlay, device admin, accessibility), and page 3 finishes onboarding.
 * currentStep follows the selected page, and 5 marks the state outside the tutorial. onStart and
 * onResume re-read permission state through DeviceHelper, rewrite the labels and re-run
 * updateViewVisibility, so coming back from a system settings screen moves the pager to the first
 * permission still missing. Settings are stored in LocalePrefs, and alpha and visibility changes
 * also go to the running OverlayService when its instance exists. The chosen locale is applied in
 * attachBaseContext and applyOverrideConfiguration, before the layout's resources are read.
 */
package com.galvator.touchoverlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.Dialogs;
import app.ui.WhatsNewDialog;
import app.ui.HelpDialog;
import app.ui.UpdateDialog;
import app.ui.VersionUtils;

import com.galvator.pushnotification.PushNotifications;
import com.galvator.touchoverlay.prefs.LocalePrefs;
import com.galvator.touchoverlay.tutorial.TutorialAdapter;
import com.galvator.touchoverlay.tutorial.TutorialItem;
import com.galvator.touchoverlay.overlay.services.OverlayService;
import com.galvator.utils.DeviceHelper;
import com.galvator.utils.LocaleHelper;
import com.galvator.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
{
    /**
     * Request code for the system overlay-permission screen. onActivityResult matches on it before
     * starting the overlay.
     */
    private static final int OVERLAY_REQUEST_CODE = 100;
    /**
     * Assigned the live activity in onCreate and returned by getInstance.
     */
    public static MainActivity instance;

    public static MainActivity getInstance()
    {
        if (instance == null) instance = new MainActivity();
        return instance;
    }

    /*============ UI ============*/
    View welcomeBox, workingBox, footerBox, tutorialBox, settingsBox;
    View showHideOverlayButton, floatAnywhereButton, uninstallButton, reviewButton, shareButton;
    Button acceptButton;
    Button continueButton;

    // Localization UI
    RadioButton  viRadioButton, enRadioButton;
    TextView localizationGoText;

    // Settings UI
    CheckBox allowHideOverlayCheckBox, useAlphaCheckBox;
    AppCompatSeekBar alphaSeekBar;
    TextView alphaPercentText, floatAnywhereText;

    // Settings > permissions UI
    TextView overlayPermissionText, adminPermissionText, accessibilityPermissionText;

    // Settings > legal
    TextView privacyPolicyText, termsText;

    // Settings > about us
    TextView appVersionText, moreAppsText;

    // Settings > how to use, whats'new
    TextView whatsNewText, helpText;

    // Tutorial UI
    ViewPager2 tutorialPager;
    Button nextButton;
    Button prevButton;
    LinearLayout indicatorLayout;

    // Tutorial data
    TutorialAdapter tutorialAdapter;
    List<TutorialItem> tutorialItems;

    /**
     * Sets the dot at position to active and every other dot to inactive. It assumes
     * createPageIndicators has already filled indicatorLayout with one ImageView per page.
     */
    private void updatePageIndicator(int position) {
        int itemCount = indicatorLayout.getChildCount();
        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
            int drawableId = (i == position) ? R.drawable.indicator_active : R.drawable.indicator_inactive;
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), drawableId);
            imageView.setImageDrawable(drawable);
        }

        // Change Next button's text on last page
        if (position == tutorialAdapter.getItemCount() - 1) {
            nextButton.setText(R.string.rework_get_started);
        } else {
            nextButton.setText(R.string.rework_next);
        }
    }

    /**
     * Appends one inactive dot per adapter item without clearing indicatorLayout first, so it must
     * run only once, after the adapter is set.
     */
    private void createPageIndicators() {
        int itemCount = tutorialAdapter.getItemCount();
        ImageView[] indicators = new ImageView[itemCount];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // One params object is shared by all dots. These margins are raw pixels, 8 on the left and
        // right, not density-scaled units.
        params.setMargins(8, 0, 8, 0);

        for (int i = 0; i < itemCount; i++) {
            indicators[i] = new ImageView(getApplicationContext());
            indicators[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.indicator_inactive));
            indicators[i].setLayoutParams(params);
            indicatorLayout.addView(indicators[i]);
        }
    }

    /**
     * Holds the tutorial page index 0 to 3 while the tutorial is in use. It starts at 5 and
     * showWorking resets it to 5. Because 5 is above 3, the next button's switch falls to its
     * default and does nothing, the prev handler refuses to slide, and updateViewVisibility may
     * show the working and settings boxes.
     */
    int currentStep = 5;
    public void setCurrentStep(int step)
    {
        this.currentStep = step;
    }
    /*=============================*/

    /*============= INIT =============*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_rework);
        // Set after setContentView, so anything reaching the activity through instance finds its
        // layout already inflated.
        instance = this;

        // Lets kick off initial UI
        initViews();
    }

    /**
     * Order matters here. initSettings and initTutorial assign settingsBox and tutorialBox, and
     * showWelcome then sets their visibility, so calling showWelcome first would dereference null
     * fields.
     */
    void initViews()
    {
        View headerBox = findViewById(R.id.box_header);
        welcomeBox = findViewById(R.id.box_welcome);
        workingBox = findViewById(R.id.box_working);
        footerBox = findViewById(R.id.box_footer);

        acceptButton = findViewById(R.id.btn_accept_proceed);
        continueButton = findViewById(R.id.btn_working_continue);
        
        // == Content ==
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTutorial();
            }
        });

        // == Leave the overlay service running and close the UI
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                minimizeApp();
            }
        });

        initSettings();
        initTutorial();
        showWelcome();
    }

    void initSettings()
    {
        settingsBox = findViewById(R.id.box_settings);

        // == Handle localization UI ==
        viRadioButton = findViewById(R.id.rb_settings_localization_vi);
        enRadioButton = findViewById(R.id.rb_settings_localization_en);
        // Each radio button's checked state is set before its listener is attached, so restoring
        // the saved language at startup does not trigger changeLanguage and its restart dialog.
        enRadioButton.setChecked("en".equals(LocalePrefs.getLanguage()));
        enRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // Switching language fires this listener on both buttons, once with checked false
                // for the one being unchecked; changeLanguage() ignores false, so only the newly
                // checked language is acted on.
                changeLanguage(checked, "en");
            }
        });
        viRadioButton.setChecked("vi".equals(LocalePrefs.getLanguage()));
        viRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                changeLanguage(checked, "vi");
            }
        });

        localizationGoText = findViewById(R.id.tv_settings_localization_go);
        localizationGoText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openUrl("https://docs.google.com/spreadsheets/d/1mC34tQBtR4tm1ZpBe8babWhQV98MVdgs0G8dYnpgYgk/edit?usp=sharing");
            }
        });

        // == Handle overlay settings UI ==
        allowHideOverlayCheckBox = findViewById(R.id.chk_settings_allow_hide_overlay);
        // Restored before the listener is attached, so startup does not write the same value back
        // to LocalePrefs.
        allowHideOverlayCheckBox.setChecked(LocalePrefs.isHideOverlayAllowed());
        allowHideOverlayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                LocalePrefs.setHideOverlayAllowed(checked);
            }
        });

        useAlphaCheckBox = findViewById(R.id.chk_settings_use_alpha);
        alphaSeekBar = findViewById(R.id.sb_settings_use_alpha_percent);
        alphaPercentText = findViewById(R.id.tv_settings_use_alpha_percent);
        useAlphaCheckBox.setChecked(LocalePrefs.isAlphaEnabled());
        // The stored alpha is a fraction from 0 to 1 and the seek bar works in whole percent. For
        // example, 0.35 becomes 35, and the int cast truncates, so 0.999 becomes 99.
        int alphaPercent = (int)(LocalePrefs.getAlphaValue() * 100.f);
        alphaSeekBar.setProgress(alphaPercent);
        // The slider is usable only while alpha is turned on.
        alphaSeekBar.setEnabled(useAlphaCheckBox.isChecked());
        // The doubled percent sign in the format prints a literal percent, as in 35%.
        alphaPercentText.setText(String.format("%d%%", alphaPercent));

        useAlphaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // Unchecking keeps the stored alpha value and sends 1.0 (fully opaque) to the
                // overlay. Checking again sends the stored value, so the earlier setting comes
                // back.
                LocalePrefs.setAlphaEnabled(checked);
                alphaSeekBar.setEnabled(checked);
                alphaPercentText.setEnabled(checked);

                Log.logMessage(String.format(" checked %s --- alpha %f", checked, LocalePrefs.getAlphaValue()));
                // Apply the new alpha to the running overlay service
                if (OverlayService.getInstance() != null)
                    OverlayService.getInstance().setOverlayAlpha(checked ? LocalePrefs.getAlphaValue() : 1.f);
            }
        });

        // Attached after setProgress above, so setting the initial value does not push an alpha to
        // the service.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 100 onto the 0 to 1 range that setOverlayAlpha takes. For
                // example, 50 becomes 0.5.
                float alpha = progress / 100.f;
                alphaPercentText.setText(String.format("%d%%", progress));

                // Without a running service instance only the percent label changes.
                if (OverlayService.getInstance() != null)
                    OverlayService.getInstance().setOverlayAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        showHideOverlayButton = findViewById(R.id.btn_settings_show_hide_overlay_button);
        showHideOverlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the overlay from its current visibility. It does nothing when the service
                // instance is absent.
                if (OverlayService.getInstance() != null)
                    OverlayService.getInstance().setOverlayShown(!OverlayService.getInstance().isOverlayVisible());
            }
        });

        floatAnywhereButton = findViewById(R.id.btn_settings_float_anywhere);
        floatAnywhereButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFloatAnywhere();
            }
        });

        uninstallButton = findViewById(R.id.btn_settings_uninstall);
        uninstallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the positive answer does anything, and the negative callback is left empty
                // on purpose.
                Dialogs.showConfirm(MainActivity.this, getString(R.string.are_you_sure_uninstall), getString(R.string.uninstall), getString(R.string.later), new Dialogs.ConfirmCallback()
                {
                    @Override
                    public void onNegative()
                    {
                    }

                    @Override
                    public void onPositive()
                    {
                        DeviceHelper.disableAdminAndOpenSettings();
                    }
                });
            }
        });

        overlayPermissionText = findViewById(R.id.tv_settings_permissions_overlay);
        // The overlay permission screen exists only from API 23, so the label is disabled below
        // that. The click handler checks the version again because a disabled view can still reach
        // it through code.
        overlayPermissionText.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        // Shows the overlay permission state as on or off from a live check. refreshStatus writes
        // the same text again on each resume.
        overlayPermissionText.setText(String.format("%s: %s", getString(R.string.rework_overlay), getString(DeviceHelper.canDrawOverlays() ? R.string.on : R.string.off)));
        overlayPermissionText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));

                    // The user's choice comes back through onActivityResult under
                    // OVERLAY_REQUEST_CODE.
                    MainActivity.this.startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                }
            }
        });

        adminPermissionText = findViewById(R.id.tv_settings_permissions_admin);
        adminPermissionText.setText(String.format("%s: %s", getString(R.string.rework_phone_admin), getString(DeviceHelper.isAdminActive() ? R.string.on : R.string.off)));
        adminPermissionText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.requestDeviceAdmin();
            }
        });

        accessibilityPermissionText = findViewById(R.id.tv_settings_permissions_accessibility);
        accessibilityPermissionText.setText(String.format("%s: %s", getString(R.string.rework_accesibility), getString(DeviceHelper.isAccessibilityActive() ? R.string.on : R.string.off)));
        accessibilityPermissionText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openAccessibilitySettings(true);
            }
        });

        shareButton = findViewById(R.id.btn_settings_share);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String body = getString(R.string.share_home_key_body);
                // Replaces the @APP_LINK placeholder in the share text with the store URL before
                // sharing.
                body = body.replace("@APP_LINK", DeviceHelper.getStoreUrl());
                ShareUtils.share(body);
            }
        });

        reviewButton = findViewById(R.id.btn_settings_review);
        reviewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openStorePage();
            }
        });

        View legalGroupBox = findViewById(R.id.v_settings_legal);
        View aboutUsGroupBox = findViewById(R.id.v_settings_about_us);
        TextView showHideOverlayText = findViewById(R.id.tv_settings_show_hide_overlay_button);

        floatAnywhereText = findViewById(R.id.tv_settings_float_anywhere);

        privacyPolicyText = findViewById(R.id.tv_settings_legal_pp);
        privacyPolicyText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openUrl("https://vendor.example/policy/privacy");
            }
        });

        termsText = findViewById(R.id.tv_settings_legal_tou);
        termsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openUrl("https://vendor.example/policy/terms");
            }
        });

        whatsNewText = findViewById(R.id.tv_settings_whatnews);
        whatsNewText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WhatsNewDialog.getInstance().show();
            }
        });
        
        helpText = findViewById(R.id.tv_settings_help);
        helpText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelpDialog.getInstance().show();
            }
        });

        moreAppsText = findViewById(R.id.tv_settings_about_us_more_apps);
        moreAppsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeviceHelper.openDeveloperPage();
            }
        });

        appVersionText = findViewById(R.id.tv_settings_about_us_app_name_version);
        // Combines the app name string with the label from VersionUtils, separated by a space.
        appVersionText.setText(String.format("%s %s", getString(R.string.about_app_name), VersionUtils.getVersionLabel()));

    }
    
    void initTutorial()
    {
        tutorialBox = findViewById(R.id.box_tutorial);
        tutorialPager = findViewById(R.id.vp2_tutor_container);
        indicatorLayout = findViewById(R.id.pane_tutor_status);
        nextButton = findViewById(R.id.btn_tutor_next);
        prevButton = findViewById(R.id.btn_tutor_prev);

        // Swiping starts disabled. onPageSelected and updateViewVisibility enable it only when all
        // three permissions are granted, so until then the user can only move with the next
        // button.
        tutorialPager.setUserInputEnabled(false);

        tutorialPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updatePageIndicator(position);
                setCurrentStep(position);
                // Swiping follows the permission state. The checks that follow then pull the pager
                // to page 0, 1 or 2 for the first permission still missing, and a setCurrentItem
                // to a different page makes ViewPager2 call this callback again for that page. For
                // example, selecting page 2 without overlay permission lands on page 0. The page-3
                // jump applies only when onboarding is not yet done.
                tutorialPager.setUserInputEnabled(DeviceHelper.hasAllPermissions());

                // Force slide to the first missing permission
                if (!DeviceHelper.canDrawOverlays())
                    tutorialPager.setCurrentItem(0);
                else if (!DeviceHelper.isAdminActive())
                    tutorialPager.setCurrentItem(1);
                else if (!DeviceHelper.isAccessibilityActive())
                    tutorialPager.setCurrentItem(2);
                else if (currentStep >= 3 && !LocalePrefs.isOnboardingDone())
                    tutorialPager.setCurrentItem(3);
                // The previous button always stays hidden
                prevButton.setVisibility(View.GONE);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sliding back is allowed only from tutorial steps up to 3. From step 5 a click
                // does nothing.
                boolean canSlideBack = currentStep <= 3;
                if (canSlideBack)
                    tutorialPager.setCurrentItem(currentStep - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of pages 0 to 2 first requests its permission if it is missing and advances
                // only once it is granted, so one page can take two presses. Page 3 ends
                // onboarding, and step 5 falls to the default branch.
                switch (currentStep)
                {
                    case 0:
                    {
                        // Requesting leaves the page where it is. After the user returns,
                        // refreshStatus and updateViewVisibility run in onResume, and the next
                        // press advances.
                        if (!DeviceHelper.canDrawOverlays())
                            onOverlayClicked();
                        else
                            tutorialPager.setCurrentItem(currentStep + 1);
                    }
                    break;

                    case 1:
                    {
                        if (!DeviceHelper.isAdminActive())
                            requestDeviceAdmin();
                        else
                            tutorialPager.setCurrentItem(currentStep + 1);
                    }
                    break;

                    case 2:
                    {
                        if (!DeviceHelper.isAccessibilityActive())
                            requestAccessibility();
                        else
                            tutorialPager.setCurrentItem(currentStep + 1);
                    }
                    break;

                    case 3:
                    {
                        // showWorking sets the step to 5, marks onboarding done and starts the
                        // overlay when it is allowed.
                        showWorking();
                    }
                    break;
                    default: break;
                }

            }
        });


        // Initialize the tutorialItems list
        tutorialItems = new ArrayList<>();
        // The items must exist before the adapter is built and before refreshStatus reads indices
        // 0 to 2, which first happens in onResume, after onCreate.
        addTutorialItems();
        // Initialize the adapter
        tutorialAdapter = new TutorialAdapter(tutorialItems, this);
        tutorialPager.setAdapter(tutorialAdapter);

        // Create page indicators
        createPageIndicators();
        // Dots are created first because updatePageIndicator only restyles existing children. Page
        // 0 is then highlighted, and the step is parked at 5 until a page is selected.
        updatePageIndicator(0);

        // Set the current step
        setCurrentStep(5);
    }
    /*==============================*/

    /*============ UX ============*/
    public void minimizeApp()
    {
        // Without all permissions the continue button does nothing.
        if (!DeviceHelper.hasAllPermissions())
            return;

        PushNotifications.checkNotifications();

        // Try show the overlay button
        if (OverlayService.getInstance() != null)
            OverlayService.getInstance().setOverlayShown(true);

        // The task goes to the background and the activity finishes, while the started overlay
        // service keeps running on its own.
        moveTaskToBack(true);
        finish();
    }

    void showWelcome()
    {
        // The welcome state shows the intro and footer and hides the other three boxes.
        welcomeBox.setVisibility(View.VISIBLE);
        footerBox.setVisibility(View.VISIBLE);
        tutorialBox.setVisibility(View.GONE);
        workingBox.setVisibility(View.GONE);
        settingsBox.setVisibility(View.GONE);
    }

    /**
     * Leaves workingBox and settingsBox untouched, so their visibility is whatever the previous
     * state set.
     */
    void showTutorial()
    {
        welcomeBox.setVisibility(View.GONE);
        footerBox.setVisibility(View.GONE);
        tutorialBox.setVisibility(View.VISIBLE);
    }

    public void showWorking()
    {
        // Resetting to 5 lets updateViewVisibility keep the working and settings boxes on screen
        // on later resumes.
        setCurrentStep(5);

        welcomeBox.setVisibility(View.GONE);
        tutorialBox.setVisibility(View.GONE);
        footerBox.setVisibility(View.GONE);
        workingBox.setVisibility(View.VISIBLE);
        settingsBox.setVisibility(View.VISIBLE);

        // The flag is saved before the overlay starts. updateViewVisibility and onPageSelected
        // read it to stop forcing the tutorial.
        LocalePrefs.setOnboardingDone(true);
        startOverlayIfAllowed();
    }

    /**
     * Derives the visible boxes from three inputs: whether all permissions are held, currentStep,
     * and the onboarding flag. On a first launch with no permissions, step 5 and onboarding not
     * done, it shows the welcome, tutorial and footer boxes and moves the pager to page 3.
     * onPageSelected then redirects to page 0.
     */
    void updateViewVisibility()
    {
        boolean hasAll = DeviceHelper.hasAllPermissions();
        welcomeBox.setVisibility(hasAll ? View.GONE : View.VISIBLE);

        // Show the tutorial until onboarding is done
        if (currentStep <= 3 || !LocalePrefs.isOnboardingDone())
            tutorialBox.setVisibility(View.VISIBLE);
        else
            tutorialBox.setVisibility(View.GONE);

        footerBox.setVisibility(hasAll ? View.GONE : View.VISIBLE);

        // Before onboarding is done the working and settings boxes keep whatever showWelcome or
        // showWorking last set. After it, both follow the permission state.
        if (currentStep == 5 && LocalePrefs.isOnboardingDone())
        {
            workingBox.setVisibility(hasAll ? View.VISIBLE : View.GONE);
            settingsBox.setVisibility(hasAll ? View.VISIBLE : View.GONE);
        }

        // Jump to the last tutorial page while onboarding is unfinished
        if ((currentStep == 5 || currentStep == 3)
                && !LocalePrefs.isOnboardingDone())
        {
            // Selecting page 3 fires onPageSelected, which may move the pager on to the first page
            // whose permission is still missing.
            tutorialPager.setCurrentItem(3);
        }

        // Swiping is re-synced with permission state here because this runs on every start and
        // resume.
        tutorialPager.setUserInputEnabled(hasAll);
    }

    /**
     * Ignores calls with isChecked false. Otherwise it saves the language, applies the locale to
     * this activity and offers a restart. Declining recreates only this activity, so its views
     * reload with the new resources. Accepting ends the whole process.
     */
    void changeLanguage(boolean isChecked, String lang)
    {
        if (isChecked)
        {
            LocalePrefs.setLanguage(lang);
            LocaleHelper.setLocale(this, LocaleHelper.getCurrentLocale());
            Dialogs.ConfirmCallback restartCallback = new Dialogs.ConfirmCallback() {
                @Override
                public void onNegative()
                {
                    MainActivity.this.recreate();
                }

                @Override
                public void onPositive()
                {
                    try
                    {
                        Log.logMessage("handleChangeLanguage - onYes");
                        // Killing the current process ends the app at once. Any exception is only
                        // logged and printed, and the dialog is left to close.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    catch (Exception ex)
                    {
                        Log.logMessage("handleChangeLanguage - error");
                        ex.printStackTrace();
                    }
                }
            };
            Dialogs.showConfirm(this, getString(R.string.plz_restart), getString(R.string.restart), getString(R.string.later), restartCallback);
        }
    }
    /*============================*/

    /*============ PERMISSIONS ============*/
    @Override
    protected void onStart()
    {
        // Runs the what's-new and update checks before the visibility pass and the overlay start.
        super.onStart();
        WhatsNewDialog.getInstance().checkWhatsNew();
        UpdateDialog.getInstance().checkUpdate();
        updateViewVisibility();

        // Runs on every start. Calling startService on a service that is already started delivers
        // another start request to it rather than creating a second instance.
        startOverlayIfAllowed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // refreshStatus runs first, so permissions granted in a settings screen are reflected in
        // the tutorial items before updateViewVisibility reads permission state.
        refreshStatus();
        updateFloatAnywhereText();
        updateViewVisibility();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    void startOverlayIfAllowed()
    {
        // Only overlay permission is checked here. Admin and accessibility are not needed to start
        // the service.
        if (DeviceHelper.canDrawOverlays())
        {
            startOverlayService();
            PushNotifications.checkNotifications();
        }
    }

    void startOverlayService()
    {
        Intent servIntent = new Intent(this, OverlayService.class);
        startService(servIntent);
    }

    void toggleFloatAnywhere()
    {
        // Flips the stored flag and redraws the label right away, because onResume is the only
        // other place that redraws it.
        LocalePrefs.setFloatAnywhere(!LocalePrefs.isFloatAnywhere());
        updateFloatAnywhereText();
    }

    void updateFloatAnywhereText()
    {
        // Produces the float-anywhere label, then on or off from the saved flag, then the tap
        // hint, joined as "label: state. hint".
        floatAnywhereText.setText(String.format("%s: %s. %s",
                getString(R.string.float_anywhere),
                getString(LocalePrefs.isFloatAnywhere() ? R.string.on : R.string.off),
                getString(R.string.tap_to_change)
        ));
    }

    void refreshStatus()
    {
        // Indices 0 to 2 follow the order in addTutorialItems: overlay, admin, then accessibility.
        tutorialItems.get(0).setGranted(DeviceHelper.canDrawOverlays());
        tutorialItems.get(1).setGranted(DeviceHelper.isAdminActive());
        tutorialItems.get(2).setGranted(DeviceHelper.isAccessibilityActive());

        // Passes the current step to the adapter after the granted flags change.
        tutorialAdapter.updateStep(currentStep);

        // Rewrites the three permission labels with the same format used in initSettings.
        overlayPermissionText.setText(String.format("%s: %s", getString(R.string.rework_overlay), getString(DeviceHelper.canDrawOverlays() ? R.string.on : R.string.off)));
        adminPermissionText.setText(String.format("%s: %s", getString(R.string.rework_phone_admin), getString(DeviceHelper.isAdminActive() ? R.string.on : R.string.off)));
        accessibilityPermissionText.setText(String.format("%s: %s", getString(R.string.rework_accesibility), getString(DeviceHelper.isAccessibilityActive() ? R.string.on : R.string.off)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Before the framework handles the change, the locale from LocaleHelper is applied again
        // to the application context.
        Log.logMessage("onConfigurationChanged " + newConfig.locale.getLanguage());
        LocaleHelper.setLocale(getApplicationContext(), LocaleHelper.getCurrentLocale());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The locale is set on the base context before it is attached, so resources read during
        // setContentView in onCreate already use it.
        LocaleHelper.setLocale(newBase, LocaleHelper.getCurrentLocale());
        super.attachBaseContext(newBase);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // Configuration.setLocale exists from API 17. Older versions assign the public locale
        // field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            overrideConfiguration.setLocale(LocaleHelper.getCurrentLocale());
        }
        else
        {
            overrideConfiguration.locale = LocaleHelper.getCurrentLocale();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Starts the overlay only for this request code, an OK result and a permission confirmed
        // by a fresh check.
        if (requestCode == OVERLAY_REQUEST_CODE)
        {
            // Only the overlay request is handled here, but the status below is refreshed for
            // every result.
            if (resultCode == RESULT_OK)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
                    startOverlayIfAllowed();
            }
        }

        // The labels and tutorial items are refreshed even when the user backed out without
        // granting.
        refreshStatus();
    }
    /*=====================================*/

    /*=========== PERMISSIONS FLOW ===========*/
    public void requestAccessibility()
    { // NOTE: Config Accessibility settings and let user control it
        // The toast appears only when accessibility is active and the service instance exists. If
        // either is missing, the settings screen opens.
        if (DeviceHelper.isAccessibilityActive() && OverlayService.getInstance() != null)
            DeviceHelper.showToast(getString(R.string.mainui_accesibility_activated));
        else
            DeviceHelper.openAccessibilitySettings();
    }

    public void onOverlayClicked()
    {
        // Shows a toast if the permission is already granted, and otherwise asks for it.
        if (DeviceHelper.canDrawOverlays())
            DeviceHelper.showToast(getString(R.string.mai_ui_activated_overlay_permission));
        else
            requestOverlayPermission();
    }
    /*=========== USER EVENT ===========*/

    public void requestDeviceAdmin()
    {
        // startOverlayIfAllowed depends only on overlay permission, so it runs whether or not
        // admin is granted.
        DeviceHelper.activateDeviceAdmin();

        startOverlayIfAllowed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission()
    {
        // Below API 23, or when the permission is already held, no settings screen opens. The
        // overlay then starts only when all three permissions are present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_REQUEST_CODE);
        }
        else if (DeviceHelper.hasAllPermissions())
            startOverlayIfAllowed();
    }

    /**
     * Page ids 0 to 3 are the positions used by the next-button switch, onPageSelected and
     * refreshStatus, so the order here fixes which permission each page handles.
     */
    void addTutorialItems()
    {
        tutorialItems.add(new TutorialItem(0, R.drawable.rework_overlay_big, getString(R.string.rework_overlay), getString(R.string.rework_overlay_des)));
        tutorialItems.add(new TutorialItem(1, R.drawable.rework_device_administrator_big,  getString(R.string.rework_phone_admin), getString(R.string.rework_device_administrator_des)));
        tutorialItems.add(new TutorialItem(2, R.drawable.rework_accessibility_big, getString(R.string.rework_accesibility), getString(R.string.rework_accessibility_des)));
        tutorialItems.add(new TutorialItem(3, R.drawable.rework_all_done, getString(R.string.rework_all_done), getString(R.string.rework_all_done_des)));
    }
}
