package com.obnebex.novovueapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import com.obnebex.novovueapp.miracast.ConnectionService;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandIns;

/**
 * The start: launches LoginActivity under Robolectric as the launcher would, with the stand-ins of
 * stubs/peers for its peers on 127.0.0.1 (receiver box with discovery, lookup server, update
 * server, which the version check reaches through the JVM's proxy settings), saves a picture of
 * the first screen (every window on it: the activity, dialogs, popups) to target/start-screen.png
 * and prints the texts that screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandIns peers = StandIns.start("--quiet")) {
            StandIns.trustUpdateServer();
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "20190");
            }
            showFirstScreen();
        } finally {
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    private void showFirstScreen() throws Exception {
        // Robolectric binds a service only to a binder it is given: hand it ConnectionService's own
        Application app = RuntimeEnvironment.getApplication();
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                service.onBind(new Intent(app, ConnectionService.class)));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obnebex.novovueapp", LoginActivity.class.getName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().visible().get();
        // the start-up steps that LoginActivity posts with a delay (scan, last-session popup) run too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        List<String> texts = new ArrayList<>();
        List<View> windows = windowViews("mViews");
        List<WindowManager.LayoutParams> params = windowViews("mParams");
        // bottom to top: the activity, the popups on it, then the dialogs
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < windows.size(); i++) order.add(i);
        order.sort(Comparator.comparingInt(i -> layer(params.get(i).type)));
        for (int i : order) {
            View root = windows.get(i);
            WindowManager.LayoutParams p = params.get(i);
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * p.dimAmount), 0, 0, 0));
            }
            // a window is placed by its gravity (a dialog is centred), otherwise where it is laid out
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            int x = at[0], y = at[1];
            if ((p.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) x = (width - root.getWidth()) / 2;
            if ((p.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) y = (height - root.getHeight()) / 2;
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
            texts.add(p.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "[activity]"
                    : p.type == WindowManager.LayoutParams.TYPE_APPLICATION ? "[dialog]" : "[popup]");
            collectTexts(root, texts);
        }
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        System.out.println("Texts on the screen:");
        for (String t : texts) System.out.println("  " + t);
        assertTrue("the first screen shows texts", texts.size() > 1);
    }

    private static int layer(int type) {
        if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return 0;
        if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) return 1;
        return 2;
    }

    /** The views and layout params of every window on the screen, bottom one first. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> windowViews(String field) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field f = global.getDeclaredField(field);
        f.setAccessible(true);
        return new ArrayList<>((List<T>) f.get(instance));
    }

    /** Visible texts in drawing order; an empty field shows its hint, in brackets. */
    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString().trim();
            if (text.isEmpty() && tv.getHint() != null && (v instanceof EditText)) text = "(" + tv.getHint() + ")";
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }
}
