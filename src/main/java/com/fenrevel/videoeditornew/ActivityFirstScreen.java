/*
 * Acts as the launcher screen of the video editor. Eight tool buttons each record a tool number in
 * AppFlags.activityType and open the video gallery for a result, and four more buttons open lists
 * of earlier outputs. When the gallery returns, onActivityResult reads the chosen path from
 * ActivityVideoGallery.videoUri, checks its duration and starts the matching trimmer activity,
 * whose result may in turn open the progress screen. Each creation also counts launches in
 * Settings and may show a rating dialog, while a banner ad follows the activity lifecycle.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.bellatra.magicvfly.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityGrabFrame;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerAddAudio;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerFlip;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerReverse;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerRotate;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerSlowFast;

public class ActivityFirstScreen extends Activity {
    /**
     * Request codes only need to differ from each other; onActivityResult uses them to tell
     * gallery, trimmer and progress results apart.
     */
    private static final int RESULT_LOAD_VIDEO = 1111;
    private static final int RESULT_TRIMER_ACTIVITY = 2222;
    private static final int RESULT_PROGRESS_ACTIVITY = 3333;
    /**
     * Static so that code without an activity reference can reach resources, as convertToDp does;
     * it holds the most recently created instance.
     */
    public static ActivityFirstScreen context;
    /**
     * Shared with other classes. This class loads it and reloads it after each close, but never
     * shows it.
     */
    public static InterstitialAd interstitial;
    LinearLayout btnSlow, btnFast, btnRotate, btnFlip, btnMp3, btnImage, btnAddAudio, btnReverse;
    LinearLayout btnSlowFast_Creations, btnRotateFlip_Creations, btnAudioImage_Creations, btnAddAudioReverse_Creations;
    Button btnMore;
    AdView adView;
    /**
     * Persistent store for the launch counter and the rated flag that drive the rating prompt.
     */
    private Settings setting;
    /**
     * Last path returned by the gallery; it is set in onActivityResult before the duration check.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen2);
        // The static reference is read by convertToDp; onDestroy clears it.
        context = this;
        setting = Settings.getSettings(this);

        // If a conversion is still running when this screen is created, the user goes straight to
        // the progress screen, and its OK result later finishes this activity. A failure to start
        // it is ignored, and the menu stays usable.
        if (AppFlags.isVideoConversionProgress) {
            try {
                final Intent intent = new Intent(this, ActivityProgressShow.class);
                startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
            } catch (Exception e) {

            }
        }
        adView = (AdView) findViewById(R.id.ad);
        // The banner stays hidden until an ad actually loads, so a failed request leaves no empty
        // space. No request is made at all when the device is offline.
        adView.setVisibility(View.GONE);
        if (AppFlags.isOnline(context)) {
            AdRequest req = new AdRequest.Builder().build();
            adView.loadAd(req);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Unlike the banner, the interstitial is requested whether or not the device is online.
        interstitial = new InterstitialAd(ActivityFirstScreen.this);
        interstitial.setAdUnitId(getString(R.string.interstitialId));
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            // Requesting a new ad as soon as one closes keeps an ad loaded for the next display.
            public void onAdClosed() {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());

        btnSlow = (LinearLayout) findViewById(R.id.btnSlowMotion);
        btnFast = (LinearLayout) findViewById(R.id.btnFastMotion);
        btnRotate = (LinearLayout) findViewById(R.id.btnRotate);
        btnFlip = (LinearLayout) findViewById(R.id.btnFlip);
        btnMp3 = (LinearLayout) findViewById(R.id.btnGetMp3);
        btnImage = (LinearLayout) findViewById(R.id.btnGetImage);
        btnAddAudio = (LinearLayout) findViewById(R.id.btnAddAudio);
        btnReverse = (LinearLayout) findViewById(R.id.btnReverse);
        btnMore = (Button) findViewById(R.id.btnInfo);

        // Every button, including the creation buttons below, gets the press-darkening listener,
        // which does not consume touches.
        buttonEffect(btnSlow);
        buttonEffect(btnFast);
        buttonEffect(btnRotate);
        buttonEffect(btnFlip);
        buttonEffect(btnMp3);
        buttonEffect(btnImage);
        buttonEffect(btnAddAudio);
        buttonEffect(btnReverse);
        buttonEffect(btnMore);

        btnSlowFast_Creations = (LinearLayout) findViewById(R.id.btnMySlowFastCreation);
        btnRotateFlip_Creations = (LinearLayout) findViewById(R.id.btnMyRotateFlipCreation);
        btnAudioImage_Creations = (LinearLayout) findViewById(R.id.btnMyAudioImageCreation);
        btnAddAudioReverse_Creations = (LinearLayout) findViewById(R.id.btnMyReverseAddAudioCreation);
        buttonEffect(btnSlowFast_Creations);
        buttonEffect(btnRotateFlip_Creations);
        buttonEffect(btnAudioImage_Creations);
        buttonEffect(btnAddAudioReverse_Creations);

        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFirstScreen.this, ActivityMoreInfo.class);
                startActivity(intent);
            }
        });

        btnSlow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tool number goes into shared state rather than the intent, because the
                // gallery result carries only the path; onActivityResult reads it to pick the
                // trimmer. Numbers 1 to 8 follow the button order: slow, fast, rotate, flip, mp3,
                // image, add audio, reverse.
                AppFlags.activityType = 1;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnFast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 2;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnRotate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 3;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnFlip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 4;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnMp3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 5;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 6;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnAddAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 7;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        btnReverse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 8;
                Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                startActivityForResult(gallery, RESULT_LOAD_VIDEO);
            }
        });

        //Created Videos List..............
        btnSlowFast_Creations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listing screens are started without a result, so nothing from them reaches
                // onActivityResult.
                Intent intent = new Intent(ActivityFirstScreen.this, ActivitySlowFastCreations.class);
                startActivity(intent);
            }
        });

        btnRotateFlip_Creations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFirstScreen.this, ActivityRotateFlipCreations.class);
                startActivity(intent);
            }
        });

        btnAudioImage_Creations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFirstScreen.this, ActivityImageOutput.class);
                startActivity(intent);
            }
        });

        btnAddAudioReverse_Creations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityFirstScreen.this, ActivityReverseAddAudioCreations.class);
                startActivity(intent);
            }
        });

        //Rate Dialog
        setting.setCounter(setting.getCounter() + 1);
        // The counter grows on every creation, even offline or during a conversion, but the prompt
        // waits for a connection and an idle converter. Starting from 0, the third launch brings
        // it to 3, shows the dialog and resets it to 0. Once Rate Now sets the rated flag, no
        // later prompt appears.
        if (AppFlags.isOnline(this) && !AppFlags.isVideoConversionProgress) {
            if (setting.getCounter() >= 3 && !setting.getRatingFlag()) {
                rateAlert();
                setting.setCounter(0);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the progress screen ends this menu too. The checks below test other
        // request codes, so they cannot also act on this result.
        if (requestCode == RESULT_PROGRESS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }

        // When a trimmer returns OK while the conversion flag is set, the progress screen opens
        // under its own request code. Its later OK result is handled by the first check above.
        if (resultCode == RESULT_OK && requestCode == RESULT_TRIMER_ACTIVITY) {
            if (AppFlags.isVideoConversionProgress) {
                try {
                    Intent intent = new Intent(ActivityFirstScreen.this, ActivityProgressShow.class);
                    startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
                } catch (Exception e) {
                }
            }
        }

        if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
            // The gallery hands back its choice through a static field rather than the result
            // intent, which is why data is not read here.
            videoPath = ActivityVideoGallery.videoUri;
            try {
                // A failure anywhere in this block goes to the catch and shows a toast instead of
                // opening a tool. Examples are a null or unreadable path, missing duration
                // metadata, or a value that does not parse as a number.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                long videoDuration = Long.parseLong(time);

                // Duration metadata is in milliseconds, and only clips longer than 1500 ms go on;
                // 1200 ms, or exactly 1500 ms, opens the retry dialog. Slow and fast share one
                // trimmer and differ only in the vidType extra. An activityType outside 1 to 8
                // starts nothing.
                if (videoDuration > 1500) {
                    if (AppFlags.activityType == 1) {
                        Intent intent = new Intent(this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "slow");
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 2) {
                        Intent intent = new Intent(this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "fast");
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 3) {
                        Intent intent = new Intent(this, ActivityTrimmerRotate.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 4) {
                        Intent intent = new Intent(this, ActivityTrimmerFlip.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 5) {
                        Intent intent = new Intent(this, ActivityTrimmerMp3.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 6) {
                        Intent intent = new Intent(this, ActivityGrabFrame.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 7) {
                        Intent intent = new Intent(this, ActivityTrimmerAddAudio.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    } else if (AppFlags.activityType == 8) {
                        Intent intent = new Intent(this, ActivityTrimmerReverse.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
                    }
                } else {
                    // Too-short clips do not reach any tool. The dialog lets the user pick again
                    // for the same tool.
                    alertDialoGallery();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Darkens the view while pressed and restores it on release or cancel. Other touch actions
     * leave any filter in place.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own press handling
                // and its click listener still run after the filter changes.
                return false;
            }
        });
    }

    /**
     * The dialog is not cancelable, so the user must choose. Yes reopens the gallery under the
     * same request code, and because activityType still holds the first button's number, the new
     * pick goes to the same tool. No only closes the dialog.
     */
    public void alertDialoGallery() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent gallery = new Intent(ActivityFirstScreen.this, ActivityVideoGallery.class);
                        startActivityForResult(gallery, RESULT_LOAD_VIDEO);
                    }
                });

        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setIcon(R.drawable.info);
        alertDialog.show();
    }

    /**
     * Multiplies size by the screen density and adds 0.5 before truncating, which rounds positive
     * results to the nearest integer: size 10 at density 1.75 gives 17.5 + 0.5 = 18. Density comes
     * from the static instance first; when that is null, the resulting exception switches to the
     * context passed in.
     */
    public static int convertToDp(int size, Context context) {
        float scale = 0;
        try {
            Resources r = ActivityFirstScreen.context.getResources();
            scale = r.getDisplayMetrics().density;
        } catch (Exception e) {
            Resources r = context.getResources();
            scale = r.getDisplayMetrics().density;
        }

        return (int) (size * scale + 0.5f);
    }

    @Override
    protected void onPause() {
        // The banner is paused before super here and resumed after super in onResume, so ad work
        // runs only while the screen is in the foreground.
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
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (adView != null) {
                // Any error from destroying the banner is swallowed, so the static reference below
                // is still cleared.
                adView.destroy();
            }
        } catch (Exception e2) {
        }
        // Only clears the reference if it still points at this instance. A newer instance created
        // before this one is destroyed therefore keeps its own reference.
        if (context == this) context = null;
        super.onDestroy();
    }

    /**
     * The rating dialog is not cancelable. Later leaves the rated flag unset, so the launch
     * counter can bring the prompt back. Rate Now sets the flag before opening the store: first
     * through the store app's URI scheme, then through the web page when no app handles that
     * scheme.
     */
    public void rateAlert() {
        Builder rateAlertMessage = new Builder(this);
        rateAlertMessage.setTitle("Rating!");
        rateAlertMessage.setCancelable(false);
        rateAlertMessage.setMessage("Please Rate us in Play Store.");
        rateAlertMessage.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setting.setRatingFlag(true);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bellatra.magicvfly")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bellatra.magicvfly")));
                }
            }
        });
        rateAlertMessage.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        rateAlertMessage.create().show();
    }
}
