// Stand-in for React Native's activity delegate (the runtime is not rebuilt here): it holds the
// main component's name and the lifecycle state the activity hands it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final String mMainComponentName;
    private String mLifecycleState = "BEFORE_CREATE";

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mMainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mMainComponentName;
    }

    public String getLifecycleState() {
        return mLifecycleState;
    }

    public void onCreate(Bundle savedInstanceState) {
        mLifecycleState = "BEFORE_RESUME";
    }

    public void onResume() {
        mLifecycleState = "RESUMED";
    }

    public void onPause() {
        mLifecycleState = "BEFORE_RESUME";
    }
}
