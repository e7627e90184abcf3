/*
 * Rebuilds a job input parameter from a JSON object. It reuses the helpers of
 * VantageJobInputsVariableAdapter for the text fields and for the values, which depend on the type
 * code.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a job input parameter from Vantage JSON: like a variable, plus "Minimum", "Maximum",
 * "Increment" and the "Options" list, all read by the parameter's "TypeCode".
 */
class VantageJobInputsParamAdapter implements JsonDeserializer<VantageJobInputsParam<?>> {

  @Override
  public VantageJobInputsParam<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
    JsonObject o = json.getAsJsonObject();
    // The type code is read first because every value read below depends on it. When it is null,
    // readValue returns each value as its text.
    TypeCode typeCode = TypeCode.typeCodeForVantageDescriptor(VantageJobInputsVariableAdapter.text(o, "TypeCode"));
    // The parameter is built as Object-typed because the runtime type of its values depends on the
    // type code. Value, DefaultValue, Minimum, Maximum and Increment are each read the same way.
    VantageJobInputsParam<Object> param = new VantageJobInputsParam<>(
        VantageJobInputsVariableAdapter.text(o, "Identifier"),
        VantageJobInputsVariableAdapter.text(o, "Name"),
        VantageJobInputsVariableAdapter.text(o, "Description"),
        VantageJobInputsVariableAdapter.readValue(o.get("Value"), typeCode),
        VantageJobInputsVariableAdapter.readValue(o.get("DefaultValue"), typeCode),
        VantageJobInputsVariableAdapter.readValue(o.get("Minimum"), typeCode),
        VantageJobInputsVariableAdapter.readValue(o.get("Maximum"), typeCode),
        VantageJobInputsVariableAdapter.readValue(o.get("Increment"), typeCode),
        typeCode);
    JsonElement options = o.get("Options");
    // When "Options" is missing or is not an array, setOptions is not called. With an
    // INTEGER_NUMBER type code, Options [1, 2, 3] becomes a list of the Integers 1, 2 and 3.
    if (options != null && options.isJsonArray()) {
      List<Object> values = new ArrayList<>();
      options.getAsJsonArray().forEach(e -> values.add(VantageJobInputsVariableAdapter.readValue(e, typeCode)));
      param.setOptions(values);
    }
    return param;
  }
}
