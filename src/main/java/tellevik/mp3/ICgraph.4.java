package tellevik.mp3;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import javax.swing.JButton;

public class ICgraph implements Runnable {

private State
  voice = fakeState.new VoiceState(),
  mute = fakeState.new MuteState();
public State page = fakeState.new PageState();
private State
  clear = fakeState.new ClearState(),
  logstate = fakeState.new LogState(),
  table = fakeState.new TableState(),
  event = fakeState.new EventState(),
  record = fakeState.new RecordState(),
  play = fakeState.new PlayState();
public Misc misc;
/**
 * Used when the config file or the matching IC field is absent or blank.
 */
private int formW = 300, formH = 300, discoverTo = 60, cnt = 60;
	
public Parameters pars;

private ScrollBarTbttn scrollbarParameters = null;

/**
 * Scroll bar entries always report not transparent, whatever the SV line says.
 */
private class ScrollBarTbttn extends Tbttn {
  public ScrollBarTbttn(Logger logger, Parameters pars,
 		 String		confStr,
 		 InetAddress	myBroadcastIp,
 		 char		GlobalDelimiterCharacter) {
	super(logger, pars, confStr, myBroadcastIp, GlobalDelimiterCharacter);
  }
  public boolean isTransparent() {
   return false;
  }
}


boolean redraw = false;	

public AudioFormats audioFormats;
public Records recs;

private Sockets sockets;

private Logger logger;


//==============================================================================
private void readConfig() {
  byte[] buf;


  int length=0;

  String tmp = "";

  try {

  File configFile = new File(misc.getConfigFile());

  // A missing file is not an error; fields keep their initial values, e.g. a 300 x 300 form.
  if (!configFile.exists()) {
   logger.visualizeLog("Config File '"+misc.getConfigFile()+"' is absent. " +
   								"ICgraph uses default settings.");
   return;
  }
  
  int l = (int)configFile.length();
  buf = new byte[l];

  FileInputStream	s = new FileInputStream(configFile);
  // One read can return fewer bytes than the file length; both passes stop at the count actually
  // read. An empty file gives zero entries of every kind.
  length = s.read(buf);
  s.close();

  // check config to set Lists and Commands sizes. First pass
  int pointCount = 0, msgCount=0, labelCount=0, macroCount=0, annCount=0;
  
  blankStates();
  
  int pos=0;
  // First pass only counts entries per prefix so the lists can be sized, and takes the character
  // set and global delimiter from the IC line; the second pass needs both before it decodes lines
  // and builds entries.
  while(pos < length) {
   	tmp = "";
        // Java bytes are signed, so any byte from 0x80 up compares below ' ': it cannot start an
        // entry and it ends the token collected here. Only the two-letter prefix is used in this
        // pass.
        if(buf[pos] == '#' || buf[pos] <= ' ') { // this string is not a parameter
		for(; pos < length && buf[pos] >= ' '; pos++); // skip string
	} else {
		for(; pos < length && buf[pos] >= ' ';) 
			tmp += (char)buf[pos++];

		// A line shorter than two characters throws here; the catch at the end shows the line and
		// exits.
		if(tmp.substring(0,2).equals("IC")) {
                        // global settings
                        if(tmp.charAt(2) == '#') { // Character Set
                              // In "IC#cs#;..." the name between the two '#' is the character set
                              // and the character after the second '#' is the delimiter (';'
                              // here); in "IC;..." the delimiter is the third character.
                              int GlobalDelimiterPos = tmp.indexOf('#',3);
                              misc.setOsCharSet(tmp.substring(3,GlobalDelimiterPos));
                              misc.setGlobalDelimiter(tmp.charAt(GlobalDelimiterPos+1));
                        } else {
                              misc.setGlobalDelimiter(tmp.charAt(2));
                        }

                } else if(tmp.substring(0,2).equals("MB")) {
                        // message button
                        msgCount++;

                } else if(tmp.substring(0,2).equals("PB")) {
                        // point button
                        pointCount++;

                } else if(tmp.substring(0,2).equals("LL")) {
                        // label
                        labelCount++;

                } else if(tmp.substring(0,2).equals("XB")) {
                        // macro button
                        macroCount++;

                } else if(tmp.substring(0,2).equals("AB")) {
                        // announcement button
                        annCount++;

                }
	}

	while(pos < length && buf[pos] < ' ')
                pos++; // skip next spaces
	
  }

  pars.setPointSize(pointCount);
  pars.setMessagesSize(msgCount);
  pars.setLabelsSize(labelCount);
  pars.setMacrosSize(macroCount);
  pars.setAnnSize(annCount);

  pos = 0;
  pointCount = 0;
  msgCount=0;
  labelCount=0;
  macroCount=0;
  annCount=0;


  // Second pass: counters restart at zero, so each index runs up to the size counted for the same
  // prefix in the first pass.
  while(pos < length) {

        tmp = "";
	if(buf[pos] == '#' || buf[pos] <= ' ') { // this string is not a parameter
	         for(; pos < length && buf[pos] >= ' '; pos++); // skip string
	} else {

		int lineStart = pos;
                for(; pos < length && buf[pos] != '\r' && buf[pos] != '\n'; pos++);

		// An unknown character set name falls back to the platform default instead of aborting.
		if(misc.getOsCharSet() == null)
			tmp = new String(buf, lineStart, pos - lineStart);
		else
			try {
				tmp = new String(buf, lineStart, pos - lineStart, misc.getOsCharSet());
			} catch (Exception e) {
                                logger.visualizeLog("CharSet Exception > " + tmp);
				tmp = new String(buf, lineStart, pos - lineStart);

			}



		// The IC line is applied during this pass, so MB and PB lines get the command port, ring
		// name and listen port it sets only if they come after it in the file.
		if(tmp.substring(0,2).equals("IC")) {
                        // global settings
                        iCConfig(tmp);


		} else if(tmp.substring(0,2).equals("CB")) {
                        // clear button
                        clear.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("VB")) {
                        // voice button
                        voice.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("PG")) {
                        // page button
                        page.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("UB")) {
                        // mute button
                        mute.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("SV")) {
                        // scrollbar
                        scrollbarParameters = new ScrollBarTbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("LW")) {
                        // log window
                        logstate.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("LB")) {
                        // log button
                        logstate.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("TW")) {
                        // table window
                        table.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("TB")) {
                        // table button
                        table.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("EW")) {
                        // event window
                        event.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("EB")) {
                        // event button
                        event.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("RB")) {
                        // record button
                        record.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());


		} else if(tmp.substring(0,2).equals("YW")) {
                        // play window
                        play.windowParam = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());



		} else if(tmp.substring(0,2).equals("YB")) {
                        // play button
                        play.param = new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter());

		} else if(tmp.substring(0,2).equals("MB")) {
			// message button
			pars.setMessagesParam(msgCount, new Msg(logger, pars, misc.getGlobalDelimiter(), misc.getCommandPort(), tmp));
			msgCount++;

		} else if(tmp.substring(0,2).equals("PB")) {
			// point button
			pars.setPointParam(pointCount, new Point(logger, recs, pars, tmp, pointCount, recs.getRingName(), misc.getGlobalDelimiter(), sockets.getLclPort()));
			pointCount++;

		} else if(tmp.substring(0,2).equals("LL")) {
			// label
			pars.setLabelParam(labelCount, new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter()));
			labelCount++;

		} else if(tmp.substring(0,2).equals("XB")) {
			// macro button
                        pars.setMacrosParam(macroCount, new Macro(logger, misc, tmp));
			macroCount++;

		} else if(tmp.substring(0,2).equals("AB")) {
			// announcement button
			pars.setAnnParam(annCount, new Tbttn(logger, pars, tmp, misc.getMyBroadcastIp(), misc.getGlobalDelimiter()));
			annCount++;

		}
        }


	while(pos < length && buf[pos] < ' ')
		pos++; // skip next spaces
  }




  } catch(Exception err4) {
        // Any parse error in either pass, including inside iCConfig, ends the program with status
        // 1 after showing the line being parsed.
        err4.printStackTrace(System.out);
 	logger.visualizeLog("Config File '" + misc.getConfigFile() + "' is not correct. \nLine: " + tmp
			+ "\nTerminated with err: " + err4);
	System.exit(1);
  }
}

//==============================================================================
private void iCConfig(String lineConfig) { //reads basic ICgraph settings
  String tmp = "";

  misc.setIcConfigString(lineConfig);

  int GlobalDelimiterPos = 0;
  int fromPos = 0;

  	// The first field is "IC", or "IC#cs#" with a character set, and is discarded.
  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // skip IC
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // map name
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;

  	misc.setMapName(tmp);

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // w
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;
	if(!tmp.trim().equals(""))
  		formW = Integer.parseInt(tmp.trim());

  	GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // h
  	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  	fromPos = GlobalDelimiterPos+1;
	if(!tmp.trim().equals(""))
  		formH = Integer.parseInt(tmp.trim());



  // First character is the PCM format code, the rest, if any, the rate: "X8000" gives 'X' and
  // 8000.0.
  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // audio format | rate
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        recs.setDefaultPCMAudioFormat(tmp.charAt(0));

  if(tmp.trim().length() > 1)
    audioFormats.setRate(Float.parseFloat(tmp.trim().substring(1)));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // udpProtocol
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setDefaultUDPProtocol(tmp.charAt(0));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // audioListenPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setLclPort(Integer.parseInt(tmp.trim()));

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ringPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals(""))
        sockets.setRingPort(Integer.parseInt(tmp.trim()));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); //  discoverTimeout
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals("")) {
    discoverTo = Integer.parseInt(tmp.trim());
	// cnt takes the magnitude and discoverTo keeps the sign: -30 gives discoverTo -30, cnt 30.
	cnt = Math.abs(discoverTo);
  }
  
  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); //  commandPort
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  if(!tmp.trim().equals("")) 
    misc.setCommandPort(Integer.parseInt(tmp.trim()));


  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ringName
  tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
  fromPos = GlobalDelimiterPos+1;
  recs.setRingName(tmp);

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // ICgraphPassword
  // Password, title and command color are optional and read only when a further delimiter follows.
  // fromPos moves only when one is found, so a later optional field is read only if every earlier
  // one is present.
  if(GlobalDelimiterPos > 0) {
   tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   fromPos = GlobalDelimiterPos+1;

   misc.setPassword(tmp);
  }

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // title
  if(GlobalDelimiterPos > 0) {
   tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   fromPos = GlobalDelimiterPos+1;

   misc.setTitle(tmp);
  }

  GlobalDelimiterPos = lineConfig.indexOf(misc.getGlobalDelimiter(), fromPos); // optional commandColor
  if(GlobalDelimiterPos > 0) {
   	tmp = lineConfig.substring(fromPos, GlobalDelimiterPos);
   	fromPos = GlobalDelimiterPos+1;

	// Decimal int whose low 24 bits are RGB, e.g. 16711680 (0xFF0000) is red. A bad value is only
	// logged, while bad required fields abort.
	if(!tmp.trim().equals(""))
		try {misc.setCommandColor(new Color(Integer.parseInt(tmp.trim())));}
		catch (Exception err)
        	       { logger.visualizeLog("wrong RGB value for optional command buttons color: " +tmp); }
  }




  // Searched from the last field read, so '#' marks around a character set in the first field are
  // passed over.
  GlobalDelimiterPos = lineConfig.indexOf('#', fromPos); // comment
  if(GlobalDelimiterPos > 0)
        misc.setIcComment(lineConfig.substring(GlobalDelimiterPos+1));

}




//keyboard
private void keyPoint(KeyEvent ke) {
	int code = ke.getKeyCode();
	if(code == KeyEvent.VK_ESCAPE) {
		clear.buttonClick();
	} else if(code == KeyEvent.VK_ENTER) {
   		messageButtonClick(null, true);
	} else if(code == KeyEvent.VK_DOWN) {
   		pointButtonArrow(1);
	} else if(code == KeyEvent.VK_UP) {
   		pointButtonArrow(-1);
	}

}

private void pointButtonArrow(int forward) {
 int pointIdx = pars.getPointButtonFocused();
 pointIdx += forward;

 // Clamped, not wrapped: Up on the first point or Down on the last leaves focus there.
 pointIdx = Math.max(0, pointIdx);
 pointIdx = Math.min(pars.getPointSize()-1, pointIdx);

 pars.getPointsButton(pointIdx).requestFocus();
}

private void keyTable(KeyEvent ke) {
	int code = ke.getKeyCode();
	if(code == KeyEvent.VK_ESCAPE) {
		clear.buttonClick();
	} else if(code == KeyEvent.VK_ENTER) {
   		messageButtonClick(null, true);
	}

}



/**
 * Brings point states in line with the list, row i being point i. Unforced points are clicked when
 * active and selected differ. A forced point clicked again within the double-click time is clicked
 * to release its force. Otherwise, if deselected, it is reselected and clicked, which keeps the
 * force and records the click time.
 */
private void tableWindowClick() {
 for(int pointIdx = 0; pointIdx<pars.getPointSize(); pointIdx++) { // process PB
									// vs JList
	if(!pars.getPointsParam(pointIdx).isForce()) {
		if(pars.getPointsParam(pointIdx).isActive() != table.window.isIndexSelected(pointIdx))
			pointButtonClick(pointIdx);	
	} else if(System.currentTimeMillis() - pars.getPointsParam(pointIdx).getLastClick() < misc.getDoubleClickTime()) {
		pointButtonClick(pointIdx);
	} else if(!table.window.isIndexSelected(pointIdx)){
		table.window.select(pointIdx);
		pointButtonClick(pointIdx);
	}	
 }
}



/**
 * Same rules as the table window, but row e maps to point getJe()[e], and a -1 entry ends the rows
 * early.
 */
private void eventWindowClick() {
 for(int e=0; e<misc.getEvents() && misc.getJe()[e]!=-1; e++) { // process PB
									// vs JList
	if(!pars.getPointsParam(misc.getJe()[e]).isForce()) {
		if(pars.getPointsParam(misc.getJe()[e]).isActive() != event.window.isIndexSelected(e))
			pointButtonClick(misc.getJe()[e]);	
	} else if(System.currentTimeMillis() - pars.getPointsParam(misc.getJe()[e]).getLastClick() < misc.getDoubleClickTime()) {
		pointButtonClick(misc.getJe()[e]);
	} else if(!event.window.isIndexSelected(e)){
		event.window.select(e);
		pointButtonClick(misc.getJe()[e]);
	}	
 }
}



private void pointButtonClick(ActionEvent e) {
  pointButtonClick(pars.getPoint(((JButton)e.getSource()).getName())); 

}

private void pointButtonClick(int pointIdx) {
	
 // A busy point ignores the click apart from a redraw request.
 if(pars.getPointsParam(pointIdx).isBusy()) {
   redraw = true;
   return;
 }

 // toggle 'active' state unless the point is forced
 if(!pars.getPointsParam(pointIdx).isForce()) {
   if(pars.getPointsParam(pointIdx).isActive()) {
    pars.getPointsParam(pointIdx).setActive(false);
    pars.getPointsParam(pointIdx).setJustActive(false);
   } else {
    pars.getPointsParam(pointIdx).setActive(true);
    pars.getPointsParam(pointIdx).setJustActive(true);
   }	
 }

 // double click toggles force
 if(System.currentTimeMillis() - pars.getPointsParam(pointIdx).getLastClick() < misc.getDoubleClickTime() && pars.getPointsParam(pointIdx).isActive()) {
  if(pars.getPointsParam(pointIdx).isForce()) { // clear force - release button
        sockets.commandMessageSend("c=84", -1, pointIdx, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime()); // release button
   pars.getPointsParam(pointIdx).setForce(false);
  } else { // set force
   sockets.commandMessageSend("c=91", -1, pointIdx, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());
   pars.getPointsParam(pointIdx).setForce(true);
  }
 }


 showColor(pointIdx);




 // Stored only after the double-click test, so that test compares against the previous click;
 // setting it earlier would make every click look like a double click.
 pars.getPointsParam(pointIdx).setLastClick(System.currentTimeMillis());

 redraw = true;


 logger.visualizeLog("clicked PB ["+pars.getPointsParam(pointIdx).getName()+"], new state: "+showState(pointIdx));

 if(voice.mode && !pars.getPointsParam(pointIdx).isBusy()) { // voice command
  // A passive point sends nothing; only forced (2) or active (3 then 1) points send commands.
  if(pars.getPointsParam(pointIdx).isForce())
  															
		 sockets.sendBARPCommand(2,
				 pars.getPointsParam(pointIdx).getId(),
                                 sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);

  else if(pars.getPointsParam(pointIdx).isActive()) {
   try {Thread.sleep(100);} catch(Exception err) {err.printStackTrace(System.out);}
		 sockets.sendBARPCommand(3, pars.getPointsParam(pointIdx).getId(), sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);
		 sockets.sendBARPCommand(1,
				 pars.getPointsParam(pointIdx).getId(),
                                 sockets.getLclPort(), false, misc.getMyOwnOperatorPoint(), audioFormats);

  }
 }
}

private String showState(int pointIdx) {
  String state = "passive";
  if(pars.getPointsParam(pointIdx).isBusy()) state = "busy";
  else if(pars.getPointsParam(pointIdx).isForce()) state = "force";
  else if(pars.getPointsParam(pointIdx).isActive()) state = "active";
  if(pars.getPointsParam(pointIdx).isTalk()) state += ", talk";
  else if(pars.getPointsParam(pointIdx).isVoiced()) state += ", voiced";
  if(pars.getPointsParam(pointIdx).isRinged()) state += ", ringed";
  if(pars.getPointsParam(pointIdx).isDiscover()) state += " (?)"; 
  return state;
}

void showColor(int pointIdx) {
  Color bg = Color.LIGHT_GRAY;
  Color fg = Color.BLACK;


  // A first entry of -1 or more marks a group point; entries above -1 are member point indexes.
  // Discover stays set while any member still has a null first address.
  if(pars.getPointsParam(pointIdx).getIpJ()[0] >= -1) { // group point
   fg = Color.BLUE;
   if(pars.getPointsParam(pointIdx).isDiscover()) {
    pars.getPointsParam(pointIdx).setDiscover(false);

    for(int itemIdx=0; itemIdx<pars.getPointsParam(pointIdx).getItems(); itemIdx++)
     if(pars.getPointsParam(pointIdx).getIpJ()[itemIdx] > -1
         && pars.getPointsParam(pars.getPointsParam(pointIdx).getIpJ()[itemIdx]).getIp()[0] == null)
                        pars.getPointsParam(pointIdx).setDiscover(true);

    if(!pars.getPointsParam(pointIdx).isDiscover())
    	logger.visualizeLog("all dynamic IPs for group point ["
			+pars.getPointsParam(pointIdx).getName()+"] are resolved by aliases.");
   }
  }

  if(pars.getPointsParam(pointIdx).isDiscover())
   bg = Color.GRAY;


  // Background priority: busy red, force green, active yellow, then gray while discovering.
  // Foreground: ringed magenta, then the operator's own point gray, then blue for group points.
  if(pars.getPointsParam(pointIdx).isBusy())
   bg = Color.RED;
  else if(pars.getPointsParam(pointIdx).isForce())
   bg = Color.GREEN;
  else if(pars.getPointsParam(pointIdx).isActive())
   bg = Color.YELLOW;


  if(pars.getPointsParam(pointIdx).isRinged())
    fg = Color.MAGENTA;
  else if(pars.getPointsParam(pointIdx).isOperatorPoint()) // operator's own point
    fg = Color.GRAY;

  pars.getPointsButton(pointIdx).setBackground(bg);
  pars.getPointsButton(pointIdx).setForeground(fg);

  // Only an idle light-gray transparent button stops filling its content area. The identity test
  // holds because bg is only ever assigned Color constants.
  if(bg == Color.LIGHT_GRAY && pars.getPointsParam(pointIdx).isTransparent()) pars.getPointsButton(pointIdx).setContentAreaFilled(false);
  else pars.getPointsButton(pointIdx).setContentAreaFilled(true);

}




private void messageButtonClick(ActionEvent e, boolean byKey) {
 int msgIndex = 0;
 // Keyboard calls pass a null event and always use index 0, the first MB entry.
 if(!byKey)
  msgIndex = pars.getMessageByName(((JButton)e.getSource()).getName());
 messageButtonClick(msgIndex);
}

private void messageButtonClick(int msgIndex) {
 logger.visualizeLog("clicked MB [" + pars.getMessagesParam(msgIndex).getName() + "]");

 // With a point list the message index is passed so the send uses that list; otherwise both
 // indexes are -1.
 if(pars.getMessagesParam(msgIndex).getItems() > 0) // has list of points
  sockets.commandMessageSend(pars.getMessagesParam(msgIndex).getCommand(), msgIndex, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime()); // send to all x points
 else
  sockets.commandMessageSend(pars.getMessagesParam(msgIndex).getCommand(), -1, -1, misc.getCommandPort(), misc.getMyBroadcastIp(), misc.getEventTime());

}



private void macroButtonClick(ActionEvent e) {
 macroButtonClick(pars.getMacroByName(((JButton)e.getSource()).getName()));
}

void macroButtonClick(int macroIndex) {
 Macro mParam = pars.getMacrosParam(macroIndex);

 String name = mParam.getName();
 logger.visualizeLog("clicked XB [" + name + "]");

 // Elements run up to getmACROLEN() or the first action -10. Each name is tried against every
 // fixed control and every named list, so a name found in several lists acts on each.
 for(int elem=0; elem<misc.getmACROLEN(); elem++) {
  int action = mParam.getActionForElement()[elem];
  String mName = mParam.getNameOfElement()[elem];
  if (action == -10) // end of macro elements
    break;
  String mValue = mParam.getParameterValueOfElement()[elem];
  // Parsed once per element and passed with the raw text to every check.
  int mIntValue = ICUtil.parse(mValue);

  checkClearParameter(clear, name, action, mName, mValue, mIntValue, "CB");
  checkButtonEvent(voice, name, action, mName, mValue, mIntValue, "VB");
  checkButtonEvent(mute, name, action, mName, mValue, mIntValue, "UB");
  checkPG(page, name, action, mName, mValue, mIntValue, "PG");
  checkSV(name, action, mName, mIntValue, "SV");
  checkLW(logstate, name, action, mName, mIntValue, "LW");
  checkButtonEvent(logstate, name, action, mName, mValue, mIntValue, "LB");
  checkEventWindow(table, name, action, mName, mIntValue, "TW");
  checkButtonEvent(table, name, action, mName, mValue, mIntValue, "TB");
  checkEventWindow(event, name, action, mName, mIntValue, "EW");
  checkButtonEvent(event, name, action, mName, mValue, mIntValue, "EB");
  checkEventWindow(play, name, action, mName, mIntValue, "YW");
  checkButtonEvent(play, name, action, mName, mValue, mIntValue, "YB");
  checkButtonEvent(record, name, action, mName, mValue, mIntValue, "RB");
  int y;
  y = pars.getLabelByName(mName);
  if (y>-1)
	checkParamLL(name, action, y, mValue, mIntValue, "LL");

  y = pars.getMessageByName(mName);
  if (y>-1)
	checkParamMB(name, action, y, mValue, mIntValue, "MB");

  y = pars.getAnnouncementByName(mName);
  if (y>-1)
	checkParamAB(name, action, y, mValue, mIntValue, "AB");

  y = pars.getPoint(mName);
  if (y>-1)
	checkParamPB(name, action, y, mValue, mIntValue, "PB");

  y = pars.getMacroByName(mName);
  if (y>-1)
	checkParamXB(name, action, y, mValue, mIntValue, "XB");
 }

 // One redraw request covers all elements.
 redraw = true;

}

}
