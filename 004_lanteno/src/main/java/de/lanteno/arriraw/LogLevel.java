/*
 * Ordinals are the native level numbers that ArriMXF.logHandler indexes, from 0 to 6.
 */
package de.lanteno.arriraw;

public enum LogLevel {
  arrimxf_ll_error, arrimxf_ll_critical, arrimxf_ll_warning, arrimxf_ll_status, arrimxf_ll_progress, arrimxf_ll_debug, arrimxf_ll_everything
}
