package tellevik.mp3;
import tellevik.mp3.ui.BackgroundBorder;
import tellevik.mp3.ui.PasswordDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Port;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.border.Border;

public class ICgraph implements Runnable {
	private JFrame myFrame = null;
	private boolean initMarker = true;
	StaleListeners stl = new StaleListeners();
	//------Section of functional variables
	private State voice = fakeState.new VoiceState();
	private State mute = fakeState.new MuteState();
	public State page = fakeState.new PageState();
	private State clear = fakeState.new ClearState();
	private State logstate = fakeState.new LogState();
	private State table = fakeState.new TableState();
	private State event = fakeState.new EventState();
	private State record = fakeState.new RecordState();
	private State play = fakeState.new PlayState();
	//------ End Of Functional Section	
	public Misc misc;
	private JPopupMenu popup = null;
	private JMenuItem menuItem = null;
	private JMenu submenu = null;
	private boolean dialogFlag = false;
	private int formW = 300;
	private int formH = 300;
	private int discoverTo = 60;
	private int cnt = 60;
	public Parameters pars;
	private JScrollBar scrollbarSpeaker = null;
	private ScrollBarTbttn scrollbarParameters = null;

	boolean redraw = false;
	private boolean announcementMode = false;
	private int currentAnnouncementPlayingButton = -1;
	public AudioFormats audioFormats;
	public Records recs;
	
	private Image ico;
	private Image map = null;
	private Sockets sockets;
	private Logger logger;
	private String commandLineArgument;
	private int pg_cnt = 0;

	private  class PopupListener extends MouseAdapter {
	    public void mousePressed(MouseEvent e) {
	        maybeShowPopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	        maybeShowPopup(e);
	    }

	    /**
	     * Popup triggers come on press on some platforms and on release on others, so both events
	     * are checked. The click position is saved before showing the menu.
	     */
	    private void maybeShowPopup(MouseEvent e) {
	        if (e.isPopupTrigger()) {
				    mX = e.getX();
				    mY = e.getY();
	            popup.show(e.getComponent(),
	                       e.getX(), e.getY());
	        }
	    }
	}
	private final Listeners fakeListeners = new Listeners();

	private ICgraph(String s, String config) {
		myFrame = new JFrame(s);
		commandLineArgument = config;
		reinit(config);
	}

	// (re)builds the whole frame content from the configuration
	private void reinit(String config) {
		pg_cnt = 0;
		announcementMode = false;
		currentAnnouncementPlayingButton = -1;
		dialogFlag = false;
		discoverTo = 60;
		cnt = 60;
		redraw = false;
		misc = new Misc();
		if (config != null) {
			misc.setConfigFile(config);
		}
		// A failed lookup is only printed, and initialisation goes on without stopping.
		try {
			misc.setMyIp(InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()));
			// Default target for broadcasts: the limited broadcast address, which is not forwarded
			// by routers.
			misc.setMyBroadcastIp(InetAddress.getByName("255.255.255.255"));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		pars = new Parameters();
		recs = new Records();
		audioFormats = new AudioFormats();
		logger = new Logger(logstate, pars, this);
		// defaultInit runs only on the first build and afterInit only after the first readConfig,
		// so a rebuild keeps whatever those two set up and only rereads the configuration.
		if (initMarker) {
			defaultInit();
		}
		// Sockets need the logger, pars and misc built above. They are created before readConfig.
		sockets = new Sockets(logger, this, pars, misc);
		logger.visualizeLog("Graphical Intercom Java Application");
		logger.visualizeLog("(c)Examplecorp,2007-2010 " + misc.getVersion());
		readConfig();
		// afterInit must follow readConfig, and initMarker is cleared only here, so both one-time
		// steps see the first configuration that was read.
		if (initMarker) {
			afterInit();
			initMarker = false;
		}
		// The payload is chosen only after readConfig has filled the records with the default PCM
		// format.
		audioFormats.decidePayload(recs.getDefaultPCMAudioFormat());
		JPanel fp = new JPanel();
		fp.setOpaque(false);
		myFrame.setContentPane(fp);
		// With a null layout, every component is placed only by the setBounds calls below.
		myFrame.setLayout(null);
		myFrame.setFont(new Font(null, Font.BOLD, 12));
		myFrame.setBackground(Color.LIGHT_GRAY);
		ico = myFrame.getToolkit().getImage("tellevik.jpg");
		myFrame.prepareImage(ico, myFrame);
		myFrame.setIconImage(ico);
		audioFormats.init();
		if (!misc.getTitle().equals("")) {
			myFrame.setTitle(misc.getTitle());
		}
		setTest(new JInternalFrame("", true));
		myFrame.add(getTest());
		getTest().setFrameIcon(null);
		getTest().setBounds(0, 0, 0, 0);
		getTest().setVisible(true);
		// a startup password of "" or "0" means no check
		if (!misc.getPassword().equals("") && !misc.getPassword().equals("0")) {
			String input = PasswordDialog.getPassword(10);
			if (!input.equals(misc.getPassword())) {
				logger.visualizeLog("wrong startup password -> emergency exit");
				System.exit(1);
			}
			logger.visualizeLog("password is OK");
		} else {
			logger.visualizeLog("unauthorized access");
		}
		logstate.init(misc.getCommandColor());
		myFrame.add(logstate.button);
		myFrame.add(logstate.textArea);
		logger.visualizeLog(new Date().toString() + " > start ICgraph on " + misc.getMyIp().getHostAddress());
		if (!misc.getIcComment().equals("")) {
			logger.visualizeLog(misc.getIcComment());
		}
		if (!misc.getMapName().trim().equals("")) {
			try {
				map = ImageIO.read(new File(misc.getMapName()));
				// A form size of 0 means "size from the map": an 800x600 map gives an 816x636
				// frame. A nonzero size is kept even when a map is loaded.
				if (formW == 0) {
					formW = map.getWidth(myFrame) + 16;
				}
				if (formH == 0) {
					formH = map.getHeight(myFrame) + 36;
				}
				Border backgroundBorder = new BackgroundBorder(map);
				((JComponent) myFrame.getContentPane()).setBorder(backgroundBorder);
			} catch (Exception err) {
				logger.visualizeLog("possible wrong name or path for map file: " + misc.getMapName()
						+ " : error is: " + err);
			}
		}
		myFrame.setSize(formW, formH);
		for (int x = 0; x < pars.getMacrosSize(); x++) {
			JButton macro = new JButton();
			Macro mParam = pars.getMacrosParam(x);
			pars.setMacrosButton(x, macro);
			myFrame.add(macro);
			macro.setMargin(new Insets(1, 1, 1, 1));
			macro.setName(mParam.getName());
			// getVisibleNamePartLength must not exceed the name length, or substring throws
			// StringIndexOutOfBoundsException and the rebuild stops.
			macro.setText(mParam.getName().substring(0, mParam.getVisibleNamePartLength()));
			macro.setBounds(mParam.getBounds()[0], mParam.getBounds()[1], mParam.getBounds()[2], mParam.getBounds()[3]);
			macro.setBackground(misc.getCommandColor());
			if (mParam.isTransparent()) {
				macro.setContentAreaFilled(false);
			}
			macro.setVisible(mParam.isVisible());
			if (!mParam.getComment().equals("")) {
				macro.setToolTipText(mParam.getComment());
			}
			// Each macro button gets a click listener and a key listener. Point buttons get the
			// same pair below, and message and announcement buttons get only a click listener.
			stl.updateBtnLst(macro, fakeListeners.new List2());
			stl.updateKeyLst(macro, fakeListeners.new List34());
		}
		clear.init(misc.getCommandColor());
		myFrame.add(clear.button);
		voice.init(misc.getCommandColor());
		myFrame.add(voice.button);
		mute.init(misc.getCommandColor());
		myFrame.add(mute.button);
		page.init(misc.getCommandColor());
		myFrame.add(page.button);
		// The own operator point must be known before the point buttons are built, because the
		// loop below marks that point busy.
		misc.setMyOwnOperatorPoint(pars.getPointByIP(misc.getMyIp()));
		for (int j = 0; j < pars.getPointSize(); j++) {
			JButton pButton = new JButton();
			pars.setPointButton(j, pButton);
			myFrame.add(pButton);
			pButton.setMargin(new Insets(1, 1, 1, 1));
			Point pointParam = pars.getPointsParam(j);
			pButton.setName(pointParam.getName());
			pButton.setText(pointParam.getName().substring(0, pointParam.getVisibleNamePartLength()));
			pButton.setBounds(pointParam.getBounds()[0], pointParam.getBounds()[1], pointParam.getBounds()[2],
					pointParam.getBounds()[3]);
			if (j == misc.getMyOwnOperatorPoint()) {
				pointParam.setBusy(true);
			}
			pButton.setVisible(pointParam.isVisible());
			if (pointParam.getComment().compareTo("") != 0) {
				pButton.setToolTipText(pointParam.getComment());
			}
			stl.updateBtnLst(pButton, fakeListeners.new List3());
			stl.updateKeyLst(pButton, fakeListeners.new List35());
		}
		// pad all point names with blanks to the longest one for the table view
		int x = 0;
		// Example: with names "Hall" and "Reception", x is 9 and "Hall" becomes "Hall" followed by
		// five blanks. With no points, x stays 0 and nothing is padded.
		for (int j = 0; j < pars.getPointSize(); j++) {
			if (pars.getPointsParam(j).getName().length() > x) {
				x = pars.getPointsParam(j).getName().length();
			}
		}
		for (int j = 0; j < pars.getPointSize(); j++) {
			Point point = pars.getPointsParam(j);
			point.setTableName(point.getName());
			while (point.getTableName().length() < x) {
				point.setTableName(point.getTableName() + " ");
			}
		}
		table.init(misc.getCommandColor());
		myFrame.add(table.button);
		if (table.window != null) {
			myFrame.add(table.window);
		}
		event.init(misc.getCommandColor());
		myFrame.add(event.button);
		if (event.window != null) {
			myFrame.add(event.window);
		}
		// The record directory must exist before the current records are filled from it.
		if (!recs.getRecordDirName().isDirectory()) {
			recs.getRecordDirName().mkdir();
		}
		// Recording and play are initialised after the current records are set.
		recs.setCurrentRecords(yWFill(false));
		record.init(misc.getCommandColor());
		myFrame.add(record.button);
		play.init(misc.getCommandColor());
		myFrame.add(play.button);
		if (play.window != null) {
			myFrame.add(play.window);
		}
		for (int m = 0; m < pars.getMessagesSize(); m++) {
			JButton mButton = new JButton();
			pars.setMessagesButton(m, mButton);
			myFrame.add(mButton);
			mButton.setMargin(new Insets(1, 1, 1, 1));
			Msg msgparam = pars.getMessagesParam(m);
			mButton.setName(msgparam.getName());
			mButton.setText(msgparam.getName().substring(0, msgparam.getVisibleNamePartLength()));
			mButton.setBounds(msgparam.getBounds()[0], msgparam.getBounds()[1], msgparam.getBounds()[2],
					msgparam.getBounds()[3]);
			mButton.setBackground(misc.getCommandColor());
			// The button colour marks the message kind and matches the "New direct/local/active"
			// menu entries: more than 0 items is blue, otherwise local is red and the rest are
			// black.
			if (msgparam.getItems() > 0) {
				mButton.setForeground(Color.BLUE);
			} else if (msgparam.isLocal()) {
				mButton.setForeground(Color.RED);
			} else {
				mButton.setForeground(Color.BLACK);
			}
			if (msgparam.isTransp()) {
				mButton.setContentAreaFilled(false);
			}
			mButton.setVisible(msgparam.isVisible());
			if (!msgparam.getComment().equals("")) {
				mButton.setToolTipText(msgparam.getComment());
			}
			stl.updateBtnLst(mButton, fakeListeners.new List5());
		}
		for (int a = 0; a < pars.getAnnSize(); a++) {
			Tbttn annParam = pars.getAnnParam(a);
			pars.setAnnButton(a, new JButton(annParam.getName()));
			JButton annButton = pars.getAnnButton(a);
			myFrame.add(annButton);
			annButton.setMargin(new Insets(1, 1, 1, 1));
			annButton.setName(annParam.getName());
			annButton.setText(annParam.getName().substring(0, annParam.getVisibleNamePartLength()));
			annButton.setBounds(annParam.getBounds()[0], annParam.getBounds()[1], annParam.getBounds()[2],
					annParam.getBounds()[3]);
			annButton.setBackground(misc.getCommandColor());
			if (annParam.isTransparent()) {
				annButton.setContentAreaFilled(false);
			}
			annButton.setVisible(annParam.isVisible());
			if (!annParam.getComment().equals("")) {
				annButton.setToolTipText(annParam.getComment());
			}
			stl.updateBtnLst(annButton, fakeListeners.new List4());
		}
		// The UDP connection uses the page state's parameters, so page.init has to run first.
		sockets.uDPConnect(page.param);
		if (AudioSystem.isLineSupported(Port.Info.SPEAKER)) {
			try {
				Port line = (Port) AudioSystem.getLine(Port.Info.SPEAKER);
				line.open();
				misc.setSpeakerPort(line);
				// Without scrollbar parameters no slider is created. On a rebuild, a slider made
				// earlier only gets its value refreshed.
				if (scrollbarParameters != null) {
					// wider than high -> horizontal slider
					if (scrollbarParameters.getBounds()[2] > scrollbarParameters.getBounds()[3]) {
						scrollbarSpeaker = new JScrollBar(JScrollBar.HORIZONTAL);
					} else {
						scrollbarSpeaker = new JScrollBar(JScrollBar.VERTICAL);
					}
					scrollbarSpeaker.setValue(misc.getSpeakerValue());
					scrollbarSpeaker.addAdjustmentListener(new AdjustmentListener() {
						public void adjustmentValueChanged(AdjustmentEvent e) {
							// Every adjustment, including drags, stores the value and writes a log
							// line.
							misc.setSpeakerValue(e.getValue());
							logger.visualizeLog("Volume changed by slider: " + e.getValue());
						}
					});
					myFrame.add(scrollbarSpeaker);
					scrollbarSpeaker.setBounds(scrollbarParameters.getBounds()[0], scrollbarParameters.getBounds()[1],
							scrollbarParameters.getBounds()[2], scrollbarParameters.getBounds()[3]);
					scrollbarSpeaker.setBackground(misc.getCommandColor());
					if (scrollbarParameters.isTransparent()) {
						scrollbarSpeaker.setOpaque(false);
					}
					scrollbarSpeaker.setVisible(scrollbarParameters.isVisible());
					if (!scrollbarParameters.getComment().equals("")) {
						scrollbarSpeaker.setToolTipText(scrollbarParameters.getComment());
					}
				} else if (scrollbarSpeaker != null) {
					scrollbarSpeaker.setValue(misc.getSpeakerValue());
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				logger.visualizeLog("Sorry, Speaker Volume control is not possible from Java in your system: " + e);
			}
		} else if (scrollbarParameters != null) {
			scrollbarSpeaker = null;
			logger.visualizeLog("Sorry, Speaker Volume control is unsupported in your system.");
		}
		for (int l = 0; l < pars.getLabelsSize(); l++) {
			JLabel label = new JLabel();
			pars.setLabel(l, label);
			myFrame.add(label);
			Tbttn lParam = pars.getLabelsParam(l);
			if (!lParam.isDynamicLabelFlag()) {
				label.setText(lParam.getName().substring(0, lParam.getVisibleNamePartLength()));
			}
			// a label named after an image file shows that image instead of text
			if (lParam.getName().length() > 4) {
				String ext = lParam.getName().substring(lParam.getName().length() - 4);
				if (ext.compareToIgnoreCase(".jpg") == 0 || ext.compareToIgnoreCase(".gif") == 0
						|| ext.compareToIgnoreCase(".png") == 0) {
					label.setText("");
					label.setIcon(new ImageIcon(lParam.getName()));
				}
			}
			label.setName(lParam.getName());
			label.setBounds(lParam.getBounds()[0], lParam.getBounds()[1], lParam.getBounds()[2], lParam.getBounds()[3]);
			// A ground colour of 0 selects the command colour, so 0 cannot be used for an explicit
			// black background.
			if (lParam.getGroundColor() == 0) {
				label.setBackground(misc.getCommandColor());
			} else {
				label.setBackground(new Color(lParam.getGroundColor()));
			}
			label.setFont(new Font(null, lParam.getFontStyle(), lParam.getFontSize()));
			label.setForeground(new Color(lParam.getTextColor()));
			// A label that is not opaque does not paint its background colour, so a transparent
			// label shows only its text or icon.
			if (!lParam.isTransparent()) {
				label.setOpaque(true);
			}
			label.setVisible(lParam.isVisible());
			if (!lParam.getComment().equals("")) {
				label.setToolTipText(lParam.getComment());
			}
			stl.updateMouseLst(label, fakeListeners.new List36());
		}
		// The state request goes out only after every button and label exists, and the own
		// operator point is passed with it. redraw becomes true only after that.
		sockets.commandOperatorSend("<STATE>", (byte) 0, -1, misc.getMyOwnOperatorPoint());
		redraw = true;
		logger.visualizeLog("end of initialization");
		popup = new JPopupMenu();
		// configuration entries are offered only when no password is set
		if (misc.getPassword().equals("")) {
			menuItem = new JMenuItem("Main IC config...");
			stl.updateMenuLst(menuItem, fakeListeners.new List6());
			popup.add(menuItem);
			menuItem = new JMenuItem("Clear Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List7());
			popup.add(menuItem);
			menuItem = new JMenuItem("Voice Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List8());
			popup.add(menuItem);
			menuItem = new JMenuItem("Mute Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List9());
			popup.add(menuItem);
			menuItem = new JMenuItem("Speaker Volume...");
			stl.updateMenuLst(menuItem, fakeListeners.new List10());
			popup.add(menuItem);
			menuItem = new JMenuItem("Log Window...");
			stl.updateMenuLst(menuItem, fakeListeners.new List11());
			popup.add(menuItem);
			menuItem = new JMenuItem("Log Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List12());
			popup.add(menuItem);
			menuItem = new JMenuItem("Event Window...");
			stl.updateMenuLst(menuItem, fakeListeners.new List13());
			popup.add(menuItem);
			menuItem = new JMenuItem("Event Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List14());
			popup.add(menuItem);
			menuItem = new JMenuItem("Table Window...");
			stl.updateMenuLst(menuItem, fakeListeners.new List15());
			popup.add(menuItem);
			menuItem = new JMenuItem("Table Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List16());
			popup.add(menuItem);
			menuItem = new JMenuItem("Record Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List17());
			popup.add(menuItem);
			menuItem = new JMenuItem("Play Window...");
			stl.updateMenuLst(menuItem, fakeListeners.new List18());
			popup.add(menuItem);
			menuItem = new JMenuItem("Play Button...");
			stl.updateMenuLst(menuItem, fakeListeners.new List19());
			popup.add(menuItem);
			submenu = new JMenu("Announce Buttons...");
			for (int a = 0; a < pars.getAnnSize(); a++) {
				menuItem = new JMenuItem(pars.getAnnParam(a).getName());
				stl.updateMenuLst(menuItem, fakeListeners.new List20());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New announce...");
			menuItem.setForeground(Color.GREEN);
			stl.updateMenuLst(menuItem, fakeListeners.new List21());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Point Buttons...");
			for (int j = 0; j < pars.getPointSize(); j++) {
				menuItem = new JMenuItem(pars.getPointsParam(j).getName());
				// Each menu entry copies its button's foreground, so the popup has to be built
				// after the point and message buttons.
				menuItem.setForeground(pars.getPointsButton(j).getForeground());
				stl.updateMenuLst(menuItem, fakeListeners.new List22());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New individual...");
			menuItem.setForeground(Color.BLACK);
			stl.updateMenuLst(menuItem, fakeListeners.new List23());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New group...");
			menuItem.setForeground(Color.BLUE);
			stl.updateMenuLst(menuItem, fakeListeners.new List24());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New master...");
			menuItem.setForeground(Color.GRAY);
			stl.updateMenuLst(menuItem, fakeListeners.new List25());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Message Buttons...");
			for (int m = 0; m < pars.getMessagesSize(); m++) {
				menuItem = new JMenuItem(pars.getMessagesParam(m).getName());
				menuItem.setForeground(pars.getMessagesButton(m).getForeground());
				stl.updateMenuLst(menuItem, fakeListeners.new List26());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New active...");
			menuItem.setForeground(Color.BLACK);
			stl.updateMenuLst(menuItem, fakeListeners.new List27());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New direct...");
			menuItem.setForeground(Color.BLUE);
			stl.updateMenuLst(menuItem, fakeListeners.new List28());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New local...");
			menuItem.setForeground(Color.RED);
			stl.updateMenuLst(menuItem, fakeListeners.new List29());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Labels...");
			for (int l = 0; l < pars.getLabelsSize(); l++) {
				menuItem = new JMenuItem(pars.getLabelsParam(l).getName());
				stl.updateMenuLst(menuItem, fakeListeners.new List30());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New label...");
			menuItem.setForeground(Color.GREEN);
			stl.updateMenuLst(menuItem, fakeListeners.new List31());
			submenu.add(menuItem);
			popup.add(submenu);
			popup.addSeparator();
		}
		menuItem = new JMenuItem("Restart");
		menuItem.setForeground(Color.GREEN);
		stl.updateMenuLst(menuItem, fakeListeners.new List32());
		popup.add(menuItem);
		menuItem = new JMenuItem("Exit");
		menuItem.setForeground(Color.RED);
		stl.updateMenuLst(menuItem, fakeListeners.new List33());
		popup.add(menuItem);
		stl.updateMouseAdapter(myFrame, new PopupListener());
	}
}
