/*
 * Builds an absolutely positioned dialog for editing one point element's config line. It is
 * pre-filled from a Point, or from a default one when none is passed. The socket list and an
 * optional ring entry are cut out of the point's config string; the ring entry is never shown but
 * is written back after the edited socket text. Save rebuilds the line and passes it to
 * cgraph.correctConfig under a key made of the id, a marker and the name at opening time. Edit
 * opens an SCKDialog on the socket text, Delete replaces the keyed line with an empty string, and
 * Save, Delete and Cancel all close through quitDialog.
 */
package tellevik.mp3.ui;

import tellevik.mp3.ICgraph;
import tellevik.mp3.Logger;
import tellevik.mp3.Misc;
import tellevik.mp3.Point;
import tellevik.mp3.Records;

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
 * point config dialog class
 */
public class PBDialog extends AbstractPBDialog {

	private static final long serialVersionUID = 14L;

	private JTextField socketsField;
	private JTextField commentField;
	private JCheckBox transparentBox;

	private JFileChooser fileChooser;

	private String elementId = "";
	/**
	 * Name at opening time; Save and Delete use it in the key, so a renamed point still matches
	 * its old line.
	 */
	private String originalName = "";
	private char elementType = 0;
	/**
	 * Prefix placed before the name in both the key and the saved line: "~" for an invisible
	 * point, or "*" for type 'M'.
	 */
	private String marker = "";
	private char delim;

	/**
	 * Text of the field after the socket list, delimiter included, or empty; saveConfig appends it
	 * unchanged.
	 */
	private String optionalRingFile = "";
	private Color color;

	/**
	 * point dialog constructor
	 * 
	 * @param pIn -
	 *            set of params for this point
	 */
	public PBDialog(Logger logger, Misc misc, Records recs, 
			ICgraph cgraph, String elementId, Point pIn, char eType) {
		super();
		this.delim = misc.getGlobalDelimiter();
		this.color = misc.getCommandColor();
		this.cgraph = cgraph;
		y = 5;
		this.elementId = elementId;
		if (pIn != null) {
			point = pIn;
		} else {
			// Default config for a new point: empty name, position 0,0, size 60 by 30, then empty
			// socket and trailing fields.
			point = new Point(logger, recs, this.cgraph.pars, this.elementId + delim
					+ delim + "0" + delim + "0" + delim + "60" + delim + "30"
					+ delim + delim + delim, this.cgraph.pars.getPointSize(),
					recs.getRingName(), delim, this.cgraph.getSockets()
							.getLclPort());
		}
		originalName = point.getName();
		elementType = eType;
		setTitle(this.elementId + "(" + elementType + ") config dialog");
		fileChooser = new JFileChooser(".");
		if (!point.isVisible()) marker += "~";
		// Assignment rather than append, so an 'M' point carries "*" even when it is invisible and
		// would otherwise get "~".
		if (elementType == 'M') marker = "*";

		JPanel thePane = new JPanel();
		thePane.setOpaque(false);
		setContentPane(thePane);
		this.setLayout(null);
		this.setFont(new Font(null, Font.BOLD, 12));
		this.setBackground(Color.LIGHT_GRAY);
		this.setIconImage(this.cgraph.getIco());
		final String tip1 = "name of element";
		JLabel tmpLabel = new JLabel("Name:");
		add(tmpLabel);
		tmpLabel.setBounds(5, y, 80, 20);
		tmpLabel.setVisible(true);
		tmpLabel.setToolTipText(tip1);
		nm = new JTextField(point.getName());
		add(nm);
		nm.setBounds(90, y, 175, 20);
		nm.setVisible(true);
		nm.setToolTipText(tip1);
		transparentBox = new JCheckBox();
		add(transparentBox);
		transparentBox.setBounds(265, y, 20, 20);
		transparentBox.setBackground(Color.LIGHT_GRAY);
		transparentBox.setVisible(true);
		transparentBox.setToolTipText("set transparent for passive state");
		if (point.isTransparent()) transparentBox.setSelected(true);

		y += 25;
		init();
		JLabel tmpLabel7 = new JLabel("Sockets:");
		add(tmpLabel7);
		tmpLabel7.setBounds(5, y, 50, 20);
		tmpLabel7.setVisible(true);
		tmpLabel7.setToolTipText("set of Sockets (IP" + delim + "Port" + delim
				+ ") for sending direct text command in UDP message");
		int start = 0;
		for (int i = 0; i < 6; i++) {
			start = point.getConfigString().indexOf(delim, start) + 1;
		}
		int next = start;
		for (int i = 0; i < point.getItems() * 2; i++) {
			next = point.getConfigString().indexOf(delim, next) + 1;
		}
		// ringEnd is 0 when no delimiter follows, which leaves optionalRingFile empty, and so does
		// a delimiter inside the '#' comment.
		int ringEnd = point.getConfigString().indexOf(delim, next) + 1;
		if (ringEnd > 0 && !point.getConfigString().substring(next, ringEnd).contains("#"))
			optionalRingFile = point.getConfigString().substring(next, ringEnd);
		String tmpS = point.getConfigString().substring(start, next);
		socketsField = new JTextField(tmpS);
		add(socketsField);
		socketsField.setBounds(60, y, 150, 20);
		socketsField.setVisible(true);
		socketsField.setToolTipText("set of Sockets (IP" + delim + "Port"
				+ delim + ") for sending direct text command in UDP message");
		JButton tmpButton2 = new JButton("Edit");
		add(tmpButton2);
		tmpButton2.setBounds(215, y, 70, 20);
		tmpButton2.setBackground(color);
		tmpButton2.setVisible(true);
		tmpButton2.setToolTipText("add a new Socket (IP" + delim + "Port"
				+ delim + ") in this set or delete an old one");
		tmpButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				eBClick();
			}
		});
		y += 25;

		JLabel tmpLabel9 = new JLabel("Comment:");
		add(tmpLabel9);
		tmpLabel9.setBounds(5, y, 80, 20);
		tmpLabel9.setVisible(true);
		tmpLabel9.setToolTipText("popup comment");
		commentField = new JTextField(point.getComment());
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
				// An empty replacement removes the line matched by the opening name and marker.
				PBDialog.this.cgraph.correctConfig(PBDialog.this.elementId + delim + marker
						+ originalName + delim, "");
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
		this.setBounds(cgraph.getX() + this.cgraph.getMX(), cgraph.getY()
				+ this.cgraph.getMY(), 300, y);
		setVisible(true);
	}

	public void quitDialog() {
		cgraph.getTest().setBounds(0, 0, 0, 0); // needed for moving focus from
												// edit field
		dispose();
		// cgraph loses its reference to this dialog and its dialog flag only after the window is
		// disposed.
		cgraph.setPbDialog(null);
		cgraph.setDialogFlag(false);
	}

	/**
	 * rBClick - method for find local file on disk
	 */
	public void rBClick() {
		String tmpS = "";
		int retVal = fileChooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			tmpS = fileChooser.getSelectedFile().getPath();
			int ii = tmpS.lastIndexOf(delim);
			if (ii >= 0) tmpS = tmpS.substring(ii + 1);
			tmpS = tmpS.replace('\\', '/');
		}
	}

	private void eBClick() {
		// Opens a socket editor seeded with the current socket text and stores it in cgraph;
		// closing its window runs that editor's own quitDialog.
		cgraph.setSckDialog(new SCKDialog(cgraph, socketsField.getText(),
				elementType, this.cgraph.pars, color, delim));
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
		// Transparency is stored as a "0" placed before the width, so width 60 is saved as "060".
		String tmpTrs = "";
		if (transparentBox.isSelected())
			tmpTrs = "0";
		String tmpS3 = elementId + delim + marker + nm.getText() + delim
				+ xf.getText() + delim + yf.getText() + delim + tmpTrs
				+ wf.getText().trim() + delim + hf.getText() + delim
				+ socketsField.getText() + optionalRingFile + " #"
				+ commentField.getText();
		// The key uses the opening name and marker, so edits to the Name field replace the old
		// line rather than being looked up under the new name.
		cgraph.correctConfig(elementId + delim + marker + originalName + delim,
				tmpS3);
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

	public JTextField getSocketsField() {
		return socketsField;
	}

	public void setSocketsField(JTextField socketsField) {
		this.socketsField = socketsField;
	}
}
