/*
 * Four provider switches, keyed "hibernate3", "hibernate4", "eclipseLink23" and "openJpa21", that
 * all default to true. readXml reads them from XML attributes, and loadFrom/saveTo move them as
 * "true"/"false" strings through readValue and writeValue. equals and hashCode cover exactly these
 * four flags.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaProbeSettings extends ProbeSettings {
    private static final String HIBERNATE3_KEY = "hibernate3";
    private static final String HIBERNATE4_KEY = "hibernate4";
    private static final String ECLIPSELINK23_KEY = "eclipseLink23";
    private static final String OPENJPA21_KEY = "openJpa21";

    private boolean hibernate3Enabled = true;
    private boolean hibernate4Enabled = true;
    private boolean eclipseLink23Enabled = true;
    private boolean openJpa21Enabled = true;

    public boolean getOpenJpa21Enabled() {
        return openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean openJpa21Enabled) {
        this.openJpa21Enabled = openJpa21Enabled;
    }

    public boolean getHibernate3Enabled() {
        return hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean hibernate3Enabled) {
        this.hibernate3Enabled = hibernate3Enabled;
    }

    public boolean getHibernate4Enabled() {
        return hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean hibernate4Enabled) {
        this.hibernate4Enabled = hibernate4Enabled;
    }

    public boolean getEclipseLink23Enabled() {
        return eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean eclipseLink23Enabled) {
        this.eclipseLink23Enabled = eclipseLink23Enabled;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        // A missing attribute leaves the flag enabled.
        this.hibernate3Enabled = element.getBooleanAttribute(HIBERNATE3_KEY, true);
        this.hibernate4Enabled = element.getBooleanAttribute(HIBERNATE4_KEY, true);
        this.eclipseLink23Enabled = element.getBooleanAttribute(ECLIPSELINK23_KEY, true);
        this.openJpa21Enabled = element.getBooleanAttribute(OPENJPA21_KEY, true);
    }

    @Override
    public void loadFrom(Object object) {
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other stored text
        // such as "yes" or "1" disables the flag. "true" is the default passed to readValue for a
        // missing key.
        hibernate3Enabled = Boolean.parseBoolean(readValue(object, HIBERNATE3_KEY, "true"));
        hibernate4Enabled = Boolean.parseBoolean(readValue(object, HIBERNATE4_KEY, "true"));
        eclipseLink23Enabled = Boolean.parseBoolean(readValue(object, ECLIPSELINK23_KEY, "true"));
        openJpa21Enabled = Boolean.parseBoolean(readValue(object, OPENJPA21_KEY, "true"));
    }

    /**
     * Writes all four flags as "true" or "false" strings, which loadFrom reads back.
     */
    @Override
    public void saveTo(Object object) {
        writeValue(object, HIBERNATE3_KEY, Boolean.toString(hibernate3Enabled));
        writeValue(object, HIBERNATE4_KEY, Boolean.toString(hibernate4Enabled));
        writeValue(object, ECLIPSELINK23_KEY, Boolean.toString(eclipseLink23Enabled));
        writeValue(object, OPENJPA21_KEY, Boolean.toString(openJpa21Enabled));
    }

    /**
     * Only the four flags are compared, not the superclass's state; the getClass check keeps
     * subclass instances unequal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JpaProbeSettings that = (JpaProbeSettings) o;

        return eclipseLink23Enabled == that.eclipseLink23Enabled && hibernate3Enabled == that.hibernate3Enabled &&
                hibernate4Enabled == that.hibernate4Enabled && openJpa21Enabled == that.openJpa21Enabled;
    }

    /**
     * Folds the flags in with multiplier 31. With all four true: 1, 31*1+1 = 32, 31*32+1 = 993,
     * 31*993+1 = 30784.
     */
    public int hashCode() {
        int result = hibernate3Enabled ? 1 : 0;
        result = 31 * result + (hibernate4Enabled ? 1 : 0);
        result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
        result = 31 * result + (openJpa21Enabled ? 1 : 0);
        return result;
    }
}
