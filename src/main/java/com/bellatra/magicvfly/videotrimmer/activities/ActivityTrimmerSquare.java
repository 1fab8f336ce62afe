/*
 * Plugs the square tool into ActivityTrimmerBase with two radio groups, one for the mode and one
 * for the background colour.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoSquare;

/**
 * Makes the chosen range square: fitted on a background colour (0), cropped (1) or stretched (2);
 * the service reads the mode as rotation.
 */
public class ActivityTrimmerSquare extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoSquare.class;
    }

    int optionsLayout() {
        return R.layout.editor_square_options;
    }

    void putOptions(Intent intent) {
        intent.putExtra("rotation", Integer.parseInt(checkedTag(R.id.rgSquareMode)));
        // Unlike the mode, the colour tag is passed on as the raw, unparsed string, and it is sent
        // whatever mode is chosen.
        intent.putExtra("colorBack", checkedTag(R.id.rgSquareColor));
    }
}
