package de.lanteno.media.components.telestream;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.lanteno.media.av.time.Timecode;

import java.lang.reflect.Type;
import java.time.Instant;

/**
 * Reads a job input variable from Vantage JSON. Its "TypeCode" decides how "Value" and
 * "DefaultValue" are read: booleans and numbers as JSON primitives, dates and time codes from
 * their Vantage text forms, everything else as text.
 */
class VantageJobInputsVariableAdapter implements JsonDeserializer<VantageJobInputsVariable<?>> {

  @Override
  public VantageJobInputsVariable<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
    JsonObject o = json.getAsJsonObject();
    TypeCode typeCode = TypeCode.typeCodeForVantageDescriptor(text(o, "TypeCode"));
    return new VantageJobInputsVariable<>(text(o, "Identifier"), text(o, "Name"), text(o, "Description"),
        readValue(o.get("Value"), typeCode), readValue(o.get("DefaultValue"), typeCode), typeCode);
  }

  static String text(JsonObject o, String name) {
    JsonElement e = o.get(name);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  /**
   * Null and JSON null read as null; an unknown type code reads the text.
   */
  static Object readValue(JsonElement e, TypeCode typeCode) {
    if (e == null || e.isJsonNull()) {
      return null;
    }
    if (typeCode == null) {
      return e.getAsString();
    }
    switch (typeCode) {
      case TRUE_FALSE:
        return e.getAsBoolean();
      case INTEGER_NUMBER:
        return e.getAsInt();
      case SIZE:
        return e.getAsLong();
      case DECIMAL_NUMBER:
        return e.getAsDouble();
      case DATE:
        return TimeCodeFormat.parseInstant(e.getAsString());
      case TIME_CODE:
        return TimeCodeFormat.parseTimeCode(e.getAsString());
      default:
        return e.getAsString();
    }
  }

  /**
   * The inverse of readValue: null stays null, dates and time codes are written in their Vantage
   * text forms.
   */
  static JsonElement writeValue(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Boolean) {
      return new JsonPrimitive((Boolean) value);
    }
    if (value instanceof Number) {
      return new JsonPrimitive((Number) value);
    }
    if (value instanceof Instant) {
      return new JsonPrimitive(TimeCodeFormat.formatInstant((Instant) value));
    }
    if (value instanceof Timecode) {
      return new JsonPrimitive(TimeCodeFormat.formatTimeCode((Timecode) value));
    }
    return new JsonPrimitive(value.toString());
  }
}
