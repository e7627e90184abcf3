package de.lanteno.arriraw;

/**
 * Both callbacks for one opened file, handed to arrimxf_open and read by the call*Callback
 * methods.
 */
class ArriMXF$Callbacks {
  ReadCallback readCallback;
  AttribCallback attribCallback;

  ArriMXF$Callbacks(ReadCallback readCallback, AttribCallback attribCallback) {
    this.readCallback = readCallback;
    this.attribCallback = attribCallback;
  }
}
