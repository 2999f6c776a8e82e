/*
 * Maps a three-letter command code to the CMD subclass that parses that command's fields. The code
 * is compared in turn against a fixed chain of string constants, and the first match picks the
 * class. Several codes map to classes that inherit their parsing from another, such as AOK from
 * ADD. No instance is created here, so creating one and giving it a stream happens after this
 * returns.
 */
package com.alvovik.peeem.service.protocol;

public class CommandFactory {

    /**
     * Returns the class, not an instance. Matching is exact and case-sensitive: a null cmd throws
     * NullPointerException at the first equals, and any unlisted code, including lowercase "ack",
     * throws ClassNotFoundException.
     */
    public static Class<?> getCommand(String cmd) throws ClassNotFoundException {

        // Assigned in every matching branch, and the final else throws, so c is always set when
        // returned.
        Class<?> c;
        // A new command needs a branch in this chain; a code left out reaches the else and fails
        // even if its CMD subclass exists.
        if (cmd.equals("ACK")) {
            c = ACK.class;
        } else if (cmd.equals("ADD")) {
            c = ADD.class;
        } else if (cmd.equals("ADE")) {
            c = ADE.class;
        } else if (cmd.equals("ADM")) {
            c = ADM.class;
        } else if (cmd.equals("ADO")) {
            c = ADO.class;
        } else if (cmd.equals("ADT")) {
            c = ADT.class;
        } else if (cmd.equals("AGP")) {
            c = AGP.class;
        } else if (cmd.equals("AOK")) {
            // AOK.class parses exactly like ADD, since AOK inherits ADD's fields and parseCommand.
            c = AOK.class;
        } else if (cmd.equals("AGT")) {
            // AGT reuses AGR's fields but reads the elapsed time first and derives date from it.
            c = AGT.class;
        } else if (cmd.equals("BWR")) {
            c = BWR.class;
        } else if (cmd.equals("CCC")) {
            c = CCC.class;
        } else if (cmd.equals("GRC")) {
            c = GRC.class;
        } else if (cmd.equals("CHE")) {
            c = CHE.class;
        } else if (cmd.equals("CHG")) {
            c = CHG.class;
        } else if (cmd.equals("CHE")) {
            c = CHE.class;
        } else if (cmd.equals("CHK")) {
            c = CHK.class;
        } else if (cmd.equals("COU")) {
            c = COU.class;
        } else if (cmd.equals("D2C")) {
            c = D2C.class;
        } else if (cmd.equals("ELS")) {
            c = ELS.class;
        } else if (cmd.equals("ERR")) {
            c = ERR.class;
        } else if (cmd.equals("EVO")) {
            c = EVO.class;
        } else if (cmd.equals("EWR")) {
            // EWR inherits BWR's parseCommand, reading one 8-hex-digit PMID.
            c = EWR.class;
        } else if (cmd.equals("EXT")) {
            c = EXT.class;
        } else if (cmd.equals("FBG")) {
            c = FBG.class;
        } else if (cmd.equals("GGC")) {
            c = GGC.class;
        } else if (cmd.equals("IMG")) {
            c = IMG.class;
        } else if (cmd.equals("IMT")) {
            c = IMT.class;
        } else if (cmd.equals("KPA")) {
            c = KPA.class;
        } else if (cmd.equals("LGD")) {
            c = LGD.class;
        } else if (cmd.equals("LGN")) {
            c = LGN.class;
        } else if (cmd.equals("LGS")) {
            c = LGS.class;

        } else if (cmd.equals("LGT")) {
            c = LGT.class;

        } else if (cmd.equals("LOG")) {
            c = LOG.class;

        } else if (cmd.equals("LST")) {
            c = LST.class;
        } else if (cmd.equals("MEO")) {
            c = MEO.class;
        } else if (cmd.equals("MET")) {
            c = MET.class;
        } else if (cmd.equals("MGA")) {
            c = MGA.class;
        } else if (cmd.equals("MGT")) {
            c = MGT.class;
        } else if (cmd.equals("MOV")) {
            c = MOV.class;
        } else if (cmd.equals("GRM")) {
            c = GRM.class;
        } else if (cmd.equals("MTP")) {
            c = MTP.class;
        } else if (cmd.equals("MTT")) {
            c = MTT.class;
        } else if (cmd.equals("NFO")) {
            c = NFO.class;
        } else if (cmd.equals("P2C")) {
            c = P2C.class;
        } else if (cmd.equals("P2P")) {
            c = P2P.class;
        } else if (cmd.equals("P2R")) {
            c = P2R.class;
        } else if (cmd.equals("P2S")) {
            c = P2S.class;
        } else if (cmd.equals("PDL")) {
            c = PDL.class;
        } else if (cmd.equals("RDG")) {
            c = RDG.class;
        } else if (cmd.equals("RDT")) {
            c = RDT.class;
        } else if (cmd.equals("RED")) {
            c = RED.class;
        } else if (cmd.equals("RUI")) {
            c = RUI.class;
        } else if (cmd.equals("RVO")) {
            c = RVO.class;
        } else if (cmd.equals("STI")) {
            c = STI.class;
        } else if (cmd.equals("STM")) {
            c = STM.class;
        } else if (cmd.equals("STP")) {
            c = STP.class;
        } else if (cmd.equals("STT")) {
            c = STT.class;
        } else if (cmd.equals("SVO")) {
            c = SVO.class;
        } else if (cmd.equals("TUR")) {
            c = TUR.class;
        } else if (cmd.equals("USR")) {
            c = USR.class;
        } else if (cmd.equals("VDO")) {
            c = VDO.class;
        } else if (cmd.equals("VDT")) {
            c = VDT.class;
        } else if (cmd.equals("VOI")) {
            c = VOI.class;
        } else if (cmd.equals("VRE")) {
            c = VRE.class;
        } else if (cmd.equals("FBL")) {
            c = FBL.class;
        } else if (cmd.equals("GPL")) {
            c = GPL.class;
        } else if (cmd.equals("GGP")) {
            c = GGP.class;
        } else if (cmd.equals("GTW")) {
            c = GTW.class;
        } else if (cmd.equals("GRT")) {
            c = GRT.class;
        } else if (cmd.equals("RGR")) {
            c = RGR.class;
        } else if (cmd.equals("RGT")) {
            c = RGT.class;
        } else if (cmd.equals("INV")) {
            c = INV.class;
        } else if (cmd.equals("INT")) {
            c = INT.class;
        } else if (cmd.equals("AGR")) {
            c = AGR.class;
        } else if (cmd.equals("IFR")) {
            c = IFR.class;
        } else if (cmd.equals("OFR")) {
            c = OFR.class;
        } else if (cmd.equals("FLS")) {
            // FLS.class parses as MGA, then sets type to PMConstants.PM_FLS_IN.
            c = FLS.class;
        } else if (cmd.equals("FLT")) {
            c = FLT.class;
        } else if (cmd.equals("SHT")) {
            c = SHT.class;

        } else if (cmd.equals("SGA")) {
            c = SGA.class;

        } else if (cmd.equals("CAT")) {
            c = CAT.class;
        } else {
            // Thrown without a message, so a caller that wants the failing code must keep cmd
            // itself.
            throw new ClassNotFoundException();
        }
        return c;
    }
}
