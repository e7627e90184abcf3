/*
 * Extends the RSS enclosure with five extra string attributes (version, short version string,
 * delta base, DSA signature and OS), which the module parser fills and the module generator writes
 * back as namespaced attributes. Equality, hash code and cloning are handed to an ObjectBean built
 * over this instance, so they follow the bean properties rather than code written here. The
 * package-private copy constructor is how AppcastModuleImpl.copyFrom gives each copied module its
 * own enclosure objects.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.impl.ObjectBean;
import com.rometools.rome.feed.rss.Enclosure;

public class AppcastEnclosure extends Enclosure {

    private static final long serialVersionUID = 1L;

    /**
     * Built with the runtime class, so a subclass is compared and cloned by its own properties.
     */
    private final ObjectBean objBean = new ObjectBean(this.getClass(), this);

    private String version;

    private String shortVersionString;

    private String deltaFrom;

    private String dsaSignature;

    private String os;

    public AppcastEnclosure() {}

    /**
     * Copies the inherited url, type and length as well as all five added fields.
     */
    AppcastEnclosure(AppcastEnclosure enc) {
        this();
        setUrl(enc.getUrl());
        setVersion(enc.getVersion());
        setShortVersionString(enc.getShortVersionString());
        setDeltaFrom(enc.getDeltaFrom());
        setLength(enc.getLength());
        setDsaSignature(enc.getDsaSignature());
        setOs(enc.getOs());
        setType(enc.getType());
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getShortVersionString() {
        return shortVersionString;
    }

    public void setShortVersionString(String shortVersionString) {
        this.shortVersionString = shortVersionString;
    }

    public String getDeltaFrom() {
        return deltaFrom;
    }

    public void setDeltaFrom(String deltaFrom) {
        this.deltaFrom = deltaFrom;
    }

    public String getDsaSignature() {
        return dsaSignature;
    }

    public void setDsaSignature(String dsaSignature) {
        this.dsaSignature = dsaSignature;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return objBean.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Enclosure)) {
            return false;
        }
        return objBean.equals(o);
    }

    @Override
    public int hashCode() {
        return objBean.hashCode();
    }

    @Override
    public String toString() {
        // Lists only the fields added in this class; url, type and length are left out.
        return "AppcastEnclosure{" +
                "version=" + version +
                ", shortVersionString='" + shortVersionString + '\'' +
                ", deltaFrom=" + deltaFrom +
                ", dsaSignature='" + dsaSignature + '\'' +
                ", os='" + os + '\'' +
                '}';
    }
}
