package jp.co.evrevan.framework.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameworkUtilityTest {
	@Test(timeout = 60000)
	public void executeCommandEndsWhenTheCommandWritesMuchToItsErrorStream() throws Exception {
		// Each missing file costs cat a line on its error stream, far more than a pipe holds.
		StringBuilder cmd = new StringBuilder("cat");
		for (int i = 0; i < 4000; i++) {
			cmd.append(" /missing/").append(i);
		}
		assertEquals("", FrameworkUtility.executeCommand(cmd.toString()));
	}
}
