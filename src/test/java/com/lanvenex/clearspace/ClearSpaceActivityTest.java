/*
 * Drives ClearSpaceActivity under Robolectric through the helpers of ClearSpaceStart, with a
 * temporary folder as the device's storage. Each test first calls device() to point the StatFs
 * shadow and the external storage at that folder. It then opens the page with create(), which
 * stops before the scan, or with open() and waitForResult(). It checks the screen texts, the ring
 * number, which files are left, the log lines, toasts, broadcasts and the result intent. The
 * folder and the stored configs last through a whole test, so loops re-create files and reset
 * configs between rounds.
 */
package com.lanvenex.clearspace;

import static com.lanvenex.clearspace.ClearSpaceStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearSpaceStart.ShadowStorageStatFs.class)
public class ClearSpaceActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes size zero bytes at path under the temporary folder, making parent folders first; the
	 * scan sees the file, and the shadow counts its length against the capacity.
	 */
	private File file(String path, int size) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/**
	 * True when any log line so far, under any tag, contains text; lines build up over the whole
	 * test unless ShadowLog.clear() is called, so a later check can match an earlier round.
	 */
	private static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}

	@Test
	public void opensWithFreeSpaceAndAnimations() throws Exception {
		file("Movies/film.bin", 1024 * 1024);
		device(folder.getRoot(), 64, true);
		ClearSpaceActivity activity = create(new Intent()).get();
		// 64 MB capacity less the 1 MB file leaves 63 MB free; this is shown before any scan,
		// since create() stops before onResume.
		assertEquals(63, ringNumber(activity));
		assertTrue(animating(activity));
		assertEquals("空间清理", text(activity, R.id.clear_logohead));
		assertEquals("(hidden)", text(activity, R.id.clear_button_success));
	}

	@Test
	public void scanAndCleanDeletesSelectedRubbishOnly() throws Exception {
		File apk = file("Download/app.apk", 3 * 1024 * 1024);
		File tmp = file("Download/a.tmp", 1024 * 1024);
		File log = file("crash.LOG", 1024 * 1024);
		File cache = file("Android/data/com.example.cached/cache/img.bin", 1024 * 1024);
		File keep = file("Android/data/com.example.cached/keep.db", 1000);
		File gone = file("Android/data/com.example.gone/files/data.bin", 1024 * 1024);
		File obbLog = file("Android/obb/game/x.log", 1000);
		// com.example.cached is installed and com.example.gone is not, so the first one's cache
		// file and the second one's whole data folder are expected to count as rubbish.
		device(folder.getRoot(), 64, true, "com.example.cached");
		ClearSpaceActivity activity = open(new Intent());
		assertTrue(waitForResult(activity));
		// The APK is found but not picked, keep.db lies outside cache, and x.log under Android/obb
		// must stay although other .log files go, so the scan has to leave that folder out;
		// crash.LOG goes despite its capitals.
		assertTrue(apk.exists() && keep.exists() && obbLog.exists());
		assertFalse(tmp.exists() || log.exists() || cache.exists() || gone.getParentFile().getParentFile().exists());
		assertEquals("清理垃圾结束", text(activity, R.id.clear_state));
		// After cleaning, the folder holds the 3 MB APK and 2000 bytes, so 64 MB less that is just
		// under 61 MB and shows as 60.
		assertEquals(60, ringNumber(activity));
		// size=4 is the 4 MB removed: the .tmp, the .LOG, the cache file and the leftover data
		// file, 1 MB each.
		assertTrue(logged("{size=4, finish=success}"));
	}

	@Test
	public void failurePathEmptiesHostCacheAndShowsResult() throws Exception {
		File tmp = file("a.tmp", 1000);
		// switchedOff is also the mounted flag. The first round is mounted but the config turns
		// cleaning off; the second round runs with the storage unmounted. Both must end on the
		// failure path.
		for (boolean switchedOff : new boolean[] { true, false }) {
			Application app = device(folder.getRoot(), 64, switchedOff);
			if (switchedOff) {
				config(ClearSpaceActivity.SERVICE_CONTROL, "{\"qingli\":\"off\"}");
			}
			File hostCache = new File(ClearSpaceActivity.getCacheRootDir(app), "host.cache");
			hostCache.getParentFile().mkdirs();
			hostCache.createNewFile();
			// Cleared so that the logged() checks below see only this round.
			ShadowLog.clear();
			ClearSpaceActivity activity = open(new Intent());
			assertTrue(waitForResult(activity));
			assertFalse(hostCache.exists());
			assertTrue(tmp.exists());
			assertTrue(logged("clearCache"));
			assertTrue(logged("finish=cleanerror"));
			// Reset so that the next round fails only because the storage is unmounted.
			config(ClearSpaceActivity.SERVICE_CONTROL, "");
		}
	}

	@Test
	public void upgradeCallerGetsLackOfSpaceByThresholds() throws Exception {
		// 原因 1 需内部与 SD 都低于 40MB，原因 2 只看内部低于 70MB
		int[][] cases = { { 1, 30, 1 }, { 1, 60, 0 }, { 2, 60, 1 }, { 2, 80, 0 } };
		// Each case is {reason, capacity in MB, 1 if the fail button must show}. For {1, 30, 1},
		// after the 1 MB file goes, internal and SD both report 30 MB, below 40, so the fail
		// button shows; for {2, 80, 0}, 80 MB is not below 70.
		for (int[] c : cases) {
			// Re-created in each round because the previous clean deleted it; its 1 MB is the
			// clear_space_size of 1.0 checked below.
			file("a.tmp", 1024 * 1024);
			Application app = device(folder.getRoot(), c[1], true);
			ClearSpaceActivity activity = open(upgrade(c[0]));
			assertTrue(waitForResult(activity));
			assertEquals(c[2] == 1, activity.findViewById(R.id.clear_button_fail).isShown());
			// get(0) is the first broadcast sent in this test, so later rounds check only that
			// one.
			assertEquals("com.lanvenex.video.clearspace.notify", shadowOf(app).getBroadcastIntents().get(0).getAction());
			assertEquals("空间清理后部分内容需重新加载", ShadowToast.getTextOfLatestToast());
			// Clicking whichever result button shows is what hands back the result intent.
			activity.findViewById(c[2] == 1 ? R.id.clear_button_fail : R.id.clear_button_success).performClick();
			Intent result = shadowOf(activity).getResultIntent();
			assertEquals(ClearSpaceActivity.CLEAR_SPACE_FINISHED, result.getIntExtra("clear_space_state", 0));
			assertEquals(1.0, result.getDoubleExtra("clear_space_size", 0), 0.001);
		}
	}

	@Test
	public void titleConfigReplacesHidesOrLeavesTexts() throws Exception {
		// A full JSON replaces the three texts, isShow false hides all three, and a text that is
		// not JSON leaves the default texts.
		String[] configs = { "{\"isShow\":true,\"headString\":\"H\",\"subheadString\":\"S\",\"qrimg_title\":\"Q\"}",
				"{\"isShow\":false}", "{bad" };
		String[][] expected = { { "H", "S", "Q" }, { "(hidden)", "(hidden)", "(hidden)" }, { "空间清理", "清理垃圾文件，释放存储空间", "扫码了解更多" } };
		for (int i = 0; i < configs.length; i++) {
			device(folder.getRoot(), 64, true);
			config(ClearSpaceActivity.CLEAR_SPACE_HEAD_LOGO, configs[i]);
			Activity activity = create(new Intent()).get();
			assertArrayEquals(expected[i], new String[] { text(activity, R.id.clear_logohead),
					text(activity, R.id.clear_logosubhead), text(activity, R.id.qrimg_title) });
		}
	}

	@Test
	public void leavingHandsBackResultAndReportsEvents() throws Exception {
		device(folder.getRoot(), 64, true);
		// Back is pressed before the scan starts; the extra k given here must come back unchanged
		// in the result intent.
		ClearSpaceActivity early = create(new Intent().putExtra("k", "v")).get();
		pressBack(early);
		assertTrue(early.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(early).getResultCode());
		assertEquals("v", shadowOf(early).getResultIntent().getStringExtra("k"));
		assertTrue(logged("finish=unfinish"));

		// A second page in the same test; the log is not cleared, so the lines checked below could
		// also match the first page.
		ClearSpaceActivity done = open(new Intent());
		assertTrue(waitForResult(done));
		done.findViewById(R.id.clear_button_success).performClick();
		assertTrue(done.isFinishing());
		assertTrue(logged("eid=open_btn") && logged("mod_id_tv=more_setting_detail"));
	}

	@Test
	public void statisticsCarryPageEntranceAndRoundedSize() throws Exception {
		// A 300 KB file, under 1 MB, is expected to report size=1 on finishing, while the start
		// event reports size=0 because nothing has been cleaned yet.
		file("a.tmp", 300 * 1024);
		device(folder.getRoot(), 64, true);
		ClearSpaceActivity activity = open(upgrade(1));
		assertTrue(waitForResult(activity));
		assertTrue(logged("pgid=page_clean_assist"));
		assertTrue(logged("ua page=TVMASTER event=tvmaster_cleaning_start action=show {size=0, entrance=upgrade}"));
		assertTrue(logged("custom event=tvmaster_cleaning_finished {size=1, finish=success}"));
	}

	@Test
	public void publicHelpers() throws Exception {
		Application app = device(folder.getRoot(), 64, true);
		ClearSpaceActivity activity = create(new Intent()).get();
		// 1000 bytes is under one K and gives 0K, 1536 bytes (1.5 K) gives 1K, and -2.5 GB keeps
		// its sign and one decimal.
		assertEquals("0K", activity.transformShortType(1000, true));
		assertEquals("1K", activity.transformShortType(1536, true));
		assertEquals("5M", activity.transformShortType(5 * ClearSpaceActivity.ONE_MB, true));
		assertEquals("-2.5G", activity.transformShortType(-5 * ClearSpaceActivity.ONE_GB / 2, true));
		assertEquals(app.getExternalCacheDir().getPath(), ClearSpaceActivity.getCacheRootDir(app));
		assertEquals("", ClearSpaceActivity.getCacheRootDir(null));
		activity.clearCache();
		assertTrue(logged("clearCache") && !logged("invoke error"));

		// The animated count on a page that never scanned; after 200 ms of looper time the ring
		// shows a passing value from 10 up to 99.
		activity.showDynamicChangeNumber();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(ringNumber(activity) >= 10 && ringNumber(activity) < 100);
		file("a.tmp", 1000);
		activity = open(new Intent());
		assertTrue(waitForResult(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The 1000-byte file is cleaned and the folder is left empty, so the ring ends at the
		// whole 64 MB.
		assertEquals(64, ringNumber(activity));
	}
}
