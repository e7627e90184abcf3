/*
 * Turns a parameter into a JSON object with the same keys that the adapter reads. Each value goes
 * through VantageJobInputsVariableAdapter.writeValue, so dates and time codes are written as text.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a job input parameter back in the Vantage JSON form VantageJobInputsParamAdapter reads.
 */
class VantageJobInputsParamSerializer implements JsonSerializer<VantageJobInputsParam<?>> {

  @Override
  public JsonElement serialize(VantageJobInputsParam<?> param, Type type, JsonSerializationContext context) {
    JsonObject o = new JsonObject();
    // When given a null String, Gson's addProperty stores JSON null, so the key is still written.
    o.addProperty("Identifier", param.getId());
    o.addProperty("Name", param.getName());
    o.addProperty("Description", param.getDescription());
    // A null type code leaves out the "TypeCode" key entirely, instead of writing it as JSON null.
    if (param.getTypeCode() != null) {
      o.addProperty("TypeCode", param.getTypeCode().getDescriptor());
    }
    // writeValue returns null for a null value. JsonObject.add stores JSON null for it, and the
    // adapter's readValue reads that back as null.
    o.add("Value", VantageJobInputsVariableAdapter.writeValue(param.getValue()));
    o.add("DefaultValue", VantageJobInputsVariableAdapter.writeValue(param.getDefaultValue()));
    o.add("Minimum", VantageJobInputsVariableAdapter.writeValue(param.getMinimum()));
    o.add("Maximum", VantageJobInputsVariableAdapter.writeValue(param.getMaximum()));
    o.add("Increment", VantageJobInputsVariableAdapter.writeValue(param.getIncrement()));
    // Null options produce no "Options" key, and the adapter then leaves the options unset. An
    // empty list produces an empty array.
    if (param.getOptions() != null) {
      JsonArray options = new JsonArray();
      param.getOptions().forEach(v -> options.add(VantageJobInputsVariableAdapter.writeValue(v)));
      o.add("Options", options);
    }
    return o;
  }
}
