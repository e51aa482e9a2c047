package com.cyrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dashboard.DashboardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the dashboard stand-in, then MainActivity the way its host
 * does, draws the first screen to target/start.png and prints its visible texts. With
 * -Demail=... -Dpassword=... it signs in on that page first. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        DashboardServer dashboard = DashboardServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String email = System.getProperty("email");
            if (email != null) {
                ((EditText) activity.findViewById(R.id.account_email)).setText(email);
                ((EditText) activity.findViewById(R.id.account_password)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.account_sign_in).performClick();
                for (int wait = 0; wait < 40 && activity.findViewById(R.id.home_new_match) == null; wait++) {
                    Thread.sleep(250);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to " + png);
            printTexts(root);
        } finally {
            dashboard.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) printTexts(((ViewGroup) view).getChildAt(index));
        }
    }
}
