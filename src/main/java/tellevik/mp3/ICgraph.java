/*
 * Builds a Swing intercom console from a delimited configuration and keeps it live with a
 * background loop. reinit reads the file through readConfig and iCConfig and creates one component
 * per entry in the index-aligned arrays of Parameters; main then starts the run thread and an
 * AudioPlayer. The run thread calls regularRun about once a second to blink ringing points, poll
 * discovery and UDP traffic and, when the shared redraw flag is set, repaint buttons and rebuild
 * the table and event lists. State objects toggle toolbar modes, and macro elements reach the
 * check methods, which update a model and then its component.
 */
package tellevik.mp3;

import tellevik.mp3.thread.AudioPlayer;
import tellevik.mp3.thread.CaptureThread;
import tellevik.mp3.thread.PlayThread;
import tellevik.mp3.ui.BackgroundBorder;
import tellevik.mp3.ui.ICDialog;
import tellevik.mp3.ui.MBDialog;
import tellevik.mp3.ui.PBDialog;
import tellevik.mp3.ui.PasswordDialog;
import tellevik.mp3.ui.SCKDialog;
import tellevik.mp3.ui.TBDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Top-level controller for the operator frame; each toolbar button is driven by one State
 * subclass.
 * <p>
 * Holds the intercom window's state: the mode objects, the open edit dialogs, the popup position,
 * and the current announcement and record file. The record methods keep the file, its stream, its
 * name and the recorder indices in step.
 * <p>
 * Applies remote XB commands to the macro, point, announcement and message buttons, keeping each
 * model object and its Swing button in step.
 */
public class ICgraph implements Runnable {
    /**
     * The one top-level window: reinit gives it a fresh content pane and fresh children on each
     * pass, but the frame object itself survives a restart.
     */
    private JFrame myFrame; // data window

    private static final SimpleDateFormat sdfTIME = new SimpleDateFormat("HH:mm:ss"); // for time of day
    private static final SimpleDateFormat sdfDATE = new SimpleDateFormat("yy/MM/dd"); // for creating dates
    /**
     * yWFill reads record names by fixed character positions, so this layout must stay 19
     * characters wide, with the year in positions 0-3 and one separator before each two-digit
     * field.
     */
    private static final SimpleDateFormat sdfREC = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); // for recording


    /**
     * True until the first reinit finishes, so defaultInit and afterInit run on that first pass
     * alone. When no config file exists, readConfig returns before blankStates, so a restart keeps
     * the previous State objects and their params.
     */
    private boolean initMarker = true; // initialization marker

    /**
     * Created by startAudioPlayThread after construction and again after each restart; restart
     * asks the old player to close down and waits for it to end before reinit runs.
     */
    AudioPlayer threadAudioPlayer = null;

    // ------------------- for activity listeners
    StaleListeners stl = new StaleListeners();
    /**
     * State and its subclasses are inner classes, so creating a VoiceState or any other subclass
     * needs an enclosing State instance; this one serves as that outer instance.
     */
    private final State fakeState = new State("", "", false, false);
    // FORMS MODE
    //------Section of functional variables
    private State voice = fakeState.new VoiceState();
    /**
     * blankStates replaces these fields with new objects whenever a config file is read, so code
     * must read the field at use time; a State kept from an earlier pass holds a button that the
     * new content pane does not contain.
     */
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

    /**
     * Zero-sized internal frame created by reinit. While a TB, MB or PB dialog is open, regularRun
     * sets its title from the dialog's name field and writes its position and size back into the
     * dialog's X, Y, W and H fields.
     */
    private JInternalFrame test = null; // internal frame
    /**
     * testX to testH hold the bounds last written to a dialog, so regularRun rewrites a dialog
     * field only when the internal frame has moved or been resized since then.
     */
    private int testX = 0; // the original X
    private int testY = 0; // the original Y
    private int testW = 0; // the original width
    private int testH = 0; // the original height

    /**
     * Rebuilt from scratch by reinit, with the configuration entries included or left out
     * according to the password.
     */
    private JPopupMenu popup = null; // pop-up menu
    private JMenuItem menuItem = null; // pop-up menuItem
    private JMenu submenu = null; // pop-up menu
    /**
     * At most one of these is opened at a time by the edit methods here: iCEdit, tBEdit, mBEdit
     * and pBEdit refuse while dialogFlag is set, and quitDialogs closes and nulls whichever are
     * non-null.
     */
    private ICDialog icDialog = null;
    private TBDialog tbDialog = null;
    private MBDialog mbDialog = null;
    private PBDialog pbDialog = null;
    private SCKDialog sckDialog = null;
    /**
     * Set when an edit method opens a dialog and reset to false by reinit; quitDialogs leaves it
     * as it is, so outside reinit it changes through setDialogFlag.
     */
    private boolean dialogFlag = false; // to draw frames when dialogs are open

    /**
     * Set by the popup listener to where the menu was opened; the pair is read back through getMX
     * and getMY.
     */
    private int mX = 0; // mouse position
    public int mY = 0; // mouse position

    /**
     * Default 300 by 300, overridden by a non-empty width or height field of the IC line. A value
     * of 0 combined with a readable map image becomes the map size plus 16 and 36, so an 800 by
     * 600 map gives an 816 by 636 frame.
     */
    private int formW = 300; // form width
    private int formH = 300; // form height
    /**
     * Discovery period in passes of regularRun, read from the IC line: a positive value both
     * broadcasts and checks, a negative value only checks for lost replies, and 0 turns both off.
     * The lost-reply timeout is the absolute value times 3000 ms, so 60 gives 180000 ms.
     */
    private int discoverTo = 60; // time-out of discover polling
    /**
     * Starts equal to discoverTo so that the first discovery test, cnt++ >= discoverTo, is true at
     * once; with 60, the comparison 60 >= 60 fires and cnt restarts at 1.
     */
    private int cnt = 60; // forces discover on first cycle
    public Parameters pars;
    /**
     * Stays null when there is no SV entry or the speaker Port is not supported; regularRun tests
     * it before pushing a new volume onto the slider.
     */
    private JScrollBar scrollbarSpeaker = null; // system global scrollbar

    /**
     * Overrides transparency so the speaker scrollbar is painted opaque. Scroll bar entries always
     * report not transparent, whatever the SV line says.
     */
    private class ScrollBarTbttn extends Tbttn { // scrollbar is not transparent
        public ScrollBarTbttn(Logger logger, Parameters pars, String s, InetAddress myBroadcastIp, char globalDelimiter) {
            super(logger, pars, s, myBroadcastIp, globalDelimiter);
        }

        @Override
        public boolean isTransparent() {
            return false;
        }
    }

    /**
     * Built from the SV default in defaultInit or from an SV config line; blankStates does not
     * reset it, so it outlives a config read that has no SV line.
     */
    private ScrollBarTbttn scrollbarParameters = null; // real scrollbar
    /**
     * Raised by clicks, rings, discovery changes, ClearState and setRedraw, and consumed by
     * regularRun, which clears it first and then recolors the point buttons and refreshes the
     * table and event lists.
     */
    boolean redraw = false;
    private boolean announcementMode = false;
    /**
     * Index of the announcement button now marked as playing, or -1 when none is;
     * announcementButtonClick and checkParamAB use it so that one announcement plays at a time.
     */
    private int currentAnnouncementPlayingButton = -1;
    public AudioFormats audioFormats;
    public Records recs;
    private Image ico; // icon
    private Image map = null;

    private Sockets sockets;
    private Logger logger;

    private String commandLineArgument;
    /**
     * Counts passes while paging is on so regularRun can resend the page command every fourth
     * pass; reinit sets it back to 0.
     */
    private int pg_cnt = 0;

    /**
     * Written by the menu listener on the Swing event thread and read by the run thread, hence
     * volatile; the run thread clears it and performs the restart itself between passes.
     */
    private volatile boolean restartRequested = false;

    /**
     * Only raises the flag, so the restart runs on the run thread after the current regularRun
     * pass instead of on the event thread that handled the menu click.
     */
    private void requestRestart() {
        restartRequested = true;
    }


    /**
     * Order matters here: the constructor builds everything, including any password prompt, before
     * the frame is shown, and the run loop and the audio player start after the window listener is
     * attached.
     */
    public static void main(String[] args) {
        try {
            // A failure to set the Metal look and feel is printed and start-up continues with the
            // default one.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Throwable e1) {
            e1.printStackTrace(System.out);
        }
        String config = null;
        // The first argument, when present, names the configuration file; otherwise Misc keeps its
        // own default file name.
        if (args.length > 0) config = args[0];
        final ICgraph frame = new ICgraph("Tellevik graph Intercom", config);

        frame.myFrame.setVisible(true);
        frame.myFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                frame.close();
            }
        });

        // The run thread holds regularRun's one-second loop; the audio player thread is started
        // right after from this same main thread.
        new Thread(frame).start();
        frame.startAudioPlayThread();

    } // main

    /**
     * Builds a new AudioPlayer on each call; restart calls this again after waiting for the
     * previous player to end.
     */
    private void startAudioPlayThread() {
        threadAudioPlayer = new AudioPlayer(logger, this, recs, audioFormats, misc);
        threadAudioPlayer.start();
    }

    /**
     * A new capture thread is started on each turn-on of a State whose captureInit is true; no
     * reference to it is kept here.
     */
    private void startCaptureThread() {
        CaptureThread threadCapture = new CaptureThread(logger, this, pars, audioFormats, recs, sockets, misc);
        threadCapture.start();
    }

    /**
     * Likewise a new play thread per turn-on of a State whose playInit is true.
     */
    private void startPlayThread() {
        PlayThread threadPlay = new PlayThread(logger, this, pars, recs, sockets, audioFormats, misc);
        threadPlay.start();
    }

    /**
     * Setting disconnectAll lets the run loop end after its current pass, since run tests that
     * flag before each regularRun; audio formats are closed and open config dialogs quit before
     * the frame is disposed.
     */
    private void close() // finish all working threads
    {
        misc.setDisconnectAll(true);
        audioFormats.close();
        System.out.println(sdfTIME.format(new java.util.Date()) + " > ICgraph has finished. Thanks for using...");
        quitDialogs();
        myFrame.dispose();
    }

    // quit the open config dialogs
    private void quitDialogs() {
        // Does nothing unless dialogFlag is set; each non-null dialog is asked to quit and its
        // field nulled, while dialogFlag itself keeps its value.
        if (dialogFlag) {
            if (icDialog != null) {
                icDialog.quitDialog();
                icDialog = null;
            }
            if (tbDialog != null) {
                tbDialog.quitDialog();
                tbDialog = null;
            }
            if (mbDialog != null) {
                mbDialog.quitDialog();
                mbDialog = null;
            }
            if (pbDialog != null) {
                pbDialog.quitDialog();
                pbDialog = null;
            }
            if (sckDialog != null) {
                sckDialog.quitDialog();
                sckDialog = null;
            }
        }
    }

    // restart the program
    private void restart() {
        // Runs on the run thread. Discovery stops, the audio player is closed and awaited, dialogs
        // quit, and each State that is on is clicked off so its side effects follow, such as
        // closing the record file or hiding its window. Only then are the record file and page UDP
        // link closed and the frame rebuilt by reinit from the original command-line argument,
        // before a new audio player starts.
        recs.setDiscoverGlobalFlag(false);
        threadAudioPlayer.setClosedown(true);
        // Polls every 100 ms until the player thread has ended; there is no time limit on this
        // wait.
        while (threadAudioPlayer.isAlive()) {
          try {
          	Thread.sleep(100);
          } catch (Exception err) {
              err.printStackTrace(System.out);
          }
        }
        quitDialogs();
        // Each test below clicks a State that is on, which flips it off through its own
        // buttonClick rather than just clearing mode.
        if (voice.mode) { // if pressed disactivate
            voice.buttonClick();
        }
        if (page.mode) { // if pressed disactivate
            page.buttonClick();
        }
        if (clear.mode) { // if pressed disactivate
            clear.buttonClick();
        }
        if (logstate.mode) { // if pressed disactivate
            logstate.buttonClick();
        }
        // Turning record off through buttonClick already calls closeRecordFile; the later call
        // then does nothing, since closeRecordFile returns at once without an open file.
        if (record.mode) { // if pressed disactivate
            record.buttonClick();
        }
        if (mute.mode) { // if pressed disactivate
            mute.buttonClick();
        }
        if (event.mode) { // if pressed disactivate
            event.buttonClick();
        }
        if (table.mode) { // if pressed disactivate
            table.buttonClick();
        }
        if (play.mode) { // if pressed disactivate
            play.buttonClick();
        }
        closeRecordFile();
        // The page link is released with the old page param, before reinit replaces that param and
        // connects again.
        sockets.uDPDisconnect(page.param);
        // reinit then replaces misc with a new Misc, and the run loop reads that new object on its
        // next check.
        misc.setDisconnectAll(false);
        logger.visualizeLog("ICgraph restarts...");
        // The frame is hidden while reinit swaps in a new content pane and components, then shown
        // and repainted with redraw raised.
        myFrame.setVisible(false);
        reinit(commandLineArgument);
        myFrame.setVisible(true);
        redraw = true;
        myFrame.repaint();
        startAudioPlayThread();

    } // restart()

    // cycle of various functions
    public void run() {
        // Each Throwable from a pass is printed and the loop carries on, so one failing pass does
        // not stop the console. A pass runs: blink ringing and voice-recorded points, sleep one
        // second, stamp the event time, discovery, paging, periodic messages, incoming UDP,
        // volume, announcement end, redraw, then dialog field sync.
        while (!misc.isDisconnectAll()) {
            try {
                regularRun();
                // The restart request is served after a complete pass, so it does not interrupt
                // regularRun halfway.
                if (restartRequested) {
                    restartRequested = false;
                    restart();
                }
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        }

    } // run()

    // run every second
    private void regularRun() {
        // ------ flashing rings cicle --------------------------
        for (int j = 0; j < pars.getPointSize(); j++) {
            // A ringed point whose last ring is under 6000 ms old alternates between a magenta
            // fill and its normal colors on successive passes, for about six passes in all.
            if (pars.getPointsParam(j) != null && pars.getPointsParam(j).isRinged()) {
                // 6000 ms is roughly six passes of the one-second loop.
                if ((System.currentTimeMillis() - pars.getPointsParam(j).getLastRing()) < 6000) { // if ringed
                    if (pars.getPointsButton(j).getBackground() != Color.MAGENTA) {
                        pars.getPointsButton(j).setBackground(Color.MAGENTA);
                        pars.getPointsButton(j).setContentAreaFilled(true);


                    } else if (pars.getPointsButton(j).getBackground() == Color.MAGENTA) {
                        // showColor restores the state colors, which for a ringed point keeps the
                        // magenta text but drops the magenta fill.
                        showColor(j);
                    }


                } else { // out of time
                    // After 6000 ms the blinking stops and redraw repaints the point normally; the
                    // ringed flag itself stays set, so its text stays magenta.
                    redraw = true;
                }
            }
        }
        // ------ flashing green when recording VOICE cicle -------------
        if (recs.getVoiceFlash() > 0) {
            // voiceFlash counts the remaining passes for the point being voice-recorded. Each pass
            // toggles a green fill, and when the count reaches 0 the voiced flag is cleared, the
            // click time stamped for the event list, and redraw raised.
            if (pars.getPointsButton(recs.getVoiceCurrentPoint()).getBackground() != Color.GREEN) {
                pars.getPointsButton(recs.getVoiceCurrentPoint()).setBackground(Color.GREEN);
                pars.getPointsButton(recs.getVoiceCurrentPoint()).setContentAreaFilled(true);
            } else if (pars.getPointsButton(recs.getVoiceCurrentPoint()).getBackground() == Color.GREEN) {
                showColor(recs.getVoiceCurrentPoint());
            }
            recs.setVoiceFlash(recs.getVoiceFlash() - 1);
            if (recs.getVoiceFlash() == 0) {
                pars.getPointsParam(recs.getVoiceCurrentPoint()).setVoiced(false);
                pars.getPointsParam(recs.getVoiceCurrentPoint()).setLastClick(System.currentTimeMillis());
                redraw = true;
            }
        }

        // ------ Define delay to the next loop --------------------------

        try {
            // This sleep sets the one-second cadence in which discoverTo, the page resend and the
            // blinking counters are measured.
            Thread.sleep(1000);
        } catch (Exception err) {
            err.printStackTrace(System.out);
        }
        // One timestamp per pass, used below for discovery timeouts and message due times and also
        // passed to commandMessageSend.
        misc.setEventTime(System.currentTimeMillis());

        // Broadcast branch: with discoverTo = 60, cnt starts at 60, so the first pass sends at
        // once and resets cnt to 1; it then climbs back to 60, and the next broadcast goes out 60
        // passes later.
        if (recs.isDiscoverGlobalFlag() && (discoverTo > 0)) { // add one number or set 1 if the counter cnt-marker is
            // used
            if (cnt++ >= discoverTo) {
                cnt = 1;
                sockets.commandMessageSend("c=" + 65535, -1, -2, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
            }
        }
        if (recs.isDiscoverGlobalFlag() && (discoverTo != 0)) {
            // Example: a discoverTo of 60 or -60 gives 180000 ms, so a dynamic point is declared
            // lost after that long without a reply, three times the broadcast period when
            // discoverTo is positive.
            long check_to = Math.abs(discoverTo) * 3000; // check every 3 DISCOVER requests (timeout)
            // ----- check -----------------------------------------------------------
            for (int j = 0; j < pars.getPointSize(); j++) {
                Point p = pars.getPointsParam(j);
                // Points already marked unresolved are skipped here; only resolved ones are tested
                // for loss.
                if (!p.isDiscover()) { // if is static point used for aliases or remote command
                    // A first IpJ entry of -2 marks a point whose address comes from discovery
                    // replies. When its last reply is older than check_to, its address is cleared,
                    // it is marked unresolved, and dynamic labels are told through dynamicLabel
                    // with a null address.
                    if (p.getIpJ()[0] == -2) { // try to discover remote IP

                        if (((misc.getEventTime() - p.getLastDiscoverReply()) > check_to)) {
                            // Clearing the first IP also makes groups that list this point fail
                            // their next membership check.
                            p.setIp(null, 0); // we lost remote host
                            p.setDiscover(true); // is NOT OK!
                            redraw = true; // net change
                            logger.visualizeLog("lost remote DISCOVER reply from [" + p.getName() + "]. Dynamic IP is NOT resolved again.");
                            dynamicLabel(null, "the data source [" + p.getName() + "] is not available more.");
                        }
                    } else if (p.getIpJ()[0] >= -1) { // check is ALIAS
                        p.setDiscover(false); // we suppose now is ALIASED

                        for (int z = 0; z < p.getItems(); z++) // check all points
                        {
                            if ((p.getIpJ()[z] > -1) && (pars.getPointsParam(p.getIpJ()[z]).getIp()[0] == null)) {
                                p.setDiscover(true); // is NOT OK!
                            }
                        }
                        if (p.isDiscover()) { // if something lost in the group

                            logger.visualizeLog("some dynamic IPs for group point [" + p.getName() + "] are NOT resolved by aliases again.");
                            redraw = true; // net change
                        }
                    }
                }
            } // check
        } // if
        // pg_cnt grows only while page mode is on. From 0 the send fires when the old value
        // reaches 4, on the fifth pass, and resets it to 1; after that it fires every fourth pass.
        if (page.mode && (pg_cnt++ >= 4)) { // force to send page reply
            pg_cnt = 1;
            sockets.sendBARPCommand(3, 0, page.param.getAudioSendingPort(), true, misc.getMyOwnOperatorPoint(), audioFormats); // resend
        }
        // Drains the page queue: getPageMessage is called until it returns false, so several
        // pending page messages are handled in one pass.
        if (page.param != null) { // if channel is exists
            while (sockets.getPageMessage(misc.getMyOwnOperatorPoint(), misc.getMyIp())) {
            }
        }
        // --and check a first flag -----------------------------------------------------------------
        for (int m = 0; m < pars.getMessagesSize(); m++) {
            // A message with a positive sending period is sent when this pass's event time is past
            // its next sending time; nothing in this loop moves that time forward.
            if ((pars.getMessagesParam(m).getSendingPeriod() > 0) && (misc.getEventTime() > pars.getMessagesParam(m).getNextSendingTime())) {
                sockets.commandMessageSend(pars.getMessagesParam(m).getCommand(), m, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
            }
        }
        // Same draining pattern for incoming UDP command traffic, which is split with the
        // configured delimiter.
        while (sockets.getUDPMessage(misc.getMyIp(), misc.getMyOwnOperatorPoint(), misc.getGlobalDelimiter())) {
        }
        // The update flag is cleared before the slider moves. JScrollBar.setValue also fires the
        // slider's adjustment listener, which writes the same value back into misc and logs it.
        if ((scrollbarSpeaker != null) && misc.isSpeakerVolumeUpdate()) {
            // read current audio volume and push to scroll
            misc.setSpeakerVolumeUpdate(false);
            logger.visualizeLog("changing a real VOLUME control: " + misc.getSpeakerValue());
            scrollbarSpeaker.setValue(misc.getSpeakerValue());
            if (!scrollbarParameters.getComment().equals("")) scrollbarSpeaker.setToolTipText(scrollbarParameters.getComment() + " " + misc.getSpeakerValue() + "%");
        }
        // When recs no longer holds a WAV file name but an announcement button is still marked
        // playing, the button is reset through announcementStop, so a playback cleared by a
        // record-list click or by the play button also ends the announcement's display.
        if (recs.getWAVFile().equals("") && (currentAnnouncementPlayingButton > -1)) {
            announcementStop(currentAnnouncementPlayingButton);
        }
        // redraw was raised since the last pass: point colors are recomputed, table rows rewritten
        // in point order, and the event list rebuilt from click times.
        if (redraw) {
            redraw = false; // out event
            for (int j = 0; j < pars.getPointSize(); j++) {
                showColor(j);
            }
            // -- regular collapsed table update (with refresh all items)
            if (table.window != null) {
                for (int j = 0; j < pars.getPointSize(); j++) {
                    // Table row j stays bound to point j; active points are selected here, and
                    // tableWindowClick later compares the selection against the active flags.
                    table.window.replaceItem(pars.getPointsParam(j).getTableName() + " > " + showState(j), j);
                    if (pars.getPointsParam(j).isActive()) {
                        table.window.select(j);
                    }
                }
            }
            if (event.window != null) {
                try {
                    Thread.sleep(misc.getDoubleClickTime());
                } catch (Exception e) {
                }
                // set the moment to "remember" events are already shown
                for (int j = 0; j < pars.getPointSize(); j++) {
                    // The rebuild borrows lastClick as a sort key: real times are saved in
                    // lastEvent, points that are busy or in no active, voiced, talk, ringed or
                    // force state get 0 and are left out, the list is filled newest first, and the
                    // saved times are restored at the end.
                    Point p = pars.getPointsParam(j);
                    // lastEvent keeps the real click time while lastClick serves as the sort key
                    // below.
                    p.setLastEvent(p.getLastClick()); // remember last event is shown
                    // ---- normalize event -----------------------------
                    if (p.isBusy()) {
                        p.setLastClick(0); // not show events
                    } else if (p.isActive() || p.isVoiced() || p.isTalk() || p.isRinged() || p.isForce()) {
                    } else {
                        p.setLastClick(0); // not show events
                    }
                }
                // refresh events by what logged before
                for (int e = 0; e < misc.getEvents(); e++) {
                    event.window.replaceItem("", e);
                }
                // Each row takes the point with the smallest age since its last click among those
                // still nonzero, then zeroes it so it cannot be picked twice. Example: A clicked 2
                // s ago and B 5 s ago fill row 0 with A and row 1 with B; the third search finds
                // nothing, stores -1 and stops.
                for (int e = 0; e < misc.getEvents(); e++) {
                    long delta = 0;
                    // Only ages below 1000000000 ms, about 11.6 days, can be picked, since the
                    // test is strictly greater.
                    long min_delta = 1000000000; // large initial value
                    int min_j = -1;
                    for (int j = 0; j < pars.getPointSize(); j++) { // check for the smallest delta (without repeating) (if timer is not 0)
                        Point p = pars.getPointsParam(j);
                        if (p.getLastClick() != 0) {
                            delta = misc.getEventTime() - p.getLastClick();
                            if (min_delta > delta) {
                                min_delta = delta;
                                min_j = j;
                            }
                        }
                    }
                    // eventArray maps each row to its point index for eventWindowClick, with -1
                    // ending the used rows.
                    misc.getEventArray()[e] = min_j;
                    if (min_j == -1) {
                        // Fewer eligible points than rows leave the remaining rows empty, as
                        // cleared just above.
                        break; // because we don't found unique events
                    }
                    // The row shows the click time as HH:mm:ss, the padded table name and the
                    // state text; active points are selected.
                    java.util.Date ldt = new java.util.Date(pars.getPointsParam(min_j).getLastClick());
                    event.window.replaceItem(sdfTIME.format(ldt) + " > " + pars.getPointsParam(min_j).getTableName() + " > " + showState(min_j), e);
                    if (pars.getPointsParam(min_j).isActive()) {
                        event.window.select(e);
                    }
                    // Zeroing removes this point from the remaining searches of this rebuild.
                    pars.getPointsParam(min_j).setLastClick(0); // clear event
                } // end FOR
                // set the moment to "remember" events are already shown
                for (int j = 0; j < pars.getPointSize(); j++) {
                    // Restores the real click times saved in lastEvent, undoing both the
                    // normalization and the zeroing done by the search.
                    pars.getPointsParam(j).setLastClick(pars.getPointsParam(j).getLastEvent());
                }
            }
        } // redraw
        // While a config dialog is open, the frame size is copied into the IC dialog and the
        // preview frame's bounds into whichever TB, MB or PB dialog is open, each field rewritten
        // only on change.
        if (dialogFlag) {
            if (icDialog != null) {
                if (myFrame.getWidth() != formW) {
                    formW = myFrame.getWidth();
                    icDialog.getWf().setText(Integer.toString(formW));
                }
                if (myFrame.getHeight() != formH) {
                    formH = myFrame.getHeight();
                    icDialog.getHf().setText(Integer.toString(formH));
                }
            }
            if (tbDialog != null) {
                // The preview frame's title follows the dialog's name field on each pass, and the
                // frame is repainted after its fields are synced.
                getTest().setTitle(tbDialog.getNm().getText());
                if (getTest().getX() != testX) {
                    testX = getTest().getX();
                    tbDialog.getXf().setText(Integer.toString(testX));
                }
                if (getTest().getY() != testY) {
                    testY = getTest().getY();
                    tbDialog.getYf().setText(Integer.toString(testY));
                }
                if (getTest().getWidth() != testW) {
                    testW = getTest().getWidth();
                    tbDialog.getWf().setText(Integer.toString(testW));
                }
                if (getTest().getHeight() != testH) {
                    testH = getTest().getHeight();
                    tbDialog.getHf().setText(Integer.toString(testH));
                }
                getTest().repaint();
            }
            if (mbDialog != null) {
                getTest().setTitle(mbDialog.getNm().getText());
                if (getTest().getX() != testX) {
                    testX = getTest().getX();
                    mbDialog.getXf().setText(Integer.toString(testX));
                }
                if (getTest().getY() != testY) {
                    testY = getTest().getY();
                    mbDialog.getYf().setText(Integer.toString(testY));
                }
                if (getTest().getWidth() != testW) {
                    testW = getTest().getWidth();
                    mbDialog.getWf().setText(Integer.toString(testW));
                }
                if (getTest().getHeight() != testH) {
                    testH = getTest().getHeight();
                    mbDialog.getHf().setText(Integer.toString(testH));
                }
                getTest().repaint();
            }
            if (pbDialog != null) {
                getTest().setTitle(pbDialog.getNm().getText());
                if (getTest().getX() != testX) {
                    testX = getTest().getX();
                    pbDialog.getXf().setText(Integer.toString(testX));
                }
                if (getTest().getY() != testY) {
                    testY = getTest().getY();
                    pbDialog.getYf().setText(Integer.toString(testY));
                }
                if (getTest().getWidth() != testW) {
                    testW = getTest().getWidth();
                    pbDialog.getWf().setText(Integer.toString(testW));
                }
                if (getTest().getHeight() != testH) {
                    testH = getTest().getHeight();
                    pbDialog.getHf().setText(Integer.toString(testH));
                }
                getTest().repaint();
            }
        } // dialogFlag
    } // regularRun()

    // create a 128-byte bitmap of all active point IDs
    byte[] pageBitmap(boolean bm) {
        // Point id n sets bit n-1, counted from the high bit of byte 0. Example: id 10 gives i =
        // 9, byte 1 and mask 1 << 6, which is 0x40. Busy points, inactive points and ids of 0 or
        // less are left out, and bm false returns 128 zero bytes.
        byte[] bitmap = new byte[128];
        if (!bm) {
            return bitmap;
        }
        for (int j = 0; j < pars.getPointSize(); j++) {
            if (pars.getPointsParam(j).isActive() && !pars.getPointsParam(j).isBusy()
                    && (pars.getPointsParam(j).getId() > 0)) { // dismiss not assigned ID
                // Ids count from 1, so id 1 maps to bit index 0.
                int i = pars.getPointsParam(j).getId() - 1;
                bitmap[i / 8] = (byte) (bitmap[i / 8] | (1 << (7 - i % 8)));
            }
        }
        return bitmap;
    } // bitmap

    // update dynamic labels from a reply
    boolean dynamicLabel(InetAddress ia, String reply) {
        // Logs the source, naming the point when the address matches one, then offers the reply to
        // each dynamic label. A label follows its fixed IP, else the first IP of the point named
        // by its alias, else every reply; the result tells whether any label text was set.
        boolean result = false;

        if (ia != null) {
            if (pars.getPointByIP(ia) == -1) // if no point found
            {
                logger.visualizeLog("dynamic reply or request from [" + ia.getHostAddress() + "->?] " + reply);
            } else {
                logger.visualizeLog(
                        "dynamic reply or request from [" + ia.getHostAddress() + "->" + pars.getPointsParam(pars.getPointByIP(ia)).getName() + "] " + reply);
            }
        } else {
            logger.visualizeLog("internal dynamic check: " + reply);
        }
        for (int l = 0; l < pars.getLabelsSize(); l++) {
            if (pars.getLabelsParam(l).isDynamicLabelFlag()) {
                InetAddress IP = null;
                if (pars.getLabelsParam(l).getIp() != null) {
                    IP = pars.getLabelsParam(l).getIp();
                } else if (!pars.getLabelsParam(l).getAlias().equals("")) { // if alias is set
                    IP = pars.pointIP(pars.getPoint(pars.getLabelsParam(l).getAlias()), 0);
                    // An alias whose point has no resolved first IP blanks the label and skips it
                    // for this reply.
                    if (IP == null) { // alias IP not found
                        pars.getLabel(l).setText("");
                        continue;
                    }
                }
                // With ia null, as in regularRun's internal check, only labels with no fixed IP
                // and no alias match, since IP.equals(null) is false.
                if ((IP == null) || IP.equals(ia)) {
                    // Tag rules: no beginning tag takes the whole reply, the tag <HTML> wraps it
                    // as HTML with newlines turned into <br>, and any other tag selects the text
                    // after it. Example: reply "temp=21C;" with tags "temp=" and ";" gives "21C";
                    // a reply without the beginning tag leaves the label unchanged.
                    if (pars.getLabelsParam(l).getSearchBeginningTag().equals("")) {
                        pars.getLabel(l).setText(reply);
                        result = true;
                    } else if (pars.getLabelsParam(l).getSearchBeginningTag().equals("<HTML>")) {
                        pars.getLabel(l).setText("<html>" + reply.replaceAll("\n", "<br>") + "</html>");
                        result = true;
                    } else {
                        int i = reply.indexOf(pars.getLabelsParam(l).getSearchBeginningTag());
                        if (i >= 0) { // target found
                            // Moves past the tag so the label text starts right after it.
                            i = i + pars.getLabelsParam(l).getSearchBeginningTag().length();// found a target index
                            if (pars.getLabelsParam(l).getSearchEndTag().equals("")) {
                                pars.getLabel(l).setText(reply.substring(i));
                                result = true;
                            } else {
                                // The end tag is searched from after the beginning tag.
                                int j = reply.indexOf(pars.getLabelsParam(l).getSearchEndTag(), i); // try to find fhe finish
                                if (j < 0) {
                                    pars.getLabel(l).setText(reply.substring(i));
                                    result = true;
                                } else {
                                    pars.getLabel(l).setText(reply.substring(i, j));
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    } // dynamicLabel

    // process ring action
    void ringAction(int ring_j) {
        // Ring action 1 selects the point if it is passive and 2 deselects it if it is active. The
        // point is then marked ringed, recolored, its click and ring times stamped for blinking
        // and the event list, and redraw raised.
        Point p = pars.getPointsParam(ring_j);
        if (p.getRingAction() != 0) {
            // A ring changes selection only when the point is not already in the target state.
            if ((p.getRingAction() == 1) && !p.isActive()) {
                p.setActive(true); // select the point
                logger.visualizeLog("[" + p.getName() + "] is selected by RING");
            } else if ((p.getRingAction() == 2) && p.isActive()) {
                p.setActive(false); // deselect the point
                logger.visualizeLog("[" + p.getName() + "] is deselected by RING");
            }
        }
        // allPassive is computed before this point is marked ringed, so a ring on an otherwise
        // idle console moves focus to the ringing button, provided both list windows exist and
        // neither has focus.
        boolean allPassive = true; // to avoid focus from other places
        for (int j = 0; j < pars.getPointSize(); j++) {
            if (pars.getPointsParam(j).isActive() || pars.getPointsParam(j).isRinged()) {
                allPassive = false;
            }
        }
        if (allPassive && (table.window != null) && (!table.window.hasFocus()) && (event.window != null) && (!event.window.hasFocus())) {
            pars.getPointsButton(ring_j).requestFocus();
        }
        p.setRinged(true); // show that we have got the RING
        showColor(ring_j);
        p.setLastClick(System.currentTimeMillis()); // set lastClick
        p.setLastRing(System.currentTimeMillis()); // set lastRing
        redraw = true;
        // A non-blank ring file name is written into recs as the WAV file, replacing whatever
        // announcement or record name was there.
        if (!p.getRingFileName().trim().equals("")) { // if file name exists
            recs.setWAVFile(p.getRingFileName());
        }
    } // ringAction

    // send RING and TALK states of all free points to point j
    void sendState(int j) {
        // For each point that is not busy, sends its RING+ and TALK+ states to point j, tagging
        // each message with the point index cast to a byte.
        for (int state_j = 0; state_j < pars.getPointSize(); state_j++) {
            Point p = pars.getPointsParam(state_j);
            // Busy points send nothing, whatever their ring or talk state.
            if (!p.isBusy()) {
                if (p.isRinged()) {
                    sockets.commandOperatorSend("<RING+>", (byte) state_j, j, misc.getMyOwnOperatorPoint());
                }
                if (p.isTalk()) { // check talk
                    sockets.commandOperatorSend("<TALK+>", (byte) state_j, j, misc.getMyOwnOperatorPoint());
                }
            }
        }
    } // sendState

    // reload the record file list and, if asked, fill the play window with it
    private int yWFill(boolean fill) {
        // Rereads the record directory into recs and returns the file count. With fill true it
        // also rewrites the play window so row y shows a readable form of file y, which the play
        // click handlers index by selection.
        recs.setRecordFileList(recs.getRecordDirName().listFiles());
        // The list is read fresh from disk, so the count reflects files added or removed since the
        // last read.
        int count = recs.getRecordFileList().length; // common file number
        if (fill) {
            play.window.removeAll();
            try {

                for (int y = 0; y < count; y++) {
                    String fn = recs.getRecordFileList()[y].getName();
                    String ms = fn;
                    int dot = fn.lastIndexOf(".");
                    if (dot < 0) dot = fn.length(); // a name without extension is shown whole
                    // Names starting with "20" with a last dot at 20 or later are read as the
                    // sdfREC layout. Characters 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18 hold the date
                    // and time, and the text from 20 up to the last dot is appended.
                    if (dot >= 20 && fn.substring(0, 2).equals("20")) {
                        // Example: YYYY_MM_DD_hh_mm_ss_[Door]_S.mp3 is shown as YYYY/MM/DD
                        // hh:mm:ss [Door]_S.
                        ms = fn.substring(0, 4) + "/" + fn.substring(5, 7) + "/" + fn.substring(8, 10) + " " + fn.substring(11, 13) + ":" + fn.substring(14, 16) + ":"
                                + fn.substring(17, 19) + " " + fn.substring(20, dot);
                    } else {
                        // A name not starting with 20, or too short before its last dot, is shown
                        // without its extension.
                        ms = fn.substring(0, dot);
                    }
                    play.window.add(ms, y);
                } // end FOR
                return count;
            } catch (Exception err) {
                logger.visualizeLog("Error with reading RECORDS: " + err);
            }
        }
        return count;
    } // yWFill


	/**
	 * The configuration argument is kept so restart can rebuild from the same file.
	 */
	private ICgraph(String s, String config) {
		myFrame = new JFrame(s);
		commandLineArgument = config;
		reinit(config);
	}

	// (re)builds the whole frame content from the configuration
	private void reinit(String config) {
		// Rebuilds everything: counters reset so no announcement plays, no dialog is open and
		// discovery is due on the first pass; new Misc, Parameters, Records, AudioFormats and
		// Logger are made; the config is read; then the components are created and placed. Order
		// matters, because Sockets needs misc, iCConfig writes into Sockets, and component
		// creation reads the arrays readConfig sized.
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
		try {
			// The local host's address becomes myIp, later used to find this console's own point;
			// a lookup failure is printed and start-up continues.
			misc.setMyIp(InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()));
			// Default target for broadcasts: the limited broadcast address, which is not forwarded
			// by routers. The system property icgraph.broadcast points it elsewhere.
			misc.setMyBroadcastIp(InetAddress.getByName(System.getProperty("icgraph.broadcast", "255.255.255.255")));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		pars = new Parameters();
		recs = new Records();
		audioFormats = new AudioFormats();
		// The logger is bound to the current logstate; blankStates rebinds it when it replaces
		// logstate.
		logger = new Logger(logstate, pars, this);
		// defaultInit needs the logger and pars created just above, and runs before readConfig so
		// a config file can override the defaults.
		if (initMarker) {
			defaultInit();
		}
		// Created before readConfig because iCConfig writes ports into it and each Point
		// constructor reads its local port.
		sockets = new Sockets(logger, this, pars, misc);
		logger.visualizeLog("Graphical Intercom Java Application");
		logger.visualizeLog("(c)Examplecorp,2007-2010 " + misc.getVersion());
		// readConfig ends the process with status 1 on a malformed file.
		readConfig();
		if (initMarker) {
			afterInit();
			initMarker = false;
		}
		// The payload is chosen from the format letter of the IC line, or from the Records default
		// when the line gave none.
		audioFormats.decidePayload(recs.getDefaultPCMAudioFormat());
		JPanel fp = new JPanel();
		fp.setOpaque(false);
		myFrame.setContentPane(fp);
		// With a null layout, each component is placed by the setBounds values from its config
		// entry.
		myFrame.setLayout(null);
		myFrame.setFont(new Font(null, Font.BOLD, 12));
		myFrame.setBackground(Color.LIGHT_GRAY);
		// The icon file is loaded by a path relative to the working directory.
		ico = myFrame.getToolkit().getImage("tellevik.jpg");
		myFrame.prepareImage(ico, myFrame);
		myFrame.setIconImage(ico);
		audioFormats.init();
		if (!misc.getTitle().equals("")) {
			myFrame.setTitle(misc.getTitle());
		}
		// The preview frame starts with zero bounds and is added to the frame like any other
		// component.
		setTest(new JInternalFrame("", true));
		myFrame.add(getTest());
		getTest().setFrameIcon(null);
		getTest().setBounds(0, 0, 0, 0);
		getTest().setVisible(true);
		// a startup password of "" or "0" means no check
		if (!misc.getPassword().equals("") && !misc.getPassword().equals("0")) {
			// PasswordDialog blocks start-up until it returns; a wrong entry logs and ends the
			// process with status 1.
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
		// A map image becomes the frame's background border; a read failure only logs and leaves
		// the plain background.
		if (!misc.getMapName().trim().equals("")) {
			try {
				map = ImageIO.read(new File(misc.getMapName()));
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
		// One JButton per Macro, stored at the same index in pars. The button name is the full
		// macro name, which the click listener uses to find the macro again, while the text shows
		// the first getVisibleNamePartLength characters.
		for (int x = 0; x < pars.getMacrosSize(); x++) {
			JButton macro = new JButton();
			Macro mParam = pars.getMacrosParam(x);
			pars.setMacrosButton(x, macro);
			myFrame.add(macro);
			macro.setMargin(new Insets(1, 1, 1, 1));
			macro.setName(mParam.getName());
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
			// Registered through stl like the other listeners here, so a later registration on the
			// same component replaces this one.
			stl.updateBtnLst(macro, listeners.new MacroClickListener());
			stl.updateKeyLst(macro, listeners.new MacroKeyListener());
		}
		clear.init(misc.getCommandColor());
		myFrame.add(clear.button);
		voice.init(misc.getCommandColor());
		myFrame.add(voice.button);
		mute.init(misc.getCommandColor());
		myFrame.add(mute.button);
		page.init(misc.getCommandColor());
		myFrame.add(page.button);
		// The point whose address equals this machine's is this console's own point.
		misc.setMyOwnOperatorPoint(pars.getPointByIP(misc.getMyIp()));
		// One JButton per point at the same index; its name is the full point name, which
		// pointButtonClick maps back to the index through getPoint.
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
			// This console's own point is marked busy, so clicks on it only trigger a redraw and
			// sendState skips it.
			if (j == misc.getMyOwnOperatorPoint()) {
				pointParam.setBusy(true);
			}
			pButton.setVisible(pointParam.isVisible());
			if (pointParam.getComment().compareTo("") != 0) {
				pButton.setToolTipText(pointParam.getComment());
			}
			stl.updateBtnLst(pButton, listeners.new PointClickListener());
			stl.updateKeyLst(pButton, listeners.new PointKeyListener());
		}
		// pad all point names with blanks to the longest one for the table view
		int x = 0;
		// Pads each table name with spaces to the longest point name so rows line up in the
		// monospaced lists. Example: names Door and Gate 12 give width 7, so Door gets three
		// trailing spaces.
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
		// table.init must follow the padding, since it adds one row per point using the table
		// names.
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
		// Creates the record directory when it is missing; mkdir creates only the last level of
		// the path.
		if (!recs.getRecordDirName().isDirectory()) {
			recs.getRecordDirName().mkdir();
		}
		// The record count is taken before play.init, which sizes its list from it plus
		// getAddRecords.
		recs.setCurrentRecords(yWFill(false));
		record.init(misc.getCommandColor());
		myFrame.add(record.button);
		play.init(misc.getCommandColor());
		myFrame.add(play.button);
		if (play.window != null) {
			myFrame.add(play.window);
		}
		// Message buttons get a text color by kind: blue when the message has a list of points,
		// red when local, black otherwise, the same colors as the New direct, New local and New
		// active menu entries.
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
			// Tested in this order, so a message with both a point list and the local flag is
			// drawn blue.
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
			// Message, announcement and macro listeners find their entry again by the button's
			// name.
			stl.updateBtnLst(mButton, listeners.new MessageClickListener());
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
			stl.updateBtnLst(annButton, listeners.new AnnouncementClickListener());
		}
		// Opens the UDP side for paging with the page button's settings.
		sockets.uDPConnect(page.param);
		// When the system offers a speaker Port, it is opened and handed to misc; a slider is then
		// built from the SV entry, horizontal when wider than high, and its changes are written to
		// misc as the speaker value.
		if (AudioSystem.isLineSupported(Port.Info.SPEAKER)) {
			try {
				Port line = (Port) AudioSystem.getLine(Port.Info.SPEAKER);
				line.open();
				misc.setSpeakerPort(line);
				// Without SV settings no slider is made, but the Port is still opened and handed
				// to misc.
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
		// One JLabel per label entry. Dynamic labels start without text and are filled later by
		// dynamicLabel; a name ending in .jpg, .gif or .png, in any letter case, shows that image
		// file instead of text.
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
			// A ground color of 0 falls back to the command color.
			if (lParam.getGroundColor() == 0) {
				label.setBackground(misc.getCommandColor());
			} else {
				label.setBackground(new Color(lParam.getGroundColor()));
			}
			label.setFont(new Font(null, lParam.getFontStyle(), lParam.getFontSize()));
			label.setForeground(new Color(lParam.getTextColor()));
			// A transparent label stays non-opaque, so its background color is not painted.
			if (!lParam.isTransparent()) {
				label.setOpaque(true);
			}
			label.setVisible(lParam.isVisible());
			if (!lParam.getComment().equals("")) {
				label.setToolTipText(lParam.getComment());
			}
			stl.updateMouseLst(label, listeners.new LabelMouseListener());
		}
		// Sends a <STATE> request once the frame is built.
		sockets.commandOperatorSend("<STATE>", (byte) 0, -1, misc.getMyOwnOperatorPoint());
		redraw = true;
		logger.visualizeLog("end of initialization");
		// Rebuilt on each reinit. An empty password both skips the start-up check and adds the
		// configuration entries; "0" skips the check but leaves them out. Restart and Exit are
		// added in either case.
		popup = new JPopupMenu();
		// configuration entries are offered only when no password is set
		if (misc.getPassword().equals("")) {
			menuItem = new JMenuItem("Main IC config...");
			stl.updateMenuLst(menuItem, listeners.new IcConfigMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Clear Button...");
			stl.updateMenuLst(menuItem, listeners.new ClearButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Voice Button...");
			stl.updateMenuLst(menuItem, listeners.new VoiceButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Mute Button...");
			stl.updateMenuLst(menuItem, listeners.new MuteButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Speaker Volume...");
			stl.updateMenuLst(menuItem, listeners.new SpeakerVolumeMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Log Window...");
			stl.updateMenuLst(menuItem, listeners.new LogWindowMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Log Button...");
			stl.updateMenuLst(menuItem, listeners.new LogButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Event Window...");
			stl.updateMenuLst(menuItem, listeners.new EventWindowMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Event Button...");
			stl.updateMenuLst(menuItem, listeners.new EventButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Table Window...");
			stl.updateMenuLst(menuItem, listeners.new TableWindowMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Table Button...");
			stl.updateMenuLst(menuItem, listeners.new TableButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Record Button...");
			stl.updateMenuLst(menuItem, listeners.new RecordButtonMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Play Window...");
			stl.updateMenuLst(menuItem, listeners.new PlayWindowMenuListener());
			popup.add(menuItem);
			menuItem = new JMenuItem("Play Button...");
			stl.updateMenuLst(menuItem, listeners.new PlayButtonMenuListener());
			popup.add(menuItem);
			submenu = new JMenu("Announce Buttons...");
			// Each edit item is labeled with the entry's name, which its listener uses to look the
			// entry up again.
			for (int a = 0; a < pars.getAnnSize(); a++) {
				menuItem = new JMenuItem(pars.getAnnParam(a).getName());
				stl.updateMenuLst(menuItem, listeners.new EditAnnouncementMenuListener());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New announce...");
			menuItem.setForeground(Color.GREEN);
			stl.updateMenuLst(menuItem, listeners.new NewAnnouncementMenuListener());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Point Buttons...");
			for (int j = 0; j < pars.getPointSize(); j++) {
				menuItem = new JMenuItem(pars.getPointsParam(j).getName());
				menuItem.setForeground(pars.getPointsButton(j).getForeground());
				stl.updateMenuLst(menuItem, listeners.new EditPointMenuListener());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New individual...");
			menuItem.setForeground(Color.BLACK);
			stl.updateMenuLst(menuItem, listeners.new NewIndividualPointMenuListener());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New group...");
			menuItem.setForeground(Color.BLUE);
			stl.updateMenuLst(menuItem, listeners.new NewGroupPointMenuListener());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New master...");
			menuItem.setForeground(Color.GRAY);
			stl.updateMenuLst(menuItem, listeners.new NewMasterPointMenuListener());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Message Buttons...");
			for (int m = 0; m < pars.getMessagesSize(); m++) {
				menuItem = new JMenuItem(pars.getMessagesParam(m).getName());
				menuItem.setForeground(pars.getMessagesButton(m).getForeground());
				stl.updateMenuLst(menuItem, listeners.new EditMessageMenuListener());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New active...");
			menuItem.setForeground(Color.BLACK);
			stl.updateMenuLst(menuItem, listeners.new NewActiveMessageMenuListener());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New direct...");
			menuItem.setForeground(Color.BLUE);
			stl.updateMenuLst(menuItem, listeners.new NewDirectMessageMenuListener());
			submenu.add(menuItem);
			menuItem = new JMenuItem("New local...");
			menuItem.setForeground(Color.RED);
			stl.updateMenuLst(menuItem, listeners.new NewLocalMessageMenuListener());
			submenu.add(menuItem);
			popup.add(submenu);
			submenu = new JMenu("Labels...");
			for (int l = 0; l < pars.getLabelsSize(); l++) {
				menuItem = new JMenuItem(pars.getLabelsParam(l).getName());
				stl.updateMenuLst(menuItem, listeners.new EditLabelMenuListener());
				submenu.add(menuItem);
			}
			submenu.addSeparator();
			menuItem = new JMenuItem("New label...");
			menuItem.setForeground(Color.GREEN);
			stl.updateMenuLst(menuItem, listeners.new NewLabelMenuListener());
			submenu.add(menuItem);
			popup.add(submenu);
			popup.addSeparator();
		}
		// Restart only raises the flag; the run thread carries it out after the current pass.
		menuItem = new JMenuItem("Restart");
		menuItem.setForeground(Color.GREEN);
		stl.updateMenuLst(menuItem, listeners.new RestartMenuListener());
		popup.add(menuItem);
		menuItem = new JMenuItem("Exit");
		menuItem.setForeground(Color.RED);
		stl.updateMenuLst(menuItem, listeners.new ExitMenuListener());
		popup.add(menuItem);
		// The popup listener goes on the frame through stl, so a restart, which reuses the frame,
		// does not add a second one.
		stl.updateMouseAdapter(myFrame, new PopupListener());
	}

	// removes the '~' hidden marker from the config strings of the controls
	private void afterInit() {
		// Strips the '~' marker from the config strings of the toolbar controls after the first
		// read. Example with ':' as delimiter: "CB:~Clear All:10..." becomes "CB:Clear All:10...".
		// Params left null, as when a config file lacked that control, are skipped.
		String cfg = "";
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
			// replace removes every '~' in the string, unlike the replaceFirst calls used for
			// clear and voice, which remove the first one.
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
			logstate.windowParam.setConfigString(cfg);
		}
		if (logstate.param != null) {
			cfg = logstate.param.getConfigString();
			cfg = cfg.replace("~", "");
			logstate.param.setConfigString(cfg);
		}
		if (table.windowParam != null) {
			cfg = table.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			table.windowParam.setConfigString(cfg);
		}
		if (table.param != null) {
			cfg = table.param.getConfigString();
			cfg = cfg.replace("~", "");
			table.param.setConfigString(cfg);
		}
		if (event.windowParam != null) {
			cfg = event.windowParam.getConfigString();
			cfg = cfg.replace("~", "");
			event.windowParam.setConfigString(cfg);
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
			play.windowParam.setConfigString(cfg);
		}
		if (play.param != null) {
			cfg = play.param.getConfigString();
			cfg = cfg.replace("~", "");
			play.param.setConfigString(cfg);
		}
	}

	private String setNonTransparent(String cfg) {
		int index = -1;
		for (int i = 0; i < 4; i++) {
			index = cfg.indexOf(':', index + 1);
		}
		if (cfg.charAt(index + 1) == '0') {
			StringBuilder builder = new StringBuilder(cfg);
			builder.deleteCharAt(index + 1);
			cfg = builder.toString();
		}
		return cfg;
	}

	/**
	 * Opens the main configuration dialog unless another dialog is already open; closing its
	 * window asks it to quit.
	 */
	private void iCEdit() {
		// The same one-dialog guard as tBEdit, mBEdit and pBEdit; a refused request is only
		// logged.
		if (dialogFlag) {
			logger.visualizeLog("Sorry, only one config dialog can be used at a time...");
			return;
		}
		icDialog = new ICDialog(this, misc, "IC config dialog",
				recs.getRingName(), recs.getDefaultPCMAudioFormat(),
				audioFormats, sockets);
		// The flag is set after the dialog is built, so a dialog that fails to construct leaves it
		// clear.
		dialogFlag = true;
		icDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				icDialog.quitDialog();
			}
		});
	}

	/**
	 * Looks the announcement up by the menu item's text; a name not found opens nothing.
	 */
	private void tBEditAnnouncement(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int announcementIndex = pars.getAnnouncementByName(tmp);
		if (announcementIndex > -1) {
			tBEdit("AB", pars.getAnnParam(announcementIndex));
		}
	}

	/**
	 * Looks the label up by the menu item's text.
	 */
	private void tBEditLabel(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int labelIndex = pars.getLabelByName(tmp);
		tBEdit("LL", pars.getLabelsParam(labelIndex));
	}

	/**
	 * Opens the shared TB dialog for the entry kind s. A null tbttn comes from the New label and
	 * New announce menu items; testChange runs before dialogFlag is set.
	 */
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

	/**
	 * Picks the dialog kind from the message: 'L' when local, 'D' when it has a list of points,
	 * 'A' otherwise, so a message that is both local and listed opens as 'L' although its button
	 * is drawn blue.
	 */
	private void mBEditMessage(ActionEvent e) {
		int messageIndex = pars.getMessageByName(((JMenuItem) e
				.getSource()).getText());
		Msg messagesParam = pars.getMessagesParam(messageIndex);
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

	/**
	 * Picks the point dialog kind: 'M' for an operator point, 'G' when the first IpJ entry is -1
	 * or more, the group test showColor also uses, and 'I' otherwise.
	 */
	private void pBEditMessage(ActionEvent e) {
		String tmp = ((JMenuItem) e.getSource()).getText();
		int pointIndex = pars.getPoint(tmp);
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
	 * Checks both press and release because Swing reports the popup trigger on press on some
	 * platforms and on release on others.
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
				mX = e.getX();
				// mX and mY record where the menu opened, read later through getMX and getMY.
				mY = e.getY();
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Rewrites the config file with one changed line. The first line starting with marker is
	 * replaced by cfg_ln, or commented out with '#' when cfg_ln is empty, which readConfig then
	 * skips. Failing that, a line that matches once '~' is ignored is replaced by cfg_ln with its
	 * '~' marks put back; with no match, cfg_ln is appended. Any failure logs and ends the process
	 * with status 1.
	 */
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
				// A missing file is created holding just the new line between newlines.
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
				// found limits the change to the first matching line; later lines with the same
				// prefix are copied unchanged.
				boolean found = false;
				while (line != null) {
					if (!found && line.startsWith(marker)) {
						found = true;
						if (cfg_ln.equals("")) {
							// an empty line hides the old setting
							logger.visualizeLog("ICgraph has hidden the old settings line in the Config File.");
							list.add('#' + line);
						} else {
							logger.visualizeLog("ICgraph has edited the old settings line in the Config File.");
							list.add(cfg_ln);
						}
					} else if (!found && startsWith(line, marker, '~')) {
						// Reached only after the direct prefix test failed. Marks go back at the
						// indexes they had in the old line, in increasing order, so earlier
						// inserts keep later positions aligned. Example: old "CB:~Old:10" and new
						// "CB:New:10" give "CB:~New:10".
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
				if (!found) {
					logger.visualizeLog("ICgraph has added a new settings line in end of Config File.");
					list.add(cfg_ln);
				}
				// The input stream is closed before the same file is opened for writing.
				in.close();

				FileOutputStream new_IC_data = new FileOutputStream(IC_cfg);
				OutputStreamWriter writer = new OutputStreamWriter(
						new_IC_data, misc.getOsCharSet());
				for (String s : list) {
					// Blank lines are dropped and each kept line is written between newlines, so
					// lines come out separated by empty lines, which readConfig skips.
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
	 * Removes every ignore character from both strings before comparing. Example: line "CB:~Clear"
	 * and marker "CB:Cl" with '~' ignored compare as "CB:Clear" and "CB:Cl" and match.
	 */
	private boolean startsWith(String line, String marker, char... ignore) {
		for (char c : ignore) {
			line = line.replace(c + "", "");
			marker = marker.replace(c + "", "");
		}
		return line.startsWith(marker);
	}

	/**
	 * Replaces each toolbar State with a new one whose params are null, so init does nothing yet
	 * and the buttons stay unconfigured until reinit calls init again after the params are set.
	 * The logger is rebound to the new log state; scrollbarParameters is not touched.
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

	/**
	 * Fixed default entries for the toolbar controls, written with ':' and converted to the
	 * configured delimiter, which at this point is still Misc's default because readConfig has not
	 * run. When a config file exists, readConfig's blankStates discards these State params, so of
	 * these defaults only the SV one can outlive the read.
	 */
	private void defaultInit() {
		blankStates();

		// Each default carries a '~' after its prefix field, which afterInit strips when these
		// defaults survive the first pass.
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
		// The SV entry is built as ScrollBarTbttn, so it reports itself opaque whatever its line
		// says.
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

//==============================================================================
private void readConfig() {
  // Reads the file in two passes over its raw bytes. The first counts MB, PB, LL, XB and AB lines
  // and takes charset and delimiter from the IC line, then sizes the arrays in pars; the second
  // decodes each line and builds its object by the two-letter prefix. A missing file keeps the
  // defaults; an exception logs the line and ends the process with status 1.
  byte[] buf;


  int length=0;

  String tmp = "";

  try {

  File configFile = new File(misc.getConfigFile());

  if (!configFile.exists()) {
   logger.visualizeLog("Config File '"+misc.getConfigFile()+"' is absent. " +
   								"ICgraph uses default settings.");
   return;
  }
  
  // The whole file is read into memory with one read call; length, the count it returned, bounds
  // both passes.
  int l = (int)configFile.length();
  buf = new byte[l];

  FileInputStream	s = new FileInputStream(configFile);
  length = s.read(buf);
  s.close();

  // check config to set Lists and Commands sizes. First pass
  int pointCount = 0, msgCount=0, labelCount=0, macroCount=0, annCount=0;
  
  blankStates();
  
  int pos=0;
  while(pos < length) {
   	tmp = "";
        // Lines starting with '#', a space or a control byte are skipped up to the next control
        // byte.
        if(buf[pos] == '#' || buf[pos] <= ' ') { // this string is not a parameter
		for(; pos < length && buf[pos] >= ' '; pos++); // skip string
	} else {
		for(; pos < length && buf[pos] >= ' ';) 
			tmp += (char)buf[pos++];

		// Pass one must read the IC line's charset and delimiter, since pass two decodes with the
		// charset and the object constructors split fields with the delimiter. Example: "IC;..."
		// sets ';', and "IC#UTF-8#;..." sets charset UTF-8 and delimiter ';'.
		if(tmp.substring(0,2).equals("IC")) {
                        // global settings
                        if(tmp.charAt(2) == '#') { // Character Set
                              // The charset name runs from character 3 up to the next '#', and the
                              // delimiter is the character right after it.
                              int GlobalDelimiterPos = tmp.indexOf('#',3);
                              misc.setOsCharSet(tmp.substring(3,GlobalDelimiterPos));
                              misc.setGlobalDelimiter(tmp.charAt(GlobalDelimiterPos+1));
                        } else {
                              misc.setGlobalDelimiter(tmp.charAt(2));
                        }

                } else if(tmp.substring(0,2).equals("MB")) {
                        // message button
                        msgCount++;

                } else if(tmp.substring(0,2).equals("PB")) {
                        // point button
                        pointCount++;

                } else if(tmp.substring(0,2).equals("LL")) {
                        // label
                        labelCount++;

                } else if(tmp.substring(0,2).equals("XB")) {
                        // macro button
                        macroCount++;

                } else if(tmp.substring(0,2).equals("AB")) {
                        // announcement button
                        annCount++;

                }
	}

	// Control bytes between lines, such as CR and LF, are skipped before the next line is read.
	while(pos < length && buf[pos] < ' ')
                pos++; // skip next spaces
	
  }

  // The counts size the parameter arrays before pass two fills them by running index.
  pars.setPointSize(pointCount);
  pars.setMessagesSize(msgCount);
  pars.setLabelsSize(labelCount);
  pars.setMacrosSize(macroCount);
  pars.setAnnSize(annCount);

  pos = 0;
  pointCount = 0;
  msgCount=0;
  labelCount=0;
  macroCount=0;
  annCount=0;


  while(pos < length) {

        tmp = "";
	if(buf[pos] == '#' || buf[pos] <= ' ') { // this string is not a parameter
	         for(; pos < length && buf[pos] >= ' '; pos++); // skip string
	} else {

		// Pass two cuts a line at CR or LF and decodes that byte range with the configured
		// charset, falling back to the platform charset when the charset name is refused.
		int lineStart = pos;
                for(; pos < length && buf[pos] != '\r' && buf[pos] != '\n'; pos++);

		// Without a charset from the IC line, the platform charset decodes the line.
		if(misc.getOsCharSet() == null)
			tmp = new String(buf, lineStart, pos - lineStart);
		else
			try {
				tmp = new String(buf, lineStart, pos - lineStart, misc.getOsCharSet());
			} catch (Exception e) {
                                logger.visualizeLog("CharSet Exception > " + tmp);
				tmp = new String(buf, lineStart, pos - lineStart);

			}



		// Toolbar prefixes replace the matching State param, so among duplicate lines the last one
		// wins; list prefixes fill the next array slot.
		if(tmp.substring(0,2).equals("IC")) {
                        // global settings
                        iCConfig(tmp);


		} else if(tmp.substring(0,2).equals("CB")) {
                        // clear button
                        clear.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("VB")) {
                        // voice button
                        voice.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("PG")) {
                        // page button
                        page.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("UB")) {
                        // mute button
                        mute.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("SV")) {
                        // scrollbar
                        scrollbarParameters = new ScrollBarTbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("LW")) {
                        // log window
                        logstate.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("LB")) {
                        // log button
                        logstate.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("TW")) {
                        // table window
                        table.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("TB")) {
                        // table button
                        table.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("EW")) {
                        // event window
                        event.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("EB")) {
                        // event button
                        event.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("RB")) {
                        // record button
                        record.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("YW")) {
                        // play window
                        play.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("YB")) {
                        // play button
                        play.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("MB")) {
			// message button
			pars.setMessagesParam(msgCount, new Msg(logger, pars, misc.getGlobalDelimiter(), misc.getCommandPort(), tmp));
			// The slot exists because pass one counted the same prefixes.
			msgCount++;

		} else if(tmp.substring(0,2).equals("PB")) {
			// point button
			pars.setPointParam(pointCount, new Point(logger, recs, pars, tmp, pointCount, recs.getRingName(), misc.getGlobalDelimiter(), sockets.getLclPort()));
			// The Point just built received its index and the local audio port known at this
			// moment, so an IC line placed after PB lines does not change the port those points
			// received.
			pointCount++;

		} else if(tmp.substring(0,2).equals("LL")) {
			// label
			pars.setLabelParam(labelCount, new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter()));
			labelCount++;

		} else if(tmp.substring(0,2).equals("XB")) {
			// macro button
                        pars.setMacrosParam(macroCount, new Macro(logger, misc, tmp));
			macroCount++;

		} else if(tmp.substring(0,2).equals("AB")) {
			// announcement button
			pars.setAnnParam(annCount, new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter()));
			annCount++;

		}
        }


	while(pos < length && buf[pos] < ' ')
		pos++; // skip next spaces
  }




  } catch(Exception err4) {
        err4.printStackTrace(System.out);
 	logger.visualizeLog("Config File '" + misc.getConfigFile() + "' is not correct. \nLine: " + tmp
			+ "\nTerminated with err: " + err4);
	System.exit(1);
  }
}

//==============================================================================
private void iCConfig(String lineConfig) { //reads basic ICgraph settings
  // Splits the IC line by the delimiter in fixed order: prefix, map, width, height, format with
  // rate, UDP protocol, audio port, ring port, discovery timeout, command port and ring name, then
  // password, title and command color when more delimiters follow, and a comment after '#'. Empty
  // numeric fields keep current values; a missing required delimiter makes substring throw, so
  // readConfig exits.
  String tmp = "";

  misc.setIcConfigString(lineConfig);

  int GlobalDelimiterPos = 0;
  int fromPos = 0;

  	// Each field runs from fromPos up to the next delimiter, and fromPos then moves past it; the
  	// first field, the IC prefix, is read and dropped.
  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // skip IC
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // map name
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;

  	misc.setMapName(tmp);

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // w
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;
	if(!tmp.trim().equals(""))
  		formW = Integer.parseInt(tmp.trim());

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // h
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;
	if(!tmp.trim().equals(""))
  		formH = Integer.parseInt(tmp.trim());



  // The first character is the PCM format letter and the rest, if any, the sample rate. Example:
  // "M8000" gives format 'M' and rate 8000.0.
  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // audio format | rate
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        recs.setDefaultPCMAudioFormat(tmp.charAt(0));

  // A non-numeric rest after the letter throws, which makes readConfig end the process.
  if(tmp.trim().length() > 1)
    audioFormats.setRate(Float.parseFloat(tmp.trim().substring(1)));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // udpProtocol
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setDefaultUDPProtocol(tmp.charAt(0));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // audioListenPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setLclPort(Integer.parseInt(tmp.trim()));

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ringPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setRingPort(Integer.parseInt(tmp.trim()));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); //  discoverTimeout
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals("")) {
    discoverTo = Integer.parseInt(tmp.trim());
	// cnt starts at the absolute value so the first broadcast goes out on the first pass.
	cnt = Math.abs(discoverTo);
  }
  
  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); //  commandPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals("")) 
    misc.setCommandPort(Integer.parseInt(tmp.trim()));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ringName
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  // The ring name is taken as is, so an empty field sets an empty name.
  recs.setRingName(tmp);

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ICgraphPassword
  // These optional fields are read only when another delimiter follows; otherwise password, title
  // and color keep their current values.
  if(GlobalDelimiterPos > 0) {
   tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   fromPos = GlobalDelimiterPos+1;

   misc.setPassword(tmp);
  }

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // title
  if(GlobalDelimiterPos > 0) {
   tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   fromPos = GlobalDelimiterPos+1;

   misc.setTitle(tmp);
  }

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // optional commandColor
  if(GlobalDelimiterPos > 0) {
   	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   	fromPos = GlobalDelimiterPos+1;

	// The color field is a decimal RGB integer; a value that does not parse is logged and the
	// previous command color kept.
	if(!tmp.trim().equals(""))
		try {misc.setCommandColor(new Color(Integer.parseInt(tmp.trim())));}
		catch (Exception err)
        	       { logger.visualizeLog("wrong RGB value for optional command buttons color: " +tmp); }
  }




  // The comment is the text after the first '#' from the current position, so the '#' of the IC#
  // charset form, which lies before that position, is not picked up.
  GlobalDelimiterPos = lineConfig.indexOf('#', fromPos); // comment
  if(GlobalDelimiterPos > 0)
        misc.setIcComment(lineConfig.substring(GlobalDelimiterPos+1));

}




//keyboard
private void keyPoint(KeyEvent ke) {
	// Escape clicks Clear, Enter sends message 0 as if its button were clicked, and the arrow keys
	// move focus between point buttons.
	int code = ke.getKeyCode();
	if(code == KeyEvent.VK_ESCAPE) {
		clear.buttonClick();
	} else if(code == KeyEvent.VK_ENTER) {
   		messageButtonClick(null, true);
	} else if(code == KeyEvent.VK_DOWN) {
   		pointButtonArrow(1);
	} else if(code == KeyEvent.VK_UP) {
   		pointButtonArrow(-1);
	}

}

/**
 * Moves focus one point forward or back. Example: Up on point 0 computes -1 and stays on 0.
 */
private void pointButtonArrow(int forward) {
 int pointIdx = pars.getPointButtonFocused();
 pointIdx += forward;

 // Clamping keeps the index inside the button array at both ends.
 pointIdx = Math.max(0, pointIdx);
 pointIdx = Math.min(pars.getPointSize()-1, pointIdx);

 pars.getPointsButton(pointIdx).requestFocus();
}

/**
 * Same Escape and Enter handling for the table and event lists, without arrow navigation.
 */
private void keyTable(KeyEvent ke) {
	int code = ke.getKeyCode();
	if(code == KeyEvent.VK_ESCAPE) {
		clear.buttonClick();
	} else if(code == KeyEvent.VK_ENTER) {
   		messageButtonClick(null, true);
	}

}



/**
 * Brings points in line with the table selection. A normal point is clicked when its active flag
 * differs from its row. A forced point clicked again within the double-click time is clicked,
 * which releases force in pointButtonClick; otherwise a deselected forced row is reselected and
 * the point clicked, stamping its click time so a second deselect soon after releases it.
 */
private void tableWindowClick() {
 for(int pointIdx = 0; pointIdx<pars.getPointSize(); pointIdx++) { // process PB
									// vs JList
	if(!pars.getPointsParam(pointIdx).isForce()) {
		if(pars.getPointsParam(pointIdx).isActive() != table.window.isIndexSelected(pointIdx))
			pointButtonClick(pointIdx);	
	} else if(System.currentTimeMillis() - pars.getPointsParam(pointIdx).getLastClick() < misc.getDoubleClickTime()) {
		pointButtonClick(pointIdx);
	} else if(!table.window.isIndexSelected(pointIdx)){
		table.window.select(pointIdx);
		pointButtonClick(pointIdx);
	}	
 }
}



/**
 * Same rules as the table window, but row e maps to point getEventArray()[e], and a -1 entry ends the rows
 * early.
 */
private void eventWindowClick() {
 for(int e=0; e<misc.getEvents() && misc.getEventArray()[e]!=-1; e++) { // process PB
									// vs JList
	if(!pars.getPointsParam(misc.getEventArray()[e]).isForce()) {
		if(pars.getPointsParam(misc.getEventArray()[e]).isActive() != event.window.isIndexSelected(e))
			pointButtonClick(misc.getEventArray()[e]);	
	} else if(System.currentTimeMillis() - pars.getPointsParam(misc.getEventArray()[e]).getLastClick() < misc.getDoubleClickTime()) {
		pointButtonClick(misc.getEventArray()[e]);
	} else if(!event.window.isIndexSelected(e)){
		event.window.select(e);
		pointButtonClick(misc.getEventArray()[e]);
	}	
 }
}



/**
 * The button name is the full point name, set in reinit, so getPoint maps it back to the index.
 */
private void pointButtonClick(ActionEvent e) {
  pointButtonClick(pars.getPoint(((JButton)e.getSource()).getName())); 

}

/**
 * Apart from busy points, the active flag toggles unless the point is forced, and a click within
 * the double-click time of the previous one that leaves the point active toggles force and sends
 * the matching command.
 */
private void pointButtonClick(int pointIdx) {
	
 // The early return skips logging, voice commands and the click stamp.
 if(pars.getPointsParam(pointIdx).isBusy()) {
   redraw = true;
   return;
 }

 // toggle 'active' state unless the point is forced
 if(!pars.getPointsParam(pointIdx).isForce()) {
   if(pars.getPointsParam(pointIdx).isActive()) {
    pars.getPointsParam(pointIdx).setActive(false);
    pars.getPointsParam(pointIdx).setJustActive(false);
   } else {
    pars.getPointsParam(pointIdx).setActive(true);
    pars.getPointsParam(pointIdx).setJustActive(true);
   }	
 }

 // double click toggles force
 if(System.currentTimeMillis() - pars.getPointsParam(pointIdx).getLastClick() < misc.getDoubleClickTime() && pars.getPointsParam(pointIdx).isActive()) {
  // Trace: from active, click one makes it passive and click two, within the double-click time,
  // makes it active again and sets force. From passive it takes three quick clicks, since the
  // second leaves it passive. A forced point stays active, so a click within the double-click time
  // of its last click releases it.
  if(pars.getPointsParam(pointIdx).isForce()) { // clear force - release button
        sockets.commandMessageSend("c=84", -1, pointIdx, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime()); // release button
   pars.getPointsParam(pointIdx).setForce(false);
  } else { // set force
   sockets.commandMessageSend("c=91", -1, pointIdx, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
   pars.getPointsParam(pointIdx).setForce(true);
  }
 }


 showColor(pointIdx);




 // The click time feeds both the next double-click test and the event list.
 pars.getPointsParam(pointIdx).setLastClick(System.currentTimeMillis());

 redraw = true;


 logger.visualizeLog("clicked PB ["+pars.getPointsParam(pointIdx).getName()+"], new state: "+showState(pointIdx));

 // In voice mode the change is sent to the point: a forced point gets command 2, a point just made
 // active gets commands 3 and then 1 after a 100 ms pause on the calling thread, and making a
 // point passive sends nothing here.
 if(voice.mode && !pars.getPointsParam(pointIdx).isBusy()) { // voice command
  if(pars.getPointsParam(pointIdx).isForce())
  															
		 sockets.sendBARPCommand(2,
				 pars.getPointsParam(pointIdx).getId(),
                                 sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);

  else if(pars.getPointsParam(pointIdx).isActive()) {
   try {Thread.sleep(100);} catch(Exception err) {err.printStackTrace(System.out);}
		 sockets.sendBARPCommand(3, pars.getPointsParam(pointIdx).getId(), sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);
		 sockets.sendBARPCommand(1,
				 pars.getPointsParam(pointIdx).getId(),
                                 sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);

  }
 }
}

/**
 * Example: a busy point that is talking, ringed and unresolved reads "busy, talk, ringed (?)";
 * talk takes precedence over voiced.
 */
private String showState(int pointIdx) {
  String state = "passive";
  if(pars.getPointsParam(pointIdx).isBusy()) state = "busy";
  else if(pars.getPointsParam(pointIdx).isForce()) state = "force";
  else if(pars.getPointsParam(pointIdx).isActive()) state = "active";
  if(pars.getPointsParam(pointIdx).isTalk()) state += ", talk";
  else if(pars.getPointsParam(pointIdx).isVoiced()) state += ", voiced";
  if(pars.getPointsParam(pointIdx).isRinged()) state += ", ringed";
  if(pars.getPointsParam(pointIdx).isDiscover()) state += " (?)"; 
  return state;
}

/**
 * Background goes by priority: red busy, green forced, yellow active, gray unresolved, light gray
 * otherwise. Text is magenta when ringed, else gray for the operator point, blue for groups and
 * black otherwise.
 */
void showColor(int pointIdx) {
  Color bg = Color.LIGHT_GRAY;
  Color fg = Color.BLACK;


  // Group membership is rechecked only while the group is marked unresolved, so this can clear the
  // mark once each listed member has an IP.
  if(pars.getPointsParam(pointIdx).getIpJ()[0] >= -1) { // group point
   fg = Color.BLUE;
   if(pars.getPointsParam(pointIdx).isDiscover()) {
    pars.getPointsParam(pointIdx).setDiscover(false);

    for(int itemIdx=0; itemIdx<pars.getPointsParam(pointIdx).getItems(); itemIdx++)
     if(pars.getPointsParam(pointIdx).getIpJ()[itemIdx] > -1
         && pars.getPointsParam(pars.getPointsParam(pointIdx).getIpJ()[itemIdx]).getIp()[0] == null)
                        pars.getPointsParam(pointIdx).setDiscover(true);

    if(!pars.getPointsParam(pointIdx).isDiscover())
    	logger.visualizeLog("all dynamic IPs for group point ["
			+pars.getPointsParam(pointIdx).getName()+"] are resolved by aliases.");
   }
  }

  if(pars.getPointsParam(pointIdx).isDiscover())
   bg = Color.GRAY;


  if(pars.getPointsParam(pointIdx).isBusy())
   bg = Color.RED;
  else if(pars.getPointsParam(pointIdx).isForce())
   bg = Color.GREEN;
  else if(pars.getPointsParam(pointIdx).isActive())
   bg = Color.YELLOW;


  if(pars.getPointsParam(pointIdx).isRinged())
    fg = Color.MAGENTA;
  else if(pars.getPointsParam(pointIdx).isOperatorPoint()) // operator's own point
    fg = Color.GRAY;

  pars.getPointsButton(pointIdx).setBackground(bg);
  pars.getPointsButton(pointIdx).setForeground(fg);

  // Only a light gray button of a transparent point is left unfilled, so state colors are painted
  // even on transparent points.
  if(bg == Color.LIGHT_GRAY && pars.getPointsParam(pointIdx).isTransparent()) pars.getPointsButton(pointIdx).setContentAreaFilled(false);
  else pars.getPointsButton(pointIdx).setContentAreaFilled(true);

}




/**
 * From a key, message 0 is used; from a button, the message is found by the button's name, so e
 * may be null only when byKey is true.
 */
private void messageButtonClick(ActionEvent e, boolean byKey) {
 int msgIndex = 0;
 if(!byKey)
  msgIndex = pars.getMessageByName(((JButton)e.getSource()).getName());
 messageButtonClick(msgIndex);
}

/**
 * A message with a list of points passes its own index to commandMessageSend; other messages pass
 * -1.
 */
private void messageButtonClick(int msgIndex) {
 logger.visualizeLog("clicked MB [" + pars.getMessagesParam(msgIndex).getName() + "]");

 if(pars.getMessagesParam(msgIndex).getItems() > 0) // has list of points
  sockets.commandMessageSend(pars.getMessagesParam(msgIndex).getCommand(), msgIndex, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime()); // send to all x points
 else
  sockets.commandMessageSend(pars.getMessagesParam(msgIndex).getCommand(), -1, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());

}



private void macroButtonClick(ActionEvent e) {
 macroButtonClick(pars.getMacroByName(((JButton)e.getSource()).getName()));
}

/**
 * Elements are applied in order, and a -9 element naming another macro runs that macro's elements
 * before the next element of this one. redraw is raised once at the end.
 */
void macroButtonClick(int macroIndex) {
 Macro mParam = pars.getMacrosParam(macroIndex);

 String name = mParam.getName();
 logger.visualizeLog("clicked XB [" + name + "]");

 // Elements run up to getMacroLength() or the first action -10. Each name is tried against every
 // fixed control and every named list, so a name found in several lists acts on each.
 for(int elem=0; elem<misc.getMacroLength(); elem++) {
  // getActionForElement, getNameOfElement and getParameterValueOfElement are parallel arrays
  // indexed by element.
  int action = mParam.getActionForElement()[elem];
  String mName = mParam.getNameOfElement()[elem];
  if (action == -10) // end of macro elements
    break;
  String mValue = mParam.getParameterValueOfElement()[elem];
  // The numeric reading of the value, used by position, size, color, style, port and period
  // actions; text actions use mValue as is.
  int mIntValue = ICUtil.parse(mValue);

  // Each check method acts only when the element name equals its control's param name, so most of
  // these calls do nothing for a given element.
  checkClearParameter(clear, name, action, mName, mValue, mIntValue, "CB");
  checkButtonEvent(voice, name, action, mName, mValue, mIntValue, "VB");
  checkButtonEvent(mute, name, action, mName, mValue, mIntValue, "UB");
  checkPG(page, name, action, mName, mValue, mIntValue, "PG");
  checkSV(name, action, mName, mIntValue, "SV");
  checkLW(logstate, name, action, mName, mIntValue, "LW");
  checkButtonEvent(logstate, name, action, mName, mValue, mIntValue, "LB");
  checkEventWindow(table, name, action, mName, mIntValue, "TW");
  checkButtonEvent(table, name, action, mName, mValue, mIntValue, "TB");
  checkEventWindow(event, name, action, mName, mIntValue, "EW");
  checkButtonEvent(event, name, action, mName, mValue, mIntValue, "EB");
  checkEventWindow(play, name, action, mName, mIntValue, "YW");
  checkButtonEvent(play, name, action, mName, mValue, mIntValue, "YB");
  checkButtonEvent(record, name, action, mName, mValue, mIntValue, "RB");
  int y;
  // Name lookups return -1 when no entry has that name; a name shared by, say, a label and a point
  // acts on both.
  y = pars.getLabelByName(mName);
  if (y>-1)
	checkParamLL(name, action, y, mValue, mIntValue, "LL");

  y = pars.getMessageByName(mName);
  if (y>-1)
	checkParamMB(name, action, y, mValue, mIntValue, "MB");

  y = pars.getAnnouncementByName(mName);
  if (y>-1)
	checkParamAB(name, action, y, mValue, mIntValue, "AB");

  y = pars.getPoint(mName);
  if (y>-1)
	checkParamPB(name, action, y, mValue, mIntValue, "PB");

  y = pars.getMacroByName(mName);
  if (y>-1)
	checkParamXB(name, action, y, mValue, mIntValue, "XB");
 }

 redraw = true;

}

	/**
	 * Applies one XB command to macro button macroIndex. macAction selects the action: -3 show, -4
	 * hide, -9 click, 0 label from macValue, 1-4 x/y/w/h from macIntValue, 5 event from macValue,
	 * and 10-13 font size, text color, background color and font style from macIntValue. macName
	 * and logLine only feed the log.
	 */
	private void checkParamXB(String macName, int macAction, int macroIndex, String macValue, int macIntValue, String logLine) {
		JButton tmpJButton = pars.getMacroButton(macroIndex);
		Macro tmpCommand = pars.getMacrosParam(macroIndex);
		String obj = tmpCommand.getName();			
		// A -3 on an already visible button, or a -4 on a hidden one, falls to the final else and
		// is logged as a wrong command.
		if(macAction==-3 && !tmpCommand.isVisible()) {
			tmpCommand.setVisible(true);
			logger.log(Strings.VIS_XB, logLine, obj, macName);			
		}else if(macAction==-4 && tmpCommand.isVisible()) {
			tmpCommand.setVisible(false);
			logger.log(Strings.IN_XB, logLine, obj, macName);
		}else if(macAction==-9) {
			macroButtonClick(macroIndex);
			logger.log(Strings.CL_XB, logLine, obj, macName);		
		}else if(macAction>=0) {
			 // command is valid
			 if (macAction == 0) {
				 tmpJButton.setText(macValue);
				 logger.visualizeLog(logLine + " [" + obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + macName + "]");
			 } else if (macAction == 1) {// x
				 tmpCommand.getBounds()[0] = macIntValue;
				 logger.visualizeLog(logLine + " ["+ obj + "] (X=" + tmpCommand.getBounds()[0] + Strings.C_XB + macName + "]");
			} else if (macAction == 2) {// y
				tmpCommand.getBounds()[1] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (Y=" + tmpCommand.getBounds()[1] + Strings.C_XB + macName + "]");
			} else if (macAction == 3) {// w
				tmpCommand.getBounds()[2] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (W=" + tmpCommand.getBounds()[2] + Strings.C_XB + macName + "]");
			} else if (macAction == 4) {// h
				tmpCommand.getBounds()[3] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (H=" + tmpCommand.getBounds()[3] + Strings.C_XB + macName + "]");
			} else if (macAction == 5) {// e
				tmpCommand.setEvent(macValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (E=.<hidden by feedback>." + Strings.C_XB + macName + "]");
			} else if (macAction == 10) {// fontSize
				tmpCommand.setFontSize(macIntValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (FS=" + tmpCommand.getFontSize() + Strings.C_XB + macName + "]");
			} else if (macAction == 11) {// text color
				tmpCommand.setTextColor(macIntValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (TC=" + tmpCommand.getTextColor() + Strings.C_XB + macName + "]");
			} else if (macAction == 12) {// background color
				tmpCommand.setGroundColor(macIntValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (GC=" + tmpCommand.getGroundColor() + Strings.C_XB + macName + "]");
			} else if (macAction == 13) {// font style
				tmpCommand.setFontStyle(macIntValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (St=" + tmpCommand.getFontStyle() + Strings.C_XB + macName + "]");
			} else {
				 logger.logWP(logLine, obj, Integer.toString(macAction));// wrong parameter
			 }
		    // Once an action of 0 or more has run, even an unknown one, the button is laid out
		    // again from the model: bounds, font, text color and background, where -1 means the
		    // command color and 0 means unfilled.
		    tmpJButton.setBounds(tmpCommand.getBounds()[0], tmpCommand.getBounds()[1], tmpCommand.getBounds()[2], tmpCommand.getBounds()[3]);
		    tmpJButton.setFont(new Font(null, tmpCommand.getFontStyle(), tmpCommand.getFontSize()));
		    tmpJButton.setForeground(new Color(tmpCommand.getTextColor()));
		    if(tmpCommand.getGroundColor() == -1) {
				 tmpJButton.setBackground(misc.getCommandColor());
			 }else {
				 tmpJButton.setBackground(new Color(tmpCommand.getGroundColor()));
			}
			 if(tmpCommand.getGroundColor() == 0) {
				   tmpJButton.setContentAreaFilled(false);
			 }else {
				   tmpJButton.setContentAreaFilled(true);			 
			 }			
		 } else {// command is not valid
			logger.logWM(logLine, obj);//wrong command
		 }
		// Visibility is reapplied whatever the action, which is where -3 and -4 show on screen.
		tmpJButton.setVisible(tmpCommand.isVisible());
	}
	/**
	 * Same scheme for point button pointIndex, adding -1 activate, -2 deactivate, 5 IP from
	 * macValue, 6 port from macIntValue and 7 ring sound from macValue.
	 */
	private void checkParamPB(String macName, int macAction, int pointIndex, String macValue, int macIntValue, String logLine) {
		 Point tmpPoint = pars.getPointsParam(pointIndex);
		 JButton tmpJButton = pars.getPointsButton(pointIndex);	
		 String obj = tmpPoint.getName();			
		 // -1 and -2 set the flags directly without pointButtonClick, so no voice-mode command is
		 // sent and the colors change only at the redraw raised after the macro.
		 if(macAction==-1 && !tmpPoint.isActive()) {
			 tmpPoint.setActive(true);
			 tmpPoint.setJustActive(true);
			 logger.log(Strings.ACT_XB, logLine, obj, macName);			 
		 }else if(macAction==-2 && tmpPoint.isActive()) {
			 tmpPoint.setActive(false);
			 tmpPoint.setJustActive(false);
			 logger.log(Strings.PASS_XB, logLine, obj, macName);	
		 }else if(macAction==-3 && !tmpPoint.isVisible()) {
			 tmpPoint.setVisible(true);
			 logger.log(Strings.VIS_XB, logLine, obj, macName);			 
		 }else if(macAction==-4 && tmpPoint.isVisible()) {
			 tmpPoint.setVisible(false);
			 logger.log(Strings.IN_XB, logLine, obj, macName);
		 }else if(macAction==-9) {
			 // -9 behaves as a user click, including voice-mode commands and force toggling.
			 pointButtonClick(pointIndex);
			 logger.log(Strings.CL_XB, logLine, obj, macName);		 
		 }else if(macAction>=0) {// command is valid
			if (macAction == 0) {// command N
				tmpJButton.setText(macValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + macName + "]");				
			} else if (macAction == 1) {// command x
				tmpPoint.setBounds(macIntValue, 0);
				logger.visualizeLog(logLine + " ["+ obj + "] (X=" + tmpPoint.getBounds()[0] + Strings.C_XB + macName + "]");
			} else if (macAction == 2) {// y
				tmpPoint.setBounds(macIntValue, 1);
				logger.visualizeLog(logLine + " ["+ obj + "] (Y=" + tmpPoint.getBounds()[1] + Strings.C_XB + macName + "]");
			} else if (macAction == 3) {// w
				tmpPoint.setBounds(macIntValue, 2);
				logger.visualizeLog(logLine + " ["+ obj + "] (W=" + tmpPoint.getBounds()[2] + Strings.C_XB + macName + "]");
			} else if (macAction == 4) {// h
				tmpPoint.setBounds(macIntValue, 3);
				logger.visualizeLog(logLine + " ["+ obj + "] (H=" + tmpPoint.getBounds()[3] + Strings.C_XB + macName + "]");
			 } else if (macAction == 5) {// ip
				 try {
					 // The text may be a host name or a literal address; a failed lookup logs and
					 // leaves the old IP.
					 tmpPoint.setIp(InetAddress.getByName(macValue),0);
					 logger.visualizeLog(logLine + " ["+ obj + "] (IP=" + tmpPoint.getIp()[0] + Strings.C_XB + macName + "]");				 
				 } catch(Exception e) {
						logger.visualizeLog("wrong fixed IP. " + logLine + " ["
										+ obj + "] (IP) is NOT changed now by XB ["
										+ macName + "]");						 
				 }
			 } else if (macAction == 6) {// p port.
				 tmpPoint.setPort(macIntValue, 0);
				 logger.visualizeLog(logLine + " ["+ obj + "] (Pt=" + tmpPoint.getPort()[0] + Strings.C_XB + macName + "]");
			 } else if (macAction == 7) {// Ringsound
				 String tmpText = macValue;
				 // A leading '+' gives ring action 1 and '-' gives 2, with the sign stripped, so
				 // "+bell.mp3" stores action 1 and file "bell.mp3". Any other text, an empty one
				 // too, is kept whole with action 0.
				 if(tmpText.startsWith("+")) {
					 tmpPoint.setRingAction(1);
					 tmpPoint.setRingFileName(tmpText.substring(1));				
				 } else if(tmpText.startsWith("-")) {
					 tmpPoint.setRingAction(2);	
					 tmpPoint.setRingFileName(tmpText.substring(1));
				 } else {
					 tmpPoint.setRingAction(0);//default ring action
					 tmpPoint.setRingFileName(tmpText);
				 }				 
				 logger.visualizeLog(logLine + " ["+ obj + "] (Rf=" + tmpPoint.getRingFileName() + Strings.C_XB + macName + "]");
			 } else if (macAction == 10) {// fontSize
				 tmpPoint.setFontSize(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (FS=" + tmpPoint.getFontSize() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 11) {// text color
				 tmpPoint.setTextColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (TC=" + tmpPoint.getTextColor() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 12) {// background color
				 tmpPoint.setGroundColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (GC=" + tmpPoint.getGroundColor() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 13) {// font style
				 tmpPoint.setFontStyle(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (St=" + tmpPoint.getFontStyle() + Strings.C_XB + macName + "]");
			 } else {
					logger.logWP(logLine, obj, Integer.toString(macAction));// wrong parameter
			 }
			// Same relayout as checkParamXB; the next redraw's showColor repaints background and
			// text colors from the point's state.
			tmpJButton.setBounds(tmpPoint.getBounds()[0], tmpPoint.getBounds()[1], tmpPoint.getBounds()[2], tmpPoint.getBounds()[3]);
			tmpJButton.setFont(new Font(null, tmpPoint.getFontStyle(), tmpPoint.getFontSize()));
			tmpJButton.setForeground(new Color(tmpPoint.getTextColor()));
			 if(tmpPoint.getGroundColor() == -1) {
				 tmpJButton.setBackground(misc.getCommandColor());
			 }else {
				 tmpJButton.setBackground(new Color(tmpPoint.getGroundColor()));
			 }
			 if(tmpPoint.getGroundColor() == 0) {
				   tmpJButton.setContentAreaFilled(false);
			 }else {
				   tmpJButton.setContentAreaFilled(true);
			 }
		 }else {
			 	logger.logWM(logLine, obj);//wrong command
		 }
		 tmpJButton.setVisible(tmpPoint.isVisible());
	}
	/**
	 * Announcement buttons: -1 start and -2 stop both go through announcementButtonClick, guarded
	 * by currentAnnouncementPlayingButton. Code 6 sets the file path from macValue, and code 5 is not
	 * handled here, so it is logged as a wrong parameter.
	 */
	private void checkParamAB(String macName, int macAction, int announcementIndex, String macValue, int macIntValue, String logLine) {
		 Tbttn tmpAnnouncement = pars.getAnnParam(announcementIndex);
		 JButton tmpJButton = pars.getAnnButton(announcementIndex);	
		 String obj = tmpAnnouncement.getName();			
		 // Start only when no announcement plays (-1), and stop only when this very button is
		 // the one playing. A request that fails its guard falls to the last else and is logged as
		 // a wrong command or busy player. -9 clicks regardless of state.
		 if(macAction==-1 && currentAnnouncementPlayingButton==-1) {
			 // Start and stop both call the same toggle, whose own test agrees with the guards
			 // here.
			 announcementButtonClick(announcementIndex);
			 logger.log(Strings.ACT_XB, logLine, obj, macName);			 
		 }else if(macAction==-2 && currentAnnouncementPlayingButton==announcementIndex) {			 
			 announcementButtonClick(announcementIndex);
			 logger.log(Strings.PASS_XB, logLine, obj, macName);
		 }else if(macAction==-3 && !tmpAnnouncement.isVisible()) {
			 tmpAnnouncement.setVisible(true);
			 logger.log(Strings.VIS_XB, logLine, obj, macName);			 
		 }else if(macAction==-4 && tmpAnnouncement.isVisible()) {
			 tmpAnnouncement.setVisible(false);
			 logger.log(Strings.IN_XB, logLine, obj, macName);
		 }else if(macAction==-9) {
			 announcementButtonClick(announcementIndex);
			 logger.log(Strings.CL_XB, logLine, obj, macName);		 
		 }else if (macAction >= 0) {// command is valid
			 if (macAction == 0) {// command N
				 tmpJButton.setText(macValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + macName + "]");				 			 			
			 } else if (macAction == 1) {// command x
				 tmpAnnouncement.setBounds(macIntValue, 0);
				 logger.visualizeLog(logLine + " ["+ obj + "] (X=" + tmpAnnouncement.getBounds()[0] + Strings.C_XB + macName + "]");
		     } else if (macAction == 2) {// y
		    	 tmpAnnouncement.setBounds(macIntValue, 1);
		    	 logger.visualizeLog(logLine + " ["+ obj + "] (Y=" + tmpAnnouncement.getBounds()[1] + Strings.C_XB + macName + "]");
		     } else if (macAction == 3) {// w
		    	 tmpAnnouncement.setBounds(macIntValue, 2);
		    	 logger.visualizeLog(logLine + " ["+ obj + "] (W=" + tmpAnnouncement.getBounds()[2] + Strings.C_XB + macName + "]");
		     } else if (macAction == 4) {// h
		    	 tmpAnnouncement.setBounds(macIntValue, 3);
		    	 logger.visualizeLog(logLine + " ["+ obj + "] (H=" + tmpAnnouncement.getBounds()[3] + Strings.C_XB + macName + "]");		    	 
		     } else if (macAction == 6) {// file name
		    	 // The new path is used by the next announcementStart; a playing announcement
		    	 // keeps its file.
		    	 tmpAnnouncement.setPath(macValue);
		    	 logger.visualizeLog(logLine + " ["+ obj + "] (AF=" + tmpAnnouncement.getPath() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 10) {// fontSize
				 tmpAnnouncement.setFontSize(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (FS=" + tmpAnnouncement.getFontSize() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 11) {// text color
				 tmpAnnouncement.setTextColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (TC=" + tmpAnnouncement.getTextColor() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 12) {// background color
				 tmpAnnouncement.setGroundColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (GC=" + tmpAnnouncement.getGroundColor() + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 13) {// font style
				 tmpAnnouncement.setFontStyle(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (St=" + tmpAnnouncement.getFontStyle() + Strings.C_XB + macName + "]");
			 } else {// wrong parameter
				 logger.logWP(logLine, obj, Integer.toString(macAction));
		     }
			 // Same relayout as the other buttons; announcementStop later resets the background to
			 // the command color.
			 tmpJButton.setBounds(tmpAnnouncement.getBounds()[0], tmpAnnouncement.getBounds()[1], tmpAnnouncement.getBounds()[2], tmpAnnouncement.getBounds()[3]);
			 tmpJButton.setFont(new Font(null, tmpAnnouncement.getFontStyle(), tmpAnnouncement.getFontSize()));
			 tmpJButton.setForeground(new Color(tmpAnnouncement.getTextColor()));
			 if(tmpAnnouncement.getGroundColor() == -1) {
				 tmpJButton.setBackground(misc.getCommandColor());
			 }else {
				 tmpJButton.setBackground(new Color(tmpAnnouncement.getGroundColor()));
			 }
			 if(tmpAnnouncement.getGroundColor() == 0) {
				   tmpJButton.setContentAreaFilled(false);
			 }else {
				   tmpJButton.setContentAreaFilled(true);
			 }
		 } else {// n < 0	
			 logger.visualizeLog(Strings.WM + logLine + " ["
					 + obj + "] or another " + logLine
							+ " already plays now");
		 }
		tmpJButton.setVisible(tmpAnnouncement.isVisible());
	}
	/**
	 * Message button messageIndex: 5 sets the command text, 6 an alias or fixed IP, 7 the port and 8 the
	 * sending period. Code 9 and codes above 13 are logged as wrong parameters.
	 */
	private void checkParamMB(String macName, int macAction, int messageIndex, String macValue, int macIntValue, String logLine) {	
		 Msg tmpMessage = pars.getMessagesParam(messageIndex);
		 JButton tmpJButton = pars.getMessagesButton(messageIndex);	
		 String obj = tmpMessage.getName();			
		 if(macAction==-3 && !tmpMessage.isVisible()) {
			 tmpMessage.setVisible(true);
			 logger.log(Strings.VIS_XB, logLine, obj, macName);			 
		 }else if(macAction==-4 && tmpMessage.isVisible()) {
			 tmpMessage.setVisible(false);
			 logger.log(Strings.IN_XB, logLine, obj, macName);
		 }else if(macAction==-9) {
			 messageButtonClick(messageIndex);
			 logger.log(Strings.CL_XB, logLine, obj, macName);		 
		 }else if (macAction >= 0) {// command is valid
			 if (macAction == 0) {// 0. N A String denoting message button Name to be
							// displayed on the button
				 tmpJButton.setText(macValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + macName + "]");
						
			 } else if (macAction == 1) {// command x
				tmpMessage.getBounds()[0] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (X=" + macIntValue + Strings.C_XB + macName + "]");
			 } else if (macAction == 2) {// y
				tmpMessage.getBounds()[1] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (Y=" + macIntValue + Strings.C_XB + macName + "]");
			 } else if (macAction == 3) {// w
				tmpMessage.getBounds()[2] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (W=" + macIntValue + Strings.C_XB + macName + "]");
			 } else if (macAction == 4) {// h
				tmpMessage.getBounds()[3] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (H=" + macIntValue + Strings.C_XB + macName + "]");		    	 
			 } else if (macAction == 5) {// command
				tmpMessage.setCommand(macValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (C=" + tmpMessage.getCommand() + Strings.C_XB + macName + "]");		    	 
			 } else if (macAction == 6) {// alias or fixed IP
				try {
					// A lookup that throws is treated as no match, so the value is then tried as a
					// host.
					int j = -1;
					String alias = macValue;
					try {
						j = pars.getPoint(alias);
					} catch (Exception e2) {
						j = -1;
					}
					// When a point has that name, the message targets it by alias and its fixed IP
					// is cleared; otherwise the value is resolved as a host and the alias cleared.
					// A failed lookup leaves both untouched.
					if (j > -1) {
						tmpMessage.getIp()[0] = null;		
						tmpMessage.getAlias()[0] = alias;
						logger.visualizeLog("Not fixed parameter IP: [" + alias
								+ "] for MB [" + obj + "]. "
								+ "Alias is changed now by XB [" + macName
								+ "]");
					} else {
						tmpMessage.getIp()[0] = InetAddress.getByName(alias);
						tmpMessage.getAlias()[0] = "";
						logger.visualizeLog(logLine + " ["+ obj + "] (IP=" + tmpMessage.getIp()[0] + Strings.C_XB + macName + "]");										
					}
				} catch (Exception e) {
					logger.visualizeLog("wrong alias or fixed IP. "
							+ "MB [" + obj + "] (IP) is NOT changed now by XB ["
							+ macName + "]");
				}
			 } else if (macAction == 7) {// 7. M	The port for messages with value n(p=n)
				tmpMessage.getPort()[0] = macIntValue;
				logger.visualizeLog(logLine + " ["+ obj + "] (Pt=" + macIntValue + Strings.C_XB + macName + "]");								
			 } else if (macAction == 8) {// sending period
				// A positive period makes regularRun send the message when its next sending time
				// has passed.
				tmpMessage.setSendingPeriod(macIntValue);
				logger.visualizeLog(logLine + " ["+ obj + "] (SP=" + macIntValue + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 10) {// fontSize
				 tmpMessage.setFontSize(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (FS=" + macIntValue + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 11) {// text color
				 tmpMessage.setTextColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (TC=" + macIntValue + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 12) {// background color
				 tmpMessage.setGroundColor(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (GC=" + macIntValue + Strings.C_XB + macName + "]");				 
			 } else if (macAction == 13) {// font style
				 tmpMessage.setFontStyle(macIntValue);
				 logger.visualizeLog(logLine + " ["+ obj + "] (St=" + macIntValue + Strings.C_XB + macName + "]");
			 } else {// wrong parameter
					 logger.logWP(logLine, obj, Integer.toString(macAction));
			 }
			 tmpJButton.setBounds(tmpMessage.getBounds()[0], tmpMessage.getBounds()[1],tmpMessage.getBounds()[2], tmpMessage.getBounds()[3]);
			 tmpJButton.setFont(new Font(null, tmpMessage.getFontStyle(),tmpMessage.getFontSize()));
			 tmpJButton.setForeground(new Color(tmpMessage.getTextColor()));
			 if (tmpMessage.getGroundColor() == -1) {
			 	tmpJButton.setBackground(misc.getCommandColor());
			 } else {
			    tmpJButton.setBackground(new Color(tmpMessage.getGroundColor()));
			 }
			 if (tmpMessage.getGroundColor() == 0) {
				tmpJButton.setContentAreaFilled(false);				
			 } else {
				tmpJButton.setContentAreaFilled(true);
			 }			
		 } else {// wrong syntax parts
			 logger.logWM(logLine, obj);
		 }
		 tmpJButton.setVisible(tmpMessage.isVisible());
	}
	/**
	 * Same scheme for labels, except that -9 empties the text, 0 fills placeholders, and the
	 * background comes from the ground color with 0 making the label non-opaque; -1 and -2 are
	 * logged as wrong commands.
	 */
	private void checkParamLL(String macName, int macAction, int labelIndex, String macValue, int macIntValue, String logLine) {
		Tbttn param = pars.getLabelsParam(labelIndex);
		JLabel label = pars.getLabel(labelIndex);
		String parName = param.getName();
		if (macAction == -3 && !param.isVisible()){
			param.setVisible(true);
    		logger.log(Strings.VIS_XB, logLine, parName, macName);
		} else if (macAction == -4 && param.isVisible()){
			param.setVisible(false);
    		logger.log(Strings.IN_XB, logLine, parName, macName);
    	} else if (macAction == -9){
    		// Unlike the buttons, -9 on a label clears its text instead of clicking.
    		label.setText("");
    		logger.visualizeLog(logLine + " [" + parName + "] is dropped now by XB [" + macName + "]");
    	} else if (macAction >= 0){
			if (macAction == 0){
				// <DATE> and <TIME> placeholders are replaced with the current date and time
				Date d = new Date();
				// Example: "Updated <TIME>" becomes "Updated " followed by the current time as
				// HH:mm:ss, and <DATE> uses yy/MM/dd.
				label.setText(macValue.replaceAll("<DATE>", sdfDATE.format(d)).replaceAll("<TIME>", sdfTIME.format(d)));   			
				logger.visualizeLog(logLine + " [" + parName + "] (N=" + label.getText() + Strings.C_XB + macName + "]");
    		} else if (macAction == 1) {
    			param.setBounds(macIntValue, 0);
    			logger.visualizeLog(logLine + " [" + parName + "] (X=" + param.getBounds()[0] + Strings.C_XB + macName + "]");
    		} else if (macAction == 2) {
    			param.setBounds(macIntValue, 1);
    			logger.visualizeLog(logLine + " [" + parName + "] (Y=" + param.getBounds()[1] + Strings.C_XB + macName + "]");
    		} else if (macAction == 3) {
    			param.setBounds(macIntValue, 2);
    			logger.visualizeLog(logLine + " [" + parName + "] (W=" + param.getBounds()[2] + Strings.C_XB + macName + "]");
    		} else if (macAction == 4) {
    			param.setBounds(macIntValue, 3);
    			logger.visualizeLog(logLine + " [" + parName + "] (H=" + param.getBounds()[3] + Strings.C_XB + macName + "]");
    		} else if (macAction == 10) {
    			param.setFontSize(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (FS=" + param.getFontSize() + Strings.C_XB + macName + "]");
    		} else if (macAction == 11) {
    			param.setTextColor(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (TC=" + param.getTextColor() + Strings.C_XB + macName + "]");
    		} else if (macAction == 12) {
    			param.setGroundColor(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (GC=" + param.getGroundColor() + Strings.C_XB + macName + "]");
    		}else  if (macAction == 13) {
                param.setFontStyle(macIntValue);
                logger.visualizeLog(logLine + " [" + parName + "] (St=" + param.getFontStyle() + Strings.C_XB + macName + "]");
            } else logger.logWP(logLine, parName, Integer.toString(macAction));
			label.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
    		label.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
    		label.setForeground(new Color(param.getTextColor()));
    		label.setBackground(new Color(param.getGroundColor()));
    		// For labels there is no -1 fallback to the command color; 0 means a transparent
    		// label.
    		if (param.getGroundColor() == 0 ) label.setOpaque(false); else label.setOpaque(true);
    	} else logger.logWM(logLine, parName);
		label.setVisible(param.isVisible());  //od poczatku wiadomo czy ma byc widoczny
	} 
		
	/**
	 * Applies an element to a toggle State whose param name matches. -1 turns it on only when off,
	 * -2 off only when on, and -9 toggles; all three go through buttonClick, so capture and play
	 * threads, record files and windows follow as for a real click.
	 */
	private void checkButtonEvent(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())){
			// A -1 on a State already on, or -2 on one already off, falls to the final else and is
			// logged as a wrong command.
			if (macAction == -1 && !state.mode){
				state.buttonClick();
				logger.log(Strings.ACT_XB, logLine, macName);
			} else if (macAction == -2 && state.mode) {
				state.buttonClick();
				logger.log(Strings.PASS_XB, logLine, macName);
			} else if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName);
		    } else if (macAction == -4 && param.isVisible()){
		    	param.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction == -9){
				state.buttonClick();
				logger.log(Strings.CL_XB, logLine, macName);
		    } else if (macAction >= 0){
		    	if (macAction == 0) {
		    		state.button.setText(macValue);
    				logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
		    	} else if (macAction == 1){
		    		param.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		param.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		param.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		param.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
			    	param.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	param.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	param.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);		
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	// After an action of 0 or more, the button is laid out from the param, with ground
		    	// color -1 meaning the command color and 0 an unfilled button.
		    	state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
		    	state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
		    	state.button.setForeground(new Color(param.getTextColor()));
		    	if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
		    	else state.button.setBackground(new Color(param.getGroundColor()));
		    	if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
		    } else logger.logWM(logLine);
			state.button.setVisible(param.isVisible()); 	
		}
	}
	
	/**
	 * Applies an element to the list window of a State by windowParam name. Show, hide and actions
	 * 1-4 and 10-13 are handled, while 0 and -9 are logged as wrong. A text color of -1 leaves the
	 * current one.
	 */
	private void checkEventWindow(State state, String macName, int macAction, String macParName, int macIntValue, String logLine) {
		Tbttn windowParam = state.windowParam;
		if (windowParam != null && macParName.equals(windowParam.getName())){
			if (macAction == -3 && !windowParam.isVisible()){
				windowParam.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && windowParam.isVisible()){
		    	windowParam.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		windowParam.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		windowParam.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		windowParam.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		windowParam.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		windowParam.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	windowParam.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	windowParam.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                windowParam.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);       
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1], windowParam.getBounds()[2], windowParam.getBounds()[3]);
		    	// The list keeps a monospaced font so the padded table names line up.
		    	state.window.setFont(new Font("Monospaced", windowParam.getFontStyle(), windowParam.getFontSize()));
		    	if (windowParam.getTextColor() != -1) state.window.setForeground(new Color(windowParam.getTextColor()));
		    	state.window.setBackground(new Color(windowParam.getGroundColor()));
		    } else logger.logWM(logLine);
			// With a button, the window's visibility is otherwise left to that button's
			// buttonClick.
			if (state.param == null || state.mode) state.window.setVisible(windowParam.isVisible());  
		}
	}
	
	/**
	 * The same handling for the log State's text area, with the default font family instead of
	 * monospaced.
	 */
	private void checkLW(State state, String macName, int macAction, String macParName, int macIntValue, String logLine) {	
		Tbttn windowParam = state.windowParam;
		if (windowParam != null && macParName.equals(windowParam.getName())){
			if (macAction == -3 && !windowParam.isVisible()){
				windowParam.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && windowParam.isVisible()){
		    	windowParam.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		windowParam.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		windowParam.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		windowParam.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		windowParam.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		windowParam.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	windowParam.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	windowParam.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                windowParam.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);     
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.textArea.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1], windowParam.getBounds()[2], windowParam.getBounds()[3]);
		    	state.textArea.setFont(new Font(null, windowParam.getFontStyle(), windowParam.getFontSize()));
		    	state.textArea.setForeground(new Color(windowParam.getTextColor()));
		    	state.textArea.setBackground(new Color(windowParam.getGroundColor()));
		    } else logger.logWM(logLine);
			if (state.param == null || state.mode) state.textArea.setVisible(windowParam.isVisible());  //od poczatku wiadomo czy ma byc widoczny
		}
	}
	
	/**
	 * Applies an element to the speaker slider by SV name; the JScrollBar is laid out from
	 * scrollbarParameters, with ground color 0 making it non-opaque.
	 */
	private void checkSV(String macName, int macAction, String macParName, int macIntValue, String logLine) {	
		if (scrollbarParameters != null && macParName.equals(scrollbarParameters.getName())){
			if (macAction == -3 && !scrollbarParameters.isVisible()){
				scrollbarParameters.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && scrollbarParameters.isVisible()){
		    	scrollbarParameters.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		scrollbarParameters.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		scrollbarParameters.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		scrollbarParameters.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		scrollbarParameters.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		scrollbarParameters.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	scrollbarParameters.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	scrollbarParameters.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
			    } else if (macAction == 13){
                	scrollbarParameters.setFontStyle(macIntValue);
                	logger.log(macIntValue, macName, logLine, Strings.ST_sep);
		    	} else logger.logWP(logLine, Integer.toString(macAction));
				scrollbarSpeaker.setBounds(scrollbarParameters.getBounds()[0], scrollbarParameters.getBounds()[1], scrollbarParameters.getBounds()[2], scrollbarParameters.getBounds()[3]);
				scrollbarSpeaker.setFont(new Font(null, scrollbarParameters.getFontStyle(), scrollbarParameters.getFontSize()));
				scrollbarSpeaker.setForeground(new Color(scrollbarParameters.getTextColor()));
				scrollbarSpeaker.setBackground(new Color(scrollbarParameters.getGroundColor()));
				if (scrollbarParameters.getGroundColor() == 0 ) scrollbarSpeaker.setOpaque(false); else scrollbarSpeaker.setOpaque(true);
		    } else logger.logWM(logLine);
			scrollbarSpeaker.setVisible(scrollbarParameters.isVisible());
		}
	}
	
	/**
	 * Like checkButtonEvent for the page State, with action 6 also setting the param's priority.
	 */
	private void checkPG(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())){
			if (macAction == -1 && !state.mode){
				state.buttonClick();
				logger.log(Strings.ACT_XB, logLine, macName);
			} else if (macAction == -2 && state.mode) {
				state.buttonClick();
				logger.log(Strings.PASS_XB, logLine, macName);
			} else if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
	    		logger.log(Strings.VIS_XB, logLine, macName);
			} else if (macAction == -4 && param.isVisible()){
				param.setVisible(false);
	    		logger.log(Strings.IN_XB, logLine, macName);
		    } else if (macAction == -9){
				state.buttonClick();
	    		logger.log(Strings.CL_XB, logLine, macName);
			} else if (macAction >= 0){
			    if (macAction == 0) {
	    			state.button.setText(macValue);
	    			logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
	    		} else if (macAction == 1) {
	    			param.setBounds(macIntValue, 0);
	    			logger.log(macIntValue, macName, logLine, Strings.X_sep);
	        	} else if (macAction == 2) {
	        		param.setBounds(macIntValue, 1);
	        		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
	        	} else if (macAction == 3) {
	        		param.setBounds(macIntValue, 2);
	        		logger.log(macIntValue, macName, logLine, Strings.W_sep);
	        	} else if (macAction == 4) {
	        		param.setBounds(macIntValue, 3);
	        		logger.log(macIntValue, macName, logLine, Strings.H_sep);
	        	} else if (macAction == 6) {
	    			param.setPriority(macIntValue);
	    			logger.log(macIntValue, macName, logLine, Strings.PR_sep);
	    		} else if (macAction == 10) {
	        		param.setFontSize(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.FS_sep);
	        	} else if (macAction == 11) {
	        		param.setTextColor(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.TC_sep);
	        	} else if (macAction == 12) {
	        		param.setGroundColor(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13) {
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);     
	        	} else logger.logWP(logLine, Integer.toString(macAction));
	    		
	    		state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
	    		state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
	    		state.button.setForeground(new Color(param.getTextColor()));
	    		if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
	    		else state.button.setBackground(new Color(param.getGroundColor()));
	    		if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
			} else logger.logWM(logLine);
			state.button.setVisible(param.isVisible());//od poczatku wiadomo czy ma byc widoczny
		}
	}
	
	/**
	 * The clear State has no on/off mode, so -1 and -2 are logged as wrong commands and -9 runs a
	 * clear; a text color of -1 leaves the button's current one.
	 */
	private void checkClearParameter(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())) {
			if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && param.isVisible()){
		    	param.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction == -9){
				state.buttonClick();
	    		logger.log(Strings.CL_XB, logLine, macName);
		    } else if (macAction >= 0){
		    	if (macAction == 0){
		    		state.button.setText(macValue);
		    		logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
		    	} else if (macAction == 1){
		    		param.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		param.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		param.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		param.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
			    	param.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	param.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	param.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
			    } else if (macAction == 13){
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);       	
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
		    	state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
		    	if (param.getTextColor() != -1) state.button.setForeground(new Color(param.getTextColor()));
		    	if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
		    	else state.button.setBackground(new Color(param.getGroundColor()));
		    	if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
		    } else logger.logWM(logLine);
			state.button.setVisible(param.isVisible());  	
		}
	}
	
private void announcementButtonClick(ActionEvent e){
		
		announcementButtonClick(pars.getAnnouncementByName(((JButton)e.getSource()).getName()));
	}

    /**
     * A click on the playing button stops it, a click with nothing playing starts this one, and a
     * click on another button while one plays is ignored.
     */
    private void announcementButtonClick(int a) {
        if (currentAnnouncementPlayingButton == a)
            announcementStop(a);
        else if (currentAnnouncementPlayingButton == -1) announcementStart(a);
    }

    /**
     * Restores the idle text, command color and unfilled look, clears the WAV file name in recs
     * and marks nothing as playing.
     */
    private void announcementStop(int a) {
        logger.visualizeLog("clicked AB [" + pars.getAnnParam(a).getName2() + "], new state: silent");
        JButton annButton = pars.getAnnButton(a);
        annButton.setText(pars.getAnnParam(a).getName().substring(0, pars.getAnnParam(a).getVisibleNamePartLength()));
        annButton.setBackground(misc.getCommandColor());
        if (pars.getAnnParam(a).isTransparent())
            annButton.setContentAreaFilled(false);
        // An empty WAV file name is what regularRun tests to detect the end of an announcement.
        recs.setWAVFile("");
        currentAnnouncementPlayingButton = -1;
    }

    /**
     * Shows the second name on a yellow filled button, hands the announcement's path to recs as
     * the WAV file and records this index as playing.
     */
    private void announcementStart(int a) {
        logger.visualizeLog("clicked AB [" + pars.getAnnParam(a).getName() +
                "], new state: announcement/playing");
        JButton annButton = pars.getAnnButton(a);
        annButton.setText(pars.getAnnParam(a).getName2());
        annButton.setBackground(Color.YELLOW);
        annButton.setContentAreaFilled(true);
        recs.setWAVFile(pars.getAnnParam(a).getPath());
        currentAnnouncementPlayingButton = a;
    }

    /**
     * A single click in the record list stops playback unless the file playing is the selected
     * record itself, whose path is built as record directory plus name, as for a double click.
     */
    private void playWindowClick(int si) {
        if (!recs.getWAVFile().equals("") &&
                !recs.getWAVFile().equals(recs.getRecordDir() + recs.getRecordFileList()[si].getName())) {
            logger.visualizeLog("current playing is stopped by click");
            recs.setWAVFile("");
        }
    }

    /**
     * java.awt.List fires its action event on a double click or Enter, which queues the selected
     * record for playback by path.
     */
    private void playWindowDoubleClick(int si) {
        logger.visualizeLog("play record: " + recs.getRecordFileList()[si].getName());
        recs.setWAVFile(recs.getRecordDir() + recs.getRecordFileList()[si].getName());
    }

    /**
     * Does nothing when no record file is open. Otherwise it waits, flushes and closes the stream,
     * clears the file, stream and name in recs, resets the recorder indices, drops the ring record
     * and refreshes the play list when one exists.
     */
    public void closeRecordFile() {
        if (recs.getRecordFile() != null) {
            try {
                // The caller is held for one double-click time before the stream is flushed.
                Thread.sleep(misc.getDoubleClickTime());
                recs.getRecordFileData().flush();
                recs.getRecordFileData().close();
            } catch (Exception err) {
                logger.visualizeLog("close recFile" + err);
            }
            logger.visualizeLog("record File '" + recs.getRecordFileName() + "' is closed");
            recs.setRecordFileData(null);
            recs.setRecordFile(null);
            recs.setRecordFileName("");
            // The recorder begin and end indices are static fields on CaptureThread and are reset
            // together with the file.
            CaptureThread.recorderIndex.recordBegin = 0;
            CaptureThread.recorderIndex.recordEnd = 0;
            recs.setRecordFlag(false);
            recs.getRingRecord().drop();
            if (play.window != null)
                recs.setCurrentRecords(yWFill(true));
        }
    }


    /**
     * Opens a record file when none is open, named from the current time stamp and the recorded
     * point's padded table name in brackets. Example: point Door padded to seven characters gives
     * a name ending in [Door   ]_S.mp3; a negative record point index logs and returns.
     */
    public void openRecordFile() {
        String currentDate = sdfREC.format(new Date());
        try {
            if (recs.getRecordFile() == null) {
                int recordPoint = CaptureThread.recorderIndex.recordCurrentPoint;
                if (recordPoint < 0) {
                    logger.visualizeLog("Invalid point: the record point is outside the valid range");
                    return;
                }
                // Format 'M' or a group point gives an _M name, any other individual point _S.
                if (recs.getDefaultPCMAudioFormat() == 'M' || pars.getPointsParam(recordPoint).getIpJ()[0] >= -1) {
                    recs.setRecordFileName(currentDate + "_" +
                            "[" + pars.getPointsParam(recordPoint).getTableName() + "]_" + "M.mp3");
                } else {
                    String tableName = pars.getPointsParam(recordPoint).getTableName();
                    recs.setRecordFileName(currentDate + "_" +
                            "[" + tableName + "]_" + "S.mp3");
                }
                recs.setRecordFile(new File(recs.getRecordDir() + recs.getRecordFileName()));
                recs.setRecordFileData(new FileOutputStream(recs.getRecordFile()));
                logger.visualizeLog("record File '" + recs.getRecordFileName() + "' is opened");
            }
        } catch (Exception err) {
            logger.visualizeLog("open recFile: " + err);
            err.printStackTrace(System.out);
        }
    }

    public ICDialog getIcDialog() {
        return icDialog;
    }

    public void setIcDialog(ICDialog icDialog) {
        this.icDialog = icDialog;
    }

    public TBDialog getTbDialog() {
        return tbDialog;
    }

    public void setTbDialog(TBDialog tbDialog) {
        this.tbDialog = tbDialog;
    }

    public MBDialog getMbDialog() {
        return mbDialog;
    }

    public void setMbDialog(MBDialog mbDialog) {
        this.mbDialog = mbDialog;
    }

    public PBDialog getPbDialog() {
        return pbDialog;
    }

    public void setPbDialog(PBDialog pbDialog) {
        this.pbDialog = pbDialog;
    }

    public SCKDialog getSckDialog() {
        return sckDialog;
    }

    public void setSckDialog(SCKDialog sckDialog) {
        this.sckDialog = sckDialog;
    }

    public boolean isDialogFlag() {
        return dialogFlag;
    }

    public void setDialogFlag(boolean dialogFlag) {
        this.dialogFlag = dialogFlag;
    }

    public int getMX() {
        return mX;
    }

    public void setMX(int mx) {
        mX = mx;
    }

    public int getMY() {
        return mY;
    }

    public void setMY(int my) {
        mY = my;
    }

    public int getFormW() {
        return formW;
    }

    public void setFormW(int formW) {
        this.formW = formW;
    }

    public int getFormH() {
        return formH;
    }

    public void setFormH(int formH) {
        this.formH = formH;
    }

    public Tbttn getPageParameter() {
        return page.param;
    }

    public void setPageParameter(Tbttn pageParameter) {
        page.param = pageParameter;
    }

    /**
     * Lets other classes request a repaint and list refresh on the next pass of regularRun.
     */
    public void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    public boolean isAnnouncementMode() {
        return announcementMode;
    }

    public void setAnnouncementMode(boolean announcementMode) {
        this.announcementMode = announcementMode;
    }

    public Image getIco() {
        return ico;
    }

    public boolean isVoiceMode() {
        return voice.mode;
    }

    public void setVoiceMode(boolean voiceMode) {
        this.voice.mode = voiceMode;
    }

    public boolean isMuteMode() {
        return mute.mode;
    }

    public void setMuteMode(boolean muteMode) {
        this.mute.mode = muteMode;
    }

    public boolean isPageMode() {
        return page.mode;
    }

    public void setPageMode(boolean pageMode) {
        this.page.mode = pageMode;
    }

    public State getPage() {
        return page;
    }

    public boolean isRecordMode() {
        return record.mode;
    }

    public void setRecordMode(boolean recordMode) {
        this.record.mode = recordMode;
    }

    public void setTest(JInternalFrame test) {
        this.test = test;
    }


    public JInternalFrame getTest() {
        return test;
    }


    public int getDiscoverTo() {
        return discoverTo;
    }

    public Sockets getSockets() {
        return sockets;
    }

    /**
     * True only during the first reinit, before afterInit has run.
     */
    public boolean isInitMarker() {
        return initMarker;
    }

    /**
     * Host for the listener classes; reinit creates new instances of them on each pass and
     * installs them through stl.
     */
    private final Listeners listeners = new Listeners();

    class Listeners {

        /**
         * Forwards each label mouse event to the logger.
         */
        public final class LabelMouseListener implements MouseListener {
            public void mouseClicked(MouseEvent e) {
                logger.labelClick(e);
            }


            public void mousePressed(MouseEvent e) {
                logger.labelPress(e);
            }


            public void mouseExited(MouseEvent e) {
                logger.labelExit(e);
            }


            public void mouseEntered(MouseEvent e) {
                logger.labelEnter(e);
            }


            public void mouseReleased(MouseEvent e) {
                logger.labelRelease(e);
            }
        }

        /**
         * Only key presses on point buttons act; releases and typed keys are ignored.
         */
        public final class PointKeyListener implements KeyListener {
            public void keyPressed(KeyEvent ke) {
                keyPoint(ke);
            }


            public void keyReleased(KeyEvent ke) {
            }


            public void keyTyped(KeyEvent ke) {
            }
        }

        /**
         * Logs a press once per key code and logs each release; the text is kept in misc as the
         * last key event.
         */
        public final class MacroKeyListener implements KeyListener {
            public void keyPressed(KeyEvent ke) {
                // Comparing with the stored text suppresses repeated presses of the same key, as
                // produced by key auto-repeat.
                if (!misc.getKeyCode().equals("pressed key " + ke.getKeyCode())) {
                    misc.setKeyCode("pressed key " + ke.getKeyCode());
                    logger.visualizeLog(misc.getKeyCode());
                }
            }


            public void keyReleased(KeyEvent ke) {
                misc.setKeyCode("released key " + ke.getKeyCode());
                logger.visualizeLog(misc.getKeyCode());
            }


            public void keyTyped(KeyEvent ke) {
            }
        }

        /**
         * Closes at once on the event thread, unlike Restart, which is deferred to the run thread.
         */
        public final class ExitMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("exit from popup menu");
                close();
            }
        }

        public final class RestartMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("restart from popup menu");
                requestRestart();
            }
        }

        /**
         * The New listeners pass null to the edit methods; the Edit listeners look the entry up by
         * the item's text.
         */
        public final class NewLabelMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LL from popup menu");
                tBEdit("LL", null);
            }
        }

        public final class EditLabelMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LL from popup menu");
                tBEditLabel(e);
            }
        }

        public final class NewLocalMessageMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'L');
            }
        }

        public final class NewDirectMessageMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'D');
            }
        }

        public final class NewActiveMessageMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'A');
            }
        }

        public final class EditMessageMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEditMessage(e);
            }
        }

        public final class NewMasterPointMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'M');
            }
        }

        public final class NewGroupPointMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'G');
            }
        }

        public final class NewIndividualPointMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'I');
            }
        }

        public final class EditPointMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEditMessage(e);
            }
        }

        public final class NewAnnouncementMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit AB from popup menu");
                tBEdit("AB", null);
            }
        }

        public final class EditAnnouncementMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit AB from popup menu");
                tBEditAnnouncement(e);
            }
        }

        public final class PlayButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit YB from popup menu");
                tBEdit("YB", play.param);
            }
        }

        public final class PlayWindowMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit YW from popup menu");
                tBEdit("YW", play.windowParam);
            }
        }

        public final class RecordButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit RB from popup menu");
                tBEdit("RB", record.param);
            }
        }

        public final class TableButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit TB from popup menu");
                tBEdit("TB", table.param);
            }
        }

        public final class TableWindowMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit TW from popup menu");
                tBEdit("TW", table.windowParam);
            }
        }

        public final class EventButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit EB from popup menu");
                tBEdit("EB", event.param);
            }
        }

        public final class EventWindowMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit EW from popup menu");
                tBEdit("EW", event.windowParam);
            }
        }

        public final class LogButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LB from popup menu");
                tBEdit("LB", logstate.param);
            }
        }

        public final class LogWindowMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LW from popup menu");
                tBEdit("LW", logstate.windowParam);
            }
        }

        public final class SpeakerVolumeMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit SV from popup menu");
                tBEdit("SV", scrollbarParameters);
            }
        }

        public final class MuteButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit UB from popup menu");
                tBEdit("UB", mute.param);
            }
        }

        public final class VoiceButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit VB from popup menu");
                tBEdit("VB", voice.param);
            }
        }

        public final class ClearButtonMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit CB from popup menu");
                tBEdit("CB", clear.param);
            }
        }

        public final class IcConfigMenuListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit IC config from popup menu");
                iCEdit();
            }
        }

        public final class MessageClickListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                messageButtonClick(e, false);
            }
        }

        public final class AnnouncementClickListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                announcementButtonClick(e);
            }
        }

        public final class PointClickListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                pointButtonClick(e);
            }
        }

        public final class MacroClickListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                macroButtonClick(e);
            }
        }

    }

    /**
     * Remembers the listener last attached to each component so that a repeated reinit or init on
     * a surviving component replaces it instead of stacking another. Keys compare by identity,
     * since Swing and AWT components do not override equals; the actions map is shared by buttons,
     * menu items, fields and lists.
     */
    class StaleListeners {
        private Map<Object, ActionListener> actions = new HashMap<>();
        private Map<Object, KeyListener> keys = new HashMap<>();
        private Map<Object, ItemListener> items = new HashMap<>();
        private Map<Object, MouseListener> mouses = new HashMap<>();

        /**
         * Removes the listener this map recorded for the component, adds the new one and records
         * it, so repeated calls leave one listener from this source.
         */
        void updateMenuLst(JMenuItem c, ActionListener newListener) {
            if (actions.containsKey(c)) {
                c.removeActionListener(actions.get(c));
            }
            c.addActionListener(newListener);
            actions.put(c, newListener);
        }

        void updateBtnLst(JButton c, ActionListener newListener) {
            if (actions.containsKey(c)) {
                c.removeActionListener(actions.get(c));
            }
            c.addActionListener(newListener);
            actions.put(c, newListener);
        }

        void updateFieldList(TextField c, ActionListener newListener) {
            if (actions.containsKey(c)) {
                c.removeActionListener(actions.get(c));
            }
            c.addActionListener(newListener);
            actions.put(c, newListener);
        }

        void updateKeyList(java.awt.List c, KeyListener newListener) {
            if (keys.containsKey(c)) {
                c.removeKeyListener(keys.get(c));
            }
            c.addKeyListener(newListener);
            keys.put(c, newListener);
        }

        void updateKeyLst(JButton c, KeyListener newListener) {
            if (keys.containsKey(c)) {
                c.removeKeyListener(keys.get(c));
            }
            c.addKeyListener(newListener);
            keys.put(c, newListener);
        }

        void updateItemLst(java.awt.List c, ItemListener newListener) {
            if (items.containsKey(c)) {
                c.removeItemListener(items.get(c));
            }
            c.addItemListener(newListener);
            items.put(c, newListener);
        }

        void updateFieldLst(JTextField c, ActionListener newListener) {
            if (actions.containsKey(c)) {
                c.removeActionListener(actions.get(c));
            }
            c.addActionListener(newListener);
            actions.put(c, newListener);
        }

        void updateWindowLst(java.awt.List c, ActionListener newListener) {
            if (actions.containsKey(c)) {
                c.removeActionListener(actions.get(c));
            }
            c.addActionListener(newListener);
            actions.put(c, newListener);
        }

        void updateMouseLst(JLabel c, MouseListener mouseListener) {
            if (mouses.containsKey(c)) {
                c.removeMouseListener(mouses.get(c));
            }
            c.addMouseListener(mouseListener);
            mouses.put(c, mouseListener);
        }

        void updateMouseAdapter(JFrame c, PopupListener mouseListener) {
            if (mouses.containsKey(c)) {
                c.removeMouseListener(mouses.get(c));
            }
            c.addMouseListener(mouseListener);
            mouses.put(c, mouseListener);
        }
    }
    // Toggle state of a toolbar button; subclasses attach a window or an action to it.
    class State {
        /**
         * State holds a toolbar toggle: mode is its on/off state, param configures the button,
         * windowParam an optional window, and window or textArea is that window; captureInit and
         * playInit choose the audio threads a turn-on starts. Voice starts capture and play, page
         * only capture, mute neither.
         */
        public class VoiceState extends State {
            public VoiceState() {
                super("], new state: silent", "], new state: voice", true, true);
            }}
        public class MuteState extends State {
            public MuteState() {
                super("], new state: mute OFF", "], new state: mute ON", false, false);
            }}
        public class PageState extends State {
            public PageState() {
                super("], new state: paging OFF", "], new state: paging ON", true, false);
            }}
        public final class RecordState extends State {
            RecordState() {
                super("], new state: voice record OFF", "], new state: voice record ON", false, false);
            }
            /**
             * Turning record on opens a record file and turning it off closes it; no audio thread
             * is started here.
             */
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    closeRecordFile();
                } else {
                    mode = true;
                    logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                    button.setText(param.getName2());
                    button.setBackground(Color.YELLOW);
                    button.setContentAreaFilled(true);
                    openRecordFile();
                }
            }
        }

        public final class PlayState extends State {
            PlayState() {
                super("], new state: records are hidden",
                      "], new state: records are shown", false, false);
            }
            /**
             * Turning the list off stops playback and hides it; turning it on refreshes it from
             * disk and shows it when the button's param is visible.
             */
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    // Any file held in recs is cleared, even a ring or announcement file.
                    if (!recs.getWAVFile().equals("")) {
                        logger.visualizeLog("current playing is stopped by button");
                        recs.setWAVFile("");
                    }
                    if (window != null) window.setVisible(false);
                } else {
                    mode = true;
                    logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                    button.setText(param.getName2());
                    button.setBackground(Color.YELLOW);
                    button.setContentAreaFilled(true);
                    if (window != null) {
                        recs.setCurrentRecords(yWFill(true));
                        window.setVisible(param.isVisible());
                    }
                }
            }
            /**
             * Sizes the single-selection list for the current records plus getAddRecords spare
             * rows and fills it. A selection runs playWindowClick and the list's action event runs
             * playWindowDoubleClick.
             */
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    window = new java.awt.List(recs.getCurrentRecords() +
                              misc.getAddRecords(), false);
                    window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    // A window ground color of 0 falls back to the command color.
                    if (windowParam.getGroundColor() == 0) window.setBackground(misc.getCommandColor());
                    else window.setBackground(new Color(windowParam.getGroundColor()));
                    window.setFont(new Font("Monospaced", windowParam.getFontStyle(), windowParam.getFontSize()));
                    window.setForeground(new Color(windowParam.getTextColor()));
                    recs.setCurrentRecords(yWFill(true));
                    stl.updateItemLst(window, new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            playWindowClick(window.getSelectedIndex());
                    }});
                    stl.updateWindowLst(window, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            playWindowDoubleClick(window.getSelectedIndex());
                    }});
                    // With a button param the list starts hidden and appears through buttonClick;
                    // without one it stays visible.
                    if (param != null) window.setVisible(false);
                }
            }
        }

        public final class LogState extends State {
            LogState() {
                super("], new state: LOG is hidden", "], new state: LOG is shown", false, false);
            }
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    if (textArea != null) textArea.setVisible(false);
                } else {
                    mode = true;
                    logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                    button.setText(param.getName2());
                    button.setBackground(Color.YELLOW);
                    button.setContentAreaFilled(true);
                    if (textArea != null) textArea.setVisible(param.isVisible());
                }
            }
            /**
             * The text area exists from construction; init only places, colors and locks it when a
             * window entry exists, and hides it when a button exists to show it.
             */
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    textArea.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    if (windowParam.getGroundColor() == 0) textArea.setBackground(misc.getCommandColor());
                    else textArea.setBackground(new Color(windowParam.getGroundColor()));
                    textArea.setFont(new Font(null, windowParam.getFontStyle(),
                                    windowParam.getFontSize()));
                    textArea.setForeground(new Color(windowParam.getTextColor()));
                    textArea.setEditable(false);
                    if (param != null) textArea.setVisible(false);
                }
            }
        }

        public final class EventState extends State {
            EventState() {
                super("], new state: events are hidden", "], new state: events are shown", false, false);
            }
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    if (window != null) window.setVisible(false);
                } else {
                    mode = true;
                    logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                    button.setText(param.getName2());
                    button.setBackground(Color.YELLOW);
                    button.setContentAreaFilled(true);
                    if (window != null) window.setVisible(param.isVisible());
                }
            }
            /**
             * A multiple-selection list with misc.getEvents empty rows, which regularRun
             * overwrites through replaceItem by row index.
             */
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    window = new java.awt.List(misc.getEvents(), true);
                    window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    if (windowParam.getGroundColor() == 0) window.setBackground(misc.getCommandColor());
                    else window.setBackground(new Color(windowParam.getGroundColor()));
                    window.setFont(new Font("Monospaced", windowParam.getFontStyle(),
                                    windowParam.getFontSize()));
                    window.setForeground(new Color(windowParam.getTextColor()));
                    // Pre-filled rows give replaceItem and select an existing row for each event
                    // index.
                    for (int e = 0; e < misc.getEvents(); e++) window.add("", e);
                    stl.updateItemLst(window, new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            eventWindowClick();
                    }});
                    stl.updateKeyList(window, new KeyListener() {
                        public void keyTyped(KeyEvent ke) {
                            // empty
                        }
                        public void keyPressed(KeyEvent ke) {
                            keyTable(ke);
                        }
                        public void keyReleased(KeyEvent ke) {
                            // empty
                        }
                    });
                    if (param != null) window.setVisible(false);
                }
            }
        }

        public final class TableState extends State {
            TableState() {
                super("], new state: table is hidden", "], new state: table is shown", false, false);
            }
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    if (window != null) window.setVisible(false);
                } else {
                    mode = true;
                    logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                    button.setText(param.getName2());
                    button.setBackground(Color.YELLOW);
                    button.setContentAreaFilled(true);
                    if (window != null) window.setVisible(param.isVisible());
                }
            }
            /**
             * One row per point in point order, so row j stays point j for regularRun and
             * tableWindowClick.
             */
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    window = new java.awt.List(pars.getPointSize(), true);
                    window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    if (windowParam.getGroundColor() == 0) window.setBackground(misc.getCommandColor());
                    else window.setBackground(new Color(windowParam.getGroundColor()));
                    window.setFont(new Font("Monospaced", windowParam.getFontStyle(),
                                    windowParam.getFontSize()));
                    window.setForeground(new Color(windowParam.getTextColor()));
                    for (int j = 0; j < pars.getPointSize(); j++) {
                        // Rows are built with showState, the same text regularRun writes on
                        // redraw.
                        window.add(pars.getPointsParam(j).getTableName() +
                                          " > " + showState(j), j);
                    }
                    stl.updateItemLst(window, new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            tableWindowClick();
                    }});
                    stl.updateKeyList(window, new KeyListener() {
                        public void keyTyped(KeyEvent ke) {
                            // empty
                        }
                        public void keyPressed(KeyEvent ke) {
                            keyTable(ke);
                        }
                        public void keyReleased(KeyEvent ke) {
                            // empty
                        }
                    });
                    if (param != null) window.setVisible(false);
                }
            }
        }

        public final class ClearState extends State {
            public ClearState() {
                super("", "", false, false);
            }
            /**
             * Clears each point: force released, with the release command sent unless the point is
             * busy; active points deactivated with command 8; voiced and ringed flags cleared; and
             * the click time stamped and colors recomputed.
             */
            public void buttonClick() {
                logger.visualizeLog("clicked CB [" + param.getName() + "]");
                for (int j = 0; j < pars.getPointSize(); j++) {
                    Point p = pars.getPointsParam(j);
                    if (!p.isBusy()) {
                        if (p.isForce()) sockets.commandMessageSend("c=84", -1, j,
                                            misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
                    }
                    // Force is cleared even on busy points, though the release command went out
                    // only for points that are not busy.
                    if (p.isForce()) p.setForce(false);
                    if (p.isActive()) {
                        p.setActive(false);
                        p.setJustActive(false);
                        sockets.sendBARPCommand(
                            8,
                            p.getId(),
                            sockets.getLclPort(),
                            false,
                            misc.getMyOwnOperatorPoint(),
                            audioFormats);
                    }
                    if (p.isVoiced()) p.setVoiced(false);
                    if (p.isRinged()) p.setRinged(false);
                    // The stamp makes a quick click after Clear count as a double click, so such a
                    // click activates and forces the point at once.
                    p.setLastClick(System.currentTimeMillis());
                    showColor(j);
                }
                redraw = true;
            }
        }

        protected State(String bcl1, String bcl2, boolean c, boolean p) {
            buttonClickLog1 = bcl1;
            buttonClickLog2 = bcl2;
            captureInit = c;
            playInit = p;
        }
        /**
         * Does nothing without a param; otherwise the button is placed and styled from it and its
         * click routed to buttonClick through stl, so init can be repeated on the same State.
         */
        void init(Color color) {
            if (param != null) {
                button.setBounds(param.getBounds()[0], param.getBounds()[1],
                                 param.getBounds()[2], param.getBounds()[3]);
                button.setBackground(color);
                button.setName(param.getName());
                button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                // A transparent button is drawn unfilled until a turn-on fills it yellow.
                if (param.isTransparent()) button.setContentAreaFilled(false);
                button.setVisible(param.isVisible());
                if (!param.getComment().equals("")) button.setToolTipText(param.getComment());
                stl.updateBtnLst(button, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        buttonClick();
                }});
            }
        }
        /**
         * Default toggle: off restores the idle look; on shows the second name on a yellow button
         * and starts capture, play or both according to captureInit and playInit.
         */
        public void buttonClick() {
            if (mode) {
                mode = false;
                logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                button.setBackground(misc.getCommandColor());
                if (param.isTransparent()) button.setContentAreaFilled(false);
            } else {
                mode = true;
                logger.visualizeLog("clicked [" + param.getName() + buttonClickLog2);
                button.setText(param.getName2());
                button.setBackground(Color.YELLOW);
                button.setContentAreaFilled(true);
                // Capture is set up before play when both flags are set, as for the voice State.
                if (captureInit) {
                    try {
                        // Capture is set up before its thread starts. Any failure here logs the
                        // error, prints the stack trace to System.out and ends the process with
                        // status 1.
                        audioFormats.captureInit(recs.getDefaultPCMAudioFormat());
                        startCaptureThread();
                    } catch (Exception e) {
                        logger.visualizeLog("capture: " + e);
                        e.printStackTrace(System.out);
                        System.exit(1);
                    }
                }
                if (playInit) {
                    try {
                        // Playback failures also end the process with status 1, but with no stack
                        // trace.
                        audioFormats.playInit(recs.getDefaultPCMAudioFormat());
                        startPlayThread();
                    } catch (Exception e) {
                        logger.visualizeLog("play: " + e);
                        System.exit(1);
                    }
                }
            }
        }
        boolean mode = false;
        /**
         * Each State owns one button; blankStates makes new States, and reinit adds their new
         * buttons to the frame.
         */
        final JButton button = new JButton();
        Tbttn param = null;
        Tbttn windowParam = null;
        java.awt.List window;
        final TextArea textArea = new TextArea();
        final String buttonClickLog1;
        final String buttonClickLog2;
        final boolean captureInit;
        final boolean playInit;
    }

    /**
     * Screen position of the console frame.
     */
    public int getY() {
        return myFrame.getY();
    }
    public int getX() {
        return myFrame.getX();
    }
    public void setIconImage(Image ico2) {
        myFrame.setIconImage(ico2);
    }
} // ICgraph
