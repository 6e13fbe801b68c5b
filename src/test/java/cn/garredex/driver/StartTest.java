package cn.garredex.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.StartActivity;

public class StartTest extends AppTestSupport {

	@Test
	public void freshInstallGoesToLogin() {
		StartActivity start = launch(StartActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}
}
