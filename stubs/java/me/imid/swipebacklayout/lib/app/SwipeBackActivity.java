// Stand-in for SwipeBackLayout's SwipeBackActivity: the app's AppCompat base activity (no swipe gesture); hands each activity to Aesthetic so the stored theme colours apply.
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.aesthetic.Aesthetic;

/**
 * Lacks the library's getSwipeBackLayout and setSwipeBackEnable methods.
 */
public class SwipeBackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Aesthetic.attach(this);
    }
}
