/*
 * Base Swing frame for placing a Point on screen. init builds x, y, width and height fields, and
 * Enter in any field runs testChange, which applies the name and the four values to the graph's
 * test window and repaints it. The field text is read only inside testChange, so nothing moves
 * until Enter is pressed.
 */
package tellevik.mp3.ui;

import tellevik.mp3.ICgraph;
import tellevik.mp3.Point;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Base frame for editing a Point's position and size. Subclasses must set cgraph, point, nm and y
 * before init runs.
 */
public class AbstractPBDialog extends JFrame {
	/**
	 * Gives access to the test window that testChange moves and resizes.
	 */
	public ICgraph cgraph;
	/**
	 * nm carries the title; xf, yf, wf and hf carry the bounds as text and are parsed again on
	 * every change.
	 */
	protected  JTextField nm, xf, yf, wf, hf;
	protected  Point point=null;
	protected  int y;

public AbstractPBDialog() {
    super();
}


/**
 * Adds two rows of labelled fields at y, filled from point's bounds as x, y, width and height, then
 * moves y down 50. The setBounds positions take effect only under a null layout.
 */
protected void init() {
	javax.swing.JLabel xfl = new javax.swing.JLabel("X pos:");
	add(xfl);
	// Row layout: labels at x 5 and 140, 80 wide; fields at 90 and 225, 40 wide; every one is 20
	// high.
	xfl.setBounds(5, y, 80, 20);
	xfl.setVisible(true);
	xfl.setToolTipText("X position of element");
	xf = new javax.swing.JTextField(point.getBounds()[0]+"");
	add(xf);
	xf.setBounds(90, y, 40, 20);
	xf.setVisible(true);
	xf.setToolTipText("to change automatically - just move your test element by mouse");
	// The action fires on Enter, so each confirmed value is applied to the test window right away.
	xf.addActionListener(
	    new java.awt.event.ActionListener(){
	        public void actionPerformed(java.awt.event.ActionEvent e){
		        testChange();
	    }});

	javax.swing.JLabel yfl = new javax.swing.JLabel("Y pos:");
	add(yfl);
	yfl.setBounds(140, y, 80, 20);
	yfl.setVisible(true);
	yfl.setToolTipText("Y position of element");
	yf = new javax.swing.JTextField(point.getBounds()[1]+"");
	add(yf);
	yf.setBounds(225, y, 40, 20);
	yf.setVisible(true);
	yf.setToolTipText("to change automatically - just move your test element by mouse");
	yf.addActionListener(
	    new java.awt.event.ActionListener(){
	        public void actionPerformed(java.awt.event.ActionEvent e){
                testChange();
	    }});
	y += 25;
	javax.swing.JLabel wfl = new javax.swing.JLabel("Width:");
	add(wfl);
	wfl.setBounds(5, y, 80, 20);
	wfl.setVisible(true);
	wfl.setToolTipText("width of element");
	wf = new javax.swing.JTextField(point.getBounds()[2]+"");
	add(wf);
	wf.setBounds(90, y, 40, 20);
	wf.setVisible(true);
	wf.setToolTipText("to change automatically - just resize your test element by mouse");
	wf.addActionListener(
	    new java.awt.event.ActionListener(){
	        public void actionPerformed(java.awt.event.ActionEvent e){
		        testChange();
	    }});
	javax.swing.JLabel hfl = new javax.swing.JLabel("Height:");
	add(hfl);
	hfl.setBounds(140, y, 80, 20);
	hfl.setVisible(true);
	hfl.setToolTipText("height of element");
	hf = new javax.swing.JTextField(point.getBounds()[3]+"");
	add(hf);
	hf.setBounds(225, y, 40, 20);
	hf.setVisible(true);
	hf.setToolTipText("to change automatically - just resize your test element by mouse");
	hf.addActionListener(
	    new java.awt.event.ActionListener(){
	        public void actionPerformed(java.awt.event.ActionEvent e){
		        testChange();
	    }});
	y += 25;
}

public void testChange() {
	// The title is applied before any parsing, so empty or non-numeric text throws
	// NumberFormatException from the listener, leaving the new title with the old bounds; trim
	// lets values such as " 40 " still parse.
	cgraph.getTest().setTitle(nm.getText());
	cgraph.getTest().setBounds(Integer.parseInt(xf.getText().trim()), Integer.parseInt(yf.getText().trim()), Integer.parseInt(wf.getText().trim()), Integer.parseInt(hf.getText().trim()));
	cgraph.getTest().repaint(); 
}
}
