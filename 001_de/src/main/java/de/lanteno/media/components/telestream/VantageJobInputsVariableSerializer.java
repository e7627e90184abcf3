/*
 * Turns a variable into a JSON object with the same keys as the variable adapter. It uses that
 * adapter's writeValue, so dates and time codes round-trip through their text forms.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a job input variable back in the Vantage JSON form VantageJobInputsVariableAdapter
 * reads.
 */
class VantageJobInputsVariableSerializer implements JsonSerializer<VantageJobInputsVariable<?>> {

  @Override
  public JsonElement serialize(VantageJobInputsVariable<?> variable, Type type, JsonSerializationContext context) {
    JsonObject o = new JsonObject();
    o.addProperty("Identifier", variable.getId());
    o.addProperty("Name", variable.getName());
    o.addProperty("Description", variable.getDescription());
    // When there is no type code, the "TypeCode" key is left out rather than written as JSON null.
    if (variable.getTypeCode() != null) {
      o.addProperty("TypeCode", variable.getTypeCode().getDescriptor());
    }
    // A null value is stored as JSON null by JsonObject.add, and the adapter reads that back as
    // null.
    o.add("Value", VantageJobInputsVariableAdapter.writeValue(variable.getValue()));
    o.add("DefaultValue", VantageJobInputsVariableAdapter.writeValue(variable.getDefaultValue()));
    return o;
  }
}
