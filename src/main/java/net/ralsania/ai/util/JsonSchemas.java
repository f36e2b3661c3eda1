/*
 * Builds JSON Schema fragments as Jackson ObjectNode trees from one shared ObjectMapper. object
 * creates the container, property and required change it in place and return it for chaining, and
 * the leaf methods each return a fresh node with a type field, which arrayOf and stringEnum
 * extend.
 */
package net.ralsania.ai.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Fluent factory for constructing JSON Schema nodes without string concatenation.
 */
public final class JsonSchemas {

  /**
   * Used only to create nodes, never to read or write JSON text.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonSchemas() {
  }

  // ── Object builders ──────────────────────────────────────────────────────

  /** Creates an empty object schema ({@code {"type":"object","properties":{}}}).
   * Use {@link #property} to add properties, {@link #required} to mark them required.
   */
  public static ObjectNode object() {
    var n = MAPPER.createObjectNode();
    n.put("type", "object");
    n.set("properties", MAPPER.createObjectNode());
    return n;
  }

  /**
   * Adds a property to an existing object schema, replacing any property of the same name.
   * A non-null description is set on the property schema.
   */
  public static ObjectNode property(ObjectNode objSchema, String name, ObjectNode propSchema,
                                    String description) {
    // objSchema must already hold an object under properties, as object() creates. The description
    // is written into the passed node itself, so a node reused for two properties carries
    // whichever description was set last.
    if (description != null) {
      propSchema.put("description", description);
    }
    ((ObjectNode)objSchema.get("properties")).set(name, propSchema);
    return objSchema;
  }

  /** Marks one or more properties as required. Overwrites any previous required list. */
  public static ObjectNode required(ObjectNode objSchema, String... propertyNames) {
    // A new array is built each call, so calling required twice keeps only the second list, and no
    // names yields an empty required array.
    var arr = MAPPER.createArrayNode();
    for (var name : propertyNames) {
      arr.add(name);
    }
    objSchema.set("required", arr);
    return objSchema;
  }

  // ── Leaf schema builders ─────────────────────────────────────────────────

  public static ObjectNode stringSchema() {
    var n = MAPPER.createObjectNode();
    n.put("type", "string");
    return n;
  }

  /** @param values allowed string values */
  public static ObjectNode stringEnum(List<String> values) {
    var n = stringSchema();
    var arr = MAPPER.createArrayNode();
    for (var v : values) {
      arr.add(v);
    }
    // An empty list still writes an empty enum array.
    n.set("enum", arr);
    return n;
  }

  public static ObjectNode integerSchema() {
    var n = MAPPER.createObjectNode();
    n.put("type", "integer");
    return n;
  }

  public static ObjectNode numberSchema() {
    var n = MAPPER.createObjectNode();
    n.put("type", "number");
    return n;
  }

  public static ObjectNode booleanSchema() {
    var n = MAPPER.createObjectNode();
    n.put("type", "boolean");
    return n;
  }

  /**
   * Builds an array schema from a single inner {@code items} schema node.
   */
  public static ObjectNode arrayOf(ObjectNode items) {
    var n = MAPPER.createObjectNode();
    n.put("type", "array");
    // The items node is attached, not copied, so later changes to it show in the array schema.
    n.set("items", items);
    return n;
  }

  /** Shorthand for {@code arrayOf(stringSchema())}. */
  public static ObjectNode stringArray() {
    return arrayOf(stringSchema());
  }
}
