/*
 * Builds the second page of the main menu the same way as the first: rows are inflated, tinted
 * while pressed, and each tap is handed to the static MainActivity.activityContext. Six tool rows
 * write two different codes, AppFlags.activityType 11 to 16 and MainActivity.actOpenVal 13 to 18.
 * The two codes are not a fixed offset apart, so each pair has to be read from its own listener.
 * Three creations rows set only actOpenVal, 19 to 21. A store row gets a listener but is hidden at
 * once, and actFinish closes the host activity.
 */
package com.bellatra.magicvfly;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fenrevel.videoeditornew.AppFlags;

public class Fragment_Main2 extends Fragment {

    /**
     * Tool rows plus btnSplitPlaystore, which onCreateView hides right after setup.
     */
    LinearLayout btnTrim, btnMerge, btnSquare, btnMute, btnResize, btnMergeAudios, btnSplitPlaystore;

    /**
     * Rows for saved results. Like those on the first page, they write only actOpenVal.
     */
    LinearLayout btnTrimMute_Creations, btnMergeVideoAudio_Creations, btnSquareResize_Creations;

    /**
     * The framework needs this empty public constructor to re-create the fragment, so state must
     * not come through arguments.
     */
    public Fragment_Main2() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_main2, container, false);
        super.onCreate(savedInstanceState);

        btnTrim = (LinearLayout) root.findViewById(R.id.btnTrim);
        btnMerge = (LinearLayout) root.findViewById(R.id.btnMergeVideo);
        btnSquare = (LinearLayout) root.findViewById(R.id.btnSquareVideo);
        btnMute = (LinearLayout) root.findViewById(R.id.btnMute);
        btnResize = (LinearLayout) root.findViewById(R.id.btnResizeVideo);
        btnMergeAudios = (LinearLayout) root.findViewById(R.id.btnMergeAudio);

        // Looked up along with the tool rows, so it still gets the tint and a click listener even
        // though it is hidden below.
        btnSplitPlaystore = (LinearLayout) root.findViewById(R.id.btnSplitPlaystore);

        buttonEffect(btnTrim);
        buttonEffect(btnMerge);
        buttonEffect(btnSquare);
        buttonEffect(btnMute);
        buttonEffect(btnResize);
        buttonEffect(btnMergeAudios);
        buttonEffect(btnSplitPlaystore);

        // GONE removes the row from layout and from touch handling, so its listener can only run
        // if other code later makes it visible.
        btnSplitPlaystore.setVisibility(View.GONE);


        btnTrimMute_Creations = (LinearLayout) root.findViewById(R.id.btnMyTrimMuteCreation);
        btnMergeVideoAudio_Creations = (LinearLayout) root.findViewById(R.id.btnMyMergeVideoAudioCreation);
        btnSquareResize_Creations = (LinearLayout) root.findViewById(R.id.btnMySquareResizeCreation);

        buttonEffect(btnTrimMute_Creations);
        buttonEffect(btnMergeVideoAudio_Creations);
        buttonEffect(btnSquareResize_Creations);



        btnSplitPlaystore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // ACTION_VIEW on a web address opens whichever installed app handles it. If no
                    // app does, ActivityNotFoundException is thrown.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pixslar2020t.photoeditor")));

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.pixslar2020t.photoeditor")));

                }


            }

        });


        btnTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trim pairs activityType 11 with actOpenVal 13. The two numbers belong to
                // separate code sets and cannot be swapped for each other.
                AppFlags.activityType = 11;
                MainActivity.actOpenVal = 13;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 12;
                MainActivity.actOpenVal = 14;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnResize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resize uses activityType 14 but actOpenVal 15, while Square below uses 13 and
                // 16, so the two code sets are ordered differently.
                AppFlags.activityType = 14;
                MainActivity.actOpenVal = 15;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 13;
                MainActivity.actOpenVal = 16;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 15;
                MainActivity.actOpenVal = 17;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });


        btnMergeAudios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlags.activityType = 16;
                MainActivity.actOpenVal = 18;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });


//        Creations

        btnTrimMute_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Trim/Mute Creation
                MainActivity.actOpenVal = 19;
                // activityType is left as it was. After Merge (15), a tap here calls
                // openFeature(19) while activityType is still 15.
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnMergeVideoAudio_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Merge Video/Audio Creation
                MainActivity.actOpenVal = 20;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        btnSquareResize_Creations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Square/Resize Creation
                MainActivity.actOpenVal = 21;
                if (MainActivity.activityContext.CheckingPermissionIsEnabledOrNot())
                    MainActivity.activityContext.openFeature(MainActivity.actOpenVal);
                else
                    MainActivity.activityContext.RequestMultiplePermission();
            }
        });

        return root;

    }

    /**
     * Closes the hosting activity. getActivity() returns null once the fragment is detached, so
     * this must only run while the fragment is attached.
     */
    public void actFinish(View view) {

        getActivity().finish();
    }

    /**
     * Same press tint as the first page: a 30% black SRC_ATOP filter on the background while the
     * finger is down, cleared on up or cancel.
     */
    private void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The view needs a background drawable; without one, getBackground() is
                        // null and this line throws on the first touch.
                        v.getBackground().setColorFilter(0x4D000000,
                                PorterDuff.Mode.SRC_ATOP);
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
                // false keeps the event unconsumed, so the click listeners above still receive the
                // tap.
                return false;
            }
        });


    }

}
