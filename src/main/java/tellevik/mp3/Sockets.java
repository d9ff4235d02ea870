/*
 * Handles the program's UDP traffic: a ring and command socket, a voice socket and an optional
 * paging socket. It polls these sockets for incoming messages and sends commands and audio.
 * uDPConnect must run first, because it binds the sockets and creates the reusable packets that
 * every other method uses; uDPDisconnect closes the sockets again. getUDPMessage and
 * getPageMessage each read at most one datagram. They update point state held in Parameters and
 * ask ICgraph to redraw, ring or relabel, then return false once the 10 ms timeout expires, so a
 * caller can drain a socket by looping. Outgoing commands share annucicomSendingCommandPacket, and
 * audio shares annucicomSendingAudioPacket; each send overwrites the packet's data, address and
 * port.
 */
package tellevik.mp3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

public class Sockets {
	private ICgraph cgraph;
	private Parameters pars;
	private Logger logger;
	private Misc misc;
	public Sockets(Logger logger1, ICgraph cgraph1, Parameters pars1, Misc mis) {
		pars = pars1;
		cgraph = cgraph1;
		logger = logger1;
		misc = mis;
		
	}

	
	
	/**
	 * ringPort both binds the local ring socket and addresses other operators in
	 * commandOperatorSend, so every operator is expected to listen on the same value.
	 */
	private int ringPort = 3040; // listening ports for non-audio
	private int lclPort = 3030; // listening ports for AUDIO

	/**
	 * Both sockets are bound in uDPConnect with a 10 ms timeout, so a receive returns quickly when
	 * nothing is queued. doorRingSocket also sends every point, operator and discover command.
	 */
	private DatagramSocket 
	doorRingSocket = null,
	voiceStreamSocket = null;
	
	/**
	 * Each packet is allocated once with a uDPSize buffer and then reused. The two sending packets
	 * get caller-supplied arrays through setData, so after the first command or audio frame they
	 * no longer use their original buffers.
	 */
	private DatagramPacket 
	doorRingPacket = null,
	barpPageStatusMessagesPacket = null,
	voiceStreamPacket = null,  // audio UDP packet
	annucicomSendingCommandPacket = null,
	annucicomSendingAudioPacket = null; // audio UDP packet
	/**
	 * A datagram longer than this is truncated by DatagramSocket.receive to the buffer length.
	 */
	private int uDPSize = 2000;
	private char defaultUDPProtocol = 'U'; // UDP (U) or TCP (T))

	/**
	 * uDPConnect creates at most one of these, depending on whether the page address is a
	 * multicast group. Senders and the page receiver test the multicast socket first and fall back
	 * to the other.
	 */
	private MulticastSocket barpPageMulticastSocket = null;
	private DatagramSocket barpPageBroadcastSocket = null;

	// create UDP socket for interoperable protocols - right now there is no TCP!
	public void uDPConnect(Tbttn cpage) {
		try {
			doorRingSocket = new DatagramSocket(ringPort);
			// With nothing queued, a receive throws SocketTimeoutException after 10 ms, and the
			// receive methods turn that into a false return.
			doorRingSocket.setSoTimeout(10);
			
			voiceStreamSocket = new DatagramSocket(lclPort);
			voiceStreamSocket.setSoTimeout(10);
						
			// The packets are created only here, so any send or receive that runs before
			// uDPConnect finds null packets.
			doorRingPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
			barpPageStatusMessagesPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
			voiceStreamPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
			annucicomSendingCommandPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
			annucicomSendingAudioPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
			
			// Paging is optional: with a null cpage, neither paging socket is opened.
			if ( cpage != null ) {
				if ( cpage.getIP().isMulticastAddress() ) {
					// Binds the local status port and joins the group, so that status datagrams
					// sent to the group address are delivered here.
					barpPageMulticastSocket = new MulticastSocket(cpage.getStatusReceivingLocalPort());
					barpPageMulticastSocket.setSoTimeout(10);
					barpPageMulticastSocket.joinGroup(cpage.getIP());
					logger.visualizeLog("created multicast socket for paging...");
				} else {
					// For a non-multicast page address, one plain socket on the status port both
					// receives status messages and sends page commands and page audio.
					barpPageBroadcastSocket = new DatagramSocket(cpage.getStatusReceivingLocalPort());
					barpPageBroadcastSocket.setSoTimeout(10);
					logger.visualizeLog("created broadcast socket for paging...");
				}
			}
		} catch (Exception err) {
			logger.visualizeLog("UDP INIT err: " + err);
			// Any failure while opening the sockets, for example a port already in use, ends the
			// process with exit status 0.
			System.exit(0);
		}
	} // eof uDPConnect

	/**
	 * cpage must be the page passed to uDPConnect, because the multicast socket leaves the group
	 * named by its address. Each socket field is nulled after closing, so a later uDPConnect can
	 * bind the ports again. Only doorRingPacket is cleared, which makes getUDPMessage return false
	 * at once from now on.
	 */
	public void uDPDisconnect(Tbttn cpage) {
		try {
			if (doorRingSocket != null) {
				doorRingSocket.close();
				doorRingSocket = null;
				doorRingPacket = null;
			}
			if (voiceStreamSocket != null) {
				voiceStreamSocket.close();
				voiceStreamSocket = null;
			}
			if ( barpPageBroadcastSocket != null ) {
				barpPageBroadcastSocket.close();
				barpPageBroadcastSocket = null;
			}
			if ( barpPageMulticastSocket != null ) {
				// If leaving the group throws, the catch below logs it and the close and null
				// assignment that follow are skipped.
				barpPageMulticastSocket.leaveGroup(cpage.getIP());
				barpPageMulticastSocket.close();
				barpPageMulticastSocket = null;
			}
		} catch (Exception err) {
			logger.visualizeLog("UDP disconnect err: " + err);
		}
	} // eof uDPDisconnect

	
	/**
	 * Reuses the shared command packet and addresses it to the page's IP and control sending port;
	 * send errors are logged and not rethrown.
	 */
	void sendPageCommand(byte[] cmd, ICgraph.State page)
	{
		try {
			annucicomSendingCommandPacket.setData(cmd);
			annucicomSendingCommandPacket.setLength(cmd.length);
			annucicomSendingCommandPacket.setAddress(page.param.getIP());
			annucicomSendingCommandPacket.setPort(page.param.getControlSendingPort());

			// The multicast socket takes precedence when it exists; otherwise the broadcast socket
			// is used.
			if ( barpPageMulticastSocket != null ) barpPageMulticastSocket.send(annucicomSendingCommandPacket);
			else barpPageBroadcastSocket.send(annucicomSendingCommandPacket);
		} catch (Exception e) {
			logger.visualizeLog("error with sending page command: " + e);
		}
	}
	
	
	
	/**
	 * Reads at most one datagram from the paging socket and handles it if it is non-empty and its
	 * source is not myIp. Datagrams that begin with "BAR" carry a little-endian sender ID at
	 * offset 22 and a command byte at offset 5. Returns true unless the receive times out or
	 * throws.
	 */
	boolean getPageMessage(int myPoint, InetAddress myIp) { // control paging
		boolean queue = true;
		try {
			if ( barpPageMulticastSocket != null ) barpPageMulticastSocket.receive(barpPageStatusMessagesPacket);
			else if ( barpPageBroadcastSocket != null ) barpPageBroadcastSocket.receive(barpPageStatusMessagesPacket);
			
			// The source check drops datagrams whose sender equals myIp, such as this node's own
			// page traffic echoed back by the group or broadcast address.
			if ((barpPageStatusMessagesPacket != null) && (barpPageStatusMessagesPacket.getLength() > 0) && ((barpPageStatusMessagesPacket.getAddress() != null) && (!barpPageStatusMessagesPacket.getAddress().equals(myIp)))) 
			{ // check if some message not empty
				byte[] state = barpPageStatusMessagesPacket.getData();
				// The signature is read from the first three bytes of the receive buffer.
				String tmp = new String(barpPageStatusMessagesPacket.getData(), 0, 3); // get message signature
				InetAddress ia = barpPageStatusMessagesPacket.getAddress();
				String reply = "";
				// The text runs from byte 40 up to one byte before the end of the datagram. For
				// example, a 50-byte datagram yields 9 characters, bytes 40 to 48. Below 41 bytes
				// the count turns negative, the String constructor throws, and reply stays empty.
				try {
					// text payload following the 40-byte binary header
					reply = new String(barpPageStatusMessagesPacket.getData(),40,barpPageStatusMessagesPacket.getLength()-41);					
				} catch (Exception e) {
					reply = "";
				}

				if (tmp.equals("BAR")) {
					int id = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getShort(22); // get little-endian short ID at offset 22
					
					// pj is the point configured with this ID. Only a known point that is not ours
					// and whose first ipJ entry is -2 has its address taken from the sender.
					int pj = -1;
					if ( ( pj = pars.getPointByID(id) ) > -1 && pj != myPoint && pars.getPointsParam(pj).getIpJ()[0] == -2 ) { // new and dynamic IP
						// Only a changed address triggers the address update, the discover reset
						// and the redraw. The reply time below is refreshed on every message from
						// that point.
						if ( !ia.equals(pars.getPointsParam(pj).getIp()[0]) ) {
							pars.getPointsParam(pj).setIp(ia,0);
							pars.getPointsParam(pj).setDiscover(false);
							cgraph.setRedraw(true); // it is valid!
							logger.visualizeLog("gotten BARP message from ["+id+"->"+ia.getHostAddress()+"]. Dynamic IP is resolved.");
						}
						pars.getPointsParam(pj).setLastDiscoverReply(System.currentTimeMillis());
					} else logger.visualizeLog("alien remote BARP message from ["+ia.getHostAddress()+"]. Maybe need to set right ID for this remote unit.");
					
					// Any text payload is offered to cgraph as a label for the sender, whatever
					// the command byte is.
					if (reply.length() > 0) cgraph.dynamicLabel(ia, reply); 
					// j is found by source address rather than by the ID used above. When it is
					// negative, the ring or command check below does nothing.
					int j = pars.getPointByIP(ia); // j = point index gotten from IP
					if (state[5] == (byte)0x81 && j >= 0 ) { // RING request
						logger.visualizeLog("local BARP RING request from ["+pars.getPointsParam(j).getName()+"]");
						cgraph.ringAction(j); 
					}
					if (state[5] == (byte)0x82 && j >= 0 ) {
						// Byte 34 of the message is only logged here.
						logger.visualizeLog("gotten BARP command {"+state[34]+"} from ["+pars.getPointsParam(j).getName()+"]");
					}
				} else logger.visualizeLog("gotten a wrong message on to BARP status port from ["+ia.getHostAddress()+"].");
			} 
		} catch (SocketTimeoutException err) {
			// No datagram arrived within 10 ms; the false return tells the caller the queue is
			// empty.
			queue = false;
		} catch (Exception err) {
			queue = false;
			// Any other failure also ends the poll, and the stack trace goes to standard output.
			logger.visualizeLog("UDP BARP err: " + err + " -- possible UDP package < 3 chars.");
			err.printStackTrace(System.out);
		}
		return queue;

	} // eof getPageMessage

	/**
	 * Reads at most one datagram from the ring port and dispatches on its first six bytes. The
	 * cases cover acknowledgements, ring and talk updates from other operators, discover replies,
	 * state requests and an external macro definition. Any other text becomes a label or a ring
	 * from the sender. Datagrams from myIp are ignored. Returns false on timeout, on error, or
	 * while doorRingPacket is null (before uDPConnect or after uDPDisconnect); otherwise it
	 * returns true.
	 */
	boolean getUDPMessage(InetAddress myIp, int myOwnOperatorPoint, char globalDelimiter) {
		if (doorRingPacket == null) return (false);
		boolean queue = true;
		
		try {
			// Waits at most the 10 ms socket timeout.
			doorRingSocket.receive(doorRingPacket);
			if ((doorRingPacket.getLength() > 0) && (!doorRingPacket.getAddress().equals(myIp))) 
				{ // check if some message not empty
					byte[] state = doorRingPacket.getData();
					// Six bytes cover every signature tested below, for example "<RING+" from the
					// "<RING+>" command that commandOperatorSend builds.
					String tmp = new String(doorRingPacket.getData(), 0, 6); // get message signature
					InetAddress ia = doorRingPacket.getAddress();
					int j = pars.getPointByIP(ia); // j = point index gotten from IP
					// reply is the whole datagram as text without its last byte, such as a
					// trailing NUL terminator or the index byte of an operator command.
					String reply = new String(doorRingPacket.getData(),0,doorRingPacket.getLength()-1);
					// An <ACK/> from a known point stops that point's ring only if it is ringing.
					// It then tells every other operator with <RING-> carrying the point index.
					if ( tmp.equals("<ACK/>") && j > -1 ) { // <ACK/>
						Point point = pars.getPointsParam(j);
						if (point.isRinged()) {
							point.setRinged(false);
							cgraph.showColor(j);
							point.setLastClick(System.currentTimeMillis()); // microinterlocking enabled
							cgraph.setRedraw(true);// it is valid!
							commandOperatorSend("<RING->",(byte)j,-1,myOwnOperatorPoint); // command for all operatora about STOPPED ring
							logger.visualizeLog("local <ACK/> from [" + point.getName() + "]");
						}
					}
					else if ( tmp.equals("<ANNUN") || tmp.equals("<EXSTR") || tmp.equals("<INSTR") || tmp.equals("<BARIO") ) {
						// discover reply carrying the remote unit name in <NAME></NAME>
						int bgn =  reply.indexOf("<NAME>");
						int end =  reply.indexOf("</NAME>");
						// bgn+6 skips the six characters of <NAME>; for "...<NAME>Door1</NAME>"
						// the name is Door1. A reply without </NAME> makes substring throw, and
						// the outer catch logs it as a UDP RING error.
						String name = reply.substring(bgn+6,end);
						int pj = -1;
						// Uses the same dynamic-IP rule as BAR messages, except that the point is
						// matched by name instead of by ID.
						if ( ( pj = pars.getPoint(name) ) > -1 && pj != myOwnOperatorPoint && pars.getPointsParam(pj).getIpJ()[0] == -2 ) { // new and dynamic IP
							Point point = pars.getPointsParam(pj);
							if ( !ia.equals(point.getIp()[0]) ) { // just to check
								point.setIp(ia,0);
								point.setDiscover(false);
								cgraph.setRedraw(true); // it is valid!
								logger.visualizeLog("gotten remote DISCOVER reply from ["+name+"->"+ia.getHostAddress()+"]. Dynamic IP is resolved.");
							}
							point.setLastDiscoverReply(System.currentTimeMillis());
						} else logger.visualizeLog("alien remote DISCOVER reply from ["+ia.getHostAddress()+"]. Maybe need to set Own Name for remote unit.");
					}
					else if ( tmp.equals("<RING-") ) { // <ACK/>
						// Byte 7 is the point index that commandOperatorSend appends after the
						// seven-character command, such as "<RING->".
						int ack_j = state[7];
						Point ack_point = pars.getPointsParam(ack_j);
						if (ack_point.isRinged()) {
							ack_point.setRinged(false);
							cgraph.showColor(ack_j);
							ack_point.setLastClick(System.currentTimeMillis()); // microinterlocking enabled
							cgraph.setRedraw(true);// it is valid!
							logger.visualizeLog("remote <ACK/> from [" + ack_point.getName() + "]");
						}
					}
					else if ( tmp.equals("<RING+") ) { // remote RING
						// A remote ring is started only if the point is not ringing already, so
						// repeated <RING+> messages do not restart it.
						int ring_j = state[7];
						Point ring_point = pars.getPointsParam(ring_j);
						if (!ring_point.isRinged()) {
							logger.visualizeLog("remote RING request from ["+ring_point.getName()+"]");
							cgraph.ringAction(ring_j);
						}
					}
					else if ( tmp.equals("<TALK-") ) { // <TALK-> from X, Y to
						// talk_j names the talking point and j the sending operator. If talk_j is
						// our own operator point, the sender's active, justActive and force flags
						// are cleared. Otherwise both ends are marked not busy.
						int talk_j = state[7];
						Point talk_point = pars.getPointsParam(talk_j);
						if (j > -1) logger.visualizeLog("stopped remote Real Talk between point ["+talk_point.getName()+"] and operator ["+pars.getPointsParam(j).getName()+"]");
						if ( talk_j != myOwnOperatorPoint ) { // remote from [i] 
							if (talk_point.isBusy()) talk_point.setBusy(false);
							if (j > -1 && pars.getPointsParam(j).isBusy()) pars.getPointsParam(j).setBusy(false);
						} else { // local
							if (j > -1 && pars.getPointsParam(j).isActive()) {
								pars.getPointsParam(j).setActive(false);
								pars.getPointsParam(j).setJustActive(false);
								}
							if (j > -1 && pars.getPointsParam(j).isForce()) pars.getPointsParam(j).setForce(false);
						}
						talk_point.setLastClick(System.currentTimeMillis()); // microinterlocking enabled
						if ( j > -1 ) pars.getPointsParam(j).setLastClick(System.currentTimeMillis()); // microinterlocking enabled
						cgraph.setRedraw(true);// it is valid!
					}
					else if ( tmp.equals("<TALK+") ) { // <TALK+> from X to X, Y
						// Marks both the talking point and the sending operator busy unless talk_j
						// is our own operator point. Last-click times are refreshed in both cases.
						int talk_j = state[7];
						Point talk_point = pars.getPointsParam(talk_j);
						if (j > -1) logger.visualizeLog("started remote Real Talk between point ["+talk_point.getName()+"] and operator ["+pars.getPointsParam(j).getName()+"]");
						if ( talk_j != myOwnOperatorPoint ) { // remote from [i]
							if (!talk_point.isBusy()) talk_point.setBusy(true);
							if (j > -1 && !pars.getPointsParam(j).isBusy()) pars.getPointsParam(j).setBusy(true);
						}
						talk_point.setLastClick(System.currentTimeMillis()); // microinterlocking enabled
						if ( j > -1 ) pars.getPointsParam(j).setLastClick(System.currentTimeMillis()); // microinterlocking enabled
						cgraph.setRedraw(true);// it is valid!
					}
					else if ( tmp.equals("<STATE") ) { // <STATE
						// Answers a state request from the sender; j is passed on unchanged, even
						// when the address was not found.
						cgraph.sendState(j);
					}
					else if ( tmp.equals("<BUSY/") || tmp.equals("<NOSUP") ) { // <BUSY/> or <NOSUP
						// just that
					}
					else if ( tmp.equals("MACRO"+globalDelimiter) ) { // gotten macro string
						// The external macro is written into the configured macro named MACRO.
						// Without such a macro, the message is only logged.
						int y = -1;
						if ( ( y = pars.getMacroByName("MACRO") ) > -1 ) {
							int x = 0;
							Macro macro = pars.getMacrosParam(y);
							logger.visualizeLog("gotten external macro");
							for (x = 0; x < misc.getMacroLength(); x++) { // clean macro parameters
								macro.setActionForElement(-10, x); // clear element action
								macro.setNameOfElement("", x);
								macro.setParameterValueOfElement("", x);
							}
							
							// Parsing starts after the six-character "MACRO"+delimiter prefix, and
							// each element is the text up to the next delimiter. With ';' as the
							// delimiter, "MACRO;+Door1;#Gate#5=on;Cam;" yields the elements
							// +Door1, #Gate#5=on and Cam. The loop stops when no delimiter remains
							// or after getMacroLength elements.
							int i = 6; // init for substring
							for (x = 0; x < misc.getMacroLength(); x++) { // parse macro elements
								// j, the sender's point index, is reused here as the delimiter
								// position; it is not read again, because this branch returns
								// after the macro.
								j = reply.indexOf(globalDelimiter,i);
								if ( j <= 0 ) break;
								tmp = reply.substring(i,j); // + name
								i = j + 1; // new start index
								// The first character picks the action: +, -, = and ~ store the
								// rest as the name with actions -1 to -4, and a complete # element
								// is parsed below. Anything else is stored whole with action -9,
								// including a # element that lacks a second '#' or an '='. An
								// empty element between adjacent delimiters makes charAt throw and
								// abandons the rest through the outer catch.
								if (tmp.charAt(0) == '+') {
									macro.setActionForElement(-1, x); // define forward action for point
									macro.setNameOfElement(tmp.substring(1), x);
								} else if (tmp.charAt(0) == '-') {
									macro.setActionForElement(-2, x); // define backward action for point
									macro.setNameOfElement(tmp.substring(1), x);
								} else if (tmp.charAt(0) == '=') {
									macro.setActionForElement(-3, x); // define toogle action for point
									macro.setNameOfElement(tmp.substring(1), x);
								} else if (tmp.charAt(0) == '~') {
									macro.setActionForElement(-4, x);
									macro.setNameOfElement(tmp.substring(1), x);
								} else if (tmp.charAt(0) == '#' && tmp.indexOf('#', 2) >= 0 && tmp.indexOf('=', 4) >= 0) { // act or exe name #act#name=parameter
									try {
										int z3 = tmp.lastIndexOf('=');
										int z2 = tmp.substring(0, z3).lastIndexOf('#');
										macro.setNameOfElement(tmp.substring(1, z2), x);
										macro.setActionForElement(Integer.parseInt(tmp.substring(z2 + 1, z3).trim()), x); // define setting for any point
										macro.setParameterValueOfElement(tmp.substring(z3 + 1), x);
									} catch (Exception e) {
										logger.visualizeLog("Wrong syntax of possible parameter string: {"+tmp+"} for ["+macro.getName()+"]. Exception: "+e);
									}
								} else { // #name
									macro.setActionForElement(-9, x); // define exe for point
									macro.setNameOfElement(tmp, x);
								}
							}

							// Runs the newly filled macro and returns at once, skipping the
							// generic ring handling below.
							cgraph.macroButtonClick(y);
							return (queue);
						} else  logger.visualizeLog("exsternal macro is not allowed by configuration");

					} else { // anything else reuset to ring
						// Any other message goes to dynamicLabel first. Only if that returns false
						// and the sender is a known point is it treated as a ring, which is also
						// forwarded to the other operators as <RING+>.
						if ( !cgraph.dynamicLabel(ia, reply) && j >= 0 ) {
							int ring_j = j;
							logger.visualizeLog("local RING request from ["+pars.getPointsParam(ring_j).getName()+"]");
							commandOperatorSend("<RING+>",(byte)ring_j,-1,myOwnOperatorPoint); // send command to other clients
							cgraph.ringAction(ring_j);
						}
					}
					
			} 
		} catch (SocketTimeoutException err) {
			queue = false;
		} catch (Exception err) {
			queue = false;
			logger.visualizeLog("UDP RING err: " + err + " -- possible UDP package < 6 chars.");
			err.printStackTrace(System.out);
		}
		return queue;

	} // eof getUDPMessage

	
	
	/**
	 * Sends cmd followed by one character holding bj to the ring port of other operator points. An
	 * inputj of -1 targets every operator point except myOwnOperatorPoint. A non-negative inputj
	 * targets only that point, provided it is an operator and not our own. Each address of a point
	 * (getItems) gets one datagram. Any other inputj sends nothing, and send errors are only
	 * logged.
	 */
	public void commandOperatorSend(String cmd, byte bj, int inputj, int myOwnOperatorPoint) { // sending of rings or talks
	// combining advanced and simple parameters
		byte[] tempBuffer = ((cmd)+(char)(bj)).getBytes();
		annucicomSendingCommandPacket.setData(tempBuffer);
		annucicomSendingCommandPacket.setLength(tempBuffer.length);
		try {
			if (inputj == -1) { // send to all operators, but not to me!
				for (int j=0; j < pars.getPointSize(); j++) {
					Point point = pars.getPointsParam(j);
					if ( point.isOperatorPoint() && j != myOwnOperatorPoint )  
						for (int z=0; z < point.getItems(); z++) {
							annucicomSendingCommandPacket.setAddress(point.getIp()[z]);

								annucicomSendingCommandPacket.setPort(ringPort);
								// Sent from doorRingSocket, so the datagram's source port is
								// ringPort as well.
								doorRingSocket.send(annucicomSendingCommandPacket);
								logger.visualizeLog("sent operator command {"+cmd+"["+bj+"]} to ["+point.getName()+"->"+point.getIp()[z].getHostAddress()+":"+ringPort+"]");
							}
						} 
					return;
				} else if (inputj > -1 && pars.getPointsParam(inputj).isOperatorPoint() && inputj != myOwnOperatorPoint) {
					for (int z=0; z < pars.getPointsParam(inputj).getItems(); z++){
						annucicomSendingCommandPacket.setAddress(pars.getPointsParam(inputj).getIp()[z]);
						annucicomSendingCommandPacket.setPort(ringPort);
						doorRingSocket.send(annucicomSendingCommandPacket);
						logger.visualizeLog("sent operator command {"+cmd+"["+bj+"]} to ["+pars.getPointsParam(inputj).getName()+"->"+pars.getPointsParam(inputj).getIp()[z].getHostAddress()+":"+ringPort+"]");
					}
					return;
				} 
							
		} catch (Exception e) {
			logger.visualizeLog("UDP operator message: " + e);
		}

	} // eof commandOperatorSend

	
	/**
	 * Sends a text command or runs it as a local OS command, with the target chosen by m and j.
	 * With m=-1 and j=-1 it goes to every active, non-busy point; with m=-1 and j=-2 it is
	 * broadcast to myBroadcastIp for discovery. With m=-1 and j>=0 it goes to all addresses of
	 * point j, and with m>=0 and j=-1 to the addresses of message m. Other combinations send
	 * nothing. Nothing is sent before uDPConnect has created the packet.
	 */
	void commandMessageSend(String cmd, int m, int j, int commandPort, InetAddress myBroadcastIp, long eventTime) {
		// M is index of MESSAGE, J is index of POINT
		if ( annucicomSendingCommandPacket != null ) {

		int points = pars.getPointSize();
		// Text commands are NUL-terminated before sending.
		byte[] tempBuffer = ((cmd)+"\0").getBytes();
		annucicomSendingCommandPacket.setData(tempBuffer);
		annucicomSendingCommandPacket.setLength(tempBuffer.length);
		// For a '#' command, hexBinMessage replaces the text just set with binary data. This call
		// runs before the try block, so a NumberFormatException from bad hex reaches the caller of
		// this method.
		if ( cmd.charAt(0) == '#' ) hexBinMessage(cmd,misc.getMyOwnOperatorPoint());
		try {
			/*
			 Commands starting with '>' execute local OS commands. <NAME> is replaced by the name of the remote point,
			 <IP> by the IP of the remote point.
			 */
			if ( cmd.charAt(0) != '>' || cmd.indexOf("<NAME>") != -1 || cmd.indexOf("<IP>") != -1 ) { // if not a standard command or command contains labels with arguments - proccess it!
				if (m == -1 && j == -1) { // no define messages, no define point
					for (j = 0; j < points; j++) { // visible points loop
						Point p = pars.getPointsParam(j);
						// Only active, non-busy points are addressed, and for each of them only
						// the addresses for which pointIP returns non-null.
						if (p.isActive() && !p.isBusy() ) {
							for (int z = 0; z < p.getItems(); z++) {
								InetAddress ia = pars.pointIP(j, z);
								if ( ia != null ) {
									if ( cmd.charAt(0) == '>' ) { // as local command
										String lcl_cmd = cmd.substring(1);
										lcl_cmd = lcl_cmd.replaceAll("<NAME>",p.getName()); 
										lcl_cmd = lcl_cmd.replaceAll("<IP>",ia.getHostAddress()); 
										try {
											// Runtime.exec splits the string on whitespace into a
											// program and its arguments. No shell is involved, so
											// pipes or redirects arrive as plain arguments.
											Runtime.getRuntime().exec(lcl_cmd);
											logger.visualizeLog("executed local point command {"+lcl_cmd+"} for ["+p.getName()+"->"+ia.getHostAddress()+"]");
										} catch (Exception e) {
											logger.visualizeLog("error with executing local point command: "+lcl_cmd);
										}
									} else { // as network command
										annucicomSendingCommandPacket.setAddress(ia);
										annucicomSendingCommandPacket.setPort(commandPort);
										doorRingSocket.send(annucicomSendingCommandPacket);
										logger.visualizeLog("sent point command {"+cmd+"} to ["+p.getName()+"->"+ia.getHostAddress()+":"+commandPort+"]");
									}
								}
							}
						}
					}
					return; // and return!
				}
				if ( m == -1 && j == -2 ) { // just for discover!
					// Discovery sends one datagram to the broadcast address instead of addressing
					// each point.
					annucicomSendingCommandPacket.setAddress(myBroadcastIp);
					annucicomSendingCommandPacket.setPort(commandPort);
					doorRingSocket.send(annucicomSendingCommandPacket);
					logger.visualizeLog("sent point command {"+cmd+"} as broadcast to [" + myBroadcastIp.getHostAddress() + ":" + commandPort + "]");
					return; // and return!
				}
				// Unlike the all-points case, point j is addressed even when it is inactive or
				// busy.
				if (m == -1 && j > -1 ) { // no define messages, define point
					Point p = pars.getPointsParam(j);
					for (int z = 0; z < p.getItems(); z++) {
						InetAddress ia = pars.pointIP(j, z);
						if ( ia != null ) {
							annucicomSendingCommandPacket.setAddress(ia);
							annucicomSendingCommandPacket.setPort(commandPort);
							doorRingSocket.send(annucicomSendingCommandPacket);
							logger.visualizeLog("sent point command {"+cmd+"} to ["+p.getName()+"->"+ia.getHostAddress()+":"+commandPort+"]");
						}
					}
					return; // and return!
				} 
				if ( m > -1 && j == -1 ) { // define message
					Msg msg = pars.getMessagesParam(m); // description of message
					// A periodic message is rescheduled from eventTime, not from the clock; a
					// period of 5 with eventTime 1000 gives a next sending time of 6000.
					if ( msg.getSendingPeriod() > 0 ) msg.setNextSendingTime(eventTime + msg.getSendingPeriod()*1000);
					for (int z = 0; z < msg.getItems(); z++) {
						InetAddress ia = null;
						// An explicit address takes precedence. Otherwise the alias names a point
						// whose first address is used, and an empty alias leaves the item unsent.
						if ( msg.getIp()[z] != null ) ia = msg.getIp()[z];
						else if ( !msg.getAlias()[z].equals("") ) ia = pars.pointIP(pars.getPoint(msg.getAlias()[z]), 0);
						if ( ia != null ) {
							annucicomSendingCommandPacket.setAddress(ia);
							annucicomSendingCommandPacket.setPort(msg.getPort()[z]);
							doorRingSocket.send(annucicomSendingCommandPacket);
							logger.visualizeLog("sent direct command {"+cmd+"} to ["+ia.getHostAddress()+":"+msg.getPort()[z]+"]");
						}
					}
					return;
				} 
					
			} else {
				// A plain '>' command: the text after '>' runs once on this machine, whatever m
				// and j are.
				String lcl_cmd = cmd.substring(1);
				try {
					Runtime.getRuntime().exec(lcl_cmd);
					logger.visualizeLog("executed direct local command {"+lcl_cmd+"}");
				} catch (Exception e) {
					logger.visualizeLog("error with executing direct local command: "+lcl_cmd);
				}
			}		
		} catch (Exception e) {
			logger.visualizeLog("UDP message: " + e);
			logger.visualizeLog("Error sending command {"+cmd+"} as broadcast to [" + myBroadcastIp.getHostAddress() + ":" + commandPort + "]");
		}
		} // eof if ( annucicomSendingCommandPacket != null )

	} //eof commandMessageSend	

	
	/**
	 * Builds a 170-byte little-endian binary page command and sends it to the page's control port.
	 * Byte 5 holds cmd, offset 22 our point ID (the offset getPageMessage reads), 24 rcvID, 34 the
	 * audio port and 36 the page priority. Byte 37 holds audioFormats.getPayload(), and bytes 42
	 * to 169 a 128-byte bitmap. Returns without sending when the page has no parameters.
	 */
	public void sendBARPCommand (int cmd, int rcvID, int aud_port, boolean bm, int myOwnOperatorPoint, AudioFormats audioFormats) { // call function for this setting
		if (cgraph.getPage().param == null) return;
		byte[] bytes = new byte[170];
		short my_id = 0;
		// Without an operator point the ID stays 0. An ID that does not fit 16 bits is cut by the
		// short cast.
		if (myOwnOperatorPoint > -1) my_id = (short)pars.getPointsParam(myOwnOperatorPoint).getId();
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0,0x00524142) // "BAR\0" signature
		.put(4,(byte)1).put(5,(byte)cmd)
		.putShort(22,my_id)
		.putShort(24,(short)rcvID).putShort(26,(short)0).putShort(34,(short)aud_port)
		.put(36,(byte)cgraph.getPage().param.getPriority()).put(37,audioFormats.getPayload());
		// pageBitmap must return at most 128 bytes, or put throws BufferOverflowException; a
		// shorter bitmap leaves the remaining bytes zero.
		ByteBuffer.wrap(bytes,42,128).put(ByteBuffer.wrap(cgraph.pageBitmap(bm)));
		sendPageCommand(bytes,cgraph.page);
	}
	
	/**
	 * Turns a '#'-prefixed hex command into bytes in the shared command packet. <ID> becomes our
	 * point ID as a little-endian short, and <BM> marks where a 128-byte page bitmap goes; any hex
	 * after <BM> is dropped. For example, "#0102<ID><BM>" gives 01 02, two ID bytes, then the
	 * bitmap: 132 bytes in all.
	 */
	void hexBinMessage(String cmd, int myOwnOperatorPoint) {
		String hex_cmd = cmd.substring(1);
		int my_id_index = hex_cmd.indexOf("<ID>");
		// The four zero digits replace the four-character tag one for one, so my_id_index still
		// points at the same place and maps to byte my_id_index/2. Only the first <ID> gets the ID
		// written; any others stay zero.
		hex_cmd = hex_cmd.replaceAll("<ID>","0000"); // always
		int bitmap_index = hex_cmd.indexOf("<BM>");
		byte[] bytes = null;
		if ( bitmap_index >= 0 ) { // if bitmap exist
			bytes = new byte[bitmap_index / 2 + 128];
			hex_cmd = hex_cmd.substring(0,bitmap_index);
		} else {
			bytes = new byte[hex_cmd.length() / 2];
		}
		byte[] hexByte = new byte[hex_cmd.length() / 2]; // exactly the bytes given, leading zeros and all
		// Each pair of hex digits becomes one byte. An odd digit count leaves the last digit
		// unused, and a non-hex pair makes parseInt throw.
		for (int i = 0; i < hexByte.length; i++) hexByte[i] = (byte) Integer.parseInt(hex_cmd.substring(2 * i, 2 * i + 2), 16);
		ByteBuffer.wrap(bytes).put(ByteBuffer.wrap(hexByte));
		if ( my_id_index >= 0 ) {
			short my_id = 0;
			if (myOwnOperatorPoint > -1) my_id = (short)pars.getPointsParam(myOwnOperatorPoint).getId();
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putShort(my_id_index/2,my_id); // hex index to byte index
		}
		if ( bitmap_index >= 0 ) {
			// The bitmap is always built with true here, whereas sendBARPCommand passes its bm
			// argument.
			ByteBuffer.wrap(bytes,bitmap_index/2,128).put(ByteBuffer.wrap(cgraph.pageBitmap(true))); // always add the bitmap
		}
		// The packet now carries this binary buffer instead of the NUL-terminated text set by
		// commandMessageSend.
		annucicomSendingCommandPacket.setData(bytes);
		annucicomSendingCommandPacket.setLength(bytes.length);
	}
	
	/**
	 * Sends whatever the audio packet currently holds to ip:port, multicast socket first; without
	 * a paging socket nothing is sent. Set the payload beforehand with
	 * setAnnucicomSendingAudioPacketData or addHeader.
	 */
	public void sendPageAudio(InetAddress ip, int port) throws IOException {
		annucicomSendingAudioPacket.setAddress(ip);
		annucicomSendingAudioPacket.setPort(port);
		if ( barpPageMulticastSocket != null ) barpPageMulticastSocket.send(annucicomSendingAudioPacket);
		else if ( barpPageBroadcastSocket != null ) barpPageBroadcastSocket.send(annucicomSendingAudioPacket);
	}

	
	/**
	 * Sends the current audio packet through the voice socket, so the stream's source port is
	 * lclPort.
	 */
	public void sendVoice(InetAddress ia, int port) throws IOException {
		annucicomSendingAudioPacket.setAddress(ia);
		annucicomSendingAudioPacket.setPort(port);
		voiceStreamSocket.send(annucicomSendingAudioPacket);
	}

	/**
	 * Sends nothing. It copies the current audio payload and checks each big-endian 4-byte window
	 * starting at offsets 0 to length-5 against headers. Every match after the first prints a
	 * stack trace; for a header at offset 0 and again at 172, the second match is reported.
	 */
	public void fakeSendVoice(Set<Integer> headers) {
		byte[] data = new byte[annucicomSendingAudioPacket.getLength()];
		System.arraycopy(annucicomSendingAudioPacket.getData(),0,data,0,annucicomSendingAudioPacket.getLength());
		ByteBuffer bb = ByteBuffer.wrap(data);
		boolean found = false;
		for (int i=0;i<data.length-4;i++) {
			if (headers.contains(bb.getInt(i))) {
				if (found) {
					System.out.println("Sockets.fakeSendVoice() Duplicate header!");
					new Exception().printStackTrace(System.out);
				}
				found = true;
			}
		}
	}
	
	/**
	 * DatagramPacket keeps the array, not a copy, so later writes to data, such as by
	 * changeAnnuncicomHeader, change what is sent.
	 */
	public void setAnnucicomSendingAudioPacketData (byte[] data, int length) {
		annucicomSendingAudioPacket.setData(data);
		annucicomSendingAudioPacket.setLength(length);
	}

//    0                   1
//    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5
//   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//   |1 0|P|X|  CC   |M|     PT      |       sequence number         |
//   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//   |                           timestamp                           |
//   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//   |           synchronization source (SSRC) identifier            |
//   +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+

	public void addHeader(short rtp_seq, int counter, short rtp_hdr, int cnt, int rtpHdrLen) {
		// Prepends a header: the first cnt bytes of the current audio data are copied to offset
		// rtpHdrLen of a new array. Bytes 0-1 get rtp_hdr, 2-3 the sequence number and 4-7
		// counter, all big-endian, and bytes 8 up to rtpHdrLen stay zero. With cnt 160 and
		// rtpHdrLen 12 the packet becomes 172 bytes, and a cnt larger than the old data throws
		// BufferUnderflowException.
		int rtp_len = cnt + rtpHdrLen;
		byte[] rtp_data = new byte[rtp_len];
		ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
		buffer = buffer.get(rtp_data,rtpHdrLen,cnt);
		buffer = ByteBuffer.wrap(rtp_data);
		buffer.putShort(0, rtp_hdr);
		buffer.putShort(2, rtp_seq);
		buffer.putInt(4, counter);
		setAnnucicomSendingAudioPacketData(rtp_data, rtp_len);
	}
	
	
	/**
	 * Sets bit 7 of the first big-endian 16-bit word, which is the top bit of byte 1 and the M bit
	 * in the layout above. The change is made in place in the packet's array.
	 */
	public void changeAnnuncicomHeader() {
		ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
		short hdr = buffer.getShort(0);
		hdr |= (1 << 7 );
		buffer.putShort(0, hdr);
	}

	/**
	 * Clears the same M bit again, also in place.
	 */
	public void changeAnnuncicomHeaderBack() {
		ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
		short hdr = buffer.getShort(0);
		hdr &= ~(1 << 7 );
		buffer.putShort(0, hdr);
	}

	
	
	
	
	
	
	
	public DatagramSocket getVoiceStreamSocket() {
		return voiceStreamSocket;
	}

	public int getRingPort() {
		return ringPort;
	}

	public int getLclPort() {
		return lclPort;
	}

	public DatagramSocket getDoorRingSocket() {
		return doorRingSocket;
	}


	public DatagramPacket getDoorRingPacket() {
		return doorRingPacket;
	}


	public DatagramPacket getBarpPageStatusMessagesPacket() {
		return barpPageStatusMessagesPacket;
	}
	public DatagramPacket getVoiceStreamPacket() {
		return voiceStreamPacket;
	}

	public DatagramPacket getAnnucicomSendingCommandPacket() {
		return annucicomSendingCommandPacket;
	}

	public int getuDPSize() {
		return uDPSize;
	}

	public char getDefaultUDPProtocol() {
		return defaultUDPProtocol;
	}

	public void setDefaultUDPProtocol(char pr) {
		defaultUDPProtocol = pr;
	}

	public MulticastSocket getBarpPageMulticastSocket() {
		return barpPageMulticastSocket;
	}

	public DatagramSocket getBarpPageBroadcastSocket() {
		return barpPageBroadcastSocket;
	}
	
	/**
	 * Rebinding waits for the next uDPConnect, but commandOperatorSend addresses remote operators
	 * with the new value at once.
	 */
	public void setRingPort(int ringPort) {
		this.ringPort = ringPort;
	}

	/**
	 * The new port is used only when uDPConnect next binds the voice socket.
	 */
	public void setLclPort(int lclPort) {
		this.lclPort = lclPort;
	}

	
	
	
} // eof class Sockets
