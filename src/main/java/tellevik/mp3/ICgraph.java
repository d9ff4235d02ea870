package tellevik.mp3;

import tellevik.mp3.thread.AudioPlayer;
import tellevik.mp3.thread.CaptureThread;
import tellevik.mp3.thread.PlayThread;
import tellevik.mp3.ui.ICDialog;
import tellevik.mp3.ui.MBDialog;
import tellevik.mp3.ui.PBDialog;
import tellevik.mp3.ui.SCKDialog;
import tellevik.mp3.ui.TBDialog;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

public class ICgraph implements Runnable {
    private JFrame myFrame; // data window
    private static final long serialVersionUID = 14L;

    private static final SimpleDateFormat sdfTIME = new SimpleDateFormat("HH:mm:ss"); // for time of day
    private static final SimpleDateFormat sdfDATE = new SimpleDateFormat("yy/MM/dd"); // for creating dates
    private static final SimpleDateFormat sdfREC = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); // for recording


    private boolean initMarker = true; // initialization marker

    AudioPlayer threadAudioPlayer = null;

    // ------------------- for activity listeners
    StaleListeners stl = new StaleListeners();
    /**
     * The State subclasses are inner classes, and fakeState is the enclosing instance needed to
     * create them.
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

    private JInternalFrame test = null; // internal frame
    private int testX = 0; // the original X
    private int testY = 0; // the original Y
    private int testW = 0; // the original width
    private int testH = 0; // the original height

    private JPopupMenu popup = null; // pop-up menu
    private JMenuItem menuItem = null; // pop-up menuItem
    private JMenu submenu = null; // pop-up menu
    private ICDialog icDialog = null;
    private TBDialog tbDialog = null;
    private MBDialog mbDialog = null;
    private PBDialog pbDialog = null;
    private SCKDialog sckDialog = null;
    private boolean dialogFlag = false; // to draw frames when dialogs are open

    private int mX = 0; // mouse position
    public int mY = 0; // mouse position

    private int formW = 300; // form width
    private int formH = 300; // form height
    private int discoverTo = 60; // time-out of discover polling
    private int cnt = 60; // forces discover on first cycle
    public Parameters pars;
    private JScrollBar scrollbarSpeaker = null; // system global scrollbar

    /**
     * Overrides transparency so the speaker scrollbar is painted opaque.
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

    private ScrollBarTbttn scrollbarParameters = null; // real scrollbar
    boolean redraw = false;
    private boolean announcementMode = false;
    private int currentAnnouncementPlayingButton = -1;
    public AudioFormats audioFormats;
    public Records recs;
    private Image ico; // icon
    private Image map = null;

    private Sockets sockets;
    private Logger logger;

    private String commandLineArgument;
    private int pg_cnt = 0;
    private int sV = 0;

    /**
     * Volatile because other threads set the flag and the run loop reads it.
     */
    private volatile boolean restartRequested = false;

    private void requestRestart() {
        restartRequested = true;
    }


    public static void main(String[] args) {
        try {
            // A failing look-and-feel is only printed; the program goes on with the default.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Throwable e1) {
            e1.printStackTrace(System.out);
        }
        String config = null;
        if (args.length > 0) config = args[0];
        final ICgraph frame = new ICgraph("Tellevik graph Intercom", config);

        frame.myFrame.setVisible(true);
        // Closing the window stops the worker loop through close().
        frame.myFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                frame.close();
            }
        });

        new Thread(frame).start();
        frame.startAudioPlayThread();

    } // main

    private void startAudioPlayThread() {
        threadAudioPlayer = new AudioPlayer(logger, this, recs, audioFormats, misc);
        threadAudioPlayer.start();
    }

    private void startCaptureThread() {
        CaptureThread threadCapture = new CaptureThread(logger, this, pars, audioFormats, recs, sockets, misc);
        threadCapture.start();
    }

    private void startPlayThread() {
        PlayThread threadPlay = new PlayThread(logger, this, pars, recs, sockets, audioFormats, misc);
        threadPlay.start();
    }

    private void close() // finish all working threads
    {
        // Setting this flag makes the run loop exit after its current cycle.
        misc.setDisconnectAll(true);
        audioFormats.close();
        System.out.println(sdfTIME.format(new java.util.Date()) + " > ICgraph has finished. Thanks for using...");
        myFrame.dispose();
    }

    // restart the program
    private void restart() {
        recs.setDiscoverGlobalFlag(false);
        threadAudioPlayer.setClosedown(true);
        // Polls every 100 ms until the audio player thread has ended. This keeps the old player
        // from running alongside the one started after reinit.
        while (threadAudioPlayer.isAlive()) {
          try {
          	Thread.sleep(100);
          } catch (Exception err) {
              err.printStackTrace(System.out);
          }
        }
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
        // buttonClick toggles, so each state is clicked only when it is on. This leaves every
        // state off before reinit.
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
        // The page channel is disconnected before its state is rebuilt by reinit.
        sockets.uDPDisconnect(page.param);
        // Cleared before reinit because the run loop ends while this flag is set.
        misc.setDisconnectAll(false);
        logger.visualizeLog("ICgraph restarts...");
        myFrame.setVisible(false);
        reinit(commandLineArgument);
        myFrame.setVisible(true);
        redraw = true;
        myFrame.repaint();
        startAudioPlayThread();

    } // restart()

    // cycle of various functions
    public void run() {
        // Throwable is caught so a failing cycle does not end the loop. A restart is done on this
        // thread, between cycles.
        while (!misc.isDisconnectAll()) {
            try {
                regularRun();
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
            if (pars.getPointsParam(j) != null && pars.getPointsParam(j).isRinged()) {
                // Within 6000 ms of the last ring the button toggles between magenta and its
                // normal colour on each cycle, so it flashes about once a second. After that a
                // full redraw restores the normal colours.
                if ((System.currentTimeMillis() - pars.getPointsParam(j).getLastRing()) < 6000) { // if ringed
                    if (pars.getPointsButton(j).getBackground() != Color.MAGENTA) {
                        pars.getPointsButton(j).setBackground(Color.MAGENTA);
                        pars.getPointsButton(j).setContentAreaFilled(true);


                    } else if (pars.getPointsButton(j).getBackground() == Color.MAGENTA) {
                        showColor(j);
                    }


                } else { // out of time
                    redraw = true;
                }
            }
        }
        // ------ flashing green when recording VOICE cicle -------------
        if (recs.getVoiceFlash() > 0) {
            if (pars.getPointsButton(recs.getVoiceCurrentPoint()).getBackground() != Color.GREEN) {
                pars.getPointsButton(recs.getVoiceCurrentPoint()).setBackground(Color.GREEN);
                pars.getPointsButton(recs.getVoiceCurrentPoint()).setContentAreaFilled(true);
            } else if (pars.getPointsButton(recs.getVoiceCurrentPoint()).getBackground() == Color.GREEN) {
                showColor(recs.getVoiceCurrentPoint());
            }
            // voiceFlash counts down one per cycle. At zero the point stops being voiced and gets
            // a fresh lastClick, so it shows up as a new event.
            recs.setVoiceFlash(recs.getVoiceFlash() - 1);
            if (recs.getVoiceFlash() == 0) {
                pars.getPointsParam(recs.getVoiceCurrentPoint()).setVoiced(false);
                pars.getPointsParam(recs.getVoiceCurrentPoint()).setLastClick(System.currentTimeMillis());
                redraw = true;
            }
        }

        // ------ Define delay to the next loop --------------------------

        try {
            Thread.sleep(1000);
        } catch (Exception err) {
            err.printStackTrace(System.out);
        }
        misc.setEventTime(System.currentTimeMillis());

        if (recs.isDiscoverGlobalFlag() && (discoverTo > 0)) { // add one number or set 1 if the counter cnt-marker is
            // used
            if (cnt++ >= discoverTo) {
                cnt = 1;
                sockets.commandMessageSend("c=" + 65535, -1, -2, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
            }
        }
        if (recs.isDiscoverGlobalFlag() && (discoverTo != 0)) {
            // The timeout is in milliseconds and assumes one cycle per second: 60 gives 180000 ms,
            // three discover periods. Math.abs lets a negative discoverTo keep this check while
            // the send above is skipped.
            long check_to = Math.abs(discoverTo) * 3000; // check every 3 DISCOVER requests (timeout)
            // ----- check -----------------------------------------------------------
            for (int j = 0; j < pars.getPointSize(); j++) {
                Point p = pars.getPointsParam(j);
                if (!p.isDiscover()) { // if is static point used for aliases or remote command
                    // -2 in the first slot marks a point whose IP is learned from DISCOVER
                    // replies. If no reply comes within check_to, the IP is dropped and the point
                    // is flagged again.
                    if (p.getIpJ()[0] == -2) { // try to discover remote IP

                        if (((misc.getEventTime() - p.getLastDiscoverReply()) > check_to)) {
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
        // pg_cnt only counts while page mode is on, because && stops short. From 0 the first
        // resend comes on the fifth cycle; after the reset to 1 it comes every fourth cycle (about
        // 4 s).
        if (page.mode && (pg_cnt++ >= 4)) { // force to send page reply
            pg_cnt = 1;
            sockets.sendBARPCommand(3, 0, page.param.getAudioSendingPort(), true, misc.getMyOwnOperatorPoint(), audioFormats); // resend
        }
        if (page.param != null) { // if channel is exists
            // Drains every queued page message; the loop ends when the call returns false.
            while (sockets.getPageMessage(misc.getMyOwnOperatorPoint(), misc.getMyIp())) {
            }
        }
        // --and check a first flag -----------------------------------------------------------------
        for (int m = 0; m < pars.getMessagesSize(); m++) {
            if ((pars.getMessagesParam(m).getSendingPeriod() > 0) && (misc.getEventTime() > pars.getMessagesParam(m).getNextSendingTime())) {
                sockets.commandMessageSend(pars.getMessagesParam(m).getCommand(), m, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
            }
        }
        // Drains every queued UDP message in the same way.
        while (sockets.getUDPMessage(misc.getMyIp(), misc.getMyOwnOperatorPoint(), misc.getGlobalDelimiter())) {
        }
        if ((scrollbarSpeaker != null) && misc.isSpeakerVolumeUpdate()) {
            // read current audio volume and push to scroll
            misc.setSpeakerVolumeUpdate(false);
            logger.visualizeLog("changing a real VOLUME control: " + misc.getSpeakerValue());
            sV = misc.getSpeakerValue();
            scrollbarSpeaker.setValue(sV);
            // The tooltip is only updated when the parameter comment is non-empty.
            if (!scrollbarParameters.getComment().equals("")) scrollbarSpeaker.setToolTipText(scrollbarParameters.getComment() + " " + misc.getSpeakerValue() + "%");
        }
        // An empty WAV file name means nothing is playing, so the highlighted announcement button
        // is released.
        if (recs.getWAVFile().equals("") && (currentAnnouncementPlayingButton > -1)) {
            announcementStop(currentAnnouncementPlayingButton);
        }
        if (redraw) {
            redraw = false; // out event
            for (int j = 0; j < pars.getPointSize(); j++) {
                showColor(j);
            }
            // -- regular collapsed table update (with refresh all items)
            if (table.window != null) {
                for (int j = 0; j < pars.getPointSize(); j++) {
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
                    Point p = pars.getPointsParam(j);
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
                for (int e = 0; e < misc.getEvents(); e++) {
                    long delta = 0;
                    // About 11.5 days in ms. A point whose last click is older than this is never
                    // picked.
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
                    // Records which point each event row shows; -1 marks the first empty row.
                    misc.getJe()[e] = min_j;
                    if (min_j == -1) {
                        break; // because we don't found unique events
                    }
                    java.util.Date ldt = new java.util.Date(pars.getPointsParam(min_j).getLastClick());
                    event.window.replaceItem(sdfTIME.format(ldt) + " > " + pars.getPointsParam(min_j).getTableName() + " > " + showState(min_j), e);
                    if (pars.getPointsParam(min_j).isActive()) {
                        event.window.select(e);
                    }
                    // Cleared so the same point is not picked again for a later row. The outer
                    // loop picks the newest click first.
                    pars.getPointsParam(min_j).setLastClick(0); // clear event
                } // end FOR
                // set the moment to "remember" events are already shown
                for (int j = 0; j < pars.getPointSize(); j++) {
                    pars.getPointsParam(j).setLastClick(pars.getPointsParam(j).getLastEvent());
                }
            }
        } // redraw
        if (dialogFlag) {
            if (icDialog != null) {
                // Only changed values are written back, so the dialog fields follow the frame as
                // it is resized.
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
                // The test frame takes its title from the open dialog and mirrors its geometry
                // into that dialog's fields each cycle.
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
        // An all-zero bitmap is returned when bm is false.
        byte[] bitmap = new byte[128];
        if (!bm) {
            return bitmap;
        }
        for (int j = 0; j < pars.getPointSize(); j++) {
            if (pars.getPointsParam(j).isActive() && !pars.getPointsParam(j).isBusy()
                    && (pars.getPointsParam(j).getId() > 0)) { // dismiss not assigned ID
                int i = pars.getPointsParam(j).getId() - 1;
                // Bit layout is MSB-first: ID n sets bit (n-1)%8, counted from the high bit, of
                // byte (n-1)/8. ID 1 gives byte 0 mask 0x80, ID 10 gives byte 1 mask 0x40. 128
                // bytes hold IDs 1 to 1024; a larger ID throws ArrayIndexOutOfBoundsException.
                bitmap[i / 8] = (byte) (bitmap[i / 8] | (1 << (7 - i % 8)));
            }
        }
        return bitmap;
    } // bitmap

    // update dynamic labels from a reply
    boolean dynamicLabel(InetAddress ia, String reply) {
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
                    // An alias whose point has no resolved IP blanks the label, and the label is
                    // skipped for this reply.
                    IP = pars.pointIP(pars.getPoint(pars.getLabelsParam(l).getAlias()), 0);
                    if (IP == null) { // alias IP not found
                        pars.getLabel(l).setText("");
                        continue;
                    }
                }
                // A label with neither IP nor alias takes every reply, including internal checks
                // where ia is null.
                if ((IP == null) || IP.equals(ia)) {
                    if (pars.getLabelsParam(l).getSearchBeginningTag().equals("")) {
                        pars.getLabel(l).setText(reply);
                        result = true;
                    } else if (pars.getLabelsParam(l).getSearchBeginningTag().equals("<HTML>")) {
                        pars.getLabel(l).setText("<html>" + reply.replaceAll("\n", "<br>") + "</html>");
                        result = true;
                    } else {
                        int i = reply.indexOf(pars.getLabelsParam(l).getSearchBeginningTag());
                        if (i >= 0) { // target found
                            i = i + pars.getLabelsParam(l).getSearchBeginningTag().length();// found a target index
                            if (pars.getLabelsParam(l).getSearchEndTag().equals("")) {
                                pars.getLabel(l).setText(reply.substring(i));
                                result = true;
                            } else {
                                // The end tag is searched from the start of the reply, not from
                                // after the beginning tag.
                                int j = reply.indexOf(pars.getLabelsParam(l).getSearchEndTag()); // try to find fhe finish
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
        // True if at least one label was updated from this reply.
        return result;
    } // dynamicLabel

    // process ring action
    void ringAction(int ring_j) {
        Point p = pars.getPointsParam(ring_j);
        if (p.getRingAction() != 0) {
            // ringAction 1 selects the point and 2 deselects it; 0 or an already matching state
            // leaves it as is.
            if ((p.getRingAction() == 1) && !p.isActive()) {
                p.setActive(true); // select the point
                logger.visualizeLog("[" + p.getName() + "] is selected by RING");
            } else if ((p.getRingAction() == 2) && p.isActive()) {
                p.setActive(false); // deselect the point
                logger.visualizeLog("[" + p.getName() + "] is deselected by RING");
            }
        }
        // Checked before this point is marked ringed, so it counts only if it was already active
        // or ringed.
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
        // lastRing starts the 6 s flashing window in regularRun.
        p.setLastRing(System.currentTimeMillis()); // set lastRing
        redraw = true;
        if (!p.getRingFileName().trim().equals("")) { // if file name exists
            recs.setWAVFile(p.getRingFileName());
        }
    } // ringAction

    // send RING and TALK states of all free points to point j
    void sendState(int j) {
        for (int state_j = 0; state_j < pars.getPointSize(); state_j++) {
            Point p = pars.getPointsParam(state_j);
            // Busy points send no state.
            if (!p.isBusy()) {
                if (p.isRinged()) {
                    // The point index is cast to byte, so indices above 127 wrap to negative
                    // values.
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
        recs.setRecordFileList(recs.getRecordDirName().listFiles());
        // The count is returned whether or not the window is filled.
        int count = recs.getRecordFileList().length; // common file number
        if (fill) {
            play.window.removeAll();
            try {

                for (int y = 0; y < count; y++) {
                    String fn = recs.getRecordFileList()[y].getName();
                    String ms = fn;
                    int dot = fn.lastIndexOf(".");
                    // Names starting with "20" are read as the sdfREC layout. Characters 0-3, 5-6,
                    // 8-9, 11-12, 14-15 and 17-18 hold the date and time, and the text from 20 up
                    // to the last dot is appended.
                    if (fn.substring(0, 2).equals("20")) {
                        ms = fn.substring(0, 4) + "/" + fn.substring(5, 7) + "/" + fn.substring(8, 10) + " " + fn.substring(11, 13) + ":" + fn.substring(14, 16) + ":"
                                + fn.substring(17, 19) + " " + fn.substring(20, dot);
                    } else {
                        // Other names are shown without their extension.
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

} // ICgraph
