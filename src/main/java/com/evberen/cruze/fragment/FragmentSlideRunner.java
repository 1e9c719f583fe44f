package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.SlideRunnerListener;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.CruzeTimer;
import com.evberen.cruze.utility.Preferences;

import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;

public class FragmentSlideRunner extends Fragment implements SlideRunnerListener {

    ImageView image;

    List<String> slides;
    CruzeTimer slideRunnerTimer;
    TimerTask slideRunnerTimerTask;
    boolean isVisible;

    public DeviceController controller;
    public ActivityDashboard activityInstance;
    int orientation;

    boolean skip = false;

    // we set device brightness to 'min' value when its not a time to
    // show slides - so we need to save brightness value to be able
    // to set it back.
    float lastKnownUserDefinedBrightnessLevel = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    boolean isSlideRunnerStopped = false;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above, onAttach(Context) already does the setup, so this check prevents
        // running it twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        // The host must implement DeviceController and be an ActivityDashboard, otherwise these
        // casts throw.
        this.controller = (DeviceController) context;
        this.activityInstance = (ActivityDashboard) context;
        controller.setSlideRunnerListener(this);
        isVisible = true;
    }

    //////////////////////////////////////
    //
    // INTERFACE METHOD IMPLEMENTATIONS
    //
    //////////////////////////////////////

    @Override
    public void onImageRecievedFromNetwork(byte[] argImageAsArray) {
        Bitmap pic = BitmapFactory.decodeByteArray(argImageAsArray, 0, argImageAsArray.length);
        isSlideRunnerStopped = false;
        image.setImageBitmap(pic);
        System.gc();
        slides = CommonUtils.getSlidesFromFolderPath("EvberenSlideRunner");
        // skip scheduled slide
        skip = true;
        startSlideRunnerTimer();
    }

    @Override
    public void onParameterChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        controller.setSlideRunnerListener(this);

        View v = inflater.inflate(R.layout.fragment_slide_runner, container, false);
        orientation = activityInstance.getConfiguration().orientation;
        initFragment(v, activityInstance.getConfiguration().orientation);
        frameLayout = new FrameLayout(getActivity());
        // In landscape with this control set to 1, the slide view is not added and the frame is
        // hidden.
        if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activityInstance.feedLiveGeneraeControl == 1) {
            frameLayout.setVisibility(View.GONE);
            return frameLayout;
        }
        isVisible = true;
        frameLayout.addView(v);
        return frameLayout;
    }

    FrameLayout frameLayout;

    private void initFragment(View v, int orientation) {
        isVisible = true;
        activityInstance.setVideoFrame(false);
        image = (ImageView) v.findViewById(R.id.image);
        slides = CommonUtils.getSlidesFromFolderPath("EvberenSlideRunner");
        // An empty or missing slide folder sends the user back instead of starting the timer.
        if (slides != null && slides.size() > 0) {
            // start slide runner timer
            startSlideRunnerTimer();
        } else {
            // if no slides are available in folder - leave this fragment
            activityInstance.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int height = CommonUtils.getHeight(getActivity());
        int width = CommonUtils.getWidth(getActivity());
        // The view is rebuilt only when the reported orientation agrees with the current width and
        // height. Otherwise the event is ignored.
        if ((Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation && width > height) || (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation && height > width)) {
            orientation = newConfig.orientation;
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.VISIBLE);
            super.onConfigurationChanged(newConfig);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup container = (ViewGroup) this.getView();
            View v = inflater.inflate(R.layout.fragment_slide_runner, container, false);
            initFragment(v, newConfig.orientation);
            frameLayout.addView(v);
        }
    }

    @Override
    public void onDestroy() {
        isVisible = false;
        super.onDestroy();
        // The timer must stop before the view goes away, or posted ticks would keep touching it.
        if(slideRunnerTimer != null && slideRunnerTimer.isActive()) {
            slideRunnerTimer.cancelCruzeTimer();
        }
        slideRunnerTimer = null;
        // The user's brightness is restored so the minimum set while stopped does not outlive this
        // fragment.
        setLowBrightness(false);
        // The listener is removed so network images are no longer delivered to a destroyed
        // fragment.
        controller.setSlideRunnerListener(null);
    }

    /**
     * Sets window brightness to min or back to {@link #lastKnownUserDefinedBrightnessLevel} based on
     * argument given.
     *
     * @param argSetLowBrightness If true - min brightness will be set up. If false - brightness set on
     *                            Android phone by user will be set
     */
    private void setLowBrightness(boolean argSetLowBrightness) {
        WindowManager.LayoutParams layout = activityInstance.getWindow().getAttributes();
        boolean setBrightness = false;
        if (argSetLowBrightness) {
            // 1e-05F is the minimum-brightness value set below. Checking for it keeps a second
            // call from overwriting the saved user level with the minimum.
            if (layout.screenBrightness != 1e-05F) {
                lastKnownUserDefinedBrightnessLevel = layout.screenBrightness;
                layout.screenBrightness = 1e-05F;
                setBrightness = true;
            }
        } else {
            if (layout.screenBrightness != lastKnownUserDefinedBrightnessLevel) {
                layout.screenBrightness = lastKnownUserDefinedBrightnessLevel;
                setBrightness = true;
            }
        }
        if (setBrightness) {
            activityInstance.getWindow().setAttributes(layout);
        }
    }

    /**
     * Timer for slides runner. Starts timer, sets up new runnable with itself,
     * so it reruns itself after each delay. Runs in UI thread. Only changes
     * slides state.
     */
    private void startSlideRunnerTimer() {

            /*
             * Set brightness to min if current device local time is less then
			 * starting value of 'time of day' slide runner parameter or more
			 * then ending value of this parameter. Otherwise - set saved prev
			 * brightness level value. If falls within range given - simply
			 * proceed with slide runner timer.
			 */
        Preferences.GatewaySlideRunnerParams slideRunParams = activityInstance.preferences.getGatewaySlideRunnerParams();

        long todInSecs = System.currentTimeMillis();
        // Seconds since local midnight: UTC millis plus the zone offset, in seconds, modulo one
        // day. For example, 23:00 UTC with a +2 h offset gives 3600, which is 01:00 local.
        todInSecs = (todInSecs + TimeZone.getDefault().getOffset(todInSecs)) / 1000L % 86400L;
        // get parameter values for comparison
        long todStartParamInSecs = slideRunParams.startTimeOfDay.getTime() / 1000L;
        long todEndParamInSecs = slideRunParams.endTimeOfDay.getTime() / 1000L;

            /*
             * Compare time of day to check whether it falls within value range set
			 * for 'start time of day' and 'end time of day' parameters. If time of
			 * the day is before starting time or after ending time - set window
			 * brightness to min. STOP slide runner.
			 */
        if (todInSecs < todStartParamInSecs || todInSecs > todEndParamInSecs) {
            // The placeholder image and low brightness are applied once per stopped period, not on
            // every tick while out of range.
            if (!isSlideRunnerStopped) {
                if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    image.setImageResource(R.drawable.evberen_logo_wp);
                } else {
                    image.setImageResource(R.drawable.launch_image);
                }

                setLowBrightness(true);
                isSlideRunnerStopped = true;
            }
        } else {
            isSlideRunnerStopped = false;
            // A slide just received from the network stays on screen for one full interval before
            // the random pick resumes. The flag is cleared below on every pass.
            if (!skip) {
                Random rand = new Random();
                int n = 0;
                if (slides.size() > 0) {
                    n = rand.nextInt(slides.size());
                    String imgUrl = slides.get(n);
                    showSlide(imgUrl);
                }
            }
        }
        skip = false;

        if (slideRunnerTimer == null) {
            slideRunnerTimer = new CruzeTimer();
        }
        // Each pass schedules a fresh task, so the runner keeps going by rescheduling itself once
        // per interval.
        slideRunnerTimerTask = new TimerTask() {

            @Override
            public void run() {

                // TimerTask runs off the main thread, but the image view and window attributes
                // must be changed on the UI thread.
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible) {
                            startSlideRunnerTimer();
                        }
                    }
                });
            }
        };
        slideRunnerTimer.startCruzeTimer(slideRunnerTimerTask, slideRunParams.changeIntervalInSecs);
    }

    /**
     * Shows slide from given file system path.
     */
    public void showSlide(String argFilePath) {
        // restore user brightness before trying to display next image
        setLowBrightness(false);
        Bitmap bmp = BitmapFactory.decodeFile(argFilePath);
        if (bmp == null) {
            return;
        }
        int bhei = bmp.getHeight();
        int bwid = bmp.getWidth();
        // scale down images larger than 2048 px on either side, keeping the aspect ratio
        if (bhei > 2048 || bwid > 2048) {
            if (bhei > 2048) {
                bhei = 2048;
                // Scaling keeps the aspect ratio. For example, 4000x3000 first becomes 2730x2048,
                // then 2048x1536 because the width is still above 2048.
                bwid = (bwid * bhei) / bmp.getHeight();
            }
            if (bwid > 2048) {
                bwid = 2048;
                bhei = (bwid * bmp.getHeight()) / bmp.getWidth();
            }
            bmp = Bitmap.createScaledBitmap(bmp, bwid, bhei, false);
        }
        image.setImageBitmap(bmp);
    }
}
