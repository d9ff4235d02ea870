/*
 * Stamps each message with the time of day, prints it, adds it to the state's text area, and then
 * fires every configured macro whose event matches the stamped line. The label handlers and the
 * logWM, logWP and log helpers only build message text and hand it to visualizeLog, so all
 * messages take that one path and any of them can trigger macros. Macros come from Parameters by
 * index, and graph.macroButtonClick receives that same index.
 */
package tellevik.mp3;

import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;

public class Logger {
	private static final SimpleDateFormat sdfTIME = new SimpleDateFormat("HH:mm:ss");
	private ICgraph.State logstate;
	private Parameters pars ;
	private ICgraph graph;
	
	public Logger(ICgraph.State logstate,Parameters pars,ICgraph graph){
		this.logstate=logstate;
		this.pars=pars;
		this.graph=graph;
	}

	public void visualizeLog(String LOG_msg){
		LOG_msg = sdfTIME.format(new java.util.Date()) + " > " + LOG_msg;
		System.out.println(LOG_msg);
	
		if (logstate.textArea != null) {
			// reset the textArea when it grows too long
			if (logstate.textArea.getText().length() > 10000) { // delete strings
				logstate.textArea.setText("");
			}
			logstate.textArea.setText(LOG_msg + "\n" + logstate.textArea.getText());
		}
		
		// trigger macros whose event matches the log message
		for (int x = 0; x < pars.getMacrosSize(); x++) {
			Macro macrosParam = pars.getMacrosParam(x);
			
			if(macrosParam != null)
			{
			String tmp = macrosParam.getEvent();
			if (tmp.length() > 0) {
				// The regex must match the whole message, timestamp prefix included, because
				// Pattern.matches anchors both ends. A malformed regex matches nothing.
				if (tmp.charAt(0) == '#') { //regex
					try {
					 if(Pattern.matches(tmp.substring(1), LOG_msg)){
						graph.macroButtonClick(x);
					}
					} catch (PatternSyntaxException e) {
					}
				} else { //simple string match
					// Every message begins with the "HH:mm:ss > " stamp, which is 11 characters,
					// so event text from the caller is found at index 11 or later and the > 0 test
					// accepts it.
					if (LOG_msg.indexOf(tmp) > 0) {
						graph.macroButtonClick(x);
					}
				}
			}
			} //if
		}
	}

	public void labelClick(MouseEvent e) {
		visualizeLog("clicked LL [" + ((JLabel) e.getSource()).getName() + "]");
	}

	public void labelPress(MouseEvent e) {
		visualizeLog("pressed LL [" + ((JLabel) e.getSource()).getName() + "]");
	}

	public void labelExit(MouseEvent e) {
		visualizeLog("exited LL [" + ((JLabel) e.getSource()).getName() + "]");
	}

	public void labelEnter(MouseEvent e) {
		visualizeLog("entered LL [" + ((JLabel) e.getSource()).getName() + "]");
	}

	public void labelRelease(MouseEvent e) {
		visualizeLog("released LL [" + ((JLabel) e.getSource()).getName() + "]");
	}
	public void logWM(String ... s){
		// Only one or two arguments produce a line, and any other count logs nothing; logWP and
		// log likewise log only for the argument counts they test.
		if(s.length==1)
			visualizeLog(Strings.WM+s[0]);
		
		if(s.length==2)
			visualizeLog(Strings.WM+s[0]+" ["+s[1]+"]");
	}
	public void logWP(String ... s){
		if(s.length==2)
			visualizeLog(Strings.WP_XB+s[0]+": "+s[1]);
		
		if(s.length==3)
			visualizeLog(Strings.WP_XB+s[0]+" ["+s[1]+"]: "+s[2]);
	}
	

  public void log(Strings separator , String... s){
	if(s.length==2)
		visualizeLog(s[0]+ separator + s[1] + "]");
	
	if(s.length==3)
		visualizeLog(s[0]+ " [" + s[1] + "]"+separator + s[2] + "]");
  }

  public void log(int value,String macName,String logLine,Strings separator){
	   visualizeLog(logLine+separator + value +Strings.C_XB + macName +"]");
  }

public void setLogstate(final ICgraph.State logstate) {
	this.logstate = logstate;
}

}
