package de.lanteno.media.av.mxf;

/**
 * A metadata set that carries an instance uid.
 */
public interface UidHolder {

  UniversalLabel getUid();
}
