/*
 * Checks where the start screen sends the user: to login on a fresh install, to the download when
 * a newer version has been published, and for a signed-in driver to kilometre recording until a
 * current reading is saved, then home.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.garredex.driver.activities.KilometresRecordActivity;
import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.MainActivity;
import cn.garredex.driver.activities.StartActivity;
import cn.garredex.driver.utils.SharedPreferenceUtil;

public class StartTest extends AppTestSupport {

	@Test
	public void freshInstallGoesToLogin() {
		StartActivity start = launch(StartActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() {
		// Publishing version code 2 on the test server is what makes the start screen offer an
		// update.
		post("/admin/publishVersion.json", null, "deviceType", "APT0001", "versionCode", "2", "versionName", "2.0",
				"updateContent", "修复若干问题", "downloadUrl", "http://example.com/driver.apk");
		StartActivity start = launch(StartActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
		assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
		// Accepting opens the download link in a viewer and finishes the start screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = nextStarted(start);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/driver.apk", view.getDataString());
		assertTrue(start.isFinishing());
	}

	/** A signed-in approved driver records kilometres first, then goes straight home once they are saved. */
	@Test
	public void signedInDriverGoesToKilometresThenHome() {
		signInApproved();
		assertEquals(KilometresRecordActivity.class.getName(),
				nextStarted(launch(StartActivity.class)).getComponent().getClassName());
		// Storing currentKm in the app's shared preferences is what lets the next start skip
		// kilometre recording.
		context().getSharedPreferences(SharedPreferenceUtil.NAME, Context.MODE_PRIVATE).edit().putString("currentKm", "100")
				.commit();
		assertEquals(MainActivity.class.getName(), nextStarted(launch(StartActivity.class)).getComponent().getClassName());
	}
}
