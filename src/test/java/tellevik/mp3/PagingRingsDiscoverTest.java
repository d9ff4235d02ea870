package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5, 10 and 11: paging and BARP status, rings and operator sync, DISCOVER. */
class PagingRingsDiscoverTest {
	static Path work;

	@BeforeAll
	static void setUp() throws Exception {
		work = Files.createTempDirectory("paging");
		System.setProperty("icgraph.broadcast", "127.0.0.7");
		System.setProperty("stub.capture.wav", Console.toneWav(work, 8000, 440, true).toString());
	}

	/** A console whose points are Hall=1, Gate=2, the operator Desk=5, itself Me=9, Door=3 (dynamic) and Yard=4. */
	static Console console(String title, int base, int discover, String... more) throws Exception {
		System.setProperty("stub.playback.dir", work.resolve(title).toString());
		// Point order matters, because operator messages name a point by index: 0 is Hall=1 and 6
		// is Yard=4, the seventh PB line. Hall's ring file carries a + and Gate's a -. Door=3 has
		// no IP, so it stays unresolved until a BARP or DISCOVER reply arrives, and Group holds
		// Door=3 and Hall=1. The IC line passes discover as its third port field and ring(800) as
		// the console's own ring file.
		String[] lines = { "IC::600:400:P8000:U:" + base + ":" + (base + 10) + ":" + discover + ":" + (base + 20) + ":" + ring(800) + "::" + title + "::#",
				"PB:Hall=1:10:10:80:30:127.0.0.2:" + (base + 2) + ":+" + ring(600) + ":#",
				"PB:Gate=2:10:50:80:30:127.0.0.4:" + (base + 4) + ":-" + ring(600) + ":#",
				"PB:*Desk=5:10:90:80:30:127.0.0.3:" + (base + 3) + ":#",
				"PB:*Me=9:10:130:80:30:127.0.0.1:" + (base + 1) + ":#",
				"PB:Door=3:10:170:80:30::" + (base + 8) + ":#",
				"PB:Group:10:210:80:30:Door=3::Hall=1::#",
				"PB:Yard=4:10:250:80:30:127.0.0.9:" + (base + 9) + ":#" };
		String[] all = java.util.Arrays.copyOf(lines, lines.length + more.length);
		System.arraycopy(more, 0, all, lines.length, more.length);
		return Console.start(title, all);
	}

	static String ring(int freq) throws Exception {
		// Each frequency gets its own directory under work, and the path of the written tone file
		// goes into the config line.
		return Console.toneWav(Files.createDirectories(work.resolve("ring" + freq)), 8000, freq, true).toString();
	}

	/** A BARP status message from a unit: id at 22, kind at 5, byte 34, then text after the 40-byte header. */
	static byte[] barp(int id, int kind, int command, String text) {
		// The text ends in a zero byte, so barp(3, 0x82, 42, "") is 41 bytes: the 40-byte header
		// plus that zero.
		byte[] t = (text + "\0").getBytes();
		ByteBuffer b = ByteBuffer.allocate(40 + t.length).order(ByteOrder.LITTLE_ENDIAN);
		// These absolute puts leave the position at 0, hence the explicit move to 40 before the
		// text. Header bytes that are not set stay zero, and id 3 lands as 3 0 at bytes 22 and 23
		// in little-endian order.
		b.put(0, (byte) 'B').put(1, (byte) 'A').put(2, (byte) 'R').put(4, (byte) 1).put(5, (byte) kind).putShort(22, (short) id).put(34, (byte) command);
		b.position(40);
		b.put(t);
		return b.array();
	}

	static byte[] operator(String command, int point) {
		// Appends the point index as one char, so operator("<RING+>", 6) is the seven command
		// bytes followed by byte 6.
		return (command + (char) point).getBytes();
	}

	static void waitColor(JButton b, Color color) {
		Console.waitFor(() -> b.getBackground().equals(color), 4000, b.getName() + " " + color);
	}

	@Test
	void pagingSendsBarpAndAudioAndReadsStatusMessages() throws Exception {
		Console c = console("Paging", 7100, 0, "PG:Start page:300:10:100:30:Stop page:100:127.0.0.5:7105:7106:7107:#",
				"LL:/Door=3/<T>:300:100:150:30:#");
		try (Peer audio = new Peer("127.0.0.5", 7105); Peer control = new Peer("127.0.0.5", 7106); Peer door = new Peer("127.0.0.6", 7108)) {
			// Hall=1 is made active so that the page covers it.
			Console.click(c.find("Hall=1", JButton.class));
			Console.click(c.find("Start page", JButton.class));
			byte[] cmd = control.receive(3000);
			assertNotNull(cmd);
			// The control datagram is a 170-byte BARP of kind 3. It carries id 9 of Me=9 at byte
			// 22 and the bitmap from byte 42, where 0x80 marks Hall=1.
			assertEquals(170, cmd.length);
			ByteBuffer b = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("BAR", new String(cmd, 0, 3));
			assertEquals(3, cmd[5]);
			assertEquals(9, b.getShort(22));
			assertEquals(100, cmd[36]);
			assertEquals(96, cmd[37]);
			assertEquals((byte) 0x80, cmd[42], "Hall=1 in the bitmap");
			byte[] pcm = audio.receive(3000);
			assertNotNull(pcm);
			// The audio datagram must carry the 440 Hz tone from stub.capture.wav.
			assertTrue(Console.isTone(pcm, 8000, true, 440));
			long first = System.currentTimeMillis();
			byte[] again = control.receive(7000);
			assertNotNull(again, "the page command is resent");
			long gap = System.currentTimeMillis() - first;
			// While paging continues the command repeats, and the gap before the repeat must fall
			// between 2.5 and 6.5 s.
			assertTrue(gap > 2500 && gap < 6500, "resent after " + gap + " ms");
			assertEquals(3, again[5]);

			int mark = Console.mark();
			door.send(barp(3, 0, 0, ""), 7107);
			Console.waitLog(mark, "gotten BARP message from [3->127.0.0.6]. Dynamic IP is resolved.");
			door.send(barp(3, 0x81, 0, ""), 7107);
			Console.waitLog(mark, "local BARP RING request from [Door=3]");
			door.send(barp(3, 0x82, 42, ""), 7107);
			Console.waitLog(mark, "gotten BARP command {42} from [Door=3]");
			// Text after the header feeds the Door label's <T> tag, which the console now matches
			// to Door=3 by its resolved address.
			door.send(barp(3, 0, 0, "temp <T>21C</T> end"), 7107);
			JLabel label = c.find("/Door=3/<T>", JLabel.class);
			Console.waitFor(() -> "21C".equals(label.getText()), 4000, "dynamic label");

			Console.click(c.find("Start page", JButton.class));
			Thread.sleep(300);
			// The second click stops the page. After 300 ms, drain drops any audio still in
			// flight, and nothing more may arrive after that.
			audio.drain();
			assertEquals(null, audio.receive(500), "no audio after Stop page");
		}
	}

	@Test
	void ringsAckAndOperatorMessages() throws Exception {
		Console c = console("Rings", 7200, 0);
		JButton hall = c.find("Hall=1", JButton.class);
		try (Peer hallPeer = new Peer("127.0.0.2", 7202); Peer gate = new Peer("127.0.0.4", 7204); Peer desk = new Peer("127.0.0.3", 7203);
				Peer yard = new Peer("127.0.0.9", 7209)) {
			int mark = Console.mark();
			// Hall's ring file carries the + sign. Its RING selects Hall, sends the desk <RING+>
			// for index 0, turns Hall MAGENTA and plays the 600 Hz file.
			hallPeer.send("RING from the hall", 7210);
			Console.waitLog(mark, "local RING request from [Hall=1]");
			Console.waitLog(mark, "[Hall=1] is selected by RING");
			// replace strips the * of *Desk=5 from the expected text, because the log names the
			// operator without it.
			Console.waitLog(mark, "sent operator command {<RING+>[0]} to [*Desk=5".replace("*", ""));
			waitColor(hall, Color.MAGENTA);
			Console.waitPlayed(work.resolve("Rings"), b -> Console.isTone(b, 8000, true, 600), "the point's ring file played");

			hallPeer.send("<ACK/>", 7210);
			Console.waitLog(mark, "local <ACK/> from [Hall=1]");
			Console.waitLog(mark, "sent operator command {<RING->[0]} to [Desk=5->127.0.0.3:7210]");

			Console.click(c.find("Gate=2", JButton.class));
			gate.send("RING at the gate", 7210);
			// Gate's ring file carries the - sign, and the click had made Gate active, so its RING
			// deselects it.
			Console.waitLog(mark, "[Gate=2] is deselected by RING");

			// remote ring and unring, busy and free, from another operator
			desk.send(operator("<RING+>", 6), 7210);
			// Index 6 in the desk's message maps to Yard=4.
			Console.waitLog(mark, "remote RING request from [Yard=4]");
			desk.send(operator("<RING->", 6), 7210);
			Console.waitLog(mark, "remote <ACK/> from [Yard=4]");
			desk.send(operator("<TALK+>", 0), 7210);
			// Index 0 maps to Hall=1, which shows RED during the remote talk until <TALK->
			// arrives.
			Console.waitLog(mark, "started remote Real Talk between point [Hall=1] and operator [Desk=5]");
			waitColor(hall, Color.RED);
			desk.send(operator("<TALK->", 0), 7210);
			Console.waitLog(mark, "stopped remote Real Talk between point [Hall=1] and operator [Desk=5]");
			Console.waitFor(() -> !hall.getBackground().equals(Color.RED), 4000, "Hall free");

			// a point without its own ring file plays the IC one; <STATE> reports the rings
			yard.send("RING in the yard", 7210);
			Console.waitLog(mark, "local RING request from [Yard=4]");
			// Yard has no ring file of its own, so the console's 800 Hz ring plays instead.
			Console.waitPlayed(work.resolve("Rings"), b -> Console.isTone(b, 8000, true, 800), "the IC ring file played");
			int state = Console.mark();
			desk.send("<STATE>", 7210);
			// Yard's ring has not been acknowledged, so the <STATE> reply reports <RING+> for
			// index 6.
			Console.waitLog(state, "sent operator command {<RING+>[6]} to [Desk=5->127.0.0.3:7210]");
		}
	}

	@Test
	void discoverFindsAndLosesDynamicPoints() throws Exception {
		Console c = console("Discover", 7300, 2);
		JButton door = c.find("Door=3", JButton.class);
		// Door starts GRAY because its address is unknown.
		waitColor(door, Color.GRAY);
		try (Peer broadcast = new Peer("127.0.0.7", 7320); Peer unit = new Peer("127.0.0.8", 7308)) {
			// DISCOVER requests c=65535 go to the broadcast address on base+20, and two in a row
			// must come more than 1.5 s apart.
			assertEquals("c=65535\0", broadcast.receiveText("c=", 4000));
			long first = System.currentTimeMillis();
			assertEquals("c=65535\0", broadcast.receiveText("c=", 4000));
			assertTrue(System.currentTimeMillis() - first > 1500, "one request a timeout");

			int mark = Console.mark();
			unit.send("<ANNUNCICOM><NAME>Door=3</NAME></ANNUNCICOM>\0", 7310);
			Console.waitLog(mark, "gotten remote DISCOVER reply from [Door=3->127.0.0.8]. Dynamic IP is resolved.");
			Console.waitLog(mark, "all dynamic IPs for group point [Group] are resolved by aliases.");
			Console.waitFor(() -> !door.getBackground().equals(Color.GRAY), 4000, "Door resolved");
			JButton group = c.find("Group", JButton.class);
			Console.waitFor(() -> !group.getBackground().equals(Color.GRAY), 4000, "Group resolved");

			// With no further reply the console drops the address within 12 s, logs the loss and
			// turns Door gray again. indexOf from mark skips the earlier log text.
			Console.waitFor(() -> Console.output().indexOf("lost remote DISCOVER reply from [Door=3]", mark) >= 0, 12000, "Door lost");
			Console.waitLog(mark, "some dynamic IPs for group point [Group] are NOT resolved by aliases again.");
			waitColor(door, Color.GRAY);
		}
	}
}
