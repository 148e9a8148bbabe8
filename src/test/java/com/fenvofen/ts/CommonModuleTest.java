/*
 * Covers CommonModule's device jobs through Host and Robolectric shadows: exiting the app,
 * starting activities, scanning audio, checking permissions, handling files, reading version info,
 * setting window flags and launching the chat app. Promise-style methods are run through call(),
 * which hands them a fresh Host.Result and returns the first value passed back. Jobs posted to the
 * main thread only take effect once the main looper is idled, so the tests idle it before checking
 * flags, finishing or exit.
 */
package com.fenvofen.ts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {
    private final Host host = new Host();

    /**
     * Returns one fixed row with title, artist and _data columns whatever the query asks.
     * Registered under the "media" authority, it answers the module's audio query.
     */
    public static class Audios extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title", "artist", "_data"});
            cursor.addRow(new Object[]{"Song", "Singer", "/sdcard/Music/song.mp3"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the first value the method passed to its result.
     */
    private Object call(java.util.function.Consumer<Host.Result> method) throws Exception {
        Host.Result result = new Host.Result();
        method.accept(result);
        return result.first();
    }

    @Test
    @SuppressWarnings("removal")
    public void exitAppFinishesTheActivityThenEndsTheProcess() {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so the original manager can be put back. checkExit
        // throws, so System.exit(0) becomes a SecurityException with the message "exit 0" instead
        // of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // package-private, as written: RN calls it by reflection, as here
            java.lang.reflect.Method exitApp = host.module.getClass().getDeclaredMethod("exitApp");
            exitApp.setAccessible(true);
            exitApp.invoke(host.module);
            // The activity is not yet finishing, which shows that finish and exit were posted to
            // the main looper rather than run at once.
            assertFalse(host.activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means idling ran the posted work without calling System.exit.
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
            assertTrue(host.activity.isFinishing());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            // Restoring the manager keeps later tests able to exit normally.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void startActivityByClassnameStartsThatClassOrThrows() {
        host.module.startActivityByClassname(Activity.class.getName(), null);
        assertEquals(Activity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        try {
            // A class name that cannot be found must raise JSApplicationIllegalArgumentException.
            host.module.startActivityByClassname("com.fenvofen.ts.Missing", null);
            fail();
        } catch (JSApplicationIllegalArgumentException expected) {
        }
    }

    @Test
    public void scanLocalAudiosListsTheDevicesAudioFiles() throws Exception {
        // With no provider registered for the query, the result is an empty array rather than an
        // error.
        assertEquals(0, ((ReadableArray) call(r -> host.module.scanLocalAudios(r))).size());
        Robolectric.setupContentProvider(Audios.class, "media");
        ReadableMap audio = ((ReadableArray) call(r -> host.module.scanLocalAudios(r))).getMap(0);
        assertEquals("Song", audio.getString("name"));
        assertEquals("Singer", audio.getString("singer"));
        assertEquals("/sdcard/Music/song.mp3", audio.getString("path"));
    }

    @Test
    public void hasVideoRecordPermissionsAnswersWhetherAllFourAreGranted() throws Exception {
        String[] all = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Three of the four permissions granted still gives PERMISSION_DENIED. Only all four give
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all[0], all[1], all[2]);
        assertEquals(PackageManager.PERMISSION_DENIED, call(r -> host.module.hasVideoRecordPermissions(r)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all);
        assertEquals(PackageManager.PERMISSION_GRANTED, call(r -> host.module.hasVideoRecordPermissions(r)));
    }

    @Test
    public void fileJobsDeleteAndCheckFiles() throws Exception {
        File dir = Files.createTempDirectory("dir").toFile();
        File file = new File(dir, "sub/f.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        // The answers line up with the paths by index: the file that exists gives true, and "none"
        // gives false.
        ReadableArray exist = (ReadableArray) call(r -> host.module.fileExist(JavaOnlyArray.of(file.getPath(), dir + "/none"), r));
        assertTrue(exist.getBoolean(0));
        assertFalse(exist.getBoolean(1));
        assertEquals(true, call(r -> host.module.deleteFile(file.getPath(), r)));
        assertFalse(file.exists());
        // deleteDirectory answers 0 after removing the directory together with its sub folder.
        assertEquals(0, call(r -> host.module.deleteDirectory(dir.getPath(), r)));
        assertFalse(dir.exists());
    }

    @Test
    public void getVersionReadsTheManifest() throws Exception {
        ReadableMap version = (ReadableMap) call(r -> host.module.getVersion(r));
        // "code" 0 is reported alongside the manifest's versionCode 1 and versionName "1.0".
        assertEquals(0, version.getInt("code"));
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
    }

    @Test
    public void windowFlagsAreSetAndCleared() {
        host.module.setScreenOn();
        host.module.setFlag();
        // The window changes are posted to the main thread, so the looper is idled before the
        // flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        int flags = host.activity.getWindow().getAttributes().flags;
        // Masking checks that each bit is set on its own, whatever other flags the window holds.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
        // setFlag also shows a toast, and clearFlag shows another.
        assertEquals("本页面禁止截屏/录屏", ShadowToast.getTextOfLatestToast());
        host.module.clearScreenOn();
        host.module.clearFlag();
        shadowOf(Looper.getMainLooper()).idle();
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE));
        assertEquals("允许页面截屏/录屏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqJobsStartQQOrToastWithoutIt() {
        // With nothing installed under that package, each call only shows a toast and starts
        // nothing. After two calls the toast count is 2.
        host.module.startQQApp(null);
        assertEquals("本机未安装QQ应用", ShadowToast.getTextOfLatestToast());
        host.module.startQQCustomerService("10001", null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Splash");
        // Registering a launcher activity with MAIN and LAUNCHER makes the package launchable for
        // startQQApp.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(qq);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(qq, launcher);
        host.module.startQQApp(null);
        Intent launch = shadowOf(host.activity).getNextStartedActivity();
        // The package is accepted from either getPackage() or the component, whichever the launch
        // intent carries.
        assertEquals("com.tencent.mobileqq", launch.getPackage() != null ? launch.getPackage() : launch.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        host.module.startQQCustomerService("10001", null);
        Intent chat = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The uin passed in, 10001, appears in the chat URI.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001&version=1", chat.getDataString());
    }
}
