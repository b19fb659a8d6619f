package weblogic.rjvm;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public class BasicOutboundRequest {
    private final MsgAbbrevOutputStream stream;

    public BasicOutboundRequest(MsgAbbrevOutputStream stream) {
        this.stream = stream;
    }

    public MsgAbbrevOutputStream sendReceive() {
        new MsgAbbrevJVMConnection().writeMsgAbbrevs(stream);
        return stream;
    }

    public void sendOneWay() {
        new MsgAbbrevJVMConnection().writeMsgAbbrevs(stream);
    }
}
