/*
 * RSS enclosure extended with Sparkle appcast attributes: version, short version string, delta
 * source, two signatures and OS. The copy constructor and clone both carry every one of these
 * fields. Equality, hashing and text output come from ROME's bean helpers, which work over the
 * bean properties.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.impl.CloneableBean;
import com.rometools.rome.feed.impl.EqualsBean;
import com.rometools.rome.feed.impl.ToStringBean;
import com.rometools.rome.feed.rss.Enclosure;

import java.util.Collections;

@SuppressWarnings("serial")
public class AppcastEnclosure extends Enclosure {

	private static final long serialVersionUID = 1L;

	private String version;
	private String shortVersionString;
	private String deltaFrom;
	private String dsaSignature;
	private String edSignature;
	private String os;

	public AppcastEnclosure() {
		super();
	}

	/**
	 * Copies url, length and type from the base enclosure, plus the six appcast fields.
	 */
	AppcastEnclosure(AppcastEnclosure enclosure) {
		this();
		setUrl(enclosure.getUrl());
		setVersion(enclosure.getVersion());
		setShortVersionString(enclosure.getShortVersionString());
		setDeltaFrom(enclosure.getDeltaFrom());
		setLength(enclosure.getLength());
		setDsaSignature(enclosure.getDsaSignature());
		setEdSignature(enclosure.getEdSignature());
		setOs(enclosure.getOs());
		setType(enclosure.getType());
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

	public String getEdSignature() {
		return edSignature;
	}

	/**
	 * Unlike the other setters, this one returns this, so calls can be chained.
	 */
	public AppcastEnclosure setEdSignature(String edSignature) {
		this.edSignature = edSignature;
		return this;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@Override
	public Object clone() {
        // ROME copies the bean properties with nothing excluded. edSignature is then set on the
        // copy directly, so the copy carries it whatever the bean copy did with a setter that does
        // not return void.
        AppcastEnclosure copy = (AppcastEnclosure) CloneableBean.beanClone(this, Collections.emptySet());
        copy.setEdSignature(getEdSignature());
        return copy;
	}

	@Override
	public boolean equals(Object other) {
        // Anything that is not an Enclosure is unequal. Otherwise the bean properties are
        // compared, as seen through this object's class.
        if (!(other instanceof Enclosure)) {
            return false;
        }
        return EqualsBean.beanEquals(this.getClass(), this, other);
	}

	@Override
	public int hashCode() {
        // Hash is built from the same bean properties that equals compares.
        return EqualsBean.beanHashCode(this);
	}

	@Override
	public String toString() {
        return ToStringBean.toString(this.getClass(), this);
	}

}
