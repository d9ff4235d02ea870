package tellevik.mp3;
import tellevik.mp3.thread.CaptureThread;
import tellevik.mp3.ui.ICDialog;
import tellevik.mp3.ui.MBDialog;
import tellevik.mp3.ui.PBDialog;
import tellevik.mp3.ui.SCKDialog;
import tellevik.mp3.ui.TBDialog;

import java.awt.Color;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

/**
 * Holds the intercom window's state: the mode objects, the open edit dialogs, the popup position,
 * and the current announcement and record file. The record methods keep the file, its stream, its
 * name and the recorder indices in step.
 */
public class ICgraph implements Runnable{
    /**
     * Fields run from year down to second, zero-padded and joined by underscores, so names contain
     * no colons and sort by time as plain strings.
     */
    private static final SimpleDateFormat sdfREC = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    private boolean initMarker = true;
    // FORMS MODE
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
    private JInternalFrame test = null;
    private ICDialog icDialog = null;
    private TBDialog tbDialog = null;
    private MBDialog mbDialog = null;
    private PBDialog pbDialog = null;
    private SCKDialog sckDialog = null;
    private boolean dialogFlag = false;
    private int mX = 0;
    public int mY = 0;
    private int formW = 300;
    private int formH = 300;
    private int discoverTo = 60;
    public Parameters pars;
    private ScrollBarTbttn scrollbarParameters = null;
    boolean redraw = false;
    private boolean announcementMode = false;
    /**
     * -1 means no announcement is playing. Any other value is the index given to pars.getAnnButton
     * and getAnnParam.
     */
    private int currentAnnouncementPlayingButton = -1;
    public Records recs;
    private Image ico;
    private Sockets sockets;
    private Logger logger;

    private class PopupListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }


        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }


        /**
         * Called on both press and release because AWT reports the popup trigger on press on some
         * platforms and on release on others. The position is stored before the menu shows so that
         * menu actions can read it through getMX and getMY.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                ICgraph.this.mX = e.getX();
                ICgraph.this.mY = e.getY();
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * A click on the playing button stops it. A click on any other announcement button while one
     * is playing is ignored. A click starts playback only when nothing is playing (-1).
     */
    private void announcementButtonClick(int a) {
        if (currentAnnouncementPlayingButton == a)
            announcementStop(a);
        else if (currentAnnouncementPlayingButton == -1) announcementStart(a);
    }

    /**
     * The label goes back to the first getVisibleNamePartLength characters of getName. substring
     * throws if that length is greater than the name's length. An empty WAV path means nothing is
     * playing, and resetting to -1 lets the next click start again.
     */
    private void announcementStop(int a) {
        logger.visualizeLog("clicked AB [" + pars.getAnnParam(a).getName2() + "], new state: silent");
        JButton annButton = pars.getAnnButton(a);
        annButton.setText(pars.getAnnParam(a).getName().substring(0, pars.getAnnParam(a).getVisibleNamePartLength()));
        annButton.setBackground(misc.getCommandColor());
        if (pars.getAnnParam(a).isTransparent())
            annButton.setContentAreaFilled(false);
        recs.setWAVFile("");
        currentAnnouncementPlayingButton = -1;
    }

    private void announcementStart(int a) {
        logger.visualizeLog("clicked AB [" + pars.getAnnParam(a).getName() +
                "], new state: announcement/playing");
        JButton annButton = pars.getAnnButton(a);
        annButton.setText(pars.getAnnParam(a).getName2());
        annButton.setBackground(Color.YELLOW);
        // The content area is filled even for transparent buttons so the yellow shows. Stopping
        // clears it again only for transparent ones.
        annButton.setContentAreaFilled(true);
        recs.setWAVFile(pars.getAnnParam(a).getPath());
        currentAnnouncementPlayingButton = a;
    }

    /**
     * A single click stops playback only when a file other than the selected entry is playing.
     * Clicking the entry that is playing leaves it running. The index si must be valid for
     * getRecordFileList, or the array access throws.
     */
    private void playWindowClick(int si) {
        if (!recs.getWAVFile().equals("") &&
                !recs.getWAVFile().equals(recs.getRecordDir() + recs.getRecordFileList()[si].getName())) {
            logger.visualizeLog("current playing is stopped by click");
            recs.setWAVFile("");
        }
    }

    /**
     * Uses the same dir-plus-name path that playWindowClick compares against. If the two paths
     * were built differently, a single click on the playing entry would stop it.
     */
    private void playWindowDoubleClick(int si) {
        logger.visualizeLog("play record: " + recs.getRecordFileList()[si].getName());
        recs.setWAVFile(recs.getRecordDir() + recs.getRecordFileList()[si].getName());
    }

    /**
     * Ends the current recording. It does nothing when no file is open. All record state is reset
     * even if flush or close throws, so the next openRecordFile always starts a new file.
     */
    public void closeRecordFile() {
        if (recs.getRecordFile() != null) {
            try {
                // The flush and close run only after waiting one double-click interval.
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
            // These recorder indices are static on CaptureThread and shared with it. They go back
            // to 0 together with the ring contents so that no range from the closed file is
            // carried over.
            CaptureThread.recorderIndex.recordBegin = 0;
            CaptureThread.recorderIndex.recordEnd = 0;
            recs.setRecordFlag(false);
            recs.getRingRecord().drop();
            // The record list is rebuilt only while the play window exists, so that the closed
            // file shows up there.
            if (play.window != null)
                recs.setCurrentRecords(yWFill(true));
        }
    }


    /**
     * Starts a record file only when none is open, so a second call during a recording does
     * nothing. Names have the form <stamp>_[<table name>]_M.mp3 or _S.mp3. Two files opened in the
     * same second for the same table get the same name, and FileOutputStream truncates an existing
     * file of that name.
     */
    public void openRecordFile() {
        // The stamp is taken before the open check, so it marks the moment of the call.
        String currentDate = sdfREC.format(new Date());
        try {
            if (recs.getRecordFile() == null) {
                int recordPoint = CaptureThread.recorderIndex.recordCurrentPoint;
                // A negative point cannot index getPointsParam, so no file is created and the
                // record state is left unchanged.
                if (recordPoint < 0) {
                    logger.visualizeLog("Invalid point: the record point is outside the valid range");
                    return;
                }
                // The M suffix is used when the default format is 'M' or the point's first ipJ
                // entry is -1 or higher. Every other point with a non-'M' default gets S.
                if (recs.getDefaultPCMAudioFormat() == 'M' || pars.getPointsParam(recordPoint).getIpJ()[0] >= -1) {
                    recs.setRecordFileName(currentDate + "_" +
                            "[" + pars.getPointsParam(recordPoint).getTableName() + "]_" + "M.mp3");
                } else {
                    String tableName = pars.getPointsParam(recordPoint).getTableName();
                    recs.setRecordFileName(currentDate + "_" +
                            "[" + tableName + "]_" + "S.mp3");
                }
                // The directory and name are joined with no separator, so getRecordDir must
                // already end with one.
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

    public boolean isInitMarker() {
        return initMarker;
    }

    private final Listeners fakeListeners = new Listeners();

    /**
     * Named listener classes, one per control or popup menu entry. Each one logs and then hands
     * the event to the matching edit or click handler.
     */
    class Listeners {

        public final class List36 implements MouseListener {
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

        public final class List35 implements KeyListener {
            public void keyPressed(KeyEvent ke) {
                keyPoint(ke);
            }


            public void keyReleased(KeyEvent ke) {
            }


            public void keyTyped(KeyEvent ke) {
            }
        }

        public final class List34 implements KeyListener {
            public void keyPressed(KeyEvent ke) {
                // A held key repeats keyPressed with the same code, so the press is logged once.
                // Release always logs and changes the stored text, so the next press of that key
                // is logged again.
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

        public final class List33 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("exit from popup menu");
                close();
            }
        }

        public final class List32 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("restart from popup menu");
                requestRestart();
            }
        }

        public final class List31 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LL from popup menu");
                tBEdit("LL", null);
            }
        }

        public final class List30 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LL from popup menu");
                tBEditLabel(e);
            }
        }

        public final class List29 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'L');
            }
        }

        public final class List28 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'D');
            }
        }

        public final class List27 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEdit("MB", null, 'A');
            }
        }

        public final class List26 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit MB from popup menu");
                mBEditMessage(e);
            }
        }

        public final class List25 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'M');
            }
        }

        public final class List24 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'G');
            }
        }

        public final class List23 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEdit("PB", null, 'I');
            }
        }

        public final class List22 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit PB from popup menu");
                pBEditMessage(e);
            }
        }

        public final class List21 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit AB from popup menu");
                tBEdit("AB", null);
            }
        }

        public final class List20 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit AB from popup menu");
                tBEditAnnouncement(e);
            }
        }

        public final class List19 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit YB from popup menu");
                tBEdit("YB", play.param);
            }
        }

        public final class List18 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit YW from popup menu");
                tBEdit("YW", play.windowParam);
            }
        }

        public final class List17 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit RB from popup menu");
                tBEdit("RB", record.param);
            }
        }

        public final class List16 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit TB from popup menu");
                tBEdit("TB", table.param);
            }
        }

        public final class List15 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit TW from popup menu");
                tBEdit("TW", table.windowParam);
            }
        }

        public final class List14 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit EB from popup menu");
                tBEdit("EB", event.param);
            }
        }

        public final class List13 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit EW from popup menu");
                tBEdit("EW", event.windowParam);
            }
        }

        public final class List12 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LB from popup menu");
                tBEdit("LB", logstate.param);
            }
        }

        public final class List11 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit LW from popup menu");
                tBEdit("LW", logstate.windowParam);
            }
        }

        public final class List10 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit SV from popup menu");
                tBEdit("SV", scrollbarParameters);
            }
        }

        public final class List9 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit UB from popup menu");
                tBEdit("UB", mute.param);
            }
        }

        public final class List8 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit VB from popup menu");
                tBEdit("VB", voice.param);
            }
        }

        public final class List7 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit CB from popup menu");
                tBEdit("CB", clear.param);
            }
        }

        public final class List6 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                logger.visualizeLog("edit IC config from popup menu");
                iCEdit();
            }
        }

        public final class List5 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                messageButtonClick(e, false);
            }
        }

        public final class List4 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                announcementButtonClick(e);
            }
        }

        public final class List3 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                pointButtonClick(e);
            }
        }

        public final class List2 implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                macroButtonClick(e);
            }
        }

    }

    /**
     * Records the one listener this class attached to each component. A later update removes it
     * before adding the new one, so repeated setup replaces handlers instead of stacking them, and
     * each event runs one handler. Listeners added by any other route are not tracked here and
     * stay attached.
     */
    class StaleListeners {
        /**
         * Menu items, buttons and text fields all share this map, keyed by the component itself.
         */
        private Map<Object, ActionListener> actions = new HashMap<>();
        private Map<Object, KeyListener> keys = new HashMap<>();
        private Map<Object, ItemListener> items = new HashMap<>();
        private Map<Object, MouseListener> mouses = new HashMap<>();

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

        /**
         * PopupListener is a MouseListener, so frames share the mouses map with labels.
         */
        void updateMouseAdapter(JFrame c, PopupListener mouseListener) {
            if (mouses.containsKey(c)) {
                c.removeMouseListener(mouses.get(c));
            }
            c.addMouseListener(mouseListener);
            mouses.put(c, mouseListener);
        }
    }
}
