package weblogic.rjvm;

import weblogic.rmi.spi.InboundRequest;

import java.util.ArrayList;
import java.util.List;

/** Plays the part of WebLogic's class of this name, which cannot be had here: only what the agent's hooks read. */
public class MsgAbbrevOutputStream implements InboundRequest {
    public static class Abbrevs {
        private final List<Object> abbrevs = new ArrayList<>();

        public void addAbbrev(Object abbrev) {
            abbrevs.add(abbrev);
        }
    }

    private final Abbrevs abbrevs = new Abbrevs();

    public Abbrevs getAbbrevs() {
        return abbrevs;
    }
}
