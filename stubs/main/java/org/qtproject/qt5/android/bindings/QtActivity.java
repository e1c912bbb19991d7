package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity (the host program, not served here): a plain Activity.
 * The Qt app's C++ side that it would load is stood in for by the Robolectric shadows in
 * stubs/robolectric.
 */
public class QtActivity extends Activity
{
}
