/*
 * Starts Main_ from a launcher intent under Robolectric, advances the main looper's clock until
 * the lock screen is in the container, then writes the visible view tree to standard output
 * through a recursive walk.
 */
package com.VelriRen.security.chat.lock;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VelriRen.security.chat.lock.activities.Main_;
import com.VelriRen.security.chat.lock.fragments.LoginFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens Main_, and 800 ms later the lock screen. Also the README's start command: it prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLockScreenAfterDelay() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main_ main = Robolectric.buildActivity(Main_.class, launcher).setup().get();
        // Right after setup the container is still empty, so the fragment has to come from work
        // posted for later.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.container));

        // In paused looper mode idleFor moves the main looper's clock 2500 ms ahead and runs every
        // task due by then, well past the 800 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        print(main.getWindow().getDecorView(), "");
    }

    /**
     * Walks depth-first, adding two spaces per level. A view that is not VISIBLE hides its whole
     * subtree.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = v.getId() != View.NO_ID ? v.getResources().getResourceEntryName(v.getId()) : "";
        // Any TextView yields text, even an empty one, so it is always printed. With no id it
        // reads as TextView  "Hi", with two spaces.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
