package hl.doctor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): starts the server stand-in, points the app at it and
 * launches the app as Android does (launcher intent, permissions granted), lets it run through
 * StartPage and its first-start agreement (answered "同意") to the login screen, then writes what
 * that screen shows to target/start-app.txt and a screenshot to target/start-app.png. Not part of
 * the test suite (surefire runs *Test classes only): {@code mvn -q test -Dtest=StartApp}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        StringBuilder out = new StringBuilder("Server stand-in on 127.0.0.1: long port " + server.getLongPort()
                + ", short port " + server.getShortPort() + "\n");
        Activity first = startApp();
        out.append("Launched ").append(first.getClass().getSimpleName()).append('\n');
        if (waitUntil(() -> statusDialog() != null, 5000)) {
            out.append("Dialog \"").append(statusDialog().status).append("\": ").append(dialogText()).append("\nPressed 同意\n");
            pressDialog(true);
        }
        LoginActivity login = follow(LoginActivity.class, 5000);
        TextView status = login.findViewById(R.id.text_server_status);
        waitUntil(() -> getString(R.string.net_serv_status_ok).contentEquals(status.getText()), 10000);
        out.append("Screen reached: ").append(current().getClass().getSimpleName()).append('\n');
        View root = current().getWindow().getDecorView();
        describe(root, out);
        assertTrue(root.getWidth() > 0);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/start-app.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.append("Screenshot: target/start-app.png\n");
        Files.write(Paths.get("target/start-app.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(out);
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /** The texts the user sees on the screen, one per line. */
    private static void describe(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.append("  [field] ").append(e.getText().length() > 0 ? e.getText() : e.getHint()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
