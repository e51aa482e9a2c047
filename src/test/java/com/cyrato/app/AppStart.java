package com.cyrato.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the dashboard stand-in, then MainActivity the way its host
 * does (through ScorerTestBase), draws the first screen to target/start.png and prints its visible
 * texts. With -Demail=... -Dpassword=... it signs in on that page first. Not part of the default
 * test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScorerTestBase {
    @Test
    public void start() throws Exception {
        launch();
        String email = System.getProperty("email");
        if (email != null) signIn(email, System.getProperty("password", ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png);
        printTexts(root);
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
