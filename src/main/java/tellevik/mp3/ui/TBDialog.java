/*
 * Builds a configuration window for one panel element, identified by a type code, and writes the
 * edited settings back as one delimited config line. The constructor lays out rows from top to
 * bottom, shows only the rows that apply to the type, and fills every field from a Tbttn, either
 * the one passed in or a new default. Pressing Enter in the X, Y, width or height field moves the
 * shared test element through testChange. Save and Delete both pass the old line's key (type,
 * marker, original name) to correctConfig, with a new line or an empty string, and then quitDialog
 * hides the test element and clears the dialog references on cgraph.
 */
package tellevik.mp3.ui;

import tellevik.mp3.ICgraph;
import tellevik.mp3.Logger;
import tellevik.mp3.Misc;
import tellevik.mp3.Tbttn;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for adjustments any element of panel<br> 
 * temporary test element repeats geometry parameters of the element 
 * and helps to set exact numbers <br>
 * these numbers can be retained by hand and are saved to the config
 */
public class TBDialog extends JFrame{
/**
 * Types in this set get no name row and no transparency checkbox.
 */
private static final Set<String> restrictedName = new HashSet<String>(Arrays.asList("SV", "LW", "EW", "TW", "YW"));
// element types that have a name for the pressed state
private static final Set<String> restricted = new HashSet<String>(Arrays.asList("VB", "UB", "LB", "EB", "TB", "RB", "YB", "AB"));
/**
 * Types in this set use the cm field as a font size row.
 */
private static final Set<String> restrictedLabel = new HashSet<String>(Arrays.asList("LW", "EW", "TW", "YW", "LL"));
public ICgraph cgraph;
	private static final long serialVersionUID = 14L;
	private JTextField name;
	private JTextField xInput;
	private JTextField yInput;
	private JTextField widthInput;
	private JTextField heightInput;
	/**
	 * Holds the pressed-state name, the font size, or, when no row is shown, the element's
	 * getName2 text, so that saveConfig writes it back unchanged.
	 */
	private JTextField cm;
	/**
	 * Holds the announcement file for AB, the text color for label types, or otherwise the hidden
	 * getPath text that is written back as it was.
	 */
	private JTextField pathInput;
	/**
	 * Stays null unless the type is a label type; saveConfig relies on this null check.
	 */
	private JTextField groundColorInput = null;
	private JTextField popupInput;
	private JCheckBox isTransparentInput = null;
	private JFileChooser fileChooser;
	private String inputString = "";
	/**
	 * Name at opening time; it is used to find the old config line even after the name field has
	 * been edited.
	 */
	private String inputName = "";
	private Tbttn inputButton = null;
	/**
	 * Either empty or "~" for a hidden element; it is placed before the name in both the lookup
	 * key and the saved line.
	 */
	private String marker = "";
	private char delim;

	public TBDialog(Logger logger, Misc misc, ICgraph cgraph, String ss, Tbttn tb) {
		delim = misc.getGlobalDelimiter();
		this.cgraph = cgraph;
		// Running top of the next row, moved down 25 px per row. For a VB element: name at 5,
		// pressed name at 30, X/Y at 55, width/height at 80, comment at 105, buttons at 130, and
		// the final 130+60 gives a dialog height of 190.
		int y = 5;
		inputString = ss;
		if (tb != null) {
			inputButton = tb;
		} else {
			// With no element given, a default is built from the type, an empty name, position 0,0
			// and size 60 by 30, in the same field order that saveConfig writes.
			inputButton = new Tbttn(logger, this.cgraph.pars, inputString+misc.getGlobalDelimiter()+misc.getGlobalDelimiter()+"0"+
					misc.getGlobalDelimiter()+"0"+misc.getGlobalDelimiter()+"60"+misc.getGlobalDelimiter()+"30"+
					misc.getGlobalDelimiter(), misc.getMyBroadcastIp(), misc.getGlobalDelimiter());
		}
		inputName = inputButton.getName();
		this.setTitle(inputString+" config dialog");
		fileChooser = new JFileChooser(".");
		// The Save handler clears this marker again when the element's config string has no "~",
		// whereas Delete always keeps it.
		if (!inputButton.isVisible()) marker += "~"; 
		JPanel dp = new JPanel();
		dp.setOpaque(false);
		this.setContentPane(dp);
		this.setLayout(null);
		this.setFont(new Font(null, Font.BOLD, 12));
		this.setBackground(Color.LIGHT_GRAY); 
		this.setIconImage(cgraph.getIco());
		name = new JTextField(inputButton.getName());
		// When the type is in restrictedName, the name field still exists, and testChange and
		// saveConfig read it, but it is not shown.
		if (!restrictedName.contains(inputString)) {
			JLabel nml = new JLabel("Name:"); this.add(nml);nml.setBounds(5, y, 80, 20);nml.setVisible(true);
			nml.setToolTipText("name of element");
			this.add(name);name.setBounds(90, y, 175, 20);name.setVisible(true);
			name.setToolTipText("name of element");
			isTransparentInput = new JCheckBox(); this.add(isTransparentInput); isTransparentInput.setBounds(265, y, 20, 20); 
			isTransparentInput.setBackground(Color.LIGHT_GRAY);isTransparentInput.setVisible(true);	
			isTransparentInput.setToolTipText("set transparent for passive state");
			if (inputButton.isTransparent()) isTransparentInput.setSelected(true);
			y += 25;
		}
		if (restricted.contains(inputString)){
			JLabel cml = new JLabel("Pressed Nm:"); this.add(cml);cml.setBounds(5, y, 80, 20);cml.setVisible(true);
			cml.setToolTipText("name of element in pressed state");
			cm = new JTextField(inputButton.getName2());this.add(cm);cm.setBounds(90, y, 195, 20);cm.setVisible(true);
			cm.setToolTipText("name of element in pressed state");
			y += 25;
		} else {
			if (restrictedLabel.contains(inputString)){
				JLabel cml = new JLabel("Font size:"); this.add(cml);cml.setBounds(5, y, 80, 20);cml.setVisible(true);
				cml.setToolTipText("font size for text (default 12)");
				cm = new JTextField(inputButton.getName2());this.add(cm);cm.setBounds(90, y, 40, 20);cm.setVisible(true);
				cm.setToolTipText("font size for text (default 12)");
				y += 25;
			} else{
				// The field is created but not added to the window, so it only carries the old
				// value through to saveConfig.
				cm = new JTextField(inputButton.getName2());
			}
		}
		JLabel xfl = new JLabel("X pos:");xfl.setBounds(5, y, 80, 20);xfl.setVisible(true);
		xfl.setToolTipText("X position of element"); this.add(xfl);
		xInput = new JTextField(inputButton.getBounds()[0]+"");this.add(xInput);xInput.setBounds(90, y, 40, 20);
		xInput.setVisible(true);xInput.setToolTipText("to change automatically - just move your test element by mouse");
		// A JTextField fires its ActionListener when Enter is pressed, so the test element updates
		// only after Enter and not while typing.
		xInput.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {testChange();    }} );	
		JLabel yfl = new JLabel("Y pos:"); this.add(yfl);yfl.setBounds(140, y, 80, 20);yfl.setVisible(true);
		yfl.setToolTipText("Y position of element");
		yInput = new JTextField(inputButton.getBounds()[1]+"");this.add(yInput);yInput.setBounds(225, y, 40, 20);
		yInput.setVisible(true);yInput.setToolTipText("to change automatically - just move your test element by mouse");
		yInput.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {testChange();    }} );
		y += 25;
		JLabel wfl = new JLabel("Width:"); this.add(wfl);wfl.setBounds(5, y, 80, 20);wfl.setVisible(true);
		wfl.setToolTipText("width of element");
		widthInput = new JTextField(inputButton.getBounds()[2]+"");this.add(widthInput);widthInput.setBounds(90, y, 40, 20);
		widthInput.setVisible(true);widthInput.setToolTipText("to change automatically - just resize your test element by mouse");
		widthInput.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {testChange();    }} );	
		JLabel hfl = new JLabel("Height:"); this.add(hfl);hfl.setBounds(140, y, 80, 20);hfl.setVisible(true);
		hfl.setToolTipText("height of element");
		heightInput = new JTextField(inputButton.getBounds()[3]+"");this.add(heightInput);heightInput.setBounds(225, y, 40, 20);
		heightInput.setVisible(true);heightInput.setToolTipText("to change automatically - just resize your test element by mouse");
		heightInput.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {testChange();    }} );	
		y += 25;
		if (inputString.equals("AB")) {
			JLabel rnl = new JLabel("Ann File:"); this.add(rnl);rnl.setBounds(5, y,50, 20);rnl.setVisible(true);
			rnl.setToolTipText("WAV file, for playing - any PCM format, for announcement - ONLY PCM_SIGNED 8 kHz, 16 bit, mono");
			pathInput = new JTextField(inputButton.getPath());this.add(pathInput);pathInput.setBounds(60, y, 150, 20);
			pathInput.setVisible(true);pathInput.setToolTipText("WAV file, for playing - any PCM format, for announcement - ONLY PCM_SIGNED 8 kHz, 16 bit, mono");
			JButton rB = new JButton("Find"); this.add(rB);rB.setBounds(215, y,70, 20); rB.setBackground(misc.getCommandColor()); rB.setVisible(true);
			rB.setToolTipText("find a proper file in ICgraph folder");
			rB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {rBClick();    }} );	
			y += 25;		
		} else {
			// Label types get a text color row; the value is an int RGB number that tCClick can
			// fill.
			if (inputString.equals("LW")||inputString.equals("EW")||inputString.equals("TW")||inputString.equals("YW")||inputString.equals("LL")) {
				JLabel rnl = new JLabel("Text color:"); this.add(rnl);rnl.setBounds(5, y,80, 20);rnl.setVisible(true);
				rnl.setToolTipText("optional text color (RGB,R:16-23,G:8-15,B:0-7 bits)");
				pathInput = new JTextField(inputButton.getPath());this.add(pathInput);pathInput.setBounds(90, y, 60, 20);
				pathInput.setVisible(true);pathInput.setToolTipText("optional text color (RGB,R:16-23,G:8-15,B:0-7 bits)");
				JButton rB = new JButton("Choose Color"); this.add(rB);rB.setBounds(155, y,130, 20); rB.setBackground(misc.getCommandColor()); rB.setVisible(true);
				rB.setToolTipText("find a proper color");
				rB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {tCClick();    }} );
				y += 25;			
			} else {
				// The field is hidden and keeps the old path for saveConfig.
				pathInput = new JTextField(inputButton.getPath());
			}
		}
		// Only label types get a background color field; for other types groundColorInput stays
		// null and saveConfig adds nothing for it.
		if (inputString.equals("LW")||inputString.equals("EW")||inputString.equals("TW")||inputString.equals("YW")||inputString.equals("LL")) {
			JLabel gcl = new JLabel("Ground color:"); this.add(gcl);gcl.setBounds(5, y, 80, 20);gcl.setVisible(true);
			gcl.setToolTipText("optional background color (RGB,R:16-23,G:8-15,B:0-7 bits)");
			groundColorInput = new JTextField(inputButton.getIPaSTxt());this.add(groundColorInput); groundColorInput.setBounds(90, y, 60, 20);
			groundColorInput.setVisible(true); groundColorInput.setToolTipText("optional background color (RGB,R:16-23,G:8-15,B:0-7 bits)");
			JButton gB = new JButton("Choose Color"); this.add(gB);gB.setBounds(155, y,130, 20); gB.setBackground(misc.getCommandColor()); gB.setVisible(true);
			gB.setToolTipText("find a proper color");
			gB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {bCClick();    }} );
			y += 25;			
		}
		JLabel rml = new JLabel("Comment:"); this.add(rml);rml.setBounds(5, y,80, 20);rml.setVisible(true);
		rml.setToolTipText("popup comment");
		popupInput = new JTextField(inputButton.getComment());this.add(popupInput);popupInput.setBounds(90, y,195, 20);
		popupInput.setVisible(true);popupInput.setToolTipText("popup comment");
		y += 25;
		JButton saveButton = new JButton("Save"); this.add(saveButton);
		saveButton.setBounds(5, y, 70, 20); saveButton.setBackground(misc.getCommandColor()); saveButton.setVisible(true);
		saveButton.setToolTipText("save these config parameters (please, restart for activation)");
		saveButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
			// The marker is reset before saveConfig builds both the key and the new line, so
			// neither contains "~" in that case.
			if (!inputButton.getConfigString().contains("~")) marker = "";
			saveConfig();   }} );
		JButton dB = new JButton("Delete"); this.add(dB);dB.setBounds(80, y,70, 20); dB.setBackground(misc.getCommandColor()); dB.setVisible(true);
		dB.setToolTipText("delete/hide this element (please, restart for activation)");
		dB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
			// An empty replacement line is what turns the correctConfig call into a removal.
			cgraph.correctConfig(inputString + delim+marker+ inputName + delim, "" );
			quitDialog();	}} );		
		JButton cB = new JButton("Cancel dialog");this.add(cB);cB.setBounds(155, y, 130, 20); cB.setBackground(misc.getCommandColor()); cB.setVisible(true);
		cB.setToolTipText("cancel this dialog without saving parameters");
		cB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {quitDialog();    }} );		
		y +=60;
		// The window height comes from the rows actually shown, so each type gets its own height.
		this.setBounds(cgraph.getX() + cgraph.getMX(),cgraph.getY()+cgraph.getMY(),300,y);
		this.setVisible(true);		
	}
	
	/**
	 * close this dialog window, set null as dialog presence of the calling point
	 */
	public void quitDialog(){
		// Zero bounds make the test element take no space once the dialog closes.
		cgraph.getTest().setBounds(0,0,0,0);	
		this.dispose();
		cgraph.setTbDialog(null);
		cgraph.setDialogFlag(false);

	}
	/**
	 * Needs all four geometry fields to hold integers, since parseInt throws on other text, for
	 * example "12a" or an empty field.
	 */
	public void testChange() {
		cgraph.getTest().setTitle(name.getText());
		cgraph.getTest().setBounds(Integer.parseInt(xInput.getText().trim()),Integer.parseInt( yInput.getText().trim()), Integer.parseInt(widthInput.getText().trim()),
				Integer.parseInt(heightInput.getText().trim()));
		cgraph.getTest().repaint();	
	}

	private void rBClick() {
		if (fileChooser.showOpenDialog(this)== JFileChooser.APPROVE_OPTION){
			// Only the bare file name is kept and the folder is dropped, matching the "ICgraph
			// folder" hint on the Find button.
			pathInput.setText(fileChooser.getSelectedFile().getName());
		}			
	}
	private void tCClick() {
		Color tc=Color.BLACK;
		// Color(int) reads red from bits 16-23, green from bits 8-15 and blue from bits 0-7, so
		// 16711680 starts the chooser at pure red; an empty field starts it at black.
		if (!pathInput.getText().trim().equals("")) tc=new Color(Integer.parseInt(pathInput.getText().trim()));
		try{
			// Masking with 0xffffff drops the alpha byte, so the text holds only the 24-bit RGB
			// value. When the chooser is cancelled it returns null, getRGB throws, and the catch
			// leaves the field unchanged.
			pathInput.setText((JColorChooser.showDialog(this, "Choose Text Color", tc).getRGB() & 0xffffff)+"");
		} catch(Exception e) {e.printStackTrace(System.out);}
	}
	private void bCClick() {
		Color bc=Color.BLACK;
		// The same encoding as tCClick, but applied to the background color field.
		if (!groundColorInput.getText().trim().equals("")) bc=new Color(Integer.parseInt(groundColorInput.getText().trim()));
		try{
			groundColorInput.setText((JColorChooser.showDialog(this, "Choose Text Color", bc).getRGB() & 0xffffff)+"");
		} catch(Exception e) {e.printStackTrace(System.out);}
	}
	private void saveConfig() { 
		// Transparency is not a field of its own: a "0" is put in front of the width, so width 60
		// is saved as "060".
		String transp = ""; if (isTransparentInput!=null) {if (isTransparentInput.isSelected()) transp = "0"; }
		String gc_txt = ""; if (groundColorInput!=null) gc_txt = groundColorInput.getText()+delim;
		String text = popupInput.getText();
		// The fields are written in order: type, marker plus name, x, y, width, height, cm, path,
		// an optional background color, and then the comment after " #". Only the width is
		// trimmed.
		String cfg_ln = inputString+delim+marker+name.getText()+delim+xInput.getText()+delim+yInput.getText()+delim+transp+
		widthInput.getText().trim()+delim+heightInput.getText()+delim+cm.getText()+delim+
		pathInput.getText()+delim+gc_txt+" #" + text; 	
		// The key is built from inputName rather than the edited name, so a rename still points at
		// the line that was opened.
		cgraph.correctConfig(inputString + delim+marker+inputName +delim, cfg_ln);
		quitDialog();		
	}
	/**
	 * These accessors return the live fields themselves, so text written through them appears in
	 * the dialog and is what testChange and saveConfig read.
	 */
	public JTextField getNm() {
		return name;
	}
	/**
	 * Replacing a field only changes which object testChange and saveConfig read; the new field is
	 * not added to the window here.
	 */
	public void setNm(JTextField nm) {
		this.name = nm;
	}
	public JTextField getXf() {
		return xInput;
	}
	public void setXf(JTextField xf) {
		this.xInput = xf;
	}
	public JTextField getYf() {
		return yInput;
	}
	public void setYf(JTextField yf) {
		this.yInput = yf;
	}
	public JTextField getWf() {
		return widthInput;
	}
	public void setWf(JTextField wf) {
		this.widthInput = wf;
	}
	public JTextField getHf() {
		return heightInput;
	}
	public void setHf(JTextField hf) {
		this.heightInput = hf;
	}
}
