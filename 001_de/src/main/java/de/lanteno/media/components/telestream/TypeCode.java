/*
 * Maps Vantage type descriptors to enum constants and to the Java type that holds a value of that
 * kind; several codes, such as PATH, COLOR and IMAGE, share String.
 */
package de.lanteno.media.components.telestream;

import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.http.RestResource;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Arrays;

@RestResource
public enum TypeCode {
  TRUE_FALSE("Boolean", Boolean.class),
  INTEGER_NUMBER("Int32", Integer.class),
  SIZE("Int64", Long.class),
  DECIMAL_NUMBER("Double", Double.class),
  DATE("DateTime", Instant.class),
  TEXT("String", String.class),
  PATH("Uri", String.class),
  COLOR("Color", String.class),
  IMAGE("Image", String.class),
  TIME_CODE("TimeCode", Timecode.class),
  MAIL_ADDRESS("MailAddressCollection", String.class);

  private final String descriptor;
  private final Type valueType;

  TypeCode(String descriptor, Type valueType) {
    this.descriptor = descriptor;
    this.valueType = valueType;
  }

  public String getDescriptor() {
    return descriptor;
  }
  public Type getValueType() {
    return valueType;
  }

  /**
   * Case-insensitive scan in declaration order returning the first match or null, so "int32" gives
   * INTEGER_NUMBER and an unlisted descriptor such as "Float" gives null.
   */
  public static TypeCode typeCodeForVantageDescriptor(String vantageDescriptor) {
    return Arrays.stream(TypeCode.values())
        .filter(d -> d.descriptor.equalsIgnoreCase(vantageDescriptor))
        .findFirst()
        .orElse(null);
  }
}
