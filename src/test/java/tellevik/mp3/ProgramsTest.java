/*
 * Runs whole programs and side programs and checks their exit codes and printed output. java()
 * starts a child JVM on this test's class path in a given directory, and run() waits for it and
 * then reads its combined output. Tests that need the program inside this process start it on a
 * thread instead, drive its dialogs with ProgramDriver.typePassword, and read Console.output after
 * a mark.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tellevik.mp3.stream.test.TestMP3Header;
import tellevik.mp3.ui.PasswordDialog;

/** Job 1's password, job 18's exit and close, and the side programs P2 to P4. */
class ProgramsTest {

	static Process java(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		// Uses the running JVM's java binary and class path so the child sees the same classes,
		// including ProgramDriver.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	static String run(Process p, int seconds) throws Exception {
		// The output is read only after the process has ended within the limit; if it has not, the
		// assertion fails.
		assertTrue(p.waitFor(seconds, TimeUnit.SECONDS), "the program ended");
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void exitFromTheMenuAndClosingTheWindowEndTheProgramWithADialogOpen() throws Exception {
		// ProgramDriver opens the IC dialog and then ends either through the Exit menu or by
		// closing the frame. Both ways must end with code 0 and print the farewell line.
		for (String how : new String[] { "exit", "close" }) {
			Path cfg = Console.config("IC::400:300:P8000:U:8830:8840:0:8850:::Ending::#", "PB:Hall=1:10:10:80:30:127.0.0.2:8802:#");
			Process p = java(cfg.getParent(), "tellevik.mp3.ProgramDriver", how, cfg.toString(), "Ending");
			String out = run(p, 30);
			assertEquals(0, p.exitValue(), out);
			assertTrue(out.contains("ICgraph has finished. Thanks for using..."), out);
		}
	}

	@Test
	void startupPasswordLetsTheRightOneInAndExitsOnAWrongOne() throws Exception {
		// The IC line's password field holds secret, so the child, typing wrong, must stop with
		// code 1.
		Path cfg = Console.config("IC::400:300:P8000:U:8930:8940:0:8950::secret:Locked::#", "PB:Hall=1:10:10:80:30:127.0.0.2:8902:#");
		Process p = java(cfg.getParent(), "tellevik.mp3.ProgramDriver", "password", cfg.toString(), "wrong");
		String out = run(p, 30);
		assertEquals(1, p.exitValue(), out);
		assertTrue(out.contains("wrong startup password -> emergency exit"), out);

		int mark = Console.mark();
		// startOn runs on its own thread so that this thread can type secret into the password
		// dialog it shows.
		Thread start = new Thread(() -> {
			try {
				Console.startOn("Locked", cfg.getParent(), cfg);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		start.start();
		ProgramDriver.typePassword("secret");
		start.join(20000);
		String log = Console.waitLog(mark, "end of initialization");
		assertTrue(log.contains("password is OK"));
	}

	@Test
	void passwordDialogPrintsWhatWasTypedTwice() throws Exception {
		int mark = Console.mark();
		// PasswordDialog.main asks twice, and each typed text must be printed on its own line.
		Thread t = new Thread(() -> PasswordDialog.main(new String[0]));
		t.start();
		ProgramDriver.typePassword("first");
		ProgramDriver.typePassword("second");
		t.join(10000);
		String out = Console.output().substring(mark);
		assertTrue(out.contains("PasswordDialog.main() first\n") && out.contains("PasswordDialog.main() second\n"), out);
	}

	@Test
	void testMp3HeaderPrintsItsTables() throws Exception {
		int mark = Console.mark();
		TestMP3Header.main(new String[0]);
		String out = Console.output().substring(mark);
		// Only the start of the output and its total of 18 lines are fixed.
		assertTrue(out.startsWith("48\n1,1,1,1,|,1,1,1,1,|,1,1,1,1,|,1,0,1,1,|,0,1,1,0,|,0,1,0,0,|,1,1,0,0,|,0,0,0,0,|,\n"
				+ "f,_,_,_,|,f,_,_,_,|,f,_,_,_,|,b,_,_,_,|,6,_,_,_,|,4,_,_,_,|,c,_,_,_,|,0,_,_,_,|,\n24\n"), out);
		assertEquals(18, out.split("\n").length);
	}

	@Test
	void captureThreadTestMakesMp3FramesAndSendsThem() throws Exception {
		Path dir = Files.createTempDirectory("capture");
		Path wav = Console.toneWav(dir, 22050, 440, true);
		// The child reads the 22050 Hz tone through stub.capture.wav.
		Process p = java(dir, "-Dstub.capture.wav=" + wav, "tellevik.mp3.thread.CaptureThread_Test");
		// The watchdog kills the child after 20 s, which closes its output so that readLine
		// returns null instead of blocking.
		new Thread(() -> {
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
			}
			p.destroyForcibly();
		}).start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			int reads = 0;
			boolean frame = false;
			String line;
			// Reads until the sendUDP line, counting run() lines and noting any line that starts
			// with the logged frame header. line is still non-null afterwards only if sendUDP was
			// seen.
			while ((line = r.readLine()) != null && !line.equals("CaptureThread_Test.sendUDP()")) {
				reads += line.equals("CaptureThread_Test.run()") ? 1 : 0;
				frame |= line.startsWith(" ffffffff fffffff3 ");
			}
			assertTrue(reads > 0 && frame && line != null, "buffers read, a 22050 Hz MP3 frame header logged, then sendUDP()");
		} finally {
			p.destroyForcibly();
		}
	}
}
