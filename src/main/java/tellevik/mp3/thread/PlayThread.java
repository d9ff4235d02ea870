/*
 * Receives voice audio as UDP datagrams, plain or RTP, and plays it on the source data line held
 * by the audio formats object. run first throws away whatever is queued on the voice socket until
 * a receive times out. Then, while the graph stays in voice mode, it takes each packet from a
 * point that is active and not busy. Unless the default format is 'P' or 'F', xLAW2PCM turns the
 * packet into signed PCM, and voiceOut plays it, copying it into the shared record ring when that
 * point is being recorded. Packets from points that are inactive or busy raise a visual talk
 * request instead. Leaving voice mode closes and clears the line and ends the thread.
 */
package tellevik.mp3.thread;

import tellevik.mp3.AudioFormats;
import tellevik.mp3.ICgraph;
import tellevik.mp3.Misc;
import tellevik.mp3.Records;
import tellevik.mp3.Sockets;
import tellevik.mp3.stream.RingInputStream;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PlayThread extends Thread{    
    //-- VOICE --
    public ICgraph cgraph;
    /**
     * Decoder output buffer of (rate/8000)*1400 bytes, so 1400 at 8 kHz and 2800 at 16 kHz; each
     * xLAW2PCM call reads at most this much PCM into it.
     */
    private byte[] tmpbuf;
    private AudioInputStream audioInputStream = null;
    private AudioFormat audioFormat = null;
    /**
     * True once an MP3 decoding stream is built over the ring; it is cleared on silence, on
     * errors, at end of data and on shutdown, so a later call builds a fresh decoder.
     */
    private boolean mp3Flag = false;
    /**
     * Keeps MP3 bytes across packets so the decoder reads one continuous stream; drop empties it
     * whenever decoding is reset.
     */
    private RingInputStream ringInputStreamMp3 = new RingInputStream(10000);
    private int bufferSize, minBufferSize, maxBufferSize;
    private tellevik.mp3.Parameters pars;	
    private Records recs;
    private Sockets socks;
    private tellevik.mp3.Logger logger;
    private AudioFormats forms;
    private Misc misc;
    
    public PlayThread(tellevik.mp3.Logger log,ICgraph cg, tellevik.mp3.Parameters par, Records rec, Sockets st, AudioFormats ft, Misc ms){
        
        cgraph = cg;
        pars = par;
        recs = rec;
        logger = log;
        socks = st;
        forms = ft;
        misc = ms;
        tmpbuf= new byte[(int)(forms.getRate()/8000)*1400];
        bufferSize = forms.getSourceDataLine().getBufferSize();
        // With an 8000-byte line buffer, min is 800 and max is 7200: voiceOut writes a packet
        // twice when fewer than 800 bytes are queued and drops it when more than 7200 are.
        minBufferSize = bufferSize/10; // Keep at least 10% of buffer free
        maxBufferSize = bufferSize - minBufferSize; // Total buffer size minus minimum = maximum level!
        // As a daemon, the thread does not keep the JVM running on its own.
        setDaemon(true);
   } 
    public void run( ){
		try{
        // old_rtp_seq 0 means no RTP packet has been seen yet, and last_j -1 means no point is
        // talking.
        int old_rtp_seq = 0;
        int rtp_seq = 0;
        int last_j = -1;
        long last_t = System.currentTimeMillis();
        while(true){
            try{
                //wait for voice first
                while(true){
                    // This loop ends only by exception: a timeout means the queue is drained and
                    // playback starts, while any other error is logged below and draining starts
                    // again.
                    socks.getVoiceStreamSocket().receive(socks.getVoiceStreamPacket()); //data or timeout
                    
                }
            } catch(SocketTimeoutException err) {
                //hear the voice ;)
                while(cgraph.isVoiceMode()) {
		            try{
				        // This check runs before each receive, and receive timeouts keep it
				        // running while no packets arrive.
				        if(last_j >= 0 && System.currentTimeMillis()-last_t>500){
    		                forms.getSourceDataLine().flush(); //flush after 500 ms without traffic from the last talking point
    		                last_j = -1;
    		                mp3Flag = false;
    		                ringInputStreamMp3.drop();
                        }
					    socks.getVoiceStreamSocket().receive(socks.getVoiceStreamPacket());
			            int udp_len = socks.getVoiceStreamPacket().getLength();
				        // Empty datagrams and those sent from this host's own address are ignored.
				        if(udp_len > 0 && !socks.getVoiceStreamPacket().getAddress().equals(misc.getMyIp())){
					        // A negative index means the sender is not a known point, so the
					        // packet is dropped.
					        int j = pars.getPointByIP(socks.getVoiceStreamPacket().getAddress());
					        if(j >= 0){
						        if(pars.getPointsParam(j).isActive() && !pars.getPointsParam(j).isBusy()){
							        last_j = j;
							        last_t=System.currentTimeMillis();
						            byte[] udp_data = socks.getVoiceStreamPacket().getData();
						            // A first byte of 0x80 is RTP version 2 with no padding,
						            // extension or CSRCs; any other first byte makes the whole
						            // datagram play as raw audio.
						            if(udp_data[0]== (byte) 0x80){ //it's RTP stream
							            // Bytes 2-3 of the RTP header hold the sequence number,
							            // read as a signed short, so values above 32767 come out
							            // negative; the gap is taken modulo 16 bits, so it stays
							            // small where the number wraps.
							            rtp_seq = ByteBuffer.wrap(udp_data, 2, 2).getShort();
							            // On the first RTP packet the previous number is set one
							            // lower, so the gap is 1 and the payload plays once.
							            if(old_rtp_seq == 0) old_rtp_seq = rtp_seq-1;
							            // The gap is how many times this payload plays: 1 plays it
							            // once, and 3 (two packets lost) plays it three times to
							            // fill the hole; 0 or a negative gap, a duplicate or late
							            // packet, plays nothing.
							            int lost_rtp = (short)(rtp_seq-old_rtp_seq);
							            int rtp_len = udp_len - recs.getRtpHdrLen();
							            byte[] rtp_data = new byte[rtp_len];
                                        ByteBuffer.wrap(rtp_data).put(udp_data, recs.getRtpHdrLen(), rtp_len);
                                        // A gap of 10 or more drops this payload, but old_rtp_seq
                                        // is still moved on below so the next packet counts from
                                        // here.
                                        if(lost_rtp<10){ //skip big blocks
								            for(int i=0; i<lost_rtp ;i++){
                                                if(recs.getDefaultPCMAudioFormat() == 'P' || recs.getDefaultPCMAudioFormat() == 'F'){	//PCM*
            	                                    voiceOut(j, rtp_data, rtp_len);
							                    }else{
								                    int cnt = xLAW2PCM(recs.getDefaultPCMAudioFormat(), rtp_data, rtp_len);
								                    if(cnt>0){
	    										        voiceOut(j, tmpbuf, cnt);
						                            }
							                    }
							                }	
							            }	
							            old_rtp_seq = rtp_seq;
						            }else{
						                if(recs.getDefaultPCMAudioFormat() == 'P' || recs.getDefaultPCMAudioFormat() == 'F'){	//PCM*
						                    voiceOut(j, udp_data, udp_len);
						                }else{
							                int cnt = xLAW2PCM(recs.getDefaultPCMAudioFormat(), udp_data, udp_len);
							                if(cnt>0){
								                voiceOut(j, tmpbuf, cnt);
						                    }
						                }
						            }						            
							    }else{
								    // Flash 0 means no request is being shown; the j != last_j
								    // test keeps the point that played last from raising one.
								    if(recs.getVoiceFlash() == 0 && j != last_j){ //visual ask talk
							            recs.setVoiceCurrentPoint(j);
							            recs.setVoiceFlash(2);
								        logger.visualizeLog("VOICE request from ["+pars.getPointsParam(j).getName()+"]");
								        pars.getPointsParam(j).setVoiced(true);
								        pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
								        cgraph.setRedraw(true);
									}
								}
						    }
					    }
				    } catch(SocketTimeoutException e) {
			        } catch(Exception ex) {
					    logger.visualizeLog("UDP/RTP VOICE receiving err: "+ex);
				    }	
                }
                //turn off playing
                forms.getSourceDataLine().flush();
                forms.getSourceDataLine().stop();
                forms.getSourceDataLine().close();
                forms.setSourceDataLine(null);
                mp3Flag = false;
                ringInputStreamMp3.drop();
                return;
            } catch(Exception err) {
               logger.visualizeLog("UDP/RTP VOICE drain err: "+err); 
            }
	    }
	    }catch(Exception e){
            // The error is shown in the log window only while voice mode is still on; it is
            // printed to stdout either way.
            if(cgraph.isVoiceMode()){
                logger.visualizeLog("play thread: "+e);
	        } 
            e.printStackTrace(System.out);
        }

    }

    /**
     * Converts one packet to signed PCM in tmpbuf and returns the byte count, where 0 means
     * nothing to play yet. 'M' feeds the MP3 ring and reads from a decoder kept across calls; any
     * other format is decoded on its own with the ALAW format for 'A' and the ULAW format
     * otherwise.
     */
    private int xLAW2PCM(char format, byte[] data, int len) {
    	int sz=0;

    	if(format == 'M'){ 
            try{
                //analyze mp3 audioinputstream and send data by part each time
                if(ringInputStreamMp3.available()==0){
                    int i = startMP3Header(data, len);
                    if(i >= 0)ringInputStreamMp3.write(data, i, len-i);
                }else{
                    ringInputStreamMp3.write(data, 0, len);
                }
 
	            if(!recs.isRealTalk() && cgraph.isRecordMode() && recs.getRecordFile() != null) recs.getRecordFileData().write(data, 0, len);//debug to file input MPEG file

                // Decoding waits until more than (rate/8000)*320 bytes are buffered, e.g. 640 at
                // 16 kHz; until then the method returns 0.
                if(!mp3Flag && ringInputStreamMp3.available() >(int)(forms.getRate()/8000)*320) {
                    // The unspecified length lets the decoder keep reading the ring as later
                    // packets are appended.
                    audioInputStream = new AudioInputStream(ringInputStreamMp3, forms.getMP3AudioFormat(), AudioSystem.NOT_SPECIFIED);
                    audioInputStream = AudioSystem.getAudioInputStream(forms.getPCMSIGNEDAudioFormat(), audioInputStream);
    	            mp3Flag = true;
                }
                if(mp3Flag)sz = audioInputStream.read(tmpbuf);
            }catch(Exception e){
                logger.visualizeLog("mp3->pcm error: "+e);
                mp3Flag = false;
                ringInputStreamMp3.drop();
                sz = 0;
            }
            // A read that gives nothing ends this decoder; the ring is kept, and the next call
            // with enough bytes builds a new one over it.
            if(mp3Flag && sz <=0){
                logger.visualizeLog("restream mp3->pcm");
                mp3Flag = false;
            }
    	} else {
            audioFormat = forms.getULAWAudioFormat();
    	    if(format == 'A')audioFormat = forms.getALAWAudioFormat();
    	    // A fresh stream is built for each packet, sized len frames, so no decoder state
    	    // carries between packets.
    	    audioInputStream = new AudioInputStream(new ByteArrayInputStream(data), audioFormat, len);
    	    audioInputStream = AudioSystem.getAudioInputStream(forms.getPCMSIGNEDAudioFormat(), audioInputStream);
    	    try{  
           		sz = audioInputStream.read(tmpbuf);
    	    }catch(Exception e){
    	        sz = 0;
           	}
        }
        return sz;
	}
	
    // finds the first MPEG frame sync (0xFF followed by the top three bits set)
    private int startMP3Header(byte[] data, int len) {
        // The loop stops one short of len so data[i+1] stays in range; a len below 2 returns -1 at
        // once.
        for(int i=0; i<len-1; i++){
            if(data[i]==(byte) 0xff){
                if((data[i+1] & (byte) 0xE0) == (byte) 0xE0){
                    return i;
                }
            }
        }
        return -1;
    } 

    /**
     * Plays cnt bytes of tbuf for point j. The bytes are first copied into the record ring when j
     * is CaptureThread's current record point, the format is not 'M', real talk and record mode
     * are on and a record file is set.
     */
    private void voiceOut(int j, byte[] tbuf, int cnt){
        //record the current point into the ring buffer in real talk mode - not for mp3
        if(CaptureThread.recorderIndex.recordCurrentPoint == j && recs.getDefaultPCMAudioFormat() != 'M' && recs.isRealTalk() && cgraph.isRecordMode() && recs.getRecordFile() != null){
            int old_z = CaptureThread.recorderIndex.recordEnd;
            CaptureThread.recorderIndex.recordEnd += cnt;
	        // Ring copy with wrap: with a ring of 1000, recordEnd 900 and cnt 200, recordEnd
	        // becomes 1100 and then 100, so 100 bytes go to 900..999 and 100 to 0..99. An end
	        // landing exactly on 1000 also takes the wrap branch and leaves recordEnd at 0.
	        if(CaptureThread.recorderIndex.recordEnd < recs.getRecordData().length){
	            ByteBuffer.wrap(recs.getRecordData(), old_z, cnt).put(ByteBuffer.wrap(tbuf, 0, cnt));
            }else{
	            CaptureThread.recorderIndex.recordEnd -= recs.getRecordData().length;
                int length = cnt-CaptureThread.recorderIndex.recordEnd;
                ByteBuffer.wrap(recs.getRecordData(), old_z, length).put(ByteBuffer.wrap(tbuf, 0, length));
                ByteBuffer.wrap(recs.getRecordData(), 0, CaptureThread.recorderIndex.recordEnd).put(ByteBuffer.wrap(tbuf, length, CaptureThread.recorderIndex.recordEnd));
	        }
        } 
	// Bytes still queued in the line, not yet played.
	int sz = bufferSize-forms.getSourceDataLine().available();
	// Above 90% full the packet is dropped, so the backlog does not grow and write is not left
	// blocking.
	if(sz>maxBufferSize)return;
	// Below 10% full the same data is written one extra time to refill the line.
	if(sz<minBufferSize){
	           forms.getSourceDataLine().write(tbuf, 0, cnt);//priming the buffer if it's empty. a.k.a. prebuffer
		System.out.println("ICgraph.PlayThread.voice_out() underflow writing");
	    }
							
        forms.getSourceDataLine().write(tbuf, 0, cnt);
	System.out.println("ICgraph.PlayThread.voice_out() regular writing");
    }				
			
}
