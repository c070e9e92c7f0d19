package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Intent;

/**
 * A channel SDK that needs the results of the activities it starts.
 */
public abstract class AbstractActivity extends AbstractSDKBase {

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
