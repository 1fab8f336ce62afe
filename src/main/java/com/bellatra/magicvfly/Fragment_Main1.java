/*
 * Builds the first page of the main menu: it inflates a layout of tappable rows, gives each one a
 * press tint, and routes every tap into the hosting MainActivity. Eight tool rows each write the
 * same code into both AppFlags.activityType and the static MainActivity.actOpenVal. Four creations
 * rows write only actOpenVal (9 to 12). Every tap then checks permissions through the static
 * MainActivity.activityContext, which must be non-null by then. It either calls openFeature with
 * the stored code or calls RequestMultiplePermission instead. Because both codes live in static
 * fields, the values from the last tap stay there for any later reader.
 */
package com.bellatra.magicvfly;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;

public class Fragment_Main1 extends Fragment {


    /**
     * Tool rows, each tied to one code used for both fields: Slow 1, Fast 2, Rotate 3, Flip 4, Mp3
     * 5, Image 6, AddAudio 7, Reverse 8.
     */
    LinearLayout btnSlow, btnFast, btnRotate, btnFlip, btnMp3, btnImage, btnAddAudio, btnReverse;
    /**
     * Rows for saved results. They set only actOpenVal (SlowFast 9, RotateFlip 10, AudioImage 11,
     * AddAudioReverse 12), so AppFlags.activityType keeps whatever value was last written to it.
     */
    LinearLayout btnSlowFast_Creations, btnRotateFlip_Creations, btnAudioImage_Creations, btnAddAudioReverse_Creations;

    /**
     * The framework re-creates fragments through an empty public no-argument constructor after
     * configuration changes or process death, so nothing may be passed in through constructor
     * arguments.
     */
    public Fragment_Main1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the FragmentManager adds the returned view to container
        // itself; attaching here as well would give the view a parent twice and fail.
        View root = inflater.inflate(R.layout.fragment_main1, container, false);
        super.onCreate(savedInstanceState);

        // Each id must exist in fragment_main1 as a LinearLayout. A missing id yields null, and
        // the buttonEffect or setOnClickListener call below then throws; a different view type
        // fails the cast.
        btnSlow = (LinearLayout) root.findViewById(R.id.btnSlowMotion);
        btnFast = (LinearLayout) root.findViewById(R.id.btnFastMotion);
        btnRotate = (LinearLayout) root.findViewById(R.id.btnRotate);
        btnFlip = (LinearLayout) root.findViewById(R.id.btnFlip);
        btnMp3 = (LinearLayout) root.findViewById(R.id.btnGetMp3);
        btnImage = (LinearLayout) root.findViewById(R.id.btnGetImage);
        btnAddAudio = (LinearLayout) root.findViewById(R.id.btnAddAudio);
        btnReverse = (LinearLayout) root.findViewById(R.id.btnReverse);

        // The touch tint and the click listeners below work side by side, because the touch
        // handler never consumes the event and so lets the click through.
        buttonEffect(btnSlow);
        buttonEffect(btnFast);
        buttonEffect(btnRotate);
        buttonEffect(btnFlip);
        buttonEffect(btnMp3);
        buttonEffect(btnImage);
        buttonEffect(btnAddAudio);
        buttonEffect(btnReverse);


        btnSlowFast_Creations = (LinearLayout) root.findViewById(R.id.btnMySlowFastCreation);
        btnRotateFlip_Creations = (LinearLayout) root.findViewById(R.id.btnMyRotateFlipCreation);
        btnAudioImage_Creations = (LinearLayout) root.findViewById(R.id.btnMyAudioImageCreation);
        btnAddAudioReverse_Creations = (LinearLayout) root.findViewById(R.id.btnMyReverseAddAudioCreation);

        buttonEffect(btnSlowFast_Creations);
        buttonEffect(btnRotateFlip_Creations);
        buttonEffect(btnAudioImage_Creations);
        buttonEffect(btnAddAudioReverse_Creations);



        btnSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Both codes are written before the permission check. If permission is missing,
                // only RequestMultiplePermission runs, nothing opens from this tap, and the values
                // simply remain in the static fields.
                AppFlags.activityType = 1;
                MainActivity.actOpenVal = 1;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });

        btnFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppFlags.activityType = 2;
                MainActivity.actOpenVal = 2;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });

        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppFlags.activityType = 3;
                MainActivity.actOpenVal = 3;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });


        btnFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppFlags.activityType = 4;
                MainActivity.actOpenVal = 4;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });


        btnMp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppFlags.activityType = 5;
                MainActivity.actOpenVal = 5;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 6;
                MainActivity.actOpenVal = 6;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });


        btnAddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 7;
                MainActivity.actOpenVal = 7;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();

            }
        });

        btnReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 8;
                MainActivity.actOpenVal = 8;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });


        //        Creations

        btnSlowFast_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Slow/Fast Creation
                MainActivity.actOpenVal = 9;
                // No AppFlags.activityType write here. For example, tapping Flip (4) and then this
                // row calls openFeature(9) while activityType is still 4.
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnRotateFlip_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Rotate/Flip Creation
                MainActivity.actOpenVal = 10;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnAudioImage_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Audio/Image Creation
                MainActivity.actOpenVal = 11;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnAddAudioReverse_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Add Audio/Reverse Creation
                MainActivity.actOpenVal = 12;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });


        return root;

    }


    /**
     * Shows a notice that the video must be longer than one second and offers to pick again. The
     * builder takes MainActivity.activityContext rather than this fragment's own context, so that
     * activity must still be alive when this runs.
     */
    public void alertDialoGallery() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.activityContext);
        alertDialog.setTitle("Info");
        alertDialog.setMessage("Video should be more than 1 second.Try Again");
        // Back presses and outside taps do not dismiss it, so the user has to choose one of the
        // two buttons.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(MainActivity.activityContext, ActivityVideoGallery.class);
                        // Started through the fragment, so the result for
                        // MainActivity.RESULT_LOAD_VIDEO is routed back through this fragment. The
                        // fragment must still be attached, otherwise this call throws
                        // IllegalStateException.
                        startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
                    }
                });
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() dismisses the dialog. No cancel listener is set, so nothing
                        // else happens.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }


    /**
     * Darkens a row while a finger is down by tinting its background drawable, then clears the
     * tint on release or cancel. The view must have a background, since getBackground() would
     * return null and the handler would throw on the first touch.
     */
    private void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MOVE is not handled, so dragging off the row keeps the tint until the
                // finger lifts or the gesture is cancelled.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // 0x4D000000 is ARGB black at alpha 0x4D (77 of 255, about 30%). SRC_ATOP
                        // draws it only over the drawable's existing pixels, so transparent areas
                        // stay untouched.
                        v.getBackground().setColorFilter(0x4D000000,
                                PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    // Release, or a press the parent takes over (cancel), removes the tint.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs and the OnClickListener set in onCreateView fires on release.
                return false;
            }
        });


    }

}
