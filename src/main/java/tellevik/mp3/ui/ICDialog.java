/*
 * A Swing window that shows the client's IC settings in editable fields: map file, ring file, form
 * size, audio format, sending protocol, ports and DISCOVER timeout. The constructor fills the
 * fields from ICgraph, Misc and Sockets and opens the window itself. The Find buttons share one
 * file chooser to fill the file name fields. Save joins the fields into a new delimited IC line,
 * keeps the trailing fields of the old line, passes the result to ICgraph and closes the window.
 * Cancel only closes it, and closing clears the dialog reference and flag held by ICgraph.
 */
package tellevik.mp3.ui;

import tellevik.mp3.AudioFormats;
import tellevik.mp3.ICgraph;
import tellevik.mp3.Misc;
import tellevik.mp3.Sockets;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ICDialog extends JFrame {

	/* Dialog window to edit the IC config line of ICgraph */
	
	public ICgraph cgraph;
	
	private static final long serialVersionUID = 14L;
	
	/**
	 * Text fields for map file, ring file, width, height, voice port, ring port, DISCOVER timeout
	 * and command port; saveConfig copies their text into the config line exactly as typed, with
	 * no number check.
	 */
	private JTextField fn,rn,wf,hf,vp,rp,dt,cp;
	/**
	 * af's selected index decides the audio code written on save, and sp's index decides the
	 * protocol: 0 is UDP, 1 is RTP.
	 */
	private JComboBox af,sp;
	/**
	 * One chooser serves both Find buttons, so it opens where the last choice was made, starting
	 * from the working directory.
	 */
	private JFileChooser fc;
	
	private Misc misc;
	
	/**
	 * Reads every initial value from its arguments, lays out the components and shows the window
	 * at the end, so callers need not call setVisible.
	 */
	public ICDialog(ICgraph cg, Misc ms, String dialog_name, String ring_fn, char def_audf, AudioFormats audf, Sockets udp) {
		super();
		
		this.misc=ms; // object with local Configs
		this.cgraph=cg; // client graphic object
		
		setTitle(dialog_name);
		// Places the window at the client's position shifted by getMX/getMY; the fixed 300x215
		// size fits the absolute coordinates below.
		setBounds(cgraph.getX()+cgraph.getMX(), cgraph.getY()+cgraph.getMY(), 300, 215);
		fc=new JFileChooser(".");
		JPanel dp=new JPanel();
		dp.setOpaque(false);
		setContentPane(dp);
		// With no layout manager, every component below must get its place and size from setBounds
		// or it would not appear.
		setLayout(null);
		setFont(new Font(null,Font.BOLD, 12));
		setBackground(Color.LIGHT_GRAY);
		setIconImage(cgraph.getIco());
		
		JLabel fnl=new JLabel("Map File:");
		add(fnl);
		fnl.setBounds(5, 5, 50, 20);
		fnl.setVisible(true);
		fnl.setToolTipText("map file (background jpg picture), if empty - usual background");
		
		fn=new JTextField(misc.getMapName());
		add(fn);
		fn.setBounds(60, 5, 150, 20);
		fn.setVisible(true);
		fn.setToolTipText("map file (background jpg picture), if empty - usual background");
		
		JButton fB=new JButton("Find");
		add(fB);
		fB.setBounds(215, 5, 70, 20);
		fB.setBackground(misc.getCommandColor());
		fB.setVisible(true);
		fB.setToolTipText("find a proper file in ICgraph folder");
		
		fB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fBClick();
			}
		} );

		JLabel rnl=new JLabel("Ring File:");
		add(rnl);
		rnl.setBounds(5, 30, 50, 20);
		rnl.setVisible(true);
		rnl.setToolTipText("ring file (wav or mp3 w/o header), if empty - no ring sound");
		
		rn=new JTextField(ring_fn);
		add(rn);
		rn.setBounds(60, 30, 150, 20);
		rn.setVisible(true);
		rn.setToolTipText("ring file (wav or mp3 w/o header), if empty - no ring sound");
		
		JButton rB=new JButton("Find");
		add(rB);
		rB.setBounds(215, 30, 70, 20);
		rB.setBackground(misc.getCommandColor());
		rB.setVisible(true);
		rB.setToolTipText("find a proper file in ICgraph folder");
		
		rB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rBClick();
			}
		} );
		
		JLabel wfl=new JLabel("Form Width:");
		add(wfl);
		wfl.setBounds(5, 55, 80, 20);
		wfl.setVisible(true);
		wfl.setToolTipText("width of form, if 0 - width of background jpg picture will be used");
		
		// The numbers become text here, and on save they are written back as that text without
		// being parsed.
		wf=new JTextField(""+cg.getFormW());
		add(wf);
		wf.setBounds(90, 55, 40, 20);
		wf.setVisible(true);
		wf.setToolTipText("to change automatically - just resize your main form by mouse");
		
		JLabel hfl=new JLabel("Form Height:");
		add(hfl);
		hfl.setBounds(140, 55, 80, 20);
		hfl.setVisible(true);
		hfl.setToolTipText("height of form, if 0 - height of background jpg picture will be used");
		
		hf=new JTextField(""+cg.getFormH());
		add(hf);
		hf.setBounds(225, 55, 40, 20);
		hf.setVisible(true);
		hf.setToolTipText("to change automatically - just resize your main form by mouse");
		
		JLabel afl=new JLabel("Audio:");
		add(afl);
		afl.setBounds(5, 80, 40, 20);
		afl.setVisible(true);
		afl.setToolTipText("audio format: mono, MPEG/uLaw/aLaw/PCM / sample rate (Hz)");
		
		String afs[]={"MPEG1/48000","MPEG1/44100","MPEG1/32000","MPEG2/24000","MPEG2/22050","MPEG2/16000",
					  "uLaw /24000","uLaw / 8000","aLaw /24000","aLaw / 8000","PCM  /24000","PCM  / 8000"};
		// The order of these entries is what the index checks below and in saveConfig rely on, so
		// adding or moving one means changing both lists.
		af= new JComboBox<Object>(afs);
		add(af);
		af.setBounds(45, 80, 105, 20);
		af.setVisible(true);
		af.setToolTipText("audio format: mono, MPEG/uLaw/aLaw/PCM / sample rate (Hz)");
		
		// An index is chosen only for an exact letter and rate pair. For an unlisted pair, such as
		// 'U' with 16000, no check matches, so the combo keeps index 0 and a save would write
		// M48000.
		if ( def_audf=='M' && audf.getRate()==48000f ) af.setSelectedIndex(0);
		if ( def_audf=='M' && audf.getRate()==44100f ) af.setSelectedIndex(1);
		if ( def_audf=='M' && audf.getRate()==32000f ) af.setSelectedIndex(2);
		if ( def_audf=='M' && audf.getRate()==24000f ) af.setSelectedIndex(3);
		if ( def_audf=='M' && audf.getRate()==22050f ) af.setSelectedIndex(4);
		if ( def_audf=='M' && audf.getRate()==16000f ) af.setSelectedIndex(5);
		if ( def_audf=='U' && audf.getRate()==24000f ) af.setSelectedIndex(6);
		if ( def_audf=='U' && audf.getRate()== 8000f ) af.setSelectedIndex(7);
		if ( def_audf=='A' && audf.getRate()==24000f ) af.setSelectedIndex(8);
		if ( def_audf=='A' && audf.getRate()== 8000f ) af.setSelectedIndex(9);
		if ( def_audf=='P' && audf.getRate()==24000f ) af.setSelectedIndex(10);
		if ( def_audf=='P' && audf.getRate()== 8000f ) af.setSelectedIndex(11);

		JLabel spl=new JLabel("Protocol:");
		add(spl);
		spl.setBounds(160, 80, 80, 20);
		spl.setVisible(true);
		spl.setToolTipText("sending protocol (receiving auto): UDP / RTP");
		
		String sps[]={"UDP","RTP"};
		sp= new JComboBox<Object>(sps);
		add(sp);
		sp.setBounds(225, 80, 60, 20);
		sp.setVisible(true);
		sp.setToolTipText("sending protocol (receiving auto): UDP / RTP");
		
		// Any default protocol other than 'R' is shown as UDP.
		if (udp.getDefaultUDPProtocol()=='R') sp.setSelectedIndex(1);
		else sp.setSelectedIndex(0);
		
		JLabel vpl=new JLabel("Voice Port:");
		add(vpl);
		vpl.setBounds(5, 105, 80, 20);
		vpl.setVisible(true);
		vpl.setToolTipText("local voice UDP/RTP receiving port (default 3030)");
		
		vp=new JTextField(udp.getLclPort()+"");
		add(vp);
		vp.setBounds(90, 105, 40, 20);
		vp.setVisible(true);
		vp.setToolTipText("local voice UDP/RTP receiving port (default 3030)");
		
		JLabel rpl=new JLabel("Ring Port:");
		add(rpl);
		rpl.setBounds(140, 105, 80, 20);
		rpl.setVisible(true);
		rpl.setToolTipText("local ring port (default 3040 for UDP RING request)");
		
		rp=new JTextField(udp.getRingPort()+"");
		add(rp);
		rp.setBounds(225, 105, 40, 20);
		rp.setVisible(true);
		rp.setToolTipText("local ring port (default 3040 for UDP RING request)");
		
		JLabel dtl=new JLabel("DISCOVER, s:");
		add(dtl);
		dtl.setBounds(5, 130, 80, 20);
		dtl.setVisible(true);
		dtl.setToolTipText("DISCOVER timeout in seconds (default 60 sec)");
		
		dt=new JTextField(cgraph.getDiscoverTo()+"");
		add(dt);
		dt.setBounds(90, 130, 40, 20);
		dt.setVisible(true);
		dt.setToolTipText("if 0 - disabled, >0 - sends DISCOVER requests and checks replies, <0 - only checks replies");
		
		JLabel cpl=new JLabel("Cmd Port:");
		add(cpl);
		cpl.setBounds(140, 130, 80, 20);
		cpl.setVisible(true);
		cpl.setToolTipText("remote command port (default 12301 for UDP commands)");
		
		cp=new JTextField(misc.getCommandPort()+"");
		add(cp);
		cp.setBounds(225, 130, 40, 20);
		cp.setVisible(true);
		cp.setToolTipText("remote command port (default 12301 for UDP commands)");
		
		JButton sB=new JButton("Save IC config");
		add(sB);
		sB.setBounds(5, 155, 130, 20);
		sB.setBackground(misc.getCommandColor());
		sB.setVisible(true);
		sB.setToolTipText("save these IC config parameters (please, restart for activation)");
		
		sB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveConfig();
			}
		} );

		JButton cB=new JButton("Cancel this dialog");
		add(cB);
		cB.setBounds(140, 155, 145, 20);
		cB.setBackground(misc.getCommandColor());
		cB.setVisible(true);
		cB.setToolTipText("cancel this dialog without saving parameters");
		
		cB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quitDialog();
			}
		} );

		setVisible(true);
	}
	
	/**
	 * Disposes the window and then resets ICgraph's dialog reference and flag, so the main window
	 * sees that no IC dialog is open.
	 */
	public void quitDialog() {
	/* Called at the end of saveConfig() and at cB click */
		this.dispose(); 
		cgraph.setIcDialog(null);
		cgraph.setDialogFlag(false);
	}
	
	/**
	 * Keeps only the chosen file's bare name and drops its directory. A cancelled chooser leaves
	 * the field as it was.
	 */
	public void fBClick() {
	/* Click fB Find button: find file name */
		if ( fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			fn.setText(fc.getSelectedFile().getName());
		}
	}
	
	/**
	 * Works like fBClick but fills the ring file field.
	 */
	private void rBClick() {
	/* Click rB Find button: find file name */
		if ( fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			rn.setText(fc.getSelectedFile().getName());
		}
	}

	/**
	 * The new line takes effect only after a restart, as the save button's tooltip says.
	 */
	private void saveConfig() {
	/* Click sB Save button: build the new IC config line and pass it to ICgraph */
		
		String cfg_ln; // config line
		// The global delimiter separates every field, and a delimiter also follows the last field
		// written here.
		char dlm;
		int i=0;
		
		dlm=misc.getGlobalDelimiter();
		
		// For example, with ';' as delimiter the finished line might read
		// IC;map.jpg;640;480;M44100;U;3030;3040;60;12301;ring.wav; followed by the old line's
		// remaining fields.
		cfg_ln="IC"+dlm+fn.getText()+dlm // map_fn 
		     +wf.getText()+dlm // form width
			 +hf.getText()+dlm; // form height
		
		// Each index maps to a format letter (M, U, A or P) and its rate. This must mirror the
		// constructor's selection checks, so a value loaded and then saved without edits comes
		// back unchanged.
		if(af.getSelectedIndex()==0) cfg_ln= cfg_ln + "M48000"+dlm;
		if(af.getSelectedIndex()==1) cfg_ln= cfg_ln + "M44100"+dlm;
		if(af.getSelectedIndex()==2) cfg_ln= cfg_ln + "M32000"+dlm;
		if(af.getSelectedIndex()==3) cfg_ln= cfg_ln + "M24000"+dlm;
		if(af.getSelectedIndex()==4) cfg_ln= cfg_ln + "M22050"+dlm;
		if(af.getSelectedIndex()==5) cfg_ln= cfg_ln + "M16000"+dlm;
		if(af.getSelectedIndex()==6) cfg_ln= cfg_ln + "U24000"+dlm;
		if(af.getSelectedIndex()==7) cfg_ln= cfg_ln + "U8000" +dlm;
		if(af.getSelectedIndex()==8) cfg_ln= cfg_ln + "A24000"+dlm;
		if(af.getSelectedIndex()==9) cfg_ln= cfg_ln + "A8000" +dlm;
		if(af.getSelectedIndex()==10) cfg_ln= cfg_ln+ "P24000"+dlm;
		if(af.getSelectedIndex()==11) cfg_ln= cfg_ln+ "P8000" +dlm;
		
		// Writes R for the RTP entry and U otherwise, the same letters the constructor compares
		// against.
		if ( sp.getSelectedIndex() == 1 ) cfg_ln= cfg_ln + "R"+dlm;
		else cfg_ln= cfg_ln + "U"+dlm;
		
		cfg_ln=cfg_ln+ vp.getText() +dlm // local voice port
			   +rp.getText()+dlm // local ring port
			   +dt.getText()+dlm // discover timeout
			   +cp.getText()+dlm // remote command port
			   +rn.getText()+dlm; // ring file name
		
		// keep the rest of the old IC config line after its first 11 fields
		i=0; for (int j=0; j<11; j++) if ((i=misc.getIcConfigString().indexOf(dlm,i)+1) == 0) i=misc.getIcConfigString().length();
		// Here i is one past the 11th delimiter of the old line, matching the 11 fields written
		// above (IC, map, width, height, audio, protocol, voice port, ring port, DISCOVER, command
		// port, ring file), so only the trailing fields of the old line are kept. An old line with
		// fewer delimiters has no trailing fields, and i stays at its end.
		cfg_ln=cfg_ln + misc.getIcConfigString().substring(i);
		
		// The first argument is the same "IC" and delimiter prefix that the new line starts with.
		// After handing the line over, the dialog closes itself.
		cgraph.correctConfig("IC"+dlm, cfg_ln);
		quitDialog();
	}

	/**
	 * Accessors for the width and height fields. The setters only replace the reference: the new
	 * field is not added to the window, but saveConfig reads the text of whichever field is
	 * referenced.
	 */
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

}
