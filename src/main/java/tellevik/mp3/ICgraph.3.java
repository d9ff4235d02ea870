package tellevik.mp3;

import tellevik.mp3.ui.ICDialog;
import tellevik.mp3.ui.MBDialog;
import tellevik.mp3.ui.PBDialog;
import tellevik.mp3.ui.TBDialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ICgraph implements Runnable {

	/**
	 * The State subclasses are inner classes of State and need an enclosing instance; fakeState
	 * serves only as that outer object.
	 */
	private final State fakeState = new State("", "", false, false);

	private State voice = fakeState.new VoiceState();

	private State mute = fakeState.new MuteState();

	public State page = fakeState.new PageState();

	private State clear = fakeState.new ClearState();

	private State logstate = fakeState.new LogState();

	private State table = fakeState.new TableState();

	private State event = fakeState.new EventState();

	private State record = fakeState.new RecordState();

	private State play = fakeState.new PlayState();
	public Misc misc;
	private JPopupMenu popup = null;
	private ICDialog icDialog = null;
	private TBDialog tbDialog = null;
	private MBDialog mbDialog = null;
	private PBDialog pbDialog = null;
	private boolean dialogFlag = false;
	private int mX = 0;
	public int mY = 0;
	public Parameters pars;
	private ScrollBarTbttn scrollbarParameters = null;

	private class ScrollBarTbttn extends Tbttn {
		public ScrollBarTbttn(Logger log, Parameters p, String s,
				InetAddress myBroadcastIp, char gd) {
			super(log, p, s, myBroadcastIp, gd);
		}

		/**
		 * The scrollbar control always reports itself as non-transparent, whatever its config
		 * says.
		 */
		@Override
		public boolean isTransparent() {
			return false;
		}
	}

	public AudioFormats audioFormats;
	public Records recs;

	private Sockets sockets;

	private Logger logger;

	// removes the '~' hidden marker from the config strings of the controls
	private void afterInit() {
		String cfg = "";
		// Clear and voice drop only the first '~'; the other controls drop every '~'.
		if (clear.param != null) {
			cfg = clear.param.getConfigString();
			cfg = cfg.replaceFirst("~", "");
			clear.param.setConfigString(cfg);
		}
		if (voice.param != null) {
			cfg = voice.param.getConfigString();
			cfg = cfg.replaceFirst("~", "");
			voice.param.setConfigString(cfg);
		}
		if (page.param != null) {
			cfg = page.param.getConfigString();
			cfg = cfg.replace("~", "");
			page.param.setConfigString(cfg);
		}
		if (mute.param != null) {
			cfg = mute.param.getConfigString();
			cfg = cfg.replace("~", "");
			mute.param.setConfigString(cfg);
		}
		if (scrollbarParameters != null) {
			cfg = scrollbarParameters.getConfigString();
			cfg = cfg.replace("~", "");
			scrollbarParameters.setConfigString(cfg);
		}
		if (logstate.windowParam != null) {
			cfg = logstate.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			logstate.windowParam.getConfigString();
		}
		if (logstate.param != null) {
			cfg = logstate.param.getConfigString();
			cfg = cfg.replace("~", "");
			logstate.param.setConfigString(cfg);
		}
		if (table.windowParam != null) {
			cfg = table.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			table.windowParam.getConfigString();
		}
		if (table.param != null) {
			cfg = table.param.getConfigString();
			cfg = cfg.replace("~", "");
			table.param.setConfigString(cfg);
		}
		if (event.windowParam != null) {
			cfg = event.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			event.windowParam.getConfigString();
		}
		if (event.param != null) {
			cfg = event.param.getConfigString();
			cfg = cfg.replace("~", "");
			event.param.setConfigString(cfg);
		}
		if (record.param != null) {
			cfg = record.param.getConfigString();
			cfg = cfg.replace("~", "");
			record.param.setConfigString(cfg);
		}
		if (play.windowParam != null) {
			cfg = play.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			play.windowParam.getConfigString();
		}
		if (play.param != null) {
			cfg = play.param.getConfigString();
			cfg = cfg.replace("~", "");
			play.param.setConfigString(cfg);
		}
	}

	/**
	 * Finds the fourth ':' (always the literal colon, not the global delimiter) and drops one '0'
	 * right after it, e.g. "a:b:c:d:0120:30" becomes "a:b:c:d:120:30"; only a single leading zero
	 * is removed.
	 */
	private String setNonTrasparent(String cfg) {
		int index = -1;
		for (int i = 0; i < 4; i++) {
			index = cfg.indexOf((int) ':', index + 1);
		}
		if (cfg.charAt(index + 1) == '0') {
			StringBuilder builder = new StringBuilder(cfg);
			builder.deleteCharAt(index + 1);
			cfg = builder.toString();
		}
		return cfg;
	}

	private void iCEdit() {
		// Only one config dialog may be open at a time. The flag is set only after the dialog is
		// built, so a constructor failure leaves editing available.
		if (dialogFlag) {
			logger.visualizeLog("Sorry, only one config dialog can be used at a time...");
			return;
		}
		icDialog = new ICDialog(this, misc, "IC config dialog",
				recs.getRingName(), recs.getDefaultPCMAudioFormat(),
				audioFormats, sockets);
		dialogFlag = true;
		icDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				icDialog.quitDialog();
			}
		});
	}

	private void tBEditAnnouncement(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int announcementIndex = pars.getAnnouncementByName(tmp);
		// An index of -1 means no announcement has that name, and nothing is opened.
		if (announcementIndex > -1) {
			tBEdit("AB", pars.getAnnParam(announcementIndex));
		}
	}

	private void tBEditLabel(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int labelIndex = pars.getLabelByName(tmp);
		tBEdit("LL", pars.getLabelsParam(labelIndex));
	}

	void tBEdit(String s, Tbttn tbttn) {
		if (dialogFlag) {
			logger.visualizeLog("Sorry, only one config dialog can be used at a time...");
			return;
		}
		tbDialog = new TBDialog(logger, misc, this, s, tbttn);
		tbDialog.testChange();
		dialogFlag = true;
		tbDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				tbDialog.quitDialog();
			}
		});
	}

	private void mBEditMessage(ActionEvent e) {
		int messageIndex = pars.getMessageByName(((JMenuItem) e
				.getSource()).getText());
		Msg messagesParam = pars.getMessagesParam(messageIndex);
		// The order matters: a local message opens as 'L' even if it has items, then 'D' for
		// messages with items, else 'A'.
		if (messagesParam.isLocal()) {
			mBEdit("MB", messagesParam, 'L');
		} else if (messagesParam.getItems() > 0) {
			mBEdit("MB", messagesParam, 'D');
		} else {
			mBEdit("MB", messagesParam, 'A');
		}
	}

	private void mBEdit(String s, Msg msg, char c) {
		if (dialogFlag) {
			logger.visualizeLog("Sorry, only one config dialog can be used at a time...");
			return;
		}
		mbDialog = new MBDialog(logger, misc, this, s, msg, c);
		mbDialog.testChange();
		dialogFlag = true;
		mbDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				mbDialog.quitDialog();
			}
		});
	}

	private void pBEditMessage(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int pointIndex = pars.getPoint(tmp);
		// Operator points open as 'M' first; otherwise the first getIpJ entry decides, 'G' when it
		// is at least -1 and 'I' below that.
		if (pars.getPointsParam(pointIndex).isOperatorPoint()) {
			pBEdit("PB", pars.getPointsParam(pointIndex), 'M');
		} else if (pars.getPointsParam(pointIndex).getIpJ()[0] >= -1) {
			pBEdit("PB", pars.getPointsParam(pointIndex), 'G');
		} else {
			pBEdit("PB", pars.getPointsParam(pointIndex), 'I');
		}
	}

	private void pBEdit(String s, Point point, char type) {
		if (dialogFlag) {
			logger.visualizeLog("Sorry, only one config dialog can be used at a time...");
			return;
		}
		pbDialog = new PBDialog(logger, misc, recs, this, s, point, type);
		pbDialog.testChange();
		dialogFlag = true;
		pbDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				pbDialog.quitDialog();
			}
		});
	}

	/**
	 * The popup trigger is tested on both press and release because AWT platforms differ on which
	 * event carries it.
	 */
	private class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// The click position is kept so later menu actions can use where the popup was
				// opened.
				mX = e.getX();
				mY = e.getY();
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public void correctConfig(String marker, String cfg_ln) { // marker=global
																// setting
																// prefix,
																// cfg_ln is the
																// new full
																// setting line
		logger.visualizeLog("correction for '" + marker + "' -> new line: "
				+ cfg_ln);
		try {
			File IC_cfg = new File(misc.getConfigFile());
			if (!IC_cfg.exists()) {
				logger.visualizeLog("Config File '"
						+ misc.getConfigFile()
						+ "' is absent. "
						+ "ICgraph has used the new settings line for creating the new Config File.");
				// A new file holds just the one setting line, written with the same newline
				// framing as a rewrite.
				FileOutputStream new_IC_data = new FileOutputStream(IC_cfg);
				OutputStreamWriter writer = new OutputStreamWriter(
						new_IC_data, misc.getOsCharSet());
				writer.append('\n');
				writer.append(cfg_ln);
				writer.append('\n');
				writer.close();
			} else {
				List<String> list = new ArrayList<String>();
				String line;
				FileInputStream in = new FileInputStream(IC_cfg);
				BufferedReader r = new BufferedReader(new InputStreamReader(in,
						misc.getOsCharSet()));
				line = r.readLine();
				boolean found = false;
				while (line != null) {
					// Only the first matching line is replaced; any later lines with the same
					// marker are copied unchanged.
					if (!found && line.startsWith(marker)) {
						found = true;
						// An empty new line turns the old setting into a comment by prefixing '#'
						// rather than deleting it.
						if (cfg_ln.equals("")) {
							// an empty line hides the old setting
							logger.visualizeLog("ICgraph has hidden the old settings line in the Config File.");
							list.add('#' + line);
						} else {
							logger.visualizeLog("ICgraph has edited the old settings line in the Config File.");
							list.add(cfg_ln);
						}
					} else if (!found && startsWith(line, marker, '~')) {
						StringBuilder b = new StringBuilder(cfg_ln);
						for (int i = 0; i < line.length(); i++) {
							if (line.charAt(i) == '~') {
								b.insert(i, '~');
							}
						}
						logger.visualizeLog("ICgraph has modified the configuration for a hidden control: "
								+ b.toString());
						list.add(b.toString());
						found = true;
					} else {
						list.add(line);
					}
					line = r.readLine();
				}
				// With no match the new line is appended; an empty new line is then dropped by the
				// blank-line filter when the file is written.
				if (!found) {
					logger.visualizeLog("ICgraph has added a new settings line in end of Config File.");
					list.add(cfg_ln);
				}
				// The whole file is read and closed before being reopened for writing, because
				// opening the output stream truncates it.
				in.close();

				FileOutputStream new_IC_data = new FileOutputStream(IC_cfg);
				OutputStreamWriter writer = new OutputStreamWriter(
						new_IC_data, misc.getOsCharSet());
				for (String s : list) {
					// Blank lines are skipped and each kept line is wrapped in '\n', so repeated
					// rewrites do not pile up empty lines.
					if (s.trim().length() > 0) {
						writer.append('\n');
						writer.append(s);
						writer.append('\n');
					}
				}
				writer.close();
			}
		} catch (Exception err) {
			logger.visualizeLog("Config File '" + misc.getConfigFile()
					+ "' is not correct. Terminated with err: " + err);
			System.exit(1);
		}
	}

	/**
	 * Every ignored character is stripped from both strings before comparing, e.g. line
	 * "CB:~Clear" and marker "CB:" compare as "CB:Clear" and "CB:".
	 */
	private boolean startsWith(String line, String marker, char... ignore) {
		for (char c : ignore) {
			line = line.replace(c + "", "");
			marker = marker.replace(c + "", "");
		}
		return line.startsWith(marker);
	}

	/**
	 * Every state is replaced by a fresh instance, so previous params are discarded.
	 */
	private void blankStates() {
		clear = fakeState.new ClearState();
		clear.init(misc.getCommandColor());
		voice = fakeState.new VoiceState();
		voice.init(misc.getCommandColor());
		mute = fakeState.new MuteState();
		mute.init(misc.getCommandColor());
		page = fakeState.new PageState();
		page.init(misc.getCommandColor());
		logstate = fakeState.new LogState();
		logstate.init(misc.getCommandColor());
		// The logger must receive the new log state here, or it would keep the replaced instance.
		logger.setLogstate(logstate);
		event = fakeState.new EventState();
		event.init(misc.getCommandColor());
		table = fakeState.new TableState();
		table.init(misc.getCommandColor());
		record = fakeState.new RecordState();
		record.init(misc.getCommandColor());
		play = fakeState.new PlayState();
		play.init(misc.getCommandColor());
	}

	private void defaultInit() {
		blankStates();

		// Templates are written with ':' and converted to the configured delimiter. The '~' after
		// the code marks each default control as hidden until afterInit removes it.
		String initclear = "CB:~Clear All:10:10:0120:30::: # total clearing and disconnect";
		initclear = initclear.replace(':', misc.getGlobalDelimiter());

		String initvoice = "VB:~Start voice:10:50:0120:30:Stop voice:: # start/stop voice mode";
		initvoice = initvoice.replace(':', misc.getGlobalDelimiter());

		String initmute = "UB:~Mute ON:10:90:0120:30:Mute OFF::   # Mute ON/OFF";
		initmute = initmute.replace(':', misc.getGlobalDelimiter());

		String initpage = "PG:~Start page:800:50:120:30:Stop page:100::::: # start/stop page";
		initpage = initpage.replace(':', misc.getGlobalDelimiter());

		String initscrollbarparams = "SV:~sv:140:10:020:230::: # current Speaker Volume";
		initscrollbarparams = initscrollbarparams.replace(':',
				misc.getGlobalDelimiter());

		String initlogstatewpar = "LW:~log:180:10:520:230::39168:1: #optional LOG";
		initlogstatewpar = initlogstatewpar.replace(':',
				misc.getGlobalDelimiter());

		String initlogstate = "LB:~Show LOG:10:250:0120:30:Hide LOG:: # show/hide Log Window";
		initlogstate = initlogstate.replace(':', misc.getGlobalDelimiter());

		String initeventwpar = "EW:~:180:440:520:100:20:16711680: #";
		initeventwpar = initeventwpar.replace(':', misc.getGlobalDelimiter());

		String initevent = "EB:~Show events:10:290:0120:30:Hide events: # show/hide Event Table";
		initevent = initevent.replace(':', misc.getGlobalDelimiter());

		String inittablewpar = "TW:~:180:550:520:100:20:255: #";
		inittablewpar = inittablewpar.replace(':', misc.getGlobalDelimiter());

		String inittable = "TB:~Show table:10:330:0120:30:Hide table: # show/hide Table View";
		inittable = inittable.replace(':', misc.getGlobalDelimiter());

		String initrecord = "RB:~Start record:10:370:0120:30:Stop record: # start/stop talk recording...";
		initrecord = initrecord.replace(':', misc.getGlobalDelimiter());

		String initplaywpar = "YW:~:180:245:520:100:20:: #";
		initplaywpar = initplaywpar.replace(':', misc.getGlobalDelimiter());

		String initplay = "YB:~Show records:10:410:0120:30:Hide records: # show/hide Records Table";
		initplay = initplay.replace(':', misc.getGlobalDelimiter());

		clear.param = new Tbttn(logger, pars, initclear, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		voice.param = new Tbttn(logger, pars, initvoice, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		page.param = new Tbttn(logger, pars, initpage, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		mute.param = new Tbttn(logger, pars, initmute, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		// The volume scrollbar uses the non-transparent subclass instead of a plain Tbttn.
		scrollbarParameters = new ScrollBarTbttn(logger, pars,
				initscrollbarparams, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		logstate.windowParam = new Tbttn(logger, pars, initlogstatewpar,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		logstate.param = new Tbttn(logger, pars, initlogstate,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		table.windowParam = new Tbttn(logger, pars, inittablewpar,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		table.param = new Tbttn(logger, pars, inittable, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		event.windowParam = new Tbttn(logger, pars, initeventwpar,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		event.param = new Tbttn(logger, pars, initevent, misc.getMyBroadcastIp(),
				misc.getGlobalDelimiter());
		record.param = new Tbttn(logger, pars, initrecord,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		play.windowParam = new Tbttn(logger, pars, initplaywpar,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		play.param = new Tbttn(logger, pars, initplay,
				misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
	}
}
