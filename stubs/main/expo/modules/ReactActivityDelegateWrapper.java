// Stand-in for Expo's delegate wrapper (the runtime is not rebuilt here): it hands each call on to
// the wrapped delegate.
package expo.modules;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
    private final ReactActivityDelegate mDelegate;

    public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
        super(activity, delegate.getMainComponentName());
        mDelegate = delegate;
    }

    @Override
    public String getMainComponentName() {
        return mDelegate.getMainComponentName();
    }

    @Override
    public String getLifecycleState() {
        return mDelegate.getLifecycleState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mDelegate.onResume();
    }

    @Override
    public void onPause() {
        mDelegate.onPause();
    }
}
