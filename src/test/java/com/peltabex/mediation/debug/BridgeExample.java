package com.peltabex.mediation.debug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltabex.mediation.FuseSDK;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part: plays the app, which starts the session, then the harness, which sends each line of
// example/commands.txt (or -Dcommands=FILE) to the bridge and prints it with its answer.
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
	@Test
	public void run() throws Exception {
		FuseSDK.startSession("example-app", Robolectric.buildActivity(Activity.class).setup().get());
		FuseBridgeHandler bridge = new FuseBridgeHandler();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "example/commands.txt")))) {
			System.out.println("> " + line + "\n" + send(bridge, line));
		}
	}

	// A line starting with '{' goes to genericCallData, else its first word is the command and the rest the params.
	// It is sent from a second thread while the main looper runs what the bridge posts to it.
	static String send(final FuseBridgeHandler bridge, final String line) throws Exception {
		final String[] words = line.trim().split(" ", 2);
		FutureTask<String> answer = new FutureTask<String>(() -> line.startsWith("{")
				? bridge.genericCallData(line) : bridge.genericCallParam(words[0], words.length > 1 ? words[1] : ""));
		new Thread(answer).start();
		while (!answer.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer.get();
	}
}
