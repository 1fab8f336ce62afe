/*
 * Hosts the two-tab home screen of a video editing app and routes each editing feature through a
 * shared video pick. openFeature takes a feature number and either opens ActivityVideoGallery for
 * a result or starts a results screen directly. When the gallery returns, onActivityResult reads
 * the chosen path from ActivityVideoGallery.videoUri and checks its duration. It then starts the
 * editor picked by AppFlags.activityType, which is set outside this file. An OK result from an
 * editor shows ActivityProgressShow while AppFlags.isVideoConversionProgress holds, and an OK
 * result from that screen finishes this activity. The screen also loads banner and interstitial
 * ads, counts launches for a rating prompt, and requests six permissions that, once granted,
 * reopen the feature stored in actOpenVal.
 */
package com.bellatra.magicvfly;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.bellatra.magicvfly.mergevideo.ActivitySelectedVideoListMerge;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.bellatra.magicvfly.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.bellatra.magicvfly.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;
import com.bellatra.magicvfly.mycreations.trimmute.ActivityTrimMuteCreations;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.bellatra.magicvfly.videotoaudioextractor.ActivitySelectedVideoList;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityGrabFrame;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerAddAudio;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerFlip;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerResize;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerReverse;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerRotate;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerSlowFast;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerSquare;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerTrimMute;

public class MainActivity extends FragmentActivity {

    /**
     * Switched by tab1 to item 0 and tab2 to item 1; the page change listener in onCreate keeps
     * the tab backgrounds in step with the shown page.
     */
    private ViewPager viewPager;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * The tab for the shown page gets btn_tab2 and the other gets btn_tab1; both onCreate and
     * onPageSelected apply this pairing.
     */
    Button btnMore, tab1, tab2;
    /**
     * Set in every onCreate, so it always points at the newest instance. openFeature
     * launches through it, so results go to that instance, and convertToDp reads its resources
     * first.
     */
    public static MainActivity activityContext;
    /**
     * Matched in onRequestPermissionsResult; a result with any other request code is ignored
     * there.
     */
    public static final int RequestPermissionCode = 7;
    /**
     * Request code for ActivityVideoGallery; onActivityResult reads the chosen path from the
     * static ActivityVideoGallery.videoUri rather than from the returned Intent.
     */
    public static final int RESULT_LOAD_VIDEO = 1111;
    /**
     * Request code shared by every editor screen and by the two list screens started from
     * onActivityResult.
     */
    public static final int RESULT_TRIMER_ACTIVITY = 2222;
    /**
     * Request code for ActivityProgressShow; an OK result for it finishes this activity.
     */
    public static final int RESULT_PROGRESS_ACTIVITY = 3333;
    /**
     * Banner that stays GONE until an ad loads; it is paused, resumed and destroyed with this
     * activity's lifecycle.
     */
    AdView adView;
    /**
     * Copied from ActivityVideoGallery.videoUri on each OK gallery result and passed to the editor
     * as the videouripath extra.
     */
    private String videoPath;
    /**
     * Holds the launch counter and the rating flag that decide when rateAlert appears.
     */
    private Settings setting;
    /**
     * Feature number passed to openFeature once all permissions are granted. onCreate resets
     * it to 1, so a grant with nothing set opens the gallery as feature 1.
     */
    public static int actOpenVal = 1;

    /**
     * Static, so each onCreate replaces it with a new instance; its listener requests a fresh ad
     * after every close.
     */
    public static InterstitialAd interstitial;

    /**
     * Builds the screen and starts the ads. A running conversion opens the progress screen and
     * also blocks the rating prompt at the end, so the two are never shown together from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window; the flag is set before the content view is
        // attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_new);
        // Starts the Mobile Ads SDK before the banner and interstitial requests below are made.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        activityContext = MainActivity.this;
        actOpenVal = 1;

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Uses getSupportFragmentManager, which comes from FragmentActivity, to supply the tab
        // fragments.
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(tabPagerAdapter);

        setting = Settings.getSettings(this);
        btnMore = (Button) findViewById(R.id.btnInfo);
        tab1 = (Button) findViewById(R.id.btntab1);
        tab2 = (Button) findViewById(R.id.btntab2);
        // Starts with the first tab marked, matching page 0, which the pager shows first.
        tab1.setBackgroundResource(R.drawable.btn_tab2);
        tab2.setBackgroundResource(R.drawable.btn_tab1);


        // When a conversion is still running, the progress screen opens at once under
        // RESULT_PROGRESS_ACTIVITY. A launch failure is swallowed, so the home screen still
        // appears.
        if (AppFlags.isVideoConversionProgress) {
            try {

                Intent intent = new Intent(MainActivity.this, ActivityProgressShow.class);
                startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
            } catch (Exception e) {

            }
        }


        adView = (AdView) findViewById(R.id.ad);
        // Hidden before any request is made, so an offline device or a failed load leaves no empty
        // banner space; onAdLoaded below is the only place it becomes visible.
        adView.setVisibility(View.GONE);
        if (AppFlags.isOnline(MainActivity.this)) {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);

                }

            });
        }
        // Prepare the Interstitial Ad
        interstitial = new InterstitialAd(this);

        // Insert the Ad Unit ID
        interstitial.setAdUnitId(getString(R.string.interstitialId));

        // Set the AdListener so you can be notified when an ad is loaded.
        interstitial.setAdListener(new AdListener() {


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            // Requests a new ad as soon as the shown one closes, so another is loading for the
            // next show without any extra call from other code.
            @Override
            public void onAdClosed() {

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitial.loadAd(adRequest);

            }
        });

        // The first load is wrapped so that an exception here does not stop onCreate from wiring
        // the buttons and pager listener below.
        try {
            // Request for Ads
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Load ads into Interstitial Ads
            interstitial.loadAd(adRequest);

        } catch (Exception e) {

        }


        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moreInfoIntent = new Intent(MainActivity.this, ActivityMoreInfo.class);
                startActivity(moreInfoIntent);
            }
        });
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });


        // Restyles the tabs on swipes as well as taps; the tab click handlers only move the pager
        // and rely on this listener for the backgrounds.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 is treated as the second tab.
                if (position == 0) {
                    tab1.setBackgroundResource(R.drawable.btn_tab2);
                    tab2.setBackgroundResource(R.drawable.btn_tab1);
                } else {
                    tab1.setBackgroundResource(R.drawable.btn_tab1);
                    tab2.setBackgroundResource(R.drawable.btn_tab2);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Counts each onCreate. Example: a counter of 2 becomes 3; if the device is online, no
        // conversion is running and the app is not yet rated, rateAlert shows and the counter
        // returns to 0, so the prompt can come back three launches later.
        setting.setCounter(setting.getCounter() + 1);
        if (AppFlags.isOnline(MainActivity.this) && !AppFlags.isVideoConversionProgress) {

            if (setting.getCounter() >= 3) {
                // Once the rating flag is set, the counter is never reset again and keeps rising,
                // but the prompt stays off.
                if (!setting.getRatingFlag()) {
                    rateAlert();
                    setting.setCounter(0);
                }
            }
        }

    }


    int activityVal = 1;

    /**
     * Maps a feature number to a screen. Numbers 1 to 8 and 13 to 18 open ActivityVideoGallery
     * with adsFlag set, under RESULT_LOAD_VIDEO. Which editor follows depends on
     * AppFlags.activityType, not on this argument. Numbers 9 to 12 and 19 to 21 start their
     * screens directly, and any other number does nothing. Every launch goes through
     * activityContext, so results reach the newest MainActivity even when this is called on an
     * older instance.
     */
    public void openFeature(int activityType) {
        if (activityType == 1) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);

        } else if (activityType == 2) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 3) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 4) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 5) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 6) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 7) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 8) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 9) {
            // Uses startActivity, so onActivityResult receives nothing back from this screen or
            // from the direct screens that follow.
            Intent intenevt = new Intent(activityContext, ActivitySlowFastCreations.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 10) {
            Intent intenevt = new Intent(activityContext, ActivityRotateFlipCreations.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 11) {
            Intent intenevt = new Intent(activityContext, ActivityImageOutput.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 12) {
            Intent intenevt = new Intent(activityContext, ActivityReverseAddAudioCreations.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 13) {
            // Numbers 13 to 18 repeat the same gallery launch used for 1 to 8.
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 14) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 15) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 16) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 17) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 18) {
            Intent intenevt = new Intent(activityContext, ActivityVideoGallery.class);
            intenevt.putExtra("adsFlag", true);
            activityContext.startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
        } else if (activityType == 19) {
            Intent intenevt = new Intent(activityContext, ActivityTrimMuteCreations.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 20) {
            Intent intenevt = new Intent(activityContext, ActivityMergeVideoAudioCreations.class);
            activityContext.startActivity(intenevt);
        } else if (activityType == 21) {
            Intent intenevt = new Intent(activityContext, ActivityResizeSquareCreations.class);
            activityContext.startActivity(intenevt);
        }


    }

    public static void refFragments() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each check below tests a different request code, so at most one branch acts on any one
        // result.
        if (requestCode == RESULT_PROGRESS_ACTIVITY && resultCode == RESULT_OK) {
            finish();
        }
        // The progress screen opens only if the editor returned OK and a conversion is still
        // running; otherwise the user lands back on the home tabs.
        if (resultCode == RESULT_OK && requestCode == RESULT_TRIMER_ACTIVITY && AppFlags.isVideoConversionProgress) {

            try {
                Intent intent = new Intent(MainActivity.this, ActivityProgressShow.class);
                startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
            } catch (Exception e) {

            }
        }
        if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
            // The data Intent is not read; the gallery hands over its choice through its static
            // field, which must already be set when it returns OK.
            videoPath = ActivityVideoGallery.videoUri;

            try {
                // Reads the duration in milliseconds as text. A path that cannot be opened, a
                // missing duration (parseLong of null) or a non-numeric value throws, and the
                // catch below turns that into the unsupported-video toast.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                Long timeInmillisec = Long.parseLong(time);
                // Clips of 1500 ms or less go to alertDialoGallery instead of an editor. Example:
                // 1500 shows the dialog and 1501 opens the editor.
                if (timeInmillisec > 1500) {
                    // AppFlags.activityType picks the editor, and each one gets the path as
                    // videouripath and reports under RESULT_TRIMER_ACTIVITY. Values 1 and 2 share
                    // ActivityTrimmerSlowFast and differ only in vidType. Values 11 and 12 both
                    // open ActivityTrimmerTrimMute with identical extras. A value with no branch,
                    // such as 9 or 10, starts nothing and leaves the user on this screen.
                    if (AppFlags.activityType == 1) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "slow");
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 2) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "fast");
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 3) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerRotate.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 4) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerFlip.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 5) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerMp3.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 6) {
                        Intent intent = new Intent(MainActivity.this, ActivityGrabFrame.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 7) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerAddAudio.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 8) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerReverse.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 11) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerTrimMute.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 12) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerTrimMute.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);

                    } else if (AppFlags.activityType == 13) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSquare.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 14) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerResize.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 15) {
                        // Values 15 and 16 open list screens instead of a trimmer, yet still
                        // report under RESULT_TRIMER_ACTIVITY, so their OK result can open the
                        // progress screen too.
                        Intent intent = new Intent(MainActivity.this, ActivitySelectedVideoListMerge.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 16) {
                        Intent intent = new Intent(MainActivity.this, ActivitySelectedVideoList.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    }
                } else {
                    alertDialoGallery();
                }
            } catch (Exception e) {
                // One message covers every failure in the block, including a failed metadata read
                // and a failed editor launch.
                Toast.makeText(MainActivity.this, "Selected video not supported.", Toast.LENGTH_LONG).show();

            }
        }
    }


    /**
     * Not cancelable, so the user must pick. "Yes" reopens the gallery with RESULT_LOAD_VIDEO, so
     * the new pick goes through the same duration check and routing. Unlike openFeature, it
     * sets no adsFlag extra.
     */
    public void alertDialoGallery() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second.Try Again");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intenevt = new Intent(MainActivity.this, ActivityVideoGallery.class);

                startActivityForResult(intenevt, RESULT_LOAD_VIDEO);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Closes the dialog only; the user stays on the home screen with no video chosen.
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }

    /**
     * Shown from onCreate when the launch counter reaches 3, and not cancelable. Only Rate Now
     * sets the rating flag. Later leaves it false, and because onCreate has already reset the
     * counter to 0, the prompt returns after three more launches.
     */
    public void rateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Rating!");
        builder.setCancelable(false);
        builder.setMessage("Please Rate us in Play Store.");
        builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is saved before the store opens, so the prompt stays off even if the
                // store launch does not go through.
                setting.setRatingFlag(true);
                // Tries the market scheme, handled by the store app, first. If no activity can
                // take it, the catch opens the same listing as a web page instead.
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bellatra.magicvfly")));
                }
                catch (ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bellatra.magicvfly")));
                }

            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    protected void onPause() {
        // The banner pauses before super.onPause and resumes after super.onResume, so it runs only
        // while this activity is in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down; the null check covers the case
        // where onCreate never reached the banner lookup.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }




    /**
     * Returns pixels for a dp value: dp times screen density, rounded to the nearest whole number
     * by adding 0.5 before the int cast. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     * It reads activityContext first and falls back to the given context if that throws, such as
     * while activityContext is still null.
     */
    public static int convertToDp(int dp, Context context) {
        float density;
        try{
            density=activityContext.getResources().getDisplayMetrics().density;
        }
        catch (Exception e){
            density=context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density + 0.5f);
    }

    /**
     * Asks for six permissions in one request under RequestPermissionCode. The array order fixes
     * the grantResults indices that onRequestPermissionsResult reads, so reordering or adding
     * entries must be matched there.
     */
    public void RequestMultiplePermission() {

        ActivityCompat.requestPermissions(MainActivity.this, new String[]
                {
                        WRITE_EXTERNAL_STORAGE,
                        READ_EXTERNAL_STORAGE,
                        CAMERA,
                        WAKE_LOCK,
                        INTERNET,
                        ACCESS_NETWORK_STATE

                }, RequestPermissionCode);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case RequestPermissionCode:

                // An empty array means the request was interrupted; then nothing happens and no
                // feature opens.
                if (grantResults.length > 0) {


                    // Indices follow RequestMultiplePermission's order: 0 write, 1 read, 2 camera,
                    // 3 wake lock, 4 internet, 5 network state.
                    boolean permissionWrite = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean permissionRead = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean permissioncamera = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean permissionWakeLock = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean permissionInternet = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean permissionNetworkState = grantResults[5] == PackageManager.PERMISSION_GRANTED;

                    // All six must be granted. On success, openFeature resumes the feature stored
                    // in actOpenVal before the request. Otherwise only a toast shows, and
                    // actOpenVal keeps its value for the next attempt.
                    if (permissionWrite && permissionRead && permissioncamera && permissionWakeLock && permissionInternet && permissionNetworkState) {

                        Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                        openFeature(actOpenVal);

                    } else {
                        Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();

                    }
                }

                break;
        }
    }


    /**
     * Checks the same six permissions through the application context and returns true only when
     * every one is granted. Its order differs from the request array, which does not matter
     * because the results are combined with AND.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int writeResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int readResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int wakeLockResult = ContextCompat.checkSelfPermission(getApplicationContext(), WAKE_LOCK);
        int cameraResult = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
        int internetResult = ContextCompat.checkSelfPermission(getApplicationContext(), INTERNET);
        int networkStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_NETWORK_STATE);

        return writeResult == PackageManager.PERMISSION_GRANTED &&
                readResult == PackageManager.PERMISSION_GRANTED &&
                wakeLockResult == PackageManager.PERMISSION_GRANTED &&
                cameraResult == PackageManager.PERMISSION_GRANTED &&
                internetResult == PackageManager.PERMISSION_GRANTED &&
                networkStateResult == PackageManager.PERMISSION_GRANTED;

    }

}
