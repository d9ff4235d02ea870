package tellevik.mp3.ui;

import tellevik.mp3.ICgraph;
import tellevik.mp3.Parameters;

import java.awt.Color;
import java.awt.Font;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for adjustments/creation sockets: each single socket is a fixed IP or DNS name or point alias + port 
 * Class to call for start Add Socket Dialog
* Building of dialog window, adding sockets for buttons, aliases and fields<br> 
* 
*/
public class SCKDialog extends JDialog{
	public ICgraph cgraph;
	private static final long serialVersionUID = 14L;
	private JComboBox ip;
	private JTextField cp;
	private List sl = null;
	private String sS = "";
	private char tp = 0;
	private char delim;
	    
	/**
	 * @param cgraph - calling ICgraph, used as parent component
	 * @param sii - start socket set, can be empty
	 * @param t - type of dialog: 'D' and 'G' edit a set of sockets, 'I' and 'M' edit a single socket
	 * @param p - parameters providing the point aliases
	 */
	public SCKDialog(ICgraph cgraph, String sii, char t, Parameters p, Color commandColor, char globalDelimiter) {
		this.cgraph = cgraph;
		delim = globalDelimiter;
		sS = sii;
		tp = t;
		this.setTitle("Socket("+tp+")dialog");
		this.setBounds(cgraph.getX()+cgraph.getMX(),cgraph.getY()+cgraph.getMY(),300,215);
		this.setModal(true);
		JPanel dp = new JPanel();
		dp.setOpaque(false);
		this.setContentPane(dp);
		// With no layout manager, every component is placed by its own setBounds call inside the
		// fixed 300x215 window.
		this.setLayout(null);
		this.setFont(new Font(null, Font.BOLD,12));
		this.setBackground(Color.LIGHT_GRAY); 
		this.setIconImage(cgraph.getIco());
		JLabel ipl = new JLabel("IP/DNS:");
		this.add(ipl); ipl.setBounds(5,5,50,20);	ipl.setVisible(true);
		if (tp=='D')ipl.setToolTipText("fixed IP or DNS name or point alias for new Socket");
		if (tp=='I')ipl.setToolTipText("fixed/dynamic IP or DNS name for new Socket");
		if (tp=='G')ipl.setToolTipText("fixed IP or DNS name or alias of another point for new Socket");
		if (tp=='M')ipl.setToolTipText("fixed IP or DNS name for new Socket");
		String[] ips;
		// Only the set types offer point aliases. Index 0 stays empty so the combo starts blank.
		if ((tp=='D')||(tp=='G')){
			ips=new String[p.getPointSize()+1];		
			ips[0] = "";
			for (int j=0; j<p.getPointSize(); j++) {ips[j+1] = p.getPointsParam(j).getName();}	
		}
		else {
			ips=new String[1];		ips[0]="";
		}
		ip=new JComboBox(ips); 
		this.add(ip);  ip.setEditable(true);ip.setBounds(60,5,225,20);    ip.setVisible(true);
		if (tp=='D')ip.setToolTipText("type a new fixed IP or DNS name or select point alias to add into group");
		if (tp=='I')ip.setToolTipText("type a new fixed IP or DNS name or leave empty for dynamic IP");
		if (tp=='G')ip.setToolTipText("type a new fixed IP or DNS name or select an alias of another point to add into group");
		if (tp=='M')ip.setToolTipText("type a new fixed IP or DNS name for new Socket");
		String cpl_n = "Voice Port:";
		if (tp=='D')cpl_n = "Command Port:";
		JLabel cpl = new JLabel(cpl_n); this.add(cpl);
		cpl.setBounds(5,30,100,20);cpl.setVisible(true);
		if (tp=='D')cpl.setToolTipText("remote command port (usually 12301 for UDP commands)");
		else cpl.setToolTipText("remote voice port (usually 3030 for UDP/RTP stream)");
		cp = new JTextField(""); this.add(cp);
		cp.setBounds(110,30,40,20);cp.setVisible(true);
		if (tp=='D')cp.setToolTipText("remote command port, if empty - general command port (usually 12301) will be used");
		else cp.setToolTipText("remote voice port, if empty - alias port or general voice port (usually 3030) will be used");
		String aB_n = "Add Socket";
		if ((tp=='I')||(tp=='M')) aB_n = "Edit Socket";
		JButton aB = new JButton(aB_n); this.add(aB);
		aB.setBounds(155,30,130,20); aB.setBackground(commandColor); aB.setVisible(true);
		if ((tp!='I')&&(tp!='M')) {
			aB.setToolTipText("add this Socket (IP/DNS"+globalDelimiter+"Port"+globalDelimiter+") to set");
		}
		else {
			aB.setToolTipText("exchange existing Socket by this Socket (IP/DNS"+globalDelimiter+"Port"+globalDelimiter+")");
		}
		aB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {aBClick();    }} );
		sl=new java.awt.List(100,false); this.add(sl);
		sl.setBounds(5,55,280,90); sl.setVisible(true);
		refill();
		JButton oB = new JButton("OK"); this.add(oB);oB.setBounds(5,155,60,20); oB.setBackground(commandColor); oB.setVisible(true);
		oB.setToolTipText("accept these parameters (please, restart for activation)");
		oB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {oBClick();    }} );
		JButton cB = new JButton("Cancel"); this.add(cB);cB.setBounds(70,155,80,20); cB.setBackground(commandColor); cB.setVisible(true);
		cB.setToolTipText("cancel this dialog without accepting parameters");
		cB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {quitDialog();    }} );
		if ((tp=='D')||(tp=='G')) {
			JButton dB = new JButton("Delete Socket"); this.add(dB);dB.setBounds(155,155,130,20); dB.setBackground(commandColor); 
			dB.setVisible(true);
			dB.setToolTipText("delete a selected Socket (IP/DNS"+globalDelimiter+"Port"+globalDelimiter+") from set above");
			dB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {dBClick();    }} );	
		}
	    // The dialog is modal, so this call blocks until it is closed. Every component and
	    // listener must be set up before it.
	    this.setVisible(true);
	}
	
	/**
	 * close this dialog window, set null as dialog presence of the calling point
	 */
	public void quitDialog(){
		this.dispose();
		// Runs after dispose on both exit paths, Cancel and OK.
		cgraph.setSckDialog(null);	
	}
	
	/**
	 * 'I' and 'M' hold a single socket, so the new one replaces the whole text, while 'D' and 'G'
	 * append it. An empty port still yields two delimiters, e.g. "host;;", so refill keeps it as
	 * one socket.
	 */
	private void aBClick() {
		if ((tp!='D')&&(tp!='G'))
			sS=ip.getSelectedItem()+""+delim+cp.getText()+""+delim;
		else
			sS+=ip.getSelectedItem()+""+delim+cp.getText()+""+delim;
		refill();
	}

	private void dBClick() {
		String selected = sl.getSelectedItem();
		// Every listed socket equal to the selected one is removed from the set, so duplicate
		// sockets all go at once; text that only ends like it stays.
		if ((sS.length()>0)&&(selected!=null)) {String rest=sS; sS=""; for (String s : sl.getItems()) {rest=rest.substring(s.length()); if (!s.equals(selected)) sS+=s;} sS+=rest;}
		refill();
	}

	private void oBClick() {
		// The result goes to whichever of the two calling dialogs is open, and to both if both
		// are.
		if (cgraph.getMbDialog()!=null) {cgraph.getMbDialog().getSocketsField().setText(sS);}
		if (cgraph.getPbDialog()!=null) {cgraph.getPbDialog().getSocketsField().setText(sS);}
		quitDialog();
	}

	/**
	 * fills the list with sockets, each socket being the text up to and including every second delimiter
	 */
	private void refill(){
		sl.removeAll();
		int next=0; int nxt=0;int i=0;
		while (i<sS.length()) {
			nxt = sS.indexOf(delim, next);
			next = sS.indexOf(delim, nxt+1)+1;
			// A missing second delimiter makes indexOf return -1, so next becomes 0. Both cases
			// stop the parse here.
			if ((nxt<0)||(next<=0))return;
			sl.add(sS.substring(i, next));
			i=next;
		} 	
	}
}
