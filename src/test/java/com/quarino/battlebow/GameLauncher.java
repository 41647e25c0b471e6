package com.quarino.battlebow;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game with Robolectric as its host and replays the script named by -Dscript, one step
 * a line: touch X Y, drag X1 Y1 X2 Y2, key CODE, back, wait SECONDS (# starts a comment). After
 * each step it prints what the running scene holds. Kept out of the plain test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class GameLauncher {
	@Test
	public void run() throws Exception {
		GameHost host = new GameHost();
		System.out.println("== started\n" + host.describeScene());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
				case "touch":
					host.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					break;
				case "drag":
					host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
					break;
				case "key":
					host.key(Integer.parseInt(w[1]));
					break;
				case "back":
					host.back();
					break;
				case "wait":
					host.waitSeconds(Float.parseFloat(w[1]));
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + line);
			}
			System.out.println("== " + line.trim() + "\n" + host.describeScene());
		}
		host.close();
	}
}
