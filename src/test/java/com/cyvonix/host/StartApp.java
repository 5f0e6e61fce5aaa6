package com.cyvonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvonix.android.ui.BaseListActivity;
import com.cyvonix.android.ui.ImageCache;
import com.cyvonix.android.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: boots the app (HostApplication runs RDIOApplication) against the stand-in server,
 * launches the launcher activity, prints the screen's texts and saves a screenshot, then signs in
 * the seed user through the sign-in screen, loads and accepts the terms, shows Home with its art and the albums of
 * the collection's first artist. The stand-in also serves the host names the code fixes (ports 80 and 443), so
 * art and the terms load. Screenshots go to
 * screens/ in the build directory (target/screens). Run it on its own, in its own JVM:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
    /** Robolectric's native graphics, which screenshots need, exist for Linux on x86_64 and for macOS, not Linux on Arm. */
    static final boolean SCREENSHOTS = !System.getProperty("os.name").startsWith("Linux")
            || System.getProperty("os.arch").matches("amd64|x86_64");

    /** The host: the start with native graphics where the machine has them, else the start alone. */
    public static class Runner extends HostTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> getChildren() {
            List<FrameworkMethod> out = new ArrayList<>();
            for (FrameworkMethod m : super.getChildren()) {
                if ((m.getAnnotation(GraphicsMode.class) != null) == SCREENSHOTS) out.add(m);
            }
            return out;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        run();
    }

    @Test
    public void startWithoutScreenshots() throws Exception {
        run();
    }

    private void run() throws Exception {
        AppHost.server().startFixedHosts();
        List<String> art = new ArrayList<>();
        ImageCache.getInstance().addListener(art::add);
        Task task = Task.launch();
        show(task.top(), "1-signin");
        signIn(task, "listener@example.com", "listen-up");
        loadTerms(task.top());
        show(task.top(), "2-terms");
        task.top().findViewById(R.id.accept).performClick();
        TabActivity home = (TabActivity) task.top();
        AppHost.waitFor("Home's heavy rotation art", () -> art.size() >= 3);
        show(home, "3-home");
        home.getTabHost().setCurrentTab(1);
        BaseListActivity<?> artists = (BaseListActivity<?>) home.getLocalActivityManager().getCurrentActivity();
        AppHost.waitFor("the collection's artists", () -> artists.getListView().getChildCount() > 0);
        artists.getListView().performItemClick(artists.getListView().getChildAt(0), 0, 0);
        BaseListActivity<?> albums = (BaseListActivity<?>) task.top();
        AppHost.waitFor("the artist's album art", () -> albums.getListView().getChildCount() > 0 && art.size() >= 4);
        show(albums, "4-albums");
    }

    /** Does the device WebView's part on the terms screen: fetches the page it was asked to load and reports it finished. */
    public static void loadTerms(Activity terms) throws IOException {
        WebView web = terms.findViewById(R.id.eula);
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            web.loadDataWithBaseURL(url, new String(in.readAllBytes(), StandardCharsets.UTF_8), "text/html", "utf-8", url);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Signs in through the sign-in screen on top of the task, as the user does, and waits until it has closed. */
    public static void signIn(Task task, String email, String password) {
        Activity signin = task.top();
        signin.findViewById(R.id.splash_SigninButton).performClick();
        ((TextView) signin.findViewById(R.id.email)).setText(email);
        ((TextView) signin.findViewById(R.id.password)).setText(password);
        signin.findViewById(R.id.signin).performClick();
        AppHost.waitFor("sign-in of " + email, () -> task.top() != signin);
    }

    /** Presses and releases the back key on the activity, as the device does. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The activities the app started, run as the system would: each started on top, results handed back when one finishes. */
    public static final class Task {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

        /** Starts the app's MAIN/LAUNCHER activity, as the launcher does. */
        public static Task launch() {
            Context app = RuntimeEnvironment.getApplication();
            return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        /** Starts the activity the intent resolves to (through the manifest's filters if it names none) in a new task. */
        public static Task start(Intent intent) {
            Task task = new Task();
            task.push(intent);
            return task;
        }

        private void push(Intent intent) {
            if (intent.getComponent() == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) throw new IllegalArgumentException("No activity for " + intent);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> below = stack.peek();
                if (below != null) below.pause();
                stack.push(Robolectric.buildActivity(cls, intent).setup());
                if (below != null) below.stop();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** The activity on top once the main looper is idle and every start and finish is done. */
        public Activity top() {
            settle();
            return stack.peek().get();
        }

        /** The task's activities, top first, once settled. */
        public List<Activity> stack() {
            settle();
            List<Activity> out = new ArrayList<>();
            for (ActivityController<? extends Activity> c : stack) out.add(c.get());
            return out;
        }

        public void settle() {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    push(next);
                } else if (stack.size() > 1 && stack.peek().get().isFinishing()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    done.pause().stop().destroy();
                    Activity below = stack.peek().get();
                    shadowOf(below).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    stack.peek().restart().resume();
                } else {
                    return;
                }
            }
        }
    }

    /** Prints the texts shown by the activity (and any dialog over it) and saves its screenshot. */
    public static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts);
        if (!SCREENSHOTS) {
            System.out.println("   no screenshot: Robolectric has no native graphics for this machine");
            return;
        }
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(new File(StartApp.class.getResource("/robolectric.properties").getFile()).getParentFile().getParentFile(), "screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getAbsolutePath());
    }

    /** The texts of the shown TextViews (buttons and fields too) under the view, in layout order. */
    public static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
