/*
 * Builds an absolutely positioned Swing dialog for editing one message-box element's config line.
 * It is pre-filled from a Msg, or from a default one when none is passed. On Save it rebuilds the
 * delimited line and hands it to cgraph.correctConfig, keyed by the id, a visibility marker and
 * the name the element had when the dialog opened. Rows are stacked by advancing the shared y by
 * 25: type 'L' shows a local command line with a Find button, and type 'D' adds a socket row with
 * an Edit button that opens an SCKDialog, plus a send-period row. Save, Delete and Cancel all
 * finish through quitDialog.
 */
package tellevik.mp3.ui;

import tellevik.mp3.ICgraph;
import tellevik.mp3.Logger;
import tellevik.mp3.Misc;
import tellevik.mp3.Msg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * m_box element config dialog class
 */
public class MBDialog extends AbstractMBDialog {

	private static final long serialVersionUID = 14L;

	private JTextField commandField;
	private JTextField socketsField;
	private JTextField sendPeriodField;
	private JTextField commentField;
	private JCheckBox transparentBox;

	private JFileChooser fileChooser;

	/**
	 * Id of the element; with marker and originalName it forms the key prefix that correctConfig
	 * looks up.
	 */
	private String elementId = "";
	/**
	 * Name read from the message before any edit, so Save and Delete still match the existing line
	 * after the Name field is changed.
	 */
	private String originalName = "";
	private char elementType = 0;
	private String local = "";
	/**
	 * Holds "~" for an element whose message is not visible; the same prefix goes before the name
	 * in both the lookup key and the saved line, so visibility is kept across a save.
	 */
	private String marker = "";
	private char delim;

	private Color color;

	/**
	 * constructor of message box dialog
	 * 
	 * @param msgInput -
	 *            set of params for this msg point
	 */
	public MBDialog(Logger logger, Misc misc, ICgraph cgraph, String elementId, Msg msgInput, char eType) {
		super();
		this.delim = misc.getGlobalDelimiter();
		this.color = misc.getCommandColor();
		this.cgraph = cgraph;
		// y is the top edge of the next row; each row adds 25, and the final value becomes the
		// window height.
		y = 5;
		this.elementId = elementId;
		if (msgInput != null) {
			msg = msgInput;
		} else {
			// Default config for a new element: empty name, position 0,0, size 60 by 30, and empty
			// command and trailing fields.
			msg = new Msg(logger, cgraph.pars, misc.getGlobalDelimiter(), misc.getCommandPort(), this.elementId + delim + delim + "0" + delim + "0" + delim + "60" + delim + "30" + delim + delim);
		}
		originalName = msg.getName();
		elementType = eType;
		setTitle(this.elementId + "(" + elementType + ") config dialog");
		fileChooser = new JFileChooser(".");

		if (!msg.isVisible()) {
			marker += "~";
		}
		JPanel thePane = new JPanel();
		thePane.setOpaque(false);
		setContentPane(thePane);
		this.setLayout(null);
		this.setFont(new Font(null, Font.BOLD, 12));
		this.setBackground(Color.LIGHT_GRAY);
		this.setIconImage(this.cgraph.getIco());

		final String tip = "name of element";
		JLabel tmpLabel = new JLabel("Name:");
		add(tmpLabel);
		tmpLabel.setBounds(5, y, 80, 20);
		tmpLabel.setVisible(true);
		tmpLabel.setToolTipText(tip);
		nm = new JTextField(msg.getName());
		add(nm);
		nm.setBounds(90, y, 175, 20);
		nm.setVisible(true);
		nm.setToolTipText(tip);
		transparentBox = new JCheckBox();
		add(transparentBox);
		transparentBox.setBounds(265, y, 20, 20);
		transparentBox.setBackground(Color.LIGHT_GRAY);
		transparentBox.setVisible(true);
		transparentBox.setToolTipText("set transparent for passive state");
		if (msg.isTransp()) {
			transparentBox.setSelected(true);
		}

		y += 25;
		if (elementType == 'L') {
			// The ">" prefix is put back in front of the command by saveConfig, so the stored line
			// keeps the prefix that the field leaves out.
			local = ">";
			tmpLabel = new JLabel("Line:");
			add(tmpLabel);
			tmpLabel.setBounds(5, y, 50, 20);
			tmpLabel.setVisible(true);
			tmpLabel.setToolTipText("command line to execute local program in this OS");
			// strip the leading local-command marker for the field; the message keeps its own command
			String line = msg.getCommand();
			if (line.length() > 0) {
				line = line.substring(1);
			}
			commandField = new JTextField(line);
			add(commandField);
			commandField.setBounds(60, y, 150, 20);
			commandField.setVisible(true);
			commandField.setToolTipText("in this line you can use substitutions <NAME> and <IP> for current active points");

			JButton tmpButton = new JButton("Find");
			add(tmpButton);
			tmpButton.setBounds(215, y, 70, 20);
			tmpButton.setBackground(color);
			tmpButton.setVisible(true);
			tmpButton.setToolTipText("find a proper program file on disk");
			tmpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					rBClick();
				}
			});
			y += 25;
		} else {
			tmpLabel = new JLabel("Command:");
			add(tmpLabel);
			tmpLabel.setBounds(5, y, 80, 20);
			tmpLabel.setVisible(true);
			tmpLabel.setToolTipText("text command for sending in UDP message");
			commandField = new JTextField(msg.getCommand());
			add(commandField);
			commandField.setBounds(90, y, 195, 20);
			commandField.setVisible(true);
			commandField.setToolTipText("text command for sending in UDP message");
			y += 25;
		}

		init();

		if (elementType == 'D') {
			JLabel tmpLabel7 = new JLabel("Sockets:");
			add(tmpLabel7);
			tmpLabel7.setBounds(5, y, 50, 20);
			tmpLabel7.setVisible(true);
			tmpLabel7.setToolTipText("set of Sockets (IP" + delim + "Port" + delim + ") for sending direct text command in UDP message");
			int start = 0;
			for (int i = 0; i < 7; i++) {
				start = msg.getConfigString().indexOf(delim, start) + 1;
			}
			int next = start;
			for (int i = 0; i < msg.getItems() * 2; i++) {
				next = msg.getConfigString().indexOf(delim, next) + 1;
			}
			String tmpS = msg.getConfigString().substring(start, next);
			socketsField = new JTextField(tmpS);
			add(socketsField);
			socketsField.setBounds(60, y, 150, 20);
			socketsField.setVisible(true);
			socketsField.setToolTipText("set of Sockets (IP" + delim + "Port" + delim + ") for sending direct text command in UDP message");

			JButton tmpButton2 = new JButton("Edit");
			add(tmpButton2);
			tmpButton2.setBounds(215, y, 70, 20);
			tmpButton2.setBackground(color);
			tmpButton2.setVisible(true);
			tmpButton2.setToolTipText("add a new Socket (IP" + delim + "Port" + delim + ") in this set or delete an old one");
			tmpButton2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eBClick();
				}
			});
			y += 25;
			JLabel tmpLabel8 = new JLabel("Send period:");
			add(tmpLabel8);
			tmpLabel8.setBounds(5, y, 80, 20);
			tmpLabel8.setVisible(true);
			tmpLabel8.setToolTipText("optional sending period, sec, if 0 or empty -> disable");
			// The period is turned into text by concatenation; saveConfig writes the field right
			// after the socket text, which already ends in a delimiter.
			sendPeriodField = new JTextField(msg.getSendingPeriod() + "");
			add(sendPeriodField);
			sendPeriodField.setBounds(90, y, 40, 20);
			sendPeriodField.setVisible(true);
			sendPeriodField.setToolTipText("optional sending period, sec, if 0 or empty -> disable");
			y += 25;
		} else {
			// Other types get fields that are never added to the dialog. saveConfig then writes an
			// empty socket list and period, and getSocketsField never returns null.
			socketsField = new JTextField("");
			sendPeriodField = new JTextField("");
		}
		JLabel tmpLabel9 = new JLabel("Comment:");
		add(tmpLabel9);
		tmpLabel9.setBounds(5, y, 80, 20);
		tmpLabel9.setVisible(true);
		tmpLabel9.setToolTipText("popup comment");
		commentField = new JTextField(msg.getComment());
		add(commentField);
		commentField.setBounds(90, y, 195, 20);
		commentField.setVisible(true);
		commentField.setToolTipText("popup comment");

		y += 25;

		JButton JSaveB = new JButton("Save");
		add(JSaveB);
		JSaveB.setBounds(5, y, 70, 20);
		JSaveB.setBackground(color);
		JSaveB.setVisible(true);
		JSaveB.setToolTipText("save these config parameters (please, restart for activation)");
		JSaveB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveConfig();
			}
		});

		JButton JDelB = new JButton("Delete");
		add(JDelB);
		JDelB.setBounds(80, y, 70, 20);
		JDelB.setBackground(color);
		JDelB.setVisible(true);
		JDelB.setToolTipText("delete/hide this element (please, restart for activation)");
		JDelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty replacement removes the line matched by the key built from the opening
				// name, not from the current Name field.
				MBDialog.this.cgraph.correctConfig(MBDialog.this.elementId + delim + marker + originalName + delim, "");
				quitDialog();
			}
		});

		JButton JOutB = new JButton("Cancel dialog");
		add(JOutB);
		JOutB.setBounds(155, y, 130, 20);
		JOutB.setBackground(color);
		JOutB.setVisible(true);
		JOutB.setToolTipText("cancel this dialog without saving parameters");
		JOutB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quitDialog();
			}
		});
		y += 60;
		// Placed at cgraph's position shifted by getMX/getMY, 300 wide and as tall as the
		// accumulated y.
		this.setBounds(cgraph.getX() + this.cgraph.getMX(), cgraph.getY() + this.cgraph.getMY(), 300, y);
		setVisible(true);
	}

	public void quitDialog() {
		cgraph.getTest().setBounds(0, 0, 0, 0); // needed for moving focus from edit field
		dispose();
		// Save, Delete and Cancel all end here, so cgraph drops its reference to this dialog and
		// clears the dialog flag once the window is disposed.
		cgraph.setMbDialog(null);
		cgraph.setDialogFlag(false);
	}

	/**
	 * rBClick - method for find local file on disk
	 */
	private void rBClick() {
		String tmpS = "";
		int retVal = fileChooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			tmpS = fileChooser.getSelectedFile().getPath();
			// Keeps only the text after the last occurrence of the global delimiter, then turns
			// backslashes into slashes; with delim ';', "C:\a;b\p.exe" becomes "b/p.exe", so the
			// command field gets no delimiter from the chosen path.
			int ii = tmpS.lastIndexOf(delim);
			if (ii >= 0)
				tmpS = tmpS.substring(ii + 1);
			tmpS = tmpS.replace('\\', '/');
			commandField.setText(tmpS);
		}
	}

	private void eBClick() {
		// Opens a socket editor seeded with the current socket text and stores it in cgraph;
		// closing its window runs that editor's own quitDialog.
		cgraph.setSckDialog(new SCKDialog(cgraph, socketsField.getText(), elementType, cgraph.pars, color, delim));
		cgraph.getSckDialog().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent ev) {
				cgraph.getSckDialog().quitDialog();
			}
		});
	}

	/**
	 * saveConfig - method for save parameters to config file
	 */
	private void saveConfig() {
		String tmpTrs = "";
		// Transparency is stored as a "0" placed before the width, so width 60 is saved as "060".
		if (transparentBox.isSelected())
			tmpTrs = "0";
		// Fields are joined in the order the constructor parses them. With delim ';', id B1, name
		// Go, x 10, y 20, transparent, width 60, height 30, command play, no sockets or period and
		// comment hi, the line is "B1;Go;10;20;060;30;play;; #hi"; for type 'L' the command gains
		// the ">" prefix.
		String tmpS3 = elementId + delim + marker + nm.getText() + delim + xf.getText() + delim + yf.getText() + delim + tmpTrs + wf.getText().trim() + delim + hf.getText() + delim + local + commandField.getText() + delim + socketsField.getText() + sendPeriodField.getText() + delim + " #" + commentField.getText();
		// The key uses the opening name, so a renamed element is still matched by its old line.
		cgraph.correctConfig(elementId + delim + marker + originalName + delim, tmpS3);
		quitDialog();
	}

	public JTextField getNm() {
		return nm;
	}

	public void setNm(JTextField nm) {
		this.nm = nm;
	}

	public JTextField getXf() {
		return xf;
	}

	public void setXf(JTextField xf) {
		this.xf = xf;
	}

	public JTextField getYf() {
		return yf;
	}

	public void setYf(JTextField yf) {
		this.yf = yf;
	}

	public JTextField getWf() {
		return wf;
	}

	public void setWf(JTextField wf) {
		this.wf = wf;
	}

	public JTextField getHf() {
		return hf;
	}

	public void setHf(JTextField hf) {
		this.hf = hf;
	}

	/**
	 * getSocketsField/setSocketsField expose the sockets field.
	 */
	public JTextField getSocketsField() {
		return socketsField;
	}

	public void setSocketsField(JTextField socketsField) {
		this.socketsField = socketsField;
	}
}
