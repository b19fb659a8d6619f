package weblogic.rjvm;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public class MsgAbbrevJVMConnection {
    public void writeMsgAbbrevs(MsgAbbrevOutputStream stream) {
    }
}
