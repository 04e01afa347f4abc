/*
 * Starts the clean page the way the TV app does, with Robolectric as the device: a folder stands
 * for the storage, the extras and host configs come from system properties, and what the screen
 * shows, logs, toasts, broadcasts and the result are printed. Run it with
 * mvn -B -q test -Dtest=ClearSpaceStart -Dsurefire.failIfNoSpecifiedTests=false -Dstorage=DIR ...
 * (see README.md). Its helpers are shared with ClearSpaceActivityTest.
 */
package com.lanvenex.clearspace;

import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tmsdk.common.TMSDKContext;
import tmsdk.fg.creator.ManagerCreatorF;

/**
 * The qualifiers give a 1280 by 720 landscape screen at mdpi. NATIVE graphics makes drawing into a
 * Bitmap produce real pixels, which the png option needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearSpaceStart.ShadowStorageStatFs.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearSpaceStart {

	/**
	 * The TV box's one file system: internal and external storage both report the capacity less
	 * what the storage folder holds, read again at each call.
	 */
	@Implements(StatFs.class)
	public static class ShadowStorageStatFs {
		/**
		 * Static, so that device() sets them once for every StatFs made afterwards, whatever path
		 * it was given.
		 */
		static File sStorage;
		static long sCapacity;

		/**
		 * The path is ignored, so the data partition and the external storage report the same
		 * numbers.
		 */
		@Implementation
		protected void __constructor__(String path) {
		}

		@Implementation
		protected long getTotalBytes() {
			return sCapacity;
		}

		@Implementation
		protected long getAvailableBytes() {
			// For example, 64 MB capacity with a 1 MB file stored gives 63 MB; it goes negative if
			// the folder holds more than the capacity.
			return sCapacity - sizeOf(sStorage);
		}
	}

	/**
	 * A plain file gives null from listFiles() and counts by its length, while a folder counts as
	 * the sum of its children. An unreadable folder also gives null and is counted by its own
	 * length.
	 */
	static long sizeOf(File file) {
		File[] children = file.listFiles();
		long size = null == children ? file.length() : 0;
		for (int i = 0; null != children && i < children.length; i++) {
			size += sizeOf(children[i]);
		}
		return size;
	}

	/**
	 * A fresh device: storage folder and capacity, mounted or not, the installed packages, and the
	 * SDK not yet loaded in this process.
	 */
	static Application device(File storage, long capacityMb, boolean mounted, String... installed) {
		ShadowStorageStatFs.sStorage = storage;
		ShadowStorageStatFs.sCapacity = capacityMb * ClearSpaceActivity.ONE_MB;
		// The same folder is what StatFs measures and what the scan walks, so cleaning a file
		// raises the free space by its length.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		for (String pkg : installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// Resets the SDK's static state, so the next page initialises it again and gets a new
		// CleanManager. Otherwise a manager cached from an earlier device would keep its
		// application context and its kept packages.
		ReflectionHelpers.setStaticField(TMSDKContext.class, "sInitialized", false);
		((Map<?, ?>) ReflectionHelpers.getStaticField(ManagerCreatorF.class, "sManagers")).clear();
		return app;
	}

	static void config(String key, String value) {
		// Written to the common_config file that the settings proxy reads; commit() stores the
		// value before the page is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("common_config", Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	static Intent upgrade(int reason) {
		return new Intent().putExtra("IS_FROM_UPGRADE", true).putExtra("clear_space_reason", reason);
	}

	/**
	 * The page created and shown up to onResume, which starts the scan.
	 */
	static ActivityController<ClearSpaceActivity> create(Intent intent) {
		return Robolectric.buildActivity(ClearSpaceActivity.class, intent).create().start().postCreate(null);
	}

	static ClearSpaceActivity open(Intent intent) {
		// visible() attaches the window, which isShown() on the result buttons needs.
		return create(intent).resume().visible().get();
	}

	static boolean animating(Activity activity) {
		// Both the ring's animator field and the waiting image's frame animation must be running.
		return ((Animator) ReflectionHelpers.getField(activity, "mAnimator")).isRunning()
				&& ((AnimationDrawable) activity.findViewById(R.id.clear_image_waiting).getBackground()).isRunning();
	}

	/**
	 * Runs the main looper until a result button shows, or 20 seconds have passed.
	 */
	static boolean waitForResult(Activity activity) throws InterruptedException {
		// Each round advances the main looper by 50 ms of virtual time. The 10 ms sleep gives real
		// time to the scan and clean, which run on their own threads.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (activity.findViewById(R.id.clear_button_success).isShown() || activity.findViewById(R.id.clear_button_fail).isShown()) {
				// One more idle lets the updates posted along with the result run before the
				// caller reads the screen.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	static void pressBack(Activity activity) {
		activity.onBackPressed();
		// The base activity posts finish() to the main looper, so the looper must run before
		// isFinishing() turns true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// Views that are GONE or INVISIBLE give "(hidden)" instead of their stale text.
		return View.VISIBLE == view.getVisibility() ? view.getText().toString() : "(hidden)";
	}

	static int ringNumber(Activity activity) {
		// The number drawn in the middle of the ring, read from the bar's private field.
		return ReflectionHelpers.getField(activity.findViewById(R.id.clear_space_roundProgressBar), "mAvailableValue");
	}

	@Test
	public void start() throws Exception {
		// Relative to the working folder; the other properties default to a 4096 MB capacity,
		// mounted storage and no installed packages.
		File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
		storage.mkdirs();
		String installed = System.getProperty("installed", "");
		Application app = device(storage, Long.getLong("capacity", 4096), !Boolean.getBoolean("unmounted"),
				installed.isEmpty() ? new String[0] : installed.split(","));
		String[][] configs = { { "service_control", ClearSpaceActivity.SERVICE_CONTROL },
				{ "head_logo", ClearSpaceActivity.CLEAR_SPACE_HEAD_LOGO }, { "tmsdk_host", ClearSpaceActivity.TMSDK_HOST } };
		for (String[] option : configs) {
			// Only the properties that are given are stored; the rest leave the common configs as
			// they are.
			if (null != System.getProperty(option[0])) {
				config(option[1], System.getProperty(option[0]));
			}
		}
		// upgrade=true opens the page as the upgrade flow does, with reason 1 unless the reason
		// property says otherwise.
		Intent intent = Boolean.getBoolean("upgrade") ? upgrade(Integer.getInteger("reason", 1)) : new Intent();
		// 宿主缓存目录里放一个文件，便于看出失败时是否被清空
		File hostCache = new File(ClearSpaceActivity.getCacheRootDir(app));
		hostCache.mkdirs();
		new FileOutputStream(new File(hostCache, "host.cache")).close();
		System.out.println("storage " + storage + " holds " + sizeOf(storage) + " bytes; host cache " + hostCache);

		ActivityController<ClearSpaceActivity> controller = create(intent);
		ClearSpaceActivity activity = controller.get();
		// Printed after create() and before resume(), so it shows the page before its scan has
		// started.
		System.out.println("opened: ring number " + ringNumber(activity) + ", state " + text(activity, R.id.clear_state)
				+ ", content " + text(activity, R.id.clear_content) + ", loading and waiting animations run " + animating(activity));
		controller.resume().visible();
		// With early set, nothing waits for the result, so the screen and a back press show the
		// unfinished page.
		boolean early = Boolean.getBoolean("early");
		if (!early) {
			System.out.println("result shown: " + waitForResult(activity));
		}
		int[] texts = { R.id.clear_logohead, R.id.clear_logosubhead, R.id.qrimg_title, R.id.clear_state,
				R.id.clear_content, R.id.clear_fail_content, R.id.clear_button_success, R.id.clear_button_fail };
		System.out.println("---- screen");
		for (int id : texts) {
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text(activity, id));
		}
		System.out.println("ring number: " + ringNumber(activity));
		// The decor view has its size only once the window is visible, which resume().visible()
		// did above.
		if (null != System.getProperty("png")) {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		// back is the default; any other value clicks the success button if it shows, else the
		// fail button.
		String press = System.getProperty("press", "back");
		if ("back".equals(press)) {
			pressBack(activity);
		} else {
			View success = activity.findViewById(R.id.clear_button_success);
			(success.isShown() ? success : activity.findViewById(R.id.clear_button_fail)).performClick();
		}
		// Lets the posted finish() and the reports made on leaving run before the log is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("---- log");
		int frames = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Lines from the animated count are only counted, to keep the printed log short.
			if (item.msg.startsWith("showDynamicChangeNumber")) {
				frames++;
			} else if (item.tag.startsWith("ClearSpace") || item.tag.startsWith("Statistic") || item.tag.startsWith("TMSDK")) {
				System.out.println(item.type + " " + item.tag + ": " + item.msg);
			}
		}
		System.out.println("---- number frames: " + frames);
		System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest " + ShadowToast.getTextOfLatestToast());
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			System.out.println("broadcast: " + broadcast.getAction() + " to " + broadcast.getPackage());
		}
		String[] left = hostCache.list();
		// list() gives null once the folder itself is gone.
		System.out.println("host cache: " + (null == left ? "gone" : left.length + " files"));
		System.out.println("storage now holds " + sizeOf(storage) + " bytes");
		Intent result = shadowOf(activity).getResultIntent();
		System.out.println("pressed " + press + ": finishing " + activity.isFinishing() + ", result code "
				+ shadowOf(activity).getResultCode() + ", extras " + (null == result ? null : result.getExtras()));
	}
}
