/*
 * Builds and sends the client's outgoing protocol commands. Each static method assembles one frame
 * from a command code, hex ids, length-prefixed or fixed-width fields and usually a trailing
 * newline, then hands the bytes to the shared Communication2 instance through writeC. Many methods
 * first call PMTools.IsConnectionAvailable and return without sending or storing anything when it
 * fails. Several also mirror the action in local state, through PMMyself for the user's own
 * profile or through PMSQLHandler and the message content provider for contacts, messages and
 * groups, some before the write and some after it. Media and chat senders draw a random local
 * checksum and store it next to the Long that writeC returns.
 */
package com.alvovik.peeem.service;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.main.PMShoutView;
import com.alvovik.peeem.ui.secondary.Shout.ShoutCommentsView;

import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Random;

/**
 * Has only static members, so every command shares the one communicator and the one random
 * generator declared below.
 */
public class PMOutProtocol {

    final static String TAG = "PMOutProtocol";
    /**
     * Largest unsigned 32-bit value, 2^32 - 1. It is used as the modulus for the random checksums,
     * which therefore always fall in 0 to MAX_ADLER - 1.
     */
    public static final Long MAX_ADLER = Long.decode("4294967295");

    /**
     * Seeded once from the current time when the class loads. IMG, VDO, MEO, MGA and FLS all draw
     * their checksums from this generator.
     */
    static public Random rand = new Random(new Date().getTime());

    /**
     * Fetched once at class load, so every command writes to the same instance. writeC takes the
     * frame bytes and a boolean flag; the media and message senders keep its Long result.
     */
    static Communication2 mCommunicator = Communication2.getInstance();

    /**
     * Sent without a connectivity check, as are all commands down to STW. The frame is only the
     * code and a newline.
     */
    public static void INF() {
        String toSend = "INF\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The in-middle-LST flag on PMMyself is set after the write and is never cleared in this
     * class.
     */
    public static void LST() {
        String toSend = "LST\n";
        mCommunicator.writeC(toSend.getBytes(), true);
        PMMyself.getInstance().setInMiddleLSt(true);
    }

    /**
     * ADM and ADE pass false as the writeC flag, unlike INF and LST. The ids string is sent as
     * given after the PMTools.getLength field, which uses width argument 3 here and 5 in ADE.
     */
    public static void ADM(String ids) {
        PMLog.d(TAG, "Sending adm to: " + ids);
        String toSend = "ADM" + PMTools.getLength(ids, 3) + ids + "\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void ADE(String pmid) {
        String toSend = "ADE" + PMTools.getLength(pmid, 5) + pmid + "\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void P2P() {
        String toSend = "P2P\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }
    /**
     * Records the outgoing transfer through addSendP2P before anything is written, so the database
     * row exists even when the write later fails. The path goes only to the database and is not
     * part of the frame.
     */
    public static void P2C(long pmid_asker, String external_ip_asker, int external_port_asker, int internal_port_asker, String rendev_ip, int rendev_port, String fileName, String path, long size, long checksum) {
        //Add the Waiting for peer status
        PMSQLHandler.getInstance().addSendP2P(pmid_asker, fileName, path, size, checksum, true);

        String toSend = "P2C";

        // Ports become decimal strings first so their digit count can be prefixed; for example,
        // port 5060 becomes "5060" behind a width-1 length field.
        String externalPortS = String.valueOf(external_port_asker);
        String internalPortS = String.valueOf(internal_port_asker);
        String rendez_portS = String.valueOf(rendev_port);

        // Field order: asker pmid in hex, external IP, external port, internal port, rendezvous IP
        // and rendezvous port, each behind its own length field, then the file name with a width-3
        // length field, the size padded to 12 by intToFormatString, and the checksum in hex.
        toSend = toSend + PMTools.toHexString(pmid_asker) + PMTools.getLength(external_ip_asker, 2) + external_ip_asker + PMTools.getLength(externalPortS, 1) + externalPortS + PMTools.getLength(internalPortS, 1) + internalPortS + PMTools.getLength(rendev_ip, 2) +
                rendev_ip + PMTools.getLength(rendez_portS, 1) + rendez_portS + PMTools.getLength(fileName, 3) + fileName + PMTools.intToFormatString(size, 12) + PMTools.toHexString(checksum);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The frame holds the asker's pmid in hex, then its external IP, external port and internal
     * port, each behind a length field, and ends with a newline.
     */
    public static void P2R(long pmid_asker, String external_ip_asker, int external_port_asker, int internal_port_asker, String fileName, String rendev_ip, int rendev_port, long size, long checksum) {

        String toSend = "P2R";

        String externalPortS = String.valueOf(external_port_asker);
        String internalPortS = String.valueOf(internal_port_asker);

        toSend = toSend + PMTools.toHexString(pmid_asker) + PMTools.getLength(external_ip_asker, 2) + external_ip_asker + PMTools.getLength(externalPortS, 1) + externalPortS + PMTools.getLength(internalPortS, 1) + internalPortS + "\n";

        PMLog.d("PeeeM", "###########: " + toSend);

        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * ditem is appended as plain decimal digits with no length field, directly before the newline.
     * pmid and adler are written in hex without upper-casing.
     */
    public static void D2C(long pmid, long adler, int ditem) {

        String toSend = "D2C";

        toSend = toSend + PMTools.toHexString(pmid) + PMTools.toHexString(adler) + ditem + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The group id is upper-case hex. It is followed by the local IP with a width-2 length field,
     * then the external port and the P2P port with width-1 length fields. RVO uses the same layout
     * under its own code.
     */
    public static void VOI(Long gid, String local_ip, int external_port, int P2P_port_int) {
        String externalPortS = String.valueOf(external_port);
        String P2P_portS = String.valueOf(P2P_port_int);

        String toSend = "VOI" + PMTools.toHexString(gid).toUpperCase() + PMTools.getLength(local_ip, 2) + local_ip + PMTools.getLength(externalPortS, 1) + externalPortS + PMTools.getLength(P2P_portS, 1) + P2P_portS + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void RVO(Long gid, String local_ip, int external_port, int P2P_port_int) {
        String externalPortS = String.valueOf(external_port);
        String P2P_portS = String.valueOf(P2P_port_int);

        if (local_ip == null)
            local_ip = "0.0.0.0";

        String toSend = "RVO" + PMTools.toHexString(gid).toUpperCase() + PMTools.getLength(local_ip, 2) + local_ip + PMTools.getLength(externalPortS, 1) + externalPortS + PMTools.getLength(P2P_portS, 1) + P2P_portS + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void EVO(Long gid) {
        String toSend = "EVO" + PMTools.toHexString(gid).toUpperCase() + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The mode is stored in PMMyself before the write and is sent as its decimal digits, with no
     * length field.
     */
    public static void STT(Integer mode) {
        String toSend = "STT" + mode + "\n";
        PMMyself.getInstance().setMode(mode);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void SDT(String type) {
        String toSend = "SDT" + PMTools.getLength(type, 3) + type + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Before replying, the contact row is updated: accepted is set to 0, and category_id is set to
     * the id looked up for the category named default. Only then is the upper-case hex pmid sent.
     */
    public static void AOK(Long pmid) {
        ContentValues cv = new ContentValues();
        cv.put("accepted", 0);
        cv.put("category_id", PMSQLHandler.getInstance().getCategoryIdFromName("default"));
        PMSQLHandler.getInstance().updateUserValue(pmid, cv);
        String toSend = "AOK" + PMTools.toHexString(pmid).toUpperCase() + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }


    /**
     * Saves the name on PMMyself first, then sends it with a width-2 length field. STM does the
     * same for the status message, with width 3.
     */
    public static void STP(String name) {
        PMMyself.getInstance().setName(name);
        String toSend = "STP" + PMTools.getLength(name, 2) + name + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void STM(String statusMessage) {
        PMMyself.getInstance().setSS(statusMessage);
        String toSend = "STM" + PMTools.getLength(statusMessage, 3) + statusMessage + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Built as raw bytes because the image is binary: the prefix, then the image, then one newline
     * byte. Copying pre.length() bytes from pre.getBytes() requires the prefix to encode as one
     * byte per character. For a 1200-byte image, the buffer is pre.length() + 1201 bytes long.
     */
    public static void STI(byte[] imagebyte) {

        String pre = "STI" + PMTools.getLength(imagebyte, 5);
        byte[] toSend = new byte[pre.length() + imagebyte.length + 1];
        PMLog.d(TAG, "Sending STI: " + pre);

        System.arraycopy(pre.getBytes(), 0, toSend, 0, pre.length());
        System.arraycopy(imagebyte, 0, toSend, pre.length(), imagebyte.length);
        System.arraycopy("\n".getBytes(), 0, toSend, pre.length() + imagebyte.length, 1);

        mCommunicator.writeC(toSend, true);
        // The icon is stored locally only after the frame has been handed to writeC.
        PMTools.setMyIcon(imagebyte);
    }

    /**
     * FBS and FBG build their width-2 length field with PMTools.getLengthInHex rather than
     * getLength. FBG passes false to writeC.
     */
    public static void FBS(String token) {
        String toSend = "FBS" + PMTools.getLengthInHex(token, 2) + token + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void FBG(String fbid) {
        String toSend = "FBG" + PMTools.getLengthInHex(fbid, 2) + fbid + "\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void SGP(String gid) {
        String toSend = "SGP" + PMTools.getLength(gid, 2) + gid + "\n";
        // Queued like FBS: it is sent at sign-in, before the session exists.
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Same layout as SGP, but false is passed to writeC.
     */
    public static void STW(String gid) {
        String toSend = "STW" + PMTools.getLength(gid, 2) + gid + "\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    /**
     * Returns silently when PMTools reports no connection, and nothing is queued or stored. The
     * pmid string is upper-cased as given and has no length field.
     */
    public static void ADD(String pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "ADD" + pmid.toUpperCase() + "\n";

        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * EWR and BWR both send the upper-case hex pmid and pass false to writeC. BWR differs only by
     * adding log lines around the check.
     */
    public static void EWR(Long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "EWR" + PMTools.toHexString(pmid).toUpperCase() + "\n";

        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void BWR(Long pmid) {
        PMLog.d("PeeeM", "BWR 1");
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "BWR" + PMTools.toHexString(pmid).toUpperCase() + "\n";

        PMLog.d("PeeeM", "BWR 2");
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    /**
     * Returns before compressing when there is no connection. Otherwise it draws a checksum,
     * compresses the bitmap and sends the frame. Finally it stores the image, compressed bytes
     * included, with both the local checksum and the value writeC returned.
     */
    public static void IMG(Long pmid, String info, Bitmap mBitmap2resize) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // nextLong() % MAX_ADLER lies between -(MAX_ADLER - 1) and MAX_ADLER - 1, so abs yields 0
        // to MAX_ADLER - 1. For example, -5000000000 % 4294967295 = -705032705, which gives
        // 705032705.
        long adler = Math.abs(rand.nextLong() % MAX_ADLER);
        int quality = 80;
        byte[] med;

        ByteArrayOutputStream bbos = new ByteArrayOutputStream();

        // Lower the JPEG quality until the image fits in the message, down to quality 0
        int compresssize = 0;
        // Each pass resets the buffer, so only the latest attempt is kept. Suppose quality 80
        // gives 150000 bytes, 75 gives 120000 and 70 gives 95000: the loop stops after the third
        // pass, with quality already lowered to 65. At most 17 passes run, and if quality 0 still
        // exceeds 99960 bytes, that output is sent anyway.
        do {
            PMLog.d("PeeeM", "################### compressing Image with Quality: " + quality);
            bbos.reset();
            mBitmap2resize.compress(Bitmap.CompressFormat.JPEG, quality, bbos);
            quality = quality - 5;
            compresssize = bbos.size();
            PMLog.d("PeeeM", "################## compressed image size: " + (bbos.size()));

        } while (compresssize > 99960 && quality >= 0);

        med = bbos.toByteArray();

        // The header is IMG001, the upper-case hex pmid and checksum, then a 5-wide total counting
        // image bytes plus info bytes, then info itself. info.getBytes() counts encoded bytes, not
        // characters.
        String meta = "IMG001" + PMTools.toHexString(pmid).toUpperCase() + PMTools.toHexString(adler).toUpperCase() + PMTools.intToFormatString(med.length + info.getBytes().length, 5) + info;

        // Frame layout in bytes: the meta header, then the JPEG data, then one newline byte.
        byte[] toSend = new byte[med.length + meta.getBytes().length + 1];

        System.arraycopy(meta.getBytes(), 0, toSend, 0, meta.getBytes().length);
        System.arraycopy(med, 0, toSend, meta.getBytes().length, med.length);
        System.arraycopy("\n".getBytes(), 0, toSend, meta.getBytes().length + med.length, 1);

        Long adler_serv = mCommunicator.writeC(toSend, true);
        // The stored row uses the time of storing, the adler drawn above and the adler_serv that
        // writeC returned for this frame.
        PMSQLHandler.getInstance().addImage(pmid, adler, adler_serv, PMConstants.PM_MSG_STATUS_NONE, PMConstants.PM_IMG_OUT, true, new Date().getTime(), info, med);
    }

    /**
     * Sends only metadata: the code with 001, the pmid and checksum in upper-case hex, and info
     * with a width-3 length field. It then stores a video row with both checksums; MEO does the
     * same for a vocal note.
     */
    public static void VDO(Long pmid, String info) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        long adler = Math.abs(rand.nextLong() % MAX_ADLER);

        String toSend = "VDO001" + PMTools.toHexString(pmid).toUpperCase() + PMTools.toHexString(adler).toUpperCase() + PMTools.getLength(info, 3) + info;
        Long adler_serv = mCommunicator.writeC(toSend.getBytes(), true);
        PMSQLHandler.getInstance().addVideo(pmid, adler, adler_serv, PMConstants.PM_MSG_STATUS_NONE, PMConstants.PM_VDO_OUT, true, new Date().getTime(), info);
    }

    public static void MEO(Long pmid, String info) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        long adler = Math.abs(rand.nextLong() % MAX_ADLER);

        String toSend = "MEO001" + PMTools.toHexString(pmid).toUpperCase() + PMTools.toHexString(adler).toUpperCase() + PMTools.getLength(info, 3) + info;
        Long adler_serv = mCommunicator.writeC(toSend.getBytes(), true);
        PMSQLHandler.getInstance().addVocalNote(pmid, adler, adler_serv, PMConstants.PM_MSG_STATUS_NONE, PMConstants.PM_MEO_OUT, true, new Date().getTime(), info);
    }

    /**
     * One frame goes to all recipients. It holds a width-3 count field from getPMIDSize, the
     * concatenated upper-case hex pmids, one shared checksum, and the text with a width-4 length
     * field. Afterwards, one outgoing row per pmid is inserted through the content provider, each
     * marked read, with status none and the same checksum.
     */
    public static void MGA(Long[] pmids, String info) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        long adler = Math.abs(rand.nextLong() % MAX_ADLER);

        String toSend = "MGA" + PMTools.getPMIDSize(pmids, 3) + PMTools.PMIDHexString(pmids).toUpperCase() + PMTools.toHexString(adler).toUpperCase() + PMTools.getLength(info, 4) + info + "\n";

        PMLog.d(TAG, "Message To Send: " + toSend);

        Long adler_serv = mCommunicator.writeC(toSend.getBytes(), true);
        for (Long pmid : pmids) {
            ContentValues mCV = new ContentValues();
            mCV.put("pmid", pmid);
            mCV.put("date", new Date().getTime());
            mCV.put("adler", adler);
            mCV.put("message", info);
            mCV.put("type", PMConstants.PM_MSG_OUT);
            mCV.put("read", true);
            mCV.put("status", PMConstants.PM_MSG_STATUS_NONE);

            PMSQLHandler.getInstance().message_adlers.put(adler_serv, new Pair<Long, Long>(pmid, adler));

            PeeeM.getAppContext().getContentResolver().insert(PMSQLMessage.CONTENT_URI, mCV);
        }
    }

    /**
     * Uses the same framing and per-recipient storage as MGA, but the rows are typed PM_FLS_OUT.
     */
    public static void FLS(Long[] pmids, String info) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        long adler = Math.abs(rand.nextLong() % MAX_ADLER);

        String toSend = "FLS" + PMTools.getPMIDSize(pmids, 3) + PMTools.PMIDHexString(pmids).toUpperCase() + PMTools.toHexString(adler).toUpperCase() + PMTools.getLength(info, 4) + info + "\n";
        Long adler_serv = mCommunicator.writeC(toSend.getBytes(), true);
        for (Long pmid : pmids) {
            ContentValues mCV = new ContentValues();
            mCV.put("pmid", pmid);
            mCV.put("date", new Date().getTime());
            mCV.put("adler", adler);
            mCV.put("message", info);
            mCV.put("type", PMConstants.PM_FLS_OUT);
            mCV.put("read", true);
            mCV.put("status", PMConstants.PM_MSG_STATUS_NONE);

            PMSQLHandler.getInstance().message_adlers.put(adler_serv, new Pair<Long, Long>(pmid, adler));

            PeeeM.getAppContext().getContentResolver().insert(PMSQLMessage.CONTENT_URI, mCV);
        }
    }

    /**
     * The pmid and checksum are written in hex without upper-casing and with no length fields. RED
     * uses the same layout under its own code.
     */
    public static void ACK(Long pmid, Long adler) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "ACK" + PMTools.toHexString(pmid) + PMTools.toHexString(adler) + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void RED(Long pmid, Long adler) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        PMLog.d("PeeeM", "RED " + PMTools.toHexString(pmid) + " // Adler: " + PMTools.toHexString(adler));
        String toSend = "RED" + PMTools.toHexString(pmid) + PMTools.toHexString(adler) + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Deletes the user locally before sending. With no connection, neither step happens.
     */
    public static void RMU(Long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "RMU" + PMTools.toHexString(pmid) + "\n";
        PMSQLHandler.getInstance().deleteUser(pmid);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The category name is sent while the local move uses cat_id, so the caller must pass a
     * matching pair; nothing here checks it.
     */
    public static void MVU(Long pmid, String cat_name, long cat_id) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "MVU" + PMTools.toHexString(pmid) + PMTools.getLength(cat_name, 2) + cat_name + "\n";
        PMSQLHandler.getInstance().moveUser(pmid, cat_id);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Sends the ids string with a width-5 length field and passes false to writeC. GTW is
     * identical under its own code.
     */
    public static void GGP(Long pmid, String ids) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "GGP" + PMTools.getLength(ids, 5) + ids + "\n";
        Log.d("TGA", toSend);
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void GTW(Long pmid, String ids) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "GTW" + PMTools.getLength(ids, 5) + ids + "\n";
        Log.d("TGA", toSend);
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    /**
     * The name is trimmed for both the length field and the text, so the two match. For example, "
     * Team " becomes Team with length 4. The count field holds the number of pmids, not the length
     * of their hex string.
     */
    public static void GRC(Long[] pmids, String name) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // GRCAAAvvAAAvvvAA
        String toSend = "GRC" + PMTools.getLength(name.trim().length(), 3) + name.trim() + PMTools.getLength(pmids.length, 3) + PMTools.PMIDHexString(pmids).toUpperCase() + "\n";

        PMLog.d(TAG, "Message To Send: " + toSend);

        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The group id and then the pmid, both in upper-case hex, with no length fields.
     */
    public static void AGR(Long gid, Long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // AGRGID//PMID
        String toSend = "AGR" + PMTools.toHexString(gid).toUpperCase() + PMTools.toHexString(pmid).toUpperCase() + "\n";

        PMLog.d(TAG, "Message To Send: " + toSend);

        mCommunicator.writeC(toSend.getBytes(), true);
    }

    // GRMAAAv+
    public static void GRM(long groupId, String message, long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "GRM" + PMTools.toHexString(groupId).toUpperCase() + PMTools.getLength(message, 4) + message + "\n";

        PMLog.d(TAG, "GRM Message To Send: " + toSend);

        mCommunicator.writeC(toSend.getBytes(), true);

        PMSQLHandler.getInstance().addGroupMessages(groupId, message, pmid, PMConstants.PM_GROUP_MESSAGE_OUT, new Date().getTime());
    }

    public static void NFO(Long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // NFOAAAvA
        String toSend = "NFO" + PMTools.toHexString(pmid) + "\n";

        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * This overload sends the caller's string verbatim after the code, so the caller supplies all
     * field formatting.
     */
    public static void NFO(String info) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // NFOAAAvA
        String toSend = "NFO" + info + "\n";

        mCommunicator.writeC(toSend.getBytes(), true);
    }


    ///   RGR - GROUP   ////

    public static void RGR(Long groupId) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "RGR" + PMTools.toHexString(groupId) + "\n";

        mCommunicator.writeC(toSend.getBytes(), true);

        PMSQLHandler.getInstance().deleteGroup(groupId);               //Delete the group in the database
        PMSQLHandler.getInstance().deleteGroupMessages(groupId);       //Delete the messages in the group in the database
        PMSQLHandler.getInstance().deleteFromGroupRef(groupId);        //Delete the group references in the database
    }

    ///   JGR - GROUP   ////
    public static void JGR(String aGroupKey) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // JGRAAAvA
        String toSend = "JGR" + aGroupKey.toUpperCase() + "\n";

        PMLog.d(TAG, "JGR Message To Send: " + toSend);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    ///   INV - GROUP   ////
    public static void INV(long groupId, long pmid) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // INVAAAvAA
        String toSend = "INV" + PMTools.toHexString(groupId) + PMTools.toHexString(pmid) + "\n";

        PMLog.d(TAG, "JGR Message To Send: " + toSend);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * The port arrives as a string and gets a width-1 length field after the hex pmid.
     */
    public static void TUR(long pmid, String port) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // TURAAAvPP
        String toSend = "TUR" + PMTools.toHexString(pmid) + PMTools.getLength(port, 1) + port + "\n";

        PMLog.d("P2P", "######### Sending TURN : " + toSend);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /********************************************************************
     ********************* FRIENDS REQUEST PROCOTOL *********************
     ********************************************************************/

    public static void IFR() {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // IFR
        String toSend = "IFR\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    public static void OFR() {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // OFR
        String toSend = "OFR\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    /**
     * The type is written as decimal digits, followed directly by the identifier, with no
     * separator or length field.
     */
    public static void RMF(int type, String identifier) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        // type + identifier
        String toSend = "RMF" + type + identifier + "\n";
        mCommunicator.writeC(toSend.getBytes(), false);
    }

    /********************************************************************
     ************************* SHOUT PROCOTOL ***************************
     ********************************************************************/

    public static void SHTLIS(PMShoutView.ShoutWrapper mShoutWrapper) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Id\":\"" + mShoutWrapper.Id + "\"}";

        String toSend = "SHTLIS" + PMTools.getLength(json, 12) + json + "\n";
        PMLog.d("PeeeM", "Like Shout: " + toSend);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Same as SHTLIS, but the body carries the comment's Id.
     */
    public static void SHTLIR(ShoutCommentsView.Comment comment) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Id\":\"" + comment.Id + "\"}";

        String toSend = "SHTLIR" + PMTools.getLength(json, 12) + json + "\n";
        PMLog.d("PeeeM", "Like React: " + toSend);
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void SHTRMS(String shoutId) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Id\":\"" + shoutId + "\"}";

        String toSend = "SHTRMS" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void SHTRMR(String ReactId, String ShoutId) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"ReactId\":\"" + ReactId + "\", \"ShoutId\":\"" + ShoutId + "\"}";

        String toSend = "SHTRMR" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    public static void SHTSIG(String shoutId) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Id\":\"" + shoutId + "\"}";

        String toSend = "SHTSIG" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Shares the SHTSIG code with the shout-only overload. The two bodies differ only by their
     * keys: ReactId and ShoutId here, Id there.
     */
    public static void SHTSIG(String ReactId, String ShoutId) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"ReactId\":\"" + ReactId + "\", \"ShoutId\":\"" + ShoutId + "\"}";

        String toSend = "SHTSIG" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Has no JSON body; the frame is only the code and a newline.
     */
    public static void SHTGAC() {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String toSend = "SHTGAC" + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Description goes through Gson, so it is emitted as a quoted JSON string with quotes,
     * backslashes and control characters escaped. disableHtmlEscaping leaves characters such as <
     * > & = as they are. Category is inserted raw.
     */
    public static void SHTADS(String Description, String Category) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Category\":\"" + Category + "\", \"Description\":" + new GsonBuilder().disableHtmlEscaping().create().toJson(Description) + "}";

        String toSend = "SHTADS" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Description gets the same Gson treatment, while ShoutId and Type go in raw between quotes.
     */
    public static void SHTADR(String ShoutId, String Description, String Type) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"ShoutId\":\"" + ShoutId + "\", \"Description\":" + new GsonBuilder().disableHtmlEscaping().create().toJson(Description) + ", \"Type\":\"" + Type + "\"}";

        String toSend = "SHTADR" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

    /**
     * Both category and action are inserted raw into the JSON.
     */
    public static void SHTCAT(String category, String action) {
        if (!PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true))
            return;

        String json = "{\"Category\":\"" + category + "\", \"Action\":\"" + action + "\"}";

        String toSend = "SHTCAT" + PMTools.getLength(json, 12) + json + "\n";
        mCommunicator.writeC(toSend.getBytes(), true);
    }

}
