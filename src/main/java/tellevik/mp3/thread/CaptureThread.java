/*
 * Captures microphone audio on a daemon thread and sends it to the selected points as UDP packets,
 * optionally recording it as MP3. run() polls the capture line every 10 ms while voice or page
 * mode is on and reads one buffer at a time. Each buffer can be muted or replaced by announcement
 * audio, then converted to u-law, A-law or MP3 by pCM2xLAW, and optionally given RTP headers
 * before sendUDP sends it. sendUDP tracks which points are talking and sends TALK+ and TALK-
 * commands, while the static recorderIndex holds the ring positions and the current point that the
 * recording code reads.
 */
package tellevik.mp3.thread;

import tellevik.mp3.AudioFormats;
import tellevik.mp3.ICgraph;
import tellevik.mp3.Logger;
import tellevik.mp3.Misc;
import tellevik.mp3.Parameters;
import tellevik.mp3.Records;
import tellevik.mp3.Sockets;
import tellevik.mp3.stream.RingInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class CaptureThread extends Thread {
    private static final int RATE22050 = -830784;
    private static final int ALTRATE22050 = -831296;
    private static final int RATE44100 = -306496;
    private static final int RATE16000 = -833344;

    private static final int RATE32000 = -313152;
    private static final int RATE24000 = -826176;
    private static final int RATE48000 = -301888;

    /**
     * Public read-only set of big-endian 4-byte words that nextMP3GenericHdr treats as the start
     * of an MP3 frame when it cuts the encoded stream into RTP packets.
     */
    public static final Set<Integer> POSSIBLE_HEADERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            RATE16000, RATE22050, ALTRATE22050, RATE24000, RATE32000, RATE44100, RATE48000)));

    public Logger logger;

    private AudioInputStream audioInputStream = null;
    private AudioInputStream recordAudioInputStream = null;
    private AudioInputStream mp3AudioInputStream = null;
    private AudioFormat audioFormat = null;

    private boolean pcmF = false;
    /**
     * Holds captured PCM until the PCM-to-MP3 stream chain in audioInputStream reads it; pcmF
     * records whether that chain has been built on top of this ring.
     */
    private RingInputStream ringInputStreamPcm = new RingInputStream(10000);
    /**
     * Holds encoded MP3 bytes between pCM2xLAW and the RTP packetiser in run(), so that a frame
     * cut off at the end of one read is kept until its next header has arrived.
     */
    private RingInputStream ringInputStreamRtp = new RingInputStream(10000);

    /**
     * Shared output buffer for law and MP3 conversion, stereo interleaving and RTP frame scanning,
     * so each use overwrites the one before it.
     */
    private byte[] tmpbuf;

    /**
     * Set only at construction and cleared after the first page packet, so only the first page
     * packet this thread sends is wrapped in the changed header.
     */
    private boolean pageJustStarted = true;

    private Parameters pars;
    private AudioFormats forms;
    private Records recs;
    private Sockets socks;
    private ICgraph cgraph;
    private Misc misc;

    /**
     * Positions shared across threads through the static recorderIndex; the stereo recorder
     * consumes recordData from recordBegin up to recordEnd, and this class only advances
     * recordBegin.
     */
    public static class RecorderIndexes{
        // index to save data in the normal order
        public volatile int recordBegin=0;
        // index to copy data to the file
        public volatile int recordEnd=0;
        // index for the current point (-1 if none)
        public volatile int recordCurrentPoint=-1;
    }

    public static RecorderIndexes recorderIndex=new RecorderIndexes();

    public CaptureThread(Logger logger, ICgraph cgraph, Parameters pars, AudioFormats forms, Records recs, Sockets socks, Misc misc) {
        this.misc = misc;
        this.cgraph = cgraph;
        this.logger = logger;
        this.pars = pars;
        this.forms = forms;
        this.recs = recs;
        this.socks = socks;
        // Scales with the sample rate, e.g. 16000 Hz gives 2 * 1400 = 2800 bytes.
        tmpbuf = new byte[(int) (forms.getRate() / 8000) * 1400];
        setDaemon(true);
    }

    @Override
    public void run() {
        int cnt;
        int rtpHdrLen;

        byte[] tempBuffer = null;
        // Formats 'P' and 'F' read half as many bytes per cycle as the others: at 16000 Hz that is
        // 2 * 320 = 640 bytes for 'P' or 'F' and 1280 bytes otherwise.
        if ((recs.getDefaultPCMAudioFormat() == 'P') || (recs.getDefaultPCMAudioFormat() == 'F'))
            tempBuffer = new byte[(int) (forms.getRate() / 8000) * 640 / 2];
        else
            tempBuffer = new byte[(int) (forms.getRate() / 8000) * 640];
        short rtp_seq = 0;
        int counter = 0;
        int j;
        int old_mp3 = 0;
        int cur_mp3 = 0;
        int i;
        int int_mp3_hdr = 0;
        // Adding 32768 sets the top bit, so the first header byte is 0x80 (RTP version 2) and the
        // second byte carries the payload type from forms.
        short rtp_hdr = (short) (32768 + forms.getPayload());

        int duration = 0;
        // duration is the RTP timestamp step added for each MP3 frame packet; a rate not listed
        // here leaves it at 0, so the MP3 timestamps never advance.
        if (forms.getRate() == 48000) {
            duration = 2160;
            int_mp3_hdr = RATE48000;
        }
        if (forms.getRate() == 24000) {
            duration = 2160;
            int_mp3_hdr = RATE24000;
        }
        if (forms.getRate() == 32000) {
            duration = 3240;
            int_mp3_hdr = RATE32000;
        }
        if (forms.getRate() == 16000) {
            duration = 3240;
            int_mp3_hdr = RATE16000;
        }
        if (forms.getRate() == 44100) {
            duration = 2351;
            int_mp3_hdr = RATE44100;
        }
        if (forms.getRate() == 22050) {
            duration = 2351;
            int_mp3_hdr = RATE22050;
        }

        //отмечаю все активные точки как только что активированные
        for (j = 0; j < pars.getPointSize(); ++j) {
            // Flags every point that is active at the start, so sendUDP gives each one its
            // first-packet header handling.
            if (pars.getPointsParam(j).isActive())
                pars.getPointsParam(j).setJustActive(true);
            else
                pars.getPointsParam(j).setJustActive(false);
        }
        try {
            // In page mode, one BARP command announcing the audio sending port goes out before any
            // audio.
            if (cgraph.isPageMode())

                socks.sendBARPCommand(3, 0, cgraph.getPageParameter().getAudioSendingPort(), true, misc.getMyOwnOperatorPoint(), forms);

            // Each test reads the current modes, so switching off both voice and page mode ends
            // capture within about one 10 ms poll plus one buffer.
            while ((cgraph.isVoiceMode()) || (cgraph.isPageMode())) {
                Thread.sleep(10);
                {
                    if (forms.getTargetDataLine() != null) {
                        // Reads only when a whole buffer is already available, so cnt is normally
                        // tempBuffer.length and every later step sees full buffers.
                        if (forms.getTargetDataLine().available() >= tempBuffer.length) {
                            cnt = 0;

                            {
                                cnt = forms.getTargetDataLine().read(tempBuffer, 0, tempBuffer.length);

                                // Muting zeroes the captured bytes but keeps the packet flow, so
                                // points keep receiving silence.
                                if (cgraph.isMuteMode())
                                    for (i = 0; i < cnt; ++i)
                                        tempBuffer[i] = (byte) 0;
                                // Announcement audio replaces the microphone data only while the
                                // announcement ring has more than one buffer waiting; otherwise
                                // the captured data goes out.
                                if (cnt > 0
                                        && cgraph.isAnnouncementMode()
                                        && recs.getRingAnnouncement().available() > tempBuffer.length)
                                    cnt = recs.getRingAnnouncement().read(tempBuffer);

                                // Records PCM here only for formats other than 'M'; with 'M',
                                // pCM2xLAW writes the encoded MP3 straight to the record file.
                                if (recs.getDefaultPCMAudioFormat() != 'M'
                                        && recs.isRealTalk()
                                        && cgraph.isRecordMode()
                                        && recs.getRecordFile() != null) {
// getIpJ()[0] < -1 of the current point selects stereo recording
                                    if (pars.getPointsParam(recorderIndex.recordCurrentPoint).getIpJ()[0] < -1) {
//from LE to BE
                                        for (i = 0; i < cnt; i += 2) {
                                            // Each 2-byte little-endian mic sample becomes a
                                            // 4-byte stereo frame, with the swapped mic bytes in
                                            // the first channel: i=0 fills tmpbuf[0..3] and i=2
                                            // fills tmpbuf[4..7].
                                            tmpbuf[2 * i] = tempBuffer[i + 1];
                                            tmpbuf[2 * i + 1] = tempBuffer[i];
//воткнем данные из канала микро ответной связи
                                            if (recorderIndex.recordBegin != recorderIndex.recordEnd) {
                                                // The second channel takes the next two bytes of the
                                                // talk-back data in swapped order, advancing
                                                // recordBegin by two.
                                                tmpbuf[2 * i + 3] = recs.getRecordData()[recorderIndex.recordBegin++];
                                                tmpbuf[2 * i + 2] = recs.getRecordData()[recorderIndex.recordBegin++];
                                                // Wraps the read position around the end of
                                                // recordData.
                                                recorderIndex.recordBegin %= recs.getRecordData().length;
                                            }
                                            else {
                                                // Silence fills the second channel when recordBegin
                                                // has caught up with recordEnd.
                                                tmpbuf[2 * i + 3] = 0;
                                                tmpbuf[2 * i + 2] = 0;
                                            }
                                        }
                                        // Interleaving doubled the byte count, so the stereo
                                        // encoder receives cnt * 2 bytes.
                                        recordMP3S(tmpbuf, cnt * 2);
                                    }
                                    else {
                                        recordMP3M(tempBuffer, cnt);
                                    }
                                }
                                if (cnt > 0) {
                                    // For every format other than 'P' and 'F', conversion leaves
                                    // the packet bytes in tmpbuf and cnt becomes the converted
                                    // length; with 'M' this can be 0 until the encoder yields
                                    // data.
                                    if ((recs.getDefaultPCMAudioFormat() != 'P') && (recs.getDefaultPCMAudioFormat() != 'F')) {
                                        cnt = pCM2xLAW(recs.getDefaultPCMAudioFormat(), tempBuffer, cnt);
                                        socks.setAnnucicomSendingAudioPacketData(tmpbuf, cnt);
                                    } else {
                                        socks.setAnnucicomSendingAudioPacketData(tempBuffer, cnt);
                                    }

                                    // Protocol 'R' wraps audio in RTP; any other protocol sends
                                    // the payload as it is.
                                    if (socks.getDefaultUDPProtocol() == 'R') {
                                        if (recs.getDefaultPCMAudioFormat() == 'M') {
//analyze UDP***********************
                                            ringInputStreamRtp.mark(tmpbuf.length);
                                            // mark, read and reset only peek at the ring, so bytes
                                            // are removed later by skip, once a complete frame is
                                            // known.
                                            int buf_len = ringInputStreamRtp.read(tmpbuf);
                                            ringInputStreamRtp.reset();
                                            old_mp3 = 0;
                                            cnt = 0;

                                            cur_mp3 = 0;
                                            // Each header found after old_mp3 closes the frame
                                            // that starts at old_mp3; the last frame in the buffer
                                            // has no following header yet, so it stays in the ring
                                            // for the next cycle.
                                            while ((cur_mp3 = nextMP3GenericHdr(tmpbuf, buf_len, old_mp3)) > 0) {
                                                cnt = cur_mp3 - old_mp3;
                                                // Removes exactly the bytes of the frame just found
                                                // from the ring.
                                                ringInputStreamRtp.skip(cnt);
                                                //создадим RTP
                                                rtp_seq++;
                                                // The timestamp advances by one fixed frame duration
                                                // for each MP3 packet.
                                                counter += duration;
                                                int rtp_len = cnt + 16;
                                                byte[] rtp_data = new byte[rtp_len];
                                                // Copies the frame after a 16-byte header area;
                                                // bytes 12 to 15 are left as zero.
                                                ByteBuffer.wrap(tmpbuf, old_mp3, cnt).get(rtp_data, 16, cnt);
                                                // Fills the header with the version and payload
                                                // word, the sequence number, the timestamp and a
                                                // fixed 4-byte word.
                                                ByteBuffer.wrap(rtp_data)
                                                        .putShort(0, rtp_hdr)
                                                        .putShort(2, rtp_seq)
                                                        .putInt(4, counter)
                                                        .putInt(8, 1095446836);
                                                socks.setAnnucicomSendingAudioPacketData(rtp_data, rtp_len);
                                                sendUDP();
                                                old_mp3 = cur_mp3;
                                            }
                                        }
                                        else {
                                            rtp_seq++;
                                            // The timestamp counts samples: 16-bit 'P' and 'F'
                                            // data has two bytes per sample, while law data has
                                            // one.
                                            if ((recs.getDefaultPCMAudioFormat() == 'P') || (recs.getDefaultPCMAudioFormat() == 'F'))
                                                counter += cnt / 2;
                                            else
                                                counter += cnt;
                                            rtpHdrLen = recs.getRtpHdrLen();
                                            // The header is added around the payload already
                                            // stored by setAnnucicomSendingAudioPacketData, using
                                            // the header length from recs.
                                            socks.addHeader(rtp_seq, counter, rtp_hdr, cnt, rtpHdrLen);
                                            sendUDP();
                                        }
                                    } else
                                        sendUDP();
                                }
                            }
                        }
                    } else {
                        logger.visualizeLog("targetDataline in AudioFormats is null: " +
                                "AudioFormats has been modified between captureInit() and this call.");
                        return;
                    }
                }
            }

            // Real talk is still set here only if the last sendUDP call left it on; this tears it
            // down on every talking point.
            if (recs.isRealTalk()) {
// возможен вариант когда только что были нажаты точки в реал тайм но скорости обнаружения кнопок маловато
// а мы уже вышли
// чтобы убрать нажатые точки
                recs.setRealTalk(false);
                pcmF = false;
                // Dropping both rings and clearing pcmF makes the next capture session build a new
                // MP3 chain from empty buffers.
                ringInputStreamPcm.drop();
//чтоб конвертация перешла к pcm
                ringInputStreamRtp.drop();
                logger.visualizeLog("stopped Real Talk with all points by Voice/Page button");
                recorderIndex.recordCurrentPoint=-1;
                if (cgraph.isRecordMode())
                    cgraph.closeRecordFile();
                // Each point still marked as talking is cleared and its operator gets a TALK-
                // command.
                for (j = 0; j < pars.getPointSize(); ++j) {

                    if (pars.getPointsParam(j).isTalk()) {
                        pars.getPointsParam(j).setTalk(false);
                        pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
                        cgraph.setRedraw(true);
                        socks.commandOperatorSend("<TALK->", (byte) j, -1, misc.getMyOwnOperatorPoint());

                    }
                }
            }
            // The capture line is closed on normal exit as well as in the catch below; the
            // null-line return above skips this.
            forms.closeTargetDataLine();
        } catch (Exception e) {
            // Any exception ends the thread, since the loop is inside this try.
            logger.visualizeLog("capture thread: " + e);
            e.printStackTrace(System.out);
            forms.closeTargetDataLine();
        }
    }

    private void sendUDP() {
        int j;

        boolean real_talk = false;
        try {
            // Voice mode takes precedence: when voice and page mode are both on, only the
            // per-point branch runs.
            if (cgraph.isVoiceMode()) {
                for (j = 0; j < pars.getPointSize(); ++j) {
                    boolean talk = false;
                    // A point gets audio only if it is active and neither busy nor forced;
                    // otherwise talk stays false, which counts as that point stopping.
                    if ((pars.getPointsParam(j).isActive()) && (!pars.getPointsParam(j).isBusy()) && (!pars.getPointsParam(j).isForce()))
                        if (pars.getPointsParam(j).isJustActive()) {
                            pars.getPointsParam(j).setJustActive(false);
                            // With RTP, the first packet to a newly activated point goes out with
                            // the changed header, and the normal header is restored for the
                            // packets that follow.
                            if (socks.getDefaultUDPProtocol() == 'R') {
                                socks.changeAnnuncicomHeader();
                                talk = sendUDPPoint(j);
                                socks.changeAnnuncicomHeaderBack();
                            } else
                                talk = sendUDPPoint(j);
                        } else
                            talk = sendUDPPoint(j);

                    // real_talk ends up true if at least one point received this packet.
                    if (talk)
                        real_talk = true;

                    // Acts only on a change of talking state, so commands and record-file changes
                    // happen once per transition.
                    if (pars.getPointsParam(j).isTalk()
                            != talk) {
                        pars.getPointsParam(j).setTalk(talk);

                        if (pars.getPointsParam(j).isTalk()) {
                            logger.visualizeLog("started Real Talk with [" +
                                    pars.getPointsParam(j).getName() + "]");
                            // The recorder follows the point that started talking most recently;
                            // the stereo check in run() reads its settings.
                            recorderIndex.recordCurrentPoint=j;
                            pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
                            cgraph.setRedraw(true);
                            socks.commandOperatorSend("<TALK+>", (byte) j, -1, misc.getMyOwnOperatorPoint());
                            if (cgraph.isRecordMode())
                                cgraph.openRecordFile();
                        } else {
                            // Waits one double-click time, which blocks capture; if the point is
                            // active again by then, it is treated as still talking rather than
                            // stopped.
                            Thread.sleep(misc.getDoubleClickTime());
                            if (pars.getPointsParam(j).isActive())
                                pars.getPointsParam(j).setTalk(true);
                            else {
                                logger.visualizeLog("stopped Real Talk with [" +
                                        pars.getPointsParam(j).getName() + "] by Point button");
                                recorderIndex.recordCurrentPoint=-1;
                                pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
                                cgraph.setRedraw(true);
                                socks.commandOperatorSend("<TALK->", (byte) j, -1, misc.getMyOwnOperatorPoint());
                                if (cgraph.isRecordMode())
                                    cgraph.closeRecordFile();
                            }
                        }
                    }
                }
// возможен такой вариант:
// если идет режим "перекличка" , то режим реальной речи уже должен быть обозначен
                if (!cgraph.isPageMode())
                    recs.setRealTalk(real_talk);
            } else if (cgraph.isPageMode()) {
                real_talk = true;
                // In page mode, the first page packet of this thread gets the same changed-header
                // treatment as a newly activated point.
                if (pageJustStarted) {
                    pageJustStarted = false;
                    if (socks.getDefaultUDPProtocol() == 'R') {
                        socks.changeAnnuncicomHeader();
                        sendPageAudio();
                        socks.changeAnnuncicomHeaderBack();
                    } else
                        sendPageAudio();
                } else
                    sendPageAudio();

                // The real-talk flag is set here only when voice mode is off, so each mode updates
                // it from its own branch.
                if (!cgraph.isVoiceMode())
                    recs.setRealTalk(real_talk);
            }
        } catch (Exception e) {
            logger.visualizeLog("error with sending udp: " + e);
            e.printStackTrace(System.out);
        }
    }

    private boolean sendUDPPoint(int j) {
        boolean tlk = false;
        try {
            // Sends to every configured address of the point; a null address is skipped, and the
            // result is true if any send went out.
            for (int z = 0; z < pars.getPointsParam(j).getItems(); ++z) {
                InetAddress ia = pars.pointIP(j, z);
                if (ia != null) {
                    // An exception in this loop skips the remaining addresses of the point, and
                    // the method returns whether an earlier address was reached.
                    socks.sendVoice(ia, pars.getPointsParam(j).getPort()[z]);
                    tlk = true;
                }
            }
        } catch (Exception e) {
            logger.visualizeLog("error with sending udp to point " + j + ": " + e);
        }
        return tlk;
    }

    private void sendPageAudio() {
        try {
            // Page audio goes to the single address and port held in the page parameters.
            socks.sendPageAudio(cgraph.getPageParameter().getIP(), cgraph.getPageParameter().getAudioSendingPort());
        } catch (IOException e) {
            logger.visualizeLog("error with sending page audio: " + e);
        } catch (RuntimeException e) {
            logger.visualizeLog("unexpected error while sending page audio: " + e);
            e.printStackTrace(System.out);
            // The rethrown exception is caught and logged again by sendUDP, so it does not stop
            // the capture thread.
            throw e;
        }
    }

    /**
     * Scans for one exact big-endian 4-byte word, starting 4 bytes after st so the header at st is
     * not found again; 0 means none was found, since a match can never be at offset 0.
     */
    private int nextMP3Hdr(byte[] data, int len, int st, int mp3_hdr) {
        int i;
        ByteBuffer bb = ByteBuffer.wrap(data);
        for (i = st + 4; i < (len - 4); ++i) {
            if (bb.getInt(i) == mp3_hdr)
                return i;
        }
        return 0;
    }

    /**
     * Works like nextMP3Hdr but accepts any word in POSSIBLE_HEADERS; the last offset tested is
     * len - 5.
     */
    private int nextMP3GenericHdr(byte[] data, int len, int st) {
        int i;
        ByteBuffer bb = ByteBuffer.wrap(data);
        for (i = st + 4; i < (len - 4); ++i) {
            if (POSSIBLE_HEADERS.contains(bb.getInt(i)))
                return i;
        }
        return 0;
    }

    /**
     * Converts one captured buffer into tmpbuf and returns the number of bytes produced: MP3 for
     * 'M', A-law for 'A' and u-law for any other format.
     */
    private int pCM2xLAW(char format, byte[] data, int len) {
        int sz = 0;
        if (format == 'M') {
            try {
                ringInputStreamPcm.write(data, 0, len);
                // The MP3 chain is built once the ring holds more than one buffer, and is then
                // reused across calls until a failure or an empty read clears pcmF.
                if ((!pcmF) && (ringInputStreamPcm.available() > len)) {
                    // The chain reads signed PCM, converts it to little-endian signed PCM and then
                    // encodes it as MP3, using formats supplied by forms.
                    audioInputStream = new AudioInputStream(ringInputStreamPcm, forms.getPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
                    audioInputStream = AudioSystem.getAudioInputStream(forms.getLittleEndianPCMSIGNEDAudioFormat(),
                            audioInputStream);
                    audioInputStream = AudioSystem.getAudioInputStream(forms.getMP3AudioFormat(),
                            audioInputStream);
                    pcmF = true;
                }
                if (pcmF) {
                    // The encoder can return fewer bytes than were written, or none, because MP3
                    // output comes in whole frames.
                    sz = audioInputStream.read(tmpbuf);
//*******************
                    if (sz > 0) {
// пишем в записи
                        if (recs.isRealTalk() && cgraph.isRecordMode() && recs.getRecordFile() != null) {
                            recs.getRecordFileData().write(tmpbuf, 0, sz);
                        }
                    }
// пишем в пакет
                    if (socks.getDefaultUDPProtocol() == 'R')
                        ringInputStreamRtp.write(tmpbuf, 0, sz);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                logger.visualizeLog("pcm->mp3 error: " + e.getMessage());
                pcmF = false;
                ringInputStreamPcm.drop();
//чтоб конвертация перешла к pcm
                ringInputStreamRtp.drop();
                sz = 0;
            }
            // An empty read while the chain exists clears pcmF, so the chain is rebuilt from the
            // ring on a later call.
            if ((pcmF) && (sz <= 0)) {
                logger.visualizeLog("restream pcm->mp3");
                pcmF = false;
            }
        } else {
            // len / 2 frames assumes 2-byte frames, e.g. 1280 bytes gives 640 frames, which become
            // 640 law bytes in tmpbuf.
            audioInputStream = new AudioInputStream(
                    new ByteArrayInputStream(data),
                    forms.getPCMSIGNEDAudioFormat(),
                    len / 2
            );
            audioFormat = forms.getULAWAudioFormat();
            if (format == 'A')
                audioFormat = forms.getALAWAudioFormat();
            // A new converting stream is built for every buffer, so this path keeps no state
            // between calls.
            audioInputStream = AudioSystem.getAudioInputStream(audioFormat, audioInputStream);
            try {
                sz = audioInputStream.read(tmpbuf);
            } catch (Exception e) {
                sz = 0;
            }
        }
        return sz;
    }

    /**
     * Mono recording shares the ring, flag and record stream in recs with recordMP3S, so a failure
     * in either one resets the encoder for both.
     */
    private void recordMP3M(byte[] data, int len) {
        int sz = 0;
        try {
            recs.getRingRecord().write(data, 0, len);
            // The encoder stream is built once the ring holds more than one buffer and the flag is
            // clear.
            if ((!recs.isRecordFlag()) && (recs.getRingRecord().available() > len)) {
                recordAudioInputStream = new AudioInputStream(recs.getRingRecord(), forms.getPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
                recordAudioInputStream = AudioSystem.getAudioInputStream(forms.getLittleEndianPCMSIGNEDAudioFormat(),
                        recordAudioInputStream);
                recordAudioInputStream = AudioSystem.getAudioInputStream(forms.getMP3AudioFormat(),
                        recordAudioInputStream);
                recs.setRecordFlag(true);
            }
            // Encoded bytes are read only while more than 4096 bytes of PCM are waiting; smaller
            // amounts build up over the following calls.
            if (recs.isRecordFlag() && (recs.getRingRecord().available() > 4096)) {
                sz = recordAudioInputStream.read(tmpbuf);
                if (sz > 0) {
                    recs.getRecordFileData().write(tmpbuf, 0, sz);
                }
            }
        } catch (Exception e) {
            logger.visualizeLog("rec mono pcm->mp3 error: " + e);
            // Clearing the flag and emptying the ring makes the next call start a fresh encoder.
            recs.setRecordFlag(false);
            recs.getRingRecord().drop();
        }
    }

    /**
     * Stereo variant: it takes interleaved two-channel PCM and converts it in one step to the
     * stereo MP3 format.
     */
    private void recordMP3S(byte[] data, int len) {
        int sz = 0;
        try {
            recs.getRingRecord().write(data, 0, len);
            if ((!recs.isRecordFlag()) && (recs.getRingRecord().available() > len)) {
                recordAudioInputStream = new AudioInputStream(recs.getRingRecord(), forms.getMultiPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
                recordAudioInputStream = AudioSystem.getAudioInputStream(forms.getMP3sAudioFormat(),
                        recordAudioInputStream);
                recs.setRecordFlag(true);
            }
            if (recs.isRecordFlag() && (recs.getRingRecord().available() > 4096)) {
                sz = recordAudioInputStream.read(tmpbuf);
                if (sz > 0) {
                    recs.getRecordFileData().write(tmpbuf, 0, sz);
                }
            }
        } catch (Exception e) {
            logger.visualizeLog("rec stereo pcm->mp3 error: " + e);
            recs.setRecordFlag(false);
            recs.getRingRecord().drop();
        }
    }

}
