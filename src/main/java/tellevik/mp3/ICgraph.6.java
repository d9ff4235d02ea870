package tellevik.mp3;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;

public class ICgraph implements Runnable{
	
	private static final SimpleDateFormat sdfTIME = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat sdfDATE = new SimpleDateFormat("yy/MM/dd");
	public Misc misc;
	public Parameters pars;
	private JScrollBar scrollbarSpeaker = null;
	private ScrollBarTbttn scrollbarParameters = null;
	private Logger logger;
	
	/**
	 * Applies one macro action to the label at labelIndex and its Tbttn settings. Actions -3 and
	 * -4 act only when visibility would change. So showing an already visible parameter falls
	 * through to the logWM branch.
	 */
	private void checkParamLL(String macName, int macAction, int labelIndex, String macValue, int macIntValue, String logLine) {
		Tbttn param = pars.getLabelsParam(labelIndex);
		JLabel label = pars.getLabel(labelIndex);
		String parName = param.getName();
		// Each negative action is a one-shot state change. It skips the restyling block below, but
		// the final setVisible still runs.
		if (macAction == -3 && !param.isVisible()){
			param.setVisible(true);
    		logger.log(Strings.VIS_XB, logLine, parName, macName);
		} else if (macAction == -4 && param.isVisible()){
			param.setVisible(false);
    		logger.log(Strings.IN_XB, logLine, parName, macName);
    	} else if (macAction == -9){
    		label.setText("");
    		logger.visualizeLog(logLine + " [" + parName + "] is dropped now by XB [" + macName + "]");
    	} else if (macAction >= 0){
			// Any non-negative action, even one logWP rejects, ends by reapplying all stored
			// bounds, font and colours. The label therefore always mirrors the Tbttn.
			if (macAction == 0){
				// <DATE> and <TIME> placeholders are replaced with the current date and time
				Date d = new Date();
				// replaceAll treats the first argument as a regex and the second as a replacement
				// pattern. Neither literal tag nor the formatted digits and separators hold
				// special characters.
				label.setText(macValue.replaceAll("<DATE>", sdfDATE.format(d)).replaceAll("<TIME>", sdfTIME.format(d)));   			
				logger.visualizeLog(logLine + " [" + parName + "] (N=" + label.getText() + Strings.C_XB + macName + "]");
    		} else if (macAction == 1) {
    			// The second argument selects the bounds slot: 0=X, 1=Y, 2=W, 3=H. That order
    			// matches the getBounds()[0..3] reads below.
    			param.setBounds(macIntValue, 0);
    			logger.visualizeLog(logLine + " [" + parName + "] (X=" + param.getBounds()[0] + Strings.C_XB + macName + "]");
    		} else if (macAction == 2) {
    			param.setBounds(macIntValue, 1);
    			logger.visualizeLog(logLine + " [" + parName + "] (Y=" + param.getBounds()[1] + Strings.C_XB + macName + "]");
    		} else if (macAction == 3) {
    			param.setBounds(macIntValue, 2);
    			logger.visualizeLog(logLine + " [" + parName + "] (W=" + param.getBounds()[2] + Strings.C_XB + macName + "]");
    		} else if (macAction == 4) {
    			param.setBounds(macIntValue, 3);
    			logger.visualizeLog(logLine + " [" + parName + "] (H=" + param.getBounds()[3] + Strings.C_XB + macName + "]");
    		} else if (macAction == 10) {
    			param.setFontSize(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (FS=" + param.getFontSize() + Strings.C_XB + macName + "]");
    		} else if (macAction == 11) {
    			param.setTextColor(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (TC=" + param.getTextColor() + Strings.C_XB + macName + "]");
    		} else if (macAction == 12) {
    			param.setGroundColor(macIntValue);
    			logger.visualizeLog(logLine + " [" + parName + "] (GC=" + param.getGroundColor() + Strings.C_XB + macName + "]");
    		}else  if (macAction == 13) {
                param.setFontStyle(macIntValue);
                logger.visualizeLog(logLine + " [" + parName + "] (St=" + param.getFontStyle() + Strings.C_XB + macName + "]");
            } else logger.logWP(logLine, parName, Integer.toString(macAction));
			// Bounds are read back from the Tbttn rather than from macIntValue, so the setter's
			// stored value is what takes effect.
			label.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
    		// A null font name gives the AWT logical "Default" font.
    		label.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
    		// new Color(int) uses only the low 24 bits as RGB, so 0xFF0000 is red and any alpha
    		// byte is ignored.
    		label.setForeground(new Color(param.getTextColor()));
    		label.setBackground(new Color(param.getGroundColor()));
    		// A ground colour of 0 means transparent. Black is therefore never painted as an
    		// opaque background.
    		if (param.getGroundColor() == 0 ) label.setOpaque(false); else label.setOpaque(true);
    	} else logger.logWM(logLine, parName);
		label.setVisible(param.isVisible());  //od poczatku wiadomo czy ma byc widoczny
	} 
		
	/**
	 * Acts only when state has a param whose name equals macParName. Otherwise the macro is
	 * silently ignored here.
	 */
	private void checkButtonEvent(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())){
			// -1 clicks only while mode is false and -2 only while it is true, so repeating either
			// does not toggle twice. -9 clicks unconditionally.
			if (macAction == -1 && !state.mode){
				state.buttonClick();
				logger.log(Strings.ACT_XB, logLine, macName);
			} else if (macAction == -2 && state.mode) {
				state.buttonClick();
				logger.log(Strings.PASS_XB, logLine, macName);
			} else if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName);
		    } else if (macAction == -4 && param.isVisible()){
		    	param.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction == -9){
				state.buttonClick();
				logger.log(Strings.CL_XB, logLine, macName);
		    } else if (macAction >= 0){
		    	if (macAction == 0) {
		    		state.button.setText(macValue);
    				logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
		    	} else if (macAction == 1){
		    		param.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		param.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		param.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		param.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
			    	param.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	param.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	param.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);		
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	// After any non-negative action the button is rebuilt entirely from param, as in
		    	// checkParamLL.
		    	state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
		    	state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
		    	state.button.setForeground(new Color(param.getTextColor()));
		    	// Ground colour -1 means the command colour from misc. It is tested before the 0
		    	// (unfilled) case and both are exclusive.
		    	if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
		    	else state.button.setBackground(new Color(param.getGroundColor()));
		    	if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
		    } else logger.logWM(logLine);
			state.button.setVisible(param.isVisible()); 	
		}
	}
	
	/**
	 * Same pattern applied to state.windowParam and state.window. Text action 0 has no branch and
	 * goes to logWP. -9 has no branch and falls through to logWM.
	 */
	private void checkEventWindow(State state, String macName, int macAction, String macParName, int macIntValue, String logLine) {
		Tbttn windowParam = state.windowParam;
		if (windowParam != null && macParName.equals(windowParam.getName())){
			if (macAction == -3 && !windowParam.isVisible()){
				windowParam.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && windowParam.isVisible()){
		    	windowParam.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		windowParam.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		windowParam.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		windowParam.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		windowParam.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		windowParam.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	windowParam.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	windowParam.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                windowParam.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);       
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.window.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1], windowParam.getBounds()[2], windowParam.getBounds()[3]);
		    	// Window text always uses the Monospaced family, whatever the stored style and
		    	// size.
		    	state.window.setFont(new Font("Monospaced", windowParam.getFontStyle(), windowParam.getFontSize()));
		    	// Text colour -1 leaves the window's current foreground unchanged.
		    	if (windowParam.getTextColor() != -1) state.window.setForeground(new Color(windowParam.getTextColor()));
		    	state.window.setBackground(new Color(windowParam.getGroundColor()));
		    } else logger.logWM(logLine);
			// Visibility is applied only when there is no owning param, or when that param's state
			// is in mode. A window tied to an inactive button stays as it was.
			if (state.param == null || state.mode) state.window.setVisible(windowParam.isVisible());  
		}
	}
	
	/**
	 * Same rules as checkEventWindow, but the target is state.textArea and the default font family
	 * is used.
	 */
	private void checkLW(State state, String macName, int macAction, String macParName, int macIntValue, String logLine) {	
		Tbttn windowParam = state.windowParam;
		if (windowParam != null && macParName.equals(windowParam.getName())){
			if (macAction == -3 && !windowParam.isVisible()){
				windowParam.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && windowParam.isVisible()){
		    	windowParam.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		windowParam.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		windowParam.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		windowParam.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		windowParam.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		windowParam.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	windowParam.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	windowParam.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13){
	                windowParam.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);     
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.textArea.setBounds(windowParam.getBounds()[0], windowParam.getBounds()[1], windowParam.getBounds()[2], windowParam.getBounds()[3]);
		    	state.textArea.setFont(new Font(null, windowParam.getFontStyle(), windowParam.getFontSize()));
		    	state.textArea.setForeground(new Color(windowParam.getTextColor()));
		    	state.textArea.setBackground(new Color(windowParam.getGroundColor()));
		    } else logger.logWM(logLine);
			// Shares the mode gating of checkEventWindow, so a text area tied to an inactive
			// button is never shown by this call.
			if (state.param == null || state.mode) state.textArea.setVisible(windowParam.isVisible());  //od poczatku wiadomo czy ma byc widoczny
		}
	}
	
	/**
	 * scrollbarParameters stores the settings, and scrollbarSpeaker is the component they are
	 * copied onto. Whenever scrollbarParameters is set and the name matches, scrollbarSpeaker must
	 * be non-null.
	 */
	private void checkSV(String macName, int macAction, String macParName, int macIntValue, String logLine) {	
		if (scrollbarParameters != null && macParName.equals(scrollbarParameters.getName())){
			if (macAction == -3 && !scrollbarParameters.isVisible()){
				scrollbarParameters.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && scrollbarParameters.isVisible()){
		    	scrollbarParameters.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction >= 0){
		    	if (macAction == 1){
		    		scrollbarParameters.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		scrollbarParameters.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		scrollbarParameters.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		scrollbarParameters.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
		    		scrollbarParameters.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	scrollbarParameters.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	scrollbarParameters.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
			    } else if (macAction == 13){
                	scrollbarParameters.setFontStyle(macIntValue);
                	logger.log(macIntValue, macName, logLine, Strings.ST_sep);
		    	} else logger.logWP(logLine, Integer.toString(macAction));
				// As with labels, the scrollbar is fully restyled from the stored settings after
				// every non-negative action.
				scrollbarSpeaker.setBounds(scrollbarParameters.getBounds()[0], scrollbarParameters.getBounds()[1], scrollbarParameters.getBounds()[2], scrollbarParameters.getBounds()[3]);
				scrollbarSpeaker.setFont(new Font(null, scrollbarParameters.getFontStyle(), scrollbarParameters.getFontSize()));
				scrollbarSpeaker.setForeground(new Color(scrollbarParameters.getTextColor()));
				scrollbarSpeaker.setBackground(new Color(scrollbarParameters.getGroundColor()));
				// Ground colour 0 again means non-opaque.
				if (scrollbarParameters.getGroundColor() == 0 ) scrollbarSpeaker.setOpaque(false); else scrollbarSpeaker.setOpaque(true);
		    } else logger.logWM(logLine);
			scrollbarSpeaker.setVisible(scrollbarParameters.isVisible());
		}
	}
	
	/**
	 * Same handling as checkButtonEvent, with one addition: action 6 sets the param's priority.
	 * Priority has no visual effect, but the restyle still runs.
	 */
	private void checkPG(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())){
			if (macAction == -1 && !state.mode){
				state.buttonClick();
				logger.log(Strings.ACT_XB, logLine, macName);
			} else if (macAction == -2 && state.mode) {
				state.buttonClick();
				logger.log(Strings.PASS_XB, logLine, macName);
			} else if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
	    		logger.log(Strings.VIS_XB, logLine, macName);
			} else if (macAction == -4 && param.isVisible()){
				param.setVisible(false);
	    		logger.log(Strings.IN_XB, logLine, macName);
		    } else if (macAction == -9){
				state.buttonClick();
	    		logger.log(Strings.CL_XB, logLine, macName);
			} else if (macAction >= 0){
			    if (macAction == 0) {
	    			state.button.setText(macValue);
	    			logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
	    		} else if (macAction == 1) {
	    			param.setBounds(macIntValue, 0);
	    			logger.log(macIntValue, macName, logLine, Strings.X_sep);
	        	} else if (macAction == 2) {
	        		param.setBounds(macIntValue, 1);
	        		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
	        	} else if (macAction == 3) {
	        		param.setBounds(macIntValue, 2);
	        		logger.log(macIntValue, macName, logLine, Strings.W_sep);
	        	} else if (macAction == 4) {
	        		param.setBounds(macIntValue, 3);
	        		logger.log(macIntValue, macName, logLine, Strings.H_sep);
	        	} else if (macAction == 6) {
	    			param.setPriority(macIntValue);
	    			logger.log(macIntValue, macName, logLine, Strings.PR_sep);
	    		} else if (macAction == 10) {
	        		param.setFontSize(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.FS_sep);
	        	} else if (macAction == 11) {
	        		param.setTextColor(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.TC_sep);
	        	} else if (macAction == 12) {
	        		param.setGroundColor(macIntValue);
	        		logger.log(macIntValue, macName, logLine, Strings.GC_sep);
	            } else if (macAction == 13) {
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);     
	        	} else logger.logWP(logLine, Integer.toString(macAction));
	    		
	    		state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
	    		state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
	    		state.button.setForeground(new Color(param.getTextColor()));
	    		if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
	    		else state.button.setBackground(new Color(param.getGroundColor()));
	    		if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
			} else logger.logWM(logLine);
			state.button.setVisible(param.isVisible());//od poczatku wiadomo czy ma byc widoczny
		}
	}
	
	/**
	 * Offers no -1/-2 mode actions. Only -9 clicks the button here.
	 */
	private void checkClearParameter(State state, String macName, int macAction, String macParName, String macValue, int macIntValue, String logLine) {
		Tbttn param = state.param;
		if (param != null && macParName.equals(param.getName())) {
			if (macAction == -3 && !param.isVisible()){
				param.setVisible(true);
				logger.log(Strings.VIS_XB, logLine, macName );
		    } else if (macAction == -4 && param.isVisible()){
		    	param.setVisible(false);
		    	logger.log(Strings.IN_XB, logLine, macName); 
		    } else if (macAction == -9){
				state.buttonClick();
	    		logger.log(Strings.CL_XB, logLine, macName);
		    } else if (macAction >= 0){
		    	if (macAction == 0){
		    		state.button.setText(macValue);
		    		logger.visualizeLog(logLine + Strings.N_sep + macValue + Strings.C_XB + macName + "]");
		    	} else if (macAction == 1){
		    		param.setBounds(macIntValue, 0);
		    		logger.log(macIntValue, macName, logLine, Strings.X_sep);
		    	} else if (macAction == 2){
		    		param.setBounds(macIntValue, 1);
		    		logger.log(macIntValue, macName, logLine, Strings.Y_sep);
		    	} else if (macAction == 3){
		    		param.setBounds(macIntValue, 2);
		    		logger.log(macIntValue, macName, logLine, Strings.W_sep);
		    	} else if (macAction == 4){
		    		param.setBounds(macIntValue, 3);
		    		logger.log(macIntValue, macName, logLine, Strings.H_sep);
			    } else if (macAction == 10){
			    	param.setFontSize(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.FS_sep);
			    } else if (macAction == 11){
			    	param.setTextColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.TC_sep);
			    } else if (macAction == 12){
			    	param.setGroundColor(macIntValue);
			    	logger.log(macIntValue, macName, logLine, Strings.GC_sep);
			    } else if (macAction == 13){
	                param.setFontStyle(macIntValue);
	                logger.log(macIntValue, macName, logLine, Strings.ST_sep);       	
		    	} else logger.logWP(logLine, Integer.toString(macAction));
		    	state.button.setBounds(param.getBounds()[0], param.getBounds()[1], param.getBounds()[2], param.getBounds()[3]);
		    	state.button.setFont(new Font(null, param.getFontStyle(), param.getFontSize()));
		    	// Text colour -1 keeps the button's current foreground, as in checkEventWindow.
		    	if (param.getTextColor() != -1) state.button.setForeground(new Color(param.getTextColor()));
		    	if (param.getGroundColor() == -1) state.button.setBackground(misc.getCommandColor());
		    	else state.button.setBackground(new Color(param.getGroundColor()));
		    	if (param.getGroundColor() == 0) state.button.setContentAreaFilled(false); else state.button.setContentAreaFilled(true);
		    } else logger.logWM(logLine);
			state.button.setVisible(param.isVisible());  	
		}
	}
	
/**
 * The source must be a JButton, or the cast throws ClassCastException. Its component name must
 * equal an announcement name, because the lookup goes by that name.
 */
private void announcementButtonClick(ActionEvent e){
		
		announcementButtonClick(pars.getAnnouncementByName(((JButton)e.getSource()).getName()));
	}
}
