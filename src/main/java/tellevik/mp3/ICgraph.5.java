package tellevik.mp3;

import java.awt.Color;
import java.awt.Font;
import java.net.InetAddress;
import javax.swing.JButton;

/**
 * Applies remote XB commands to the macro, point, announcement and message buttons, keeping each
 * model object and its Swing button in step.
 */
public class ICgraph  implements Runnable {
	public Misc misc;
	public Parameters pars;
	/**
	 * Index of the announcement button now playing, or -1 when none plays. checkParamAB reads it
	 * to guard start and stop requests.
	 */
	private int currentAnnouncementPlayingButton = -1;		
	private Logger logger;
	/**
	 * Applies one XB command to macro button m. n selects the action: -3 show, -4 hide, -9 click,
	 * 0 label from N, 1-4 x/y/w/h from c, 5 event from N, and 10-13 font size, text color,
	 * background color and font style from c. Cllr and Source only feed the log.
	 */
	private void checkParamXB(String Cllr, int n, int m, String N, int c, String Source) {
		JButton tmpJButton = pars.getMacroButton(m);
		Macro tmpCommand = pars.getMacrosParam(m);
		String obj = tmpCommand.getName();			
		// A show or hide request for an item already in that state matches no branch and ends in
		// the wrong-command log, as does any negative code not handled here.
		if(n==-3 && !tmpCommand.isVisible()) {
			tmpCommand.setVisible(true);
			logger.log(Strings.VIS_XB, Source, obj, Cllr);			
		}else if(n==-4 && tmpCommand.isVisible()) {
			tmpCommand.setVisible(false);
			logger.log(Strings.IN_XB, Source, obj, Cllr);
		}else if(n==-9) {
			macroButtonClick(m);
			logger.log(Strings.CL_XB, Source, obj, Cllr);		
		}else if(n>=0) {
			 // command is valid
			 if (n == 0) {
				 tmpJButton.setText(N);
				 logger.visualizeLog(Source + " [" + obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + Cllr + "]");
			 } else if (n == 1) {// x
				 tmpCommand.getBounds()[0] = c;
				 logger.visualizeLog(Source + " ["+ obj + "] (X=" + tmpCommand.getBounds()[0] + Strings.C_XB + Cllr + "]");
			} else if (n == 2) {// y
				tmpCommand.getBounds()[1] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (Y=" + tmpCommand.getBounds()[1] + Strings.C_XB + Cllr + "]");
			} else if (n == 3) {// w
				tmpCommand.getBounds()[2] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (W=" + tmpCommand.getBounds()[2] + Strings.C_XB + Cllr + "]");
			} else if (n == 4) {// h
				tmpCommand.getBounds()[3] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (H=" + tmpCommand.getBounds()[3] + Strings.C_XB + Cllr + "]");
			} else if (n == 5) {// e
				tmpCommand.setEvent(N);
				// The event text is kept out of the log; only a placeholder is written.
				logger.visualizeLog(Source + " ["+ obj + "] (E=.<hidden by feedback>." + Strings.C_XB + Cllr + "]");
			} else if (n == 10) {// fontSize
				tmpCommand.setFontSize(c);
				logger.visualizeLog(Source + " ["+ obj + "] (FS=" + tmpCommand.getFontSize() + Strings.C_XB + Cllr + "]");
			} else if (n == 11) {// text color
				tmpCommand.setTextColor(c);
				logger.visualizeLog(Source + " ["+ obj + "] (TC=" + tmpCommand.getTextColor() + Strings.C_XB + Cllr + "]");
			} else if (n == 12) {// background color
				tmpCommand.setGroundColor(c);
				logger.visualizeLog(Source + " ["+ obj + "] (GC=" + tmpCommand.getGroundColor() + Strings.C_XB + Cllr + "]");
			} else if (n == 13) {// font style
				tmpCommand.setFontStyle(c);
				logger.visualizeLog(Source + " ["+ obj + "] (St=" + tmpCommand.getFontStyle() + Strings.C_XB + Cllr + "]");
			} else {
				 logger.logWP(Source, obj, Integer.toString(n));// wrong parameter
			 }
		    // Every non-negative code, an unknown one included, re-applies all bounds, font and
		    // colors from the model, so the button mirrors the stored state.
		    tmpJButton.setBounds(tmpCommand.getBounds()[0], tmpCommand.getBounds()[1], tmpCommand.getBounds()[2], tmpCommand.getBounds()[3]);
		    // Font style is the AWT style mask (0 plain, 1 bold, 2 italic, 3 both) and size is in
		    // points. A null name gives the default family.
		    tmpJButton.setFont(new Font(null, tmpCommand.getFontStyle(), tmpCommand.getFontSize()));
		    tmpJButton.setForeground(new Color(tmpCommand.getTextColor()));
		    // Ground color -1 selects the shared command color, and 0 turns off content-area
		    // painting so the button shows no fill. Any other value is read as 0xRRGGBB, so
		    // 0xFF0000 paints red.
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
			logger.logWM(Source, obj);//wrong command
		 }
		// Runs on every path, wrong command included, so button visibility always follows the
		// model.
		tmpJButton.setVisible(tmpCommand.isVisible());
	}
	/**
	 * Same scheme for point button m, adding -1 activate, -2 deactivate, 5 IP from N, 6 port from
	 * c and 7 ring sound from N.
	 */
	private void checkParamPB(String Cllr, int n, int m, String N, int c, String Source) {
		 Point tmpPoint = pars.getPointsParam(m);
		 JButton tmpJButton = pars.getPointsButton(m);	
		 String obj = tmpPoint.getName();			
		 // Activation also raises the just-active flag, and deactivation clears both flags.
		 if(n==-1 && !tmpPoint.isActive()) {
			 tmpPoint.setActive(true);
			 tmpPoint.setJustActive(true);
			 logger.log(Strings.ACT_XB, Source, obj, Cllr);			 
		 }else if(n==-2 && tmpPoint.isActive()) {
			 tmpPoint.setActive(false);
			 tmpPoint.setJustActive(false);
			 logger.log(Strings.PASS_XB, Source, obj, Cllr);	
		 }else if(n==-3 && !tmpPoint.isVisible()) {
			 tmpPoint.setVisible(true);
			 logger.log(Strings.VIS_XB, Source, obj, Cllr);			 
		 }else if(n==-4 && tmpPoint.isVisible()) {
			 tmpPoint.setVisible(false);
			 logger.log(Strings.IN_XB, Source, obj, Cllr);
		 }else if(n==-9) {
			 pointButtonClick(m);
			 logger.log(Strings.CL_XB, Source, obj, Cllr);		 
		 }else if(n>=0) {// command is valid
			if (n == 0) {// command N
				tmpJButton.setText(N);
				logger.visualizeLog(Source + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + Cllr + "]");				
			} else if (n == 1) {// command x
				// setBounds takes the value first and the index second: 0 x, 1 y, 2 w, 3 h.
				tmpPoint.setBounds(c, 0);
				logger.visualizeLog(Source + " ["+ obj + "] (X=" + tmpPoint.getBounds()[0] + Strings.C_XB + Cllr + "]");
			} else if (n == 2) {// y
				tmpPoint.setBounds(c, 1);
				logger.visualizeLog(Source + " ["+ obj + "] (Y=" + tmpPoint.getBounds()[1] + Strings.C_XB + Cllr + "]");
			} else if (n == 3) {// w
				tmpPoint.setBounds(c, 2);
				logger.visualizeLog(Source + " ["+ obj + "] (W=" + tmpPoint.getBounds()[2] + Strings.C_XB + Cllr + "]");
			} else if (n == 4) {// h
				tmpPoint.setBounds(c, 3);
				logger.visualizeLog(Source + " ["+ obj + "] (H=" + tmpPoint.getBounds()[3] + Strings.C_XB + Cllr + "]");
			 } else if (n == 5) {// ip
				 // getByName accepts a host name or a literal address and may block on a name
				 // lookup. On any failure the stored IP stays unchanged.
				 try {
					 tmpPoint.setIp(InetAddress.getByName(N),0);
					 logger.visualizeLog(Source + " ["+ obj + "] (IP=" + tmpPoint.getIp()[0] + Strings.C_XB + Cllr + "]");				 
				 } catch(Exception e) {
						logger.visualizeLog("wrong fixed IP. " + Source + " ["
										+ obj + "] (IP) is NOT changed now by XB ["
										+ Cllr + "]");						 
				 }
			 } else if (n == 6) {// p port.
				 tmpPoint.setPort(c, 0);
				 logger.visualizeLog(Source + " ["+ obj + "] (Pt=" + tmpPoint.getPort()[0] + Strings.C_XB + Cllr + "]");
			 } else if (n == 7) {// Ringsound
				 String tmpText = N;
				 // N must hold at least one character, since charAt(0) throws on an empty string
				 // and nothing here catches it. A leading '+' gives ring action 1 and '-' gives 2,
				 // with the sign stripped, so "+bell.mp3" stores action 1 and file "bell.mp3". Any
				 // other text is kept whole with action 0.
				 if(tmpText.charAt(0) == '+') {
					 tmpPoint.setRingAction(1);
					 tmpPoint.setRingFileName(tmpText.substring(1));				
				 } else if(tmpText.charAt(0) == '-') {
					 tmpPoint.setRingAction(2);	
					 tmpPoint.setRingFileName(tmpText.substring(1));
				 } else {
					 tmpPoint.setRingAction(0);//default ring action
					 tmpPoint.setRingFileName(tmpText);
				 }				 
				 logger.visualizeLog(Source + " ["+ obj + "] (Rf=" + tmpPoint.getRingFileName() + Strings.C_XB + Cllr + "]");
			 } else if (n == 10) {// fontSize
				 tmpPoint.setFontSize(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (FS=" + tmpPoint.getFontSize() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 11) {// text color
				 tmpPoint.setTextColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (TC=" + tmpPoint.getTextColor() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 12) {// background color
				 tmpPoint.setGroundColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (GC=" + tmpPoint.getGroundColor() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 13) {// font style
				 tmpPoint.setFontStyle(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (St=" + tmpPoint.getFontStyle() + Strings.C_XB + Cllr + "]");
			 } else {
					logger.logWP(Source, obj, Integer.toString(n));// wrong parameter
			 }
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
			 	logger.logWM(Source, obj);//wrong command
		 }
		 tmpJButton.setVisible(tmpPoint.isVisible());
	}
	/**
	 * Announcement buttons: -1 start and -2 stop both go through announcementButtonClick, guarded
	 * by currentAnnouncementPlayingButton. Code 6 sets the file path from N, and code 5 is not
	 * handled here, so it is logged as a wrong parameter.
	 */
	private void checkParamAB(String Cllr, int n, int m, String N, int c, String Source) {
		 Tbttn tmpAnnouncement = pars.getAnnParam(m);
		 JButton tmpJButton = pars.getAnnButton(m);	
		 String obj = tmpAnnouncement.getName();			
		 // Start only when no announcement plays (-1), and stop only when this very button m is
		 // the one playing. A request that fails its guard falls to the last else and is logged as
		 // a wrong command or busy player. -9 clicks regardless of state.
		 if(n==-1 && currentAnnouncementPlayingButton==-1) {
			 announcementButtonClick(m);
			 logger.log(Strings.ACT_XB, Source, obj, Cllr);			 
		 }else if(n==-2 && currentAnnouncementPlayingButton==m) {			 
			 announcementButtonClick(m);
			 logger.log(Strings.PASS_XB, Source, obj, Cllr);
		 }else if(n==-3 && !tmpAnnouncement.isVisible()) {
			 tmpAnnouncement.setVisible(true);
			 logger.log(Strings.VIS_XB, Source, obj, Cllr);			 
		 }else if(n==-4 && tmpAnnouncement.isVisible()) {
			 tmpAnnouncement.setVisible(false);
			 logger.log(Strings.IN_XB, Source, obj, Cllr);
		 }else if(n==-9) {
			 announcementButtonClick(m);
			 logger.log(Strings.CL_XB, Source, obj, Cllr);		 
		 }else if (n >= 0) {// command is valid
			 if (n == 0) {// command N
				 tmpJButton.setText(N);
				 logger.visualizeLog(Source + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + Cllr + "]");				 			 			
			 } else if (n == 1) {// command x
				 tmpAnnouncement.setBounds(c, 0);
				 logger.visualizeLog(Source + " ["+ obj + "] (X=" + tmpAnnouncement.getBounds()[0] + Strings.C_XB + Cllr + "]");
		     } else if (n == 2) {// y
		    	 tmpAnnouncement.setBounds(c, 1);
		    	 logger.visualizeLog(Source + " ["+ obj + "] (Y=" + tmpAnnouncement.getBounds()[1] + Strings.C_XB + Cllr + "]");
		     } else if (n == 3) {// w
		    	 tmpAnnouncement.setBounds(c, 2);
		    	 logger.visualizeLog(Source + " ["+ obj + "] (W=" + tmpAnnouncement.getBounds()[2] + Strings.C_XB + Cllr + "]");
		     } else if (n == 4) {// h
		    	 tmpAnnouncement.setBounds(c, 3);
		    	 logger.visualizeLog(Source + " ["+ obj + "] (H=" + tmpAnnouncement.getBounds()[3] + Strings.C_XB + Cllr + "]");		    	 
		     } else if (n == 6) {// file name
		    	 tmpAnnouncement.setPath(N);
		    	 logger.visualizeLog(Source + " ["+ obj + "] (AF=" + tmpAnnouncement.getPath() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 10) {// fontSize
				 tmpAnnouncement.setFontSize(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (FS=" + tmpAnnouncement.getFontSize() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 11) {// text color
				 tmpAnnouncement.setTextColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (TC=" + tmpAnnouncement.getTextColor() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 12) {// background color
				 tmpAnnouncement.setGroundColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (GC=" + tmpAnnouncement.getGroundColor() + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 13) {// font style
				 tmpAnnouncement.setFontStyle(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (St=" + tmpAnnouncement.getFontStyle() + Strings.C_XB + Cllr + "]");
			 } else {// wrong parameter
				 logger.logWP(Source, obj, Integer.toString(n));
		     }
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
			 logger.visualizeLog(Strings.WM + Source + " ["
					 + obj + "] or another " + Source
							+ " already plays now");
		 }
		tmpJButton.setVisible(tmpAnnouncement.isVisible());
	}
	/**
	 * Message button m: 5 sets the command text, 6 an alias or fixed IP, 7 the port and 8 the
	 * sending period. Code 9 and codes above 13 are logged as wrong parameters.
	 */
	private void checkParamMB(String Cllr, int n, int m, String N, int c, String Source) {	
		 Msg tmpMessage = pars.getMessagesParam(m);
		 JButton tmpJButton = pars.getMessagesButton(m);	
		 String obj = tmpMessage.getName();			
		 if(n==-3 && !tmpMessage.isVisible()) {
			 tmpMessage.setVisible(true);
			 logger.log(Strings.VIS_XB, Source, obj, Cllr);			 
		 }else if(n==-4 && tmpMessage.isVisible()) {
			 tmpMessage.setVisible(false);
			 logger.log(Strings.IN_XB, Source, obj, Cllr);
		 }else if(n==-9) {
			 messageButtonClick(m);
			 logger.log(Strings.CL_XB, Source, obj, Cllr);		 
		 }else if (n >= 0) {// command is valid
			 if (n == 0) {// 0. N A String denoting message button Name to be
							// displayed on the button
				 tmpJButton.setText(N);
				 logger.visualizeLog(Source + " ["+ obj + "] (N=" + tmpJButton.getText() + Strings.C_XB + Cllr + "]");
						
			 } else if (n == 1) {// command x
				tmpMessage.getBounds()[0] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (X=" + c + Strings.C_XB + Cllr + "]");
			 } else if (n == 2) {// y
				tmpMessage.getBounds()[1] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (Y=" + c + Strings.C_XB + Cllr + "]");
			 } else if (n == 3) {// w
				tmpMessage.getBounds()[2] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (W=" + c + Strings.C_XB + Cllr + "]");
			 } else if (n == 4) {// h
				tmpMessage.getBounds()[3] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (H=" + c + Strings.C_XB + Cllr + "]");		    	 
			 } else if (n == 5) {// command
				tmpMessage.setCommand(N);
				logger.visualizeLog(Source + " ["+ obj + "] (C=" + tmpMessage.getCommand() + Strings.C_XB + Cllr + "]");		    	 
			 } else if (n == 6) {// alias or fixed IP
				try {
					// A name that getPoint finds (index above -1) is kept as an alias and the
					// fixed IP is cleared. Any other text, or a lookup that throws, is resolved as
					// a host name or literal address.
					int j = -1;
					String alias = N;
					try {
						j = pars.getPoint(alias);
					} catch (Exception e2) {
						j = -1;
					}
					if (j > -1) {
						tmpMessage.getIp()[0] = null;		
						tmpMessage.getAlias()[0] = alias;
						logger.visualizeLog("Not fixed parameter IP: [" + alias
								+ "] for MB [" + obj + "]. "
								+ "Alias is changed now by XB [" + Cllr
								+ "]");
					} else {
						// The address is resolved before the alias is cleared, so a failed lookup
						// jumps to the catch with both the IP and the alias left as they were.
						tmpMessage.getIp()[0] = InetAddress.getByName(alias);
						tmpMessage.getAlias()[0] = "";
						logger.visualizeLog(Source + " ["+ obj + "] (IP=" + tmpMessage.getIp()[0] + Strings.C_XB + Cllr + "]");										
					}
				} catch (Exception e) {
					logger.visualizeLog("wrong alias or fixed IP. "
							+ "MB [" + obj + "] (IP) is NOT changed now by XB ["
							+ Cllr + "]");
				}
			 } else if (n == 7) {// 7. M	The port for messages with value n(p=n)
				tmpMessage.getPort()[0] = c;
				logger.visualizeLog(Source + " ["+ obj + "] (Pt=" + c + Strings.C_XB + Cllr + "]");								
			 } else if (n == 8) {// sending period
				tmpMessage.setSendingPeriod(c);
				logger.visualizeLog(Source + " ["+ obj + "] (SP=" + c + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 10) {// fontSize
				 tmpMessage.setFontSize(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (FS=" + c + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 11) {// text color
				 tmpMessage.setTextColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (TC=" + c + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 12) {// background color
				 tmpMessage.setGroundColor(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (GC=" + c + Strings.C_XB + Cllr + "]");				 
			 } else if (n == 13) {// font style
				 tmpMessage.setFontStyle(c);
				 logger.visualizeLog(Source + " ["+ obj + "] (St=" + c + Strings.C_XB + Cllr + "]");
			 } else {// wrong parameter
					 logger.logWP(Source, obj, Integer.toString(n));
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
			 logger.logWM(Source, obj);
		 }
		 tmpJButton.setVisible(tmpMessage.isVisible());
	}
}
