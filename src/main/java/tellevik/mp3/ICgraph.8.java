package tellevik.mp3;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Top-level controller for the operator frame; each toolbar button is driven by one State
 * subclass.
 */
public class ICgraph implements Runnable {
    private JFrame myFrame;
    StaleListeners stl = new StaleListeners();
    public Misc misc;
    public Parameters pars;

    boolean redraw = false;
    public AudioFormats audioFormats;
    public Records recs;
    private Sockets sockets;

    private Logger logger;

    // Toggle state of a toolbar button; subclasses attach a window or an action to it.
    class State {
        public class VoiceState extends State {
            public VoiceState() {
                // Turning this on sets up both capture and playback.
                super("], new state: silent", "], new state: voice", true, true);
            }}
        public class MuteState extends State {
            public MuteState() {
                // Neither flag is set, so switching on only changes the button's look and log.
                super("], new state: mute OFF", "], new state: mute ON", false, false);
            }}
        public class PageState extends State {
            public PageState() {
                // Only playback is set up when switching on.
                super("], new state: paging OFF", "], new state: paging ON", true, false);
            }}
        public final class RecordState extends State {
            RecordState() {
                super("], new state: voice record OFF", "], new state: voice record ON", false, false);
            }
            /**
             * Overrides the base toggle, so the captureInit and playInit flags are never consulted
             * here.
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
            public void buttonClick() {
                if (mode) {
                    mode = false;
                    logger.visualizeLog("clicked [" + param.getName2() + buttonClickLog1);
                    button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                    button.setBackground(misc.getCommandColor());
                    if (param.isTransparent()) button.setContentAreaFilled(false);
                    // An empty WAV file name means nothing is playing; clearing it stops the
                    // current playback.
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
                    // The record list is refilled before it is shown, so it reflects current
                    // records rather than those loaded at init.
                    if (window != null) {
                        recs.setCurrentRecords(yWFill(true));
                        window.setVisible(param.isVisible());
                    }
                }
            }
            /**
             * Must run after param and windowParam are assigned. Without windowParam no list is
             * created and window stays null, which is why buttonClick checks it.
             */
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    // Rows are the current records plus getAddRecords() spare rows. false means
                    // single selection.
                    window = new java.awt.List(recs.getCurrentRecords() +
                              misc.getAddRecords(), false);
                    window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    // A ground color of 0 means use the command color, so pure black cannot be set
                    // as a background.
                    if (windowParam.getGroundColor() == 0) window.setBackground(misc.getCommandColor());
                    else window.setBackground(new Color(windowParam.getGroundColor()));
                    window.setFont(new Font("Monospaced", windowParam.getFontStyle(), windowParam.getFontSize()));
                    window.setForeground(new Color(windowParam.getTextColor()));
                    recs.setCurrentRecords(yWFill(true));
                    // A single selection goes to playWindowClick; an action event (double-click or
                    // Enter) goes to playWindowDoubleClick.
                    stl.updateItemLst(window, new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            playWindowClick(window.getSelectedIndex());
                    }});
                    stl.updateWindowLst(window, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            playWindowDoubleClick(window.getSelectedIndex());
                    }});
                    // With a button the list starts hidden until the button is switched on.
                    // Without a button it keeps AWT's default of visible.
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
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    // textArea is always allocated, so only its geometry and style depend on
                    // windowParam.
                    textArea.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    if (windowParam.getGroundColor() == 0) textArea.setBackground(misc.getCommandColor());
                    else textArea.setBackground(new Color(windowParam.getGroundColor()));
                    // A null family selects the default font.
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
            void init(Color color) {
                super.init(color);
                if (windowParam != null) {
                    // true enables multiple selection.
                    window = new java.awt.List(misc.getEvents(), true);
                    window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1],
                                     windowParam.getBounds()[2], windowParam.getBounds()[3]);
                    if (windowParam.getGroundColor() == 0) window.setBackground(misc.getCommandColor());
                    else window.setBackground(new Color(windowParam.getGroundColor()));
                    window.setFont(new Font("Monospaced", windowParam.getFontStyle(),
                                    windowParam.getFontSize()));
                    window.setForeground(new Color(windowParam.getTextColor()));
                    // Pre-filled with blank rows so that every index from 0 to getEvents()-1
                    // exists.
                    for (int e = 0; e < misc.getEvents(); e++) window.add("", e);
                    stl.updateItemLst(window, new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            eventWindowClick();
                    }});
                    // Only key presses are handled, and they go to keyTable, the same handler the
                    // table list uses.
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
                    // Row j always describes point j, shown as "tableName > state", so a selected
                    // index is also the point index.
                    for (int j = 0; j < pars.getPointSize(); j++) {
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

        /**
         * One-shot action rather than a toggle: it never changes mode or the button's look, which
         * is why its log strings are empty.
         */
        public final class ClearState extends State {
            public ClearState() {
                super("", "", false, false);
            }
            public void buttonClick() {
                logger.visualizeLog("clicked CB [" + param.getName() + "]");
                for (int j = 0; j < pars.getPointSize(); j++) {
                    Point p = pars.getPointsParam(j);
                    // The c=84 command goes out only for forced points that are not busy, but the
                    // force flag is cleared for every point.
                    if (!p.isBusy()) {
                        if (p.isForce()) sockets.commandMessageSend("c=84", -1, j,
                                            misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
                    }
                    if (p.isForce()) p.setForce(false);
                    // Active points are deactivated locally, and a BARP command is also sent for
                    // them.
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
                    // Marks the reset as a click now and recolors the point.
                    p.setLastClick(System.currentTimeMillis());
                    showColor(j);
                }
                // Set once after the loop, so the whole reset causes a single repaint.
                redraw = true;
            }
        }

        /**
         * bcl1 is logged when switching off and bcl2 when switching on. Both start with "]" to
         * close the bracket opened by "clicked [". c and p choose whether switching on in the base
         * buttonClick sets up capture and playback.
         */
        protected State(String bcl1, String bcl2, boolean c, boolean p) {
            buttonClickLog1 = bcl1;
            buttonClickLog2 = bcl2;
            captureInit = c;
            playInit = p;
        }
        /**
         * Does nothing when param is null, so a State without a button has no listener.
         * getBounds() gives x, y, width, height.
         */
        void init(Color color) {
            if (param != null) {
                button.setBounds(param.getBounds()[0], param.getBounds()[1],
                                 param.getBounds()[2], param.getBounds()[3]);
                button.setBackground(color);
                button.setName(param.getName());
                // getVisibleNamePartLength() must not exceed the name length, or substring throws.
                // The same applies on every switch-off.
                button.setText(param.getName().substring(0, param.getVisibleNamePartLength()));
                if (param.isTransparent()) button.setContentAreaFilled(false);
                button.setVisible(param.isVisible());
                // An empty comment leaves the button without a tooltip.
                if (!param.getComment().equals("")) button.setToolTipText(param.getComment());
                stl.updateBtnLst(button, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Dispatches to the subclass override where one exists.
                        buttonClick();
                }});
            }
        }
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
                if (captureInit) {
                    try {
                        // Capture is set up before its thread starts. Any failure here logs the
                        // error, prints the stack trace to System.out and ends the process with
                        // status 0.
                        audioFormats.captureInit(recs.getDefaultPCMAudioFormat());
                        startCaptureThread();
                    } catch (Exception e) {
                        logger.visualizeLog("capture: " + e);
                        e.printStackTrace(System.out);
                        System.exit(0);
                    }
                }
                if (playInit) {
                    try {
                        // Playback failures also end the process with status 0, but with no stack
                        // trace.
                        audioFormats.playInit(recs.getDefaultPCMAudioFormat());
                        startPlayThread();
                    } catch (Exception e) {
                        logger.visualizeLog("play: " + e);
                        System.exit(0);
                    }
                }
            }
        }
        boolean mode = false;
        final JButton button = new JButton();
        /**
         * null means no button is configured; init then skips the button setup.
         */
        Tbttn param = null;
        Tbttn windowParam = null;
        java.awt.List window;
        final TextArea textArea = new TextArea();
        final String buttonClickLog1;
        final String buttonClickLog2;
        final boolean captureInit;
        final boolean playInit;
    }

    public int getY() {
        return myFrame.getY();
    }
    public int getX() {
        return myFrame.getX();
    }
    public void setIconImage(Image ico2) {
        myFrame.setIconImage(ico2);
    }
}
