package com.quabefen.spacecat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.greenthrottle.gcs.api.ControllerEvent.CommonCodes;
import com.greenthrottle.unifier.ControllerPlayer;
import com.quabefen.spacecat.MyGreenTrottleService;
import com.quabefen.spacecat.SceneController;
import com.quabefen.spacecat.SceneRenderer;
import com.quabefen.spacecat.SpaceCatActivity;
import com.threed.jpct.Object3D;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The host's part, with Robolectric standing in for Android: starts an activity, calls the
 * GLSurfaceView.Renderer the activity set the way the GL thread would (Robolectric's GLSurfaceView
 * never does), runs the main looper, sends key presses and tells what the screen shows.
 */
public class GameHost {

    /** Time of one frame: the game's update period. */
    public static final long FRAME_MS = 25;

    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    private final SceneRenderer mRenderer;
    private final GL10 mGl = blackGl();

    private GameHost(ActivityController<? extends Activity> controller, SceneRenderer renderer) {
        this.controller = controller;
        this.activity = controller.get();
        mRenderer = renderer;
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(mGl, null);
            mRenderer.onSurfaceChanged(mGl, 1280, 720);
        }
    }

    /** Boots the launcher activity and runs until its first scene has loaded and drawn. */
    public static GameHost startGame() {
        // The device plays every sound resource: each lasts 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<SpaceCatActivity> c = Robolectric.buildActivity(SpaceCatActivity.class).setup();
        GameHost host = new GameHost(c, (SceneRenderer) field(c.get(), "mViewRenderer"));
        host.runUntilSceneShown(10000);
        return host;
    }

    /** Starts another activity, e.g. the store, the way the host starts one from an intent. */
    public static GameHost start(android.content.Intent intent, Class<? extends Activity> type) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        GameHost host = new GameHost(c, null);
        host.run(200);
        return host;
    }

    /** Runs frames until the splash and loading views are gone, at most maxMs of real time. */
    public void runUntilSceneShown(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        do {
            run(FRAME_MS);
        } while (System.currentTimeMillis() < end
                && (activity.findViewById(com.quabefen.spacecat.R.id.splash) != null
                || activity.findViewById(com.quabefen.spacecat.R.id.loadingView) != null
                || mRenderer.getController() == null));
        run(100);
    }

    /** Runs the host for ms: the main looper and its clock, and a frame every FRAME_MS. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (mRenderer != null) {
                mRenderer.onDrawFrame(mGl);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one step: "NAME" presses and releases a key (KeyEvent.KEYCODE_NAME), "NAME:ms" holds it
     * for ms, "WAIT:ms" only runs; "TAP:id" clicks the shown view of that id name (in an open
     * dialog or the activity), "TAP:id:row" that row of a list, "TYPE:id:text" puts text into a
     * field; "GT:CODE" presses and releases a button of the Green Throttle controller
     * (ControllerEvent.CommonCodes), "GT:CODE:ms" holds it, "GT:DISCONNECT" and "GT:CONNECT" are
     * its connection; "BATTERY_LOW", "PAUSE" (the activity pauses and resumes) and "LOW_MEMORY"
     * are the system's. After a step the host runs 300 ms.
     */
    public void send(String step) {
        String[] parts = step.split(":", 3);
        switch (parts[0]) {
            case "WAIT":
                run(Long.parseLong(parts[1]));
                return;
            case "TAP":
                tap(parts);
                break;
            case "TYPE":
                ((TextView) shownView(parts[1])).setText(parts[2]);
                break;
            case "GT":
                controllerStep(parts);
                break;
            case "BATTERY_LOW":
                activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
                break;
            case "PAUSE":
                controller.pause();
                run(300);
                controller.resume();
                break;
            case "LOW_MEMORY":
                activity.onLowMemory();
                break;
            default:
                hold(parts[0], parts.length > 1 ? Long.parseLong(parts[1]) : 0);
                release(parts[0]);
                return;
        }
        run(300);
    }

    private void tap(String[] parts) {
        View view = shownView(parts[1]);
        if (parts.length > 2) {
            AdapterView<?> list = (AdapterView<?>) view;
            int row = Integer.parseInt(parts[2]);
            list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row,
                    list.getItemIdAtPosition(row));
        } else {
            view.performClick();
        }
    }

    /** The shown view with that id name: in the open dialog, else in the activity. */
    private View shownView(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = openDialog();
        View[] roots = {dialog == null ? null : dialog.getWindow().getDecorView(), activity.getWindow().getDecorView()};
        for (View root : roots) {
            View view = root == null || id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no shown view with the id " + name);
    }

    /** Plays the Green Throttle controller through its stand-in, the game's service. */
    private void controllerStep(String[] parts) {
        MyGreenTrottleService service = ((SpaceCatActivity) activity).getGreenThrottleService();
        if (parts[1].equals("CONNECT") || parts[1].equals("DISCONNECT")) {
            service.sendControllerAction(ControllerPlayer.PLAYER_1, parts[1].equals("CONNECT"));
            return;
        }
        CommonCodes code = CommonCodes.valueOf(parts[1]);
        service.sendButtonAction(ControllerPlayer.PLAYER_1, code, true);
        run(parts.length > 2 ? Long.parseLong(parts[2]) : 0);
        service.sendButtonAction(ControllerPlayer.PLAYER_1, code, false);
    }

    /** Presses a key (again, as a held key repeats) and runs ms. */
    public void hold(String name, long ms) {
        key(KeyEvent.ACTION_DOWN, keyCode(name));
        run(ms);
    }

    /** Releases a key and runs 300 ms. */
    public void release(String name) {
        key(KeyEvent.ACTION_UP, keyCode(name));
        run(300);
    }

    private static int keyCode(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    public void sendAll(String... steps) {
        for (String step : steps) {
            send(step);
        }
    }

    private void key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    public SceneRenderer renderer() {
        return mRenderer;
    }

    public SceneController<?, ?> sceneController() {
        return mRenderer.getController();
    }

    /** The text of every shown TextView, one a line, in layout order, then an open dialog's. */
    public String screenText() {
        List<String> lines = new ArrayList<>();
        collectText(activity.getWindow().getDecorView(), lines);
        Dialog dialog = openDialog();
        if (dialog != null) {
            collectText(dialog.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    /** The dialog that is open, or null. */
    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void collectText(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), lines);
            }
        }
    }

    /** The visible objects of the 3D scene (the renderer stand-in draws none of them). */
    public String sceneText() {
        StringBuilder out = new StringBuilder();
        World world = mRenderer == null ? null : (World) field(mRenderer, "mWorld");
        if (world == null) {
            return "";
        }
        out.append("camera at ").append(world.getCamera().getPosition()).append(" looking ")
                .append(world.getCamera().getDirection()).append('\n');
        for (Enumeration<Object3D> e = world.getObjects(); e.hasMoreElements();) {
            Object3D o = e.nextElement();
            if (o.getVisibility()) {
                out.append(o.getName()).append(" texture=").append(o.getTextureName())
                        .append(image(o.getTextureName())).append(" size=").append(size(o))
                        .append(" transparency=").append(o.getTransparency()).append('\n');
            }
        }
        return out.toString();
    }

    /** What a texture's image shows: its size and the colour at its centre (placeholders are solid). */
    private static String image(String texture) {
        Texture t = texture == null ? null : TextureManager.getInstance().getTexture(texture);
        Bitmap image = t == null ? null : (Bitmap) field(t, "mImage");
        return image == null ? "" : String.format(" image=%dx%d#%06x", image.getWidth(), image.getHeight(),
                image.getPixel(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff);
    }

    /** The size of an object's mesh, scaled: width x height x depth. */
    private static String size(Object3D o) {
        float[] box = o.getMesh().getBoundingBox();
        float scale = (Float) field(o, "mScale");
        return box == null ? "0" : String.format("%.0fx%.0fx%.0f", (box[1] - box[0]) * scale,
                (box[3] - box[2]) * scale, (box[5] - box[4]) * scale);
    }

    /** What the screen shows: the views' text, the latest toast and the scene's objects. */
    public String describe() {
        String toast = ShadowToast.getTextOfLatestToast();
        return "== views\n" + screenText() + "\n== toast\n" + (toast == null ? "" : toast)
                + "\n== scene\n" + sceneText();
    }

    /** Writes a PNG of the activity's window. */
    public void savePng(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The value of a field that owner's class, or one of its superclasses, declares. */
    public static Object field(Object owner, String name) {
        try {
            return declared(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field that owner's class, or one of its superclasses, declares. */
    public static void setField(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** The GL context: every call does nothing; glReadPixels reads black pixels. */
    private static GL10 blackGl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glReadPixels")) {
                        IntBuffer pixels = (IntBuffer) args[6];
                        while (pixels.hasRemaining()) {
                            pixels.put(0xff000000);
                        }
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == float.class ? 0f
                            : r == String.class ? "" : null;
                });
    }
}
