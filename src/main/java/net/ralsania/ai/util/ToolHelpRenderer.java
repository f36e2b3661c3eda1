/*
 * Turns a tool registry into markdown help text. render picks between an index of every tool with
 * fixed invocation examples and a detail page for one named tool; the detail page reads the tool's
 * JSON Schema, using collectRequired and renderType for a parameter table and renderExampleArgs
 * with placeholder for a sample call. Schemas are read through path lookups, so missing or
 * mistyped parts produce defaults rather than exceptions.
 */
package net.ralsania.ai.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link ToolRegistry} as markdown help for the in-chat {@code /help} slash command.
 *
 * <p>
 * Stateless — pure formatter. Output is markdown (headings, tables and JSON code fences).
 *
 * @see net.ralsania.ai.tool.ToolRegistry
 * @see net.ralsania.ai.tool.ToolDefinition
 */
public final class ToolHelpRenderer {
    private static final String TYPE_ARRAY = "array";

    private static final String MD_JSON_FENCE = "```json\n";

    private ToolHelpRenderer() {
    }

    /**
     * Render the full tool index — every tool's name + description, plus a footer with invocation
     * syntax. When {@code toolName} is present, returns only that tool's parameter table; if the name
     * doesn't match a registered tool, returns a "no such tool" hint.
     *
     * @param registry
     *     tool registry to render (not null)
     * @param toolName
     *     optional tool name to filter; empty shows all tools
     *
     * @return markdown text describing the matching tools
     */
    public static String render(ToolRegistry<?> registry, Optional<String> toolName) {
        // An empty Optional means no argument was given; a present name that is not registered
        // gets a hint instead of an exception.
        if (toolName.isEmpty()) {
            return renderIndex(registry);
        }

        String name = toolName.get();
        return registry.get(name)
                .map(t -> renderDetail(t.getDefinition()))
                .orElseGet(() -> "Unknown tool: `" + name + "`. Type `/help` to see the full list.");
    }

    // ── Index (no argument) ──────────────────────────────────────────────────

    private static String renderIndex(ToolRegistry<?> registry) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Available tools\n\n");
        sb.append("Type `/help <toolName>` for the full parameter list of a specific tool.\n\n");
        for (ToolDefinition def : registry.getAllDefinitions()) {
            // A null description leaves empty text after the dash, keeping one bullet per tool in
            // registration order.
            sb.append("- **`").append(def.name()).append("`** — ")
                    .append(def.description() != null ? def.description() : "")
                    .append('\n');
        }
        sb.append('\n');
        sb.append("Call a tool by typing JSON:\n\n");
        sb.append(MD_JSON_FENCE);
        // The sample calls are fixed text, independent of which tools the registry holds.
        sb.append("{\"tool\": \"getOpenLibraries\", \"args\": {}}\n");
        sb.append("```\n\n");
        sb.append("Or multiple tools in one step:\n\n");
        sb.append(MD_JSON_FENCE);
        sb.append("[\n");
        sb.append("  {\"tool\": \"getOpenLibraries\", \"args\": {}},\n");
        sb.append("  {\"tool\": \"getTableSchema\", \"args\": {\"library\": \"SDTM\", \"table\": \"AE\"}}\n");
        sb.append("]\n");
        sb.append("```\n");
        return sb.toString();
    }

    // ── Detail (single tool) ─────────────────────────────────────────────────

    private static String renderDetail(ToolDefinition def) {
        StringBuilder sb = new StringBuilder();
        sb.append("## `").append(def.name()).append("`\n\n");
        // Null and empty descriptions are both skipped, so no blank paragraph appears.
        if (def.description() != null && !def.description().isEmpty()) {
            sb.append(def.description()).append("\n\n");
        }
        if (def.requiresConfirmation()) {
            sb.append("> ⚠ **Requires user confirmation** before execution.\n\n");
        }

        JsonNode schema = def.parameterSchema();
        // path gives a missing node rather than null for an absent key, so the only null case is a
        // null schema; both end in the no-parameters branch below.
        JsonNode properties = schema != null ? schema.path("properties") : null;
        Set<String> required = collectRequired(schema);

        if (properties == null || !properties.isObject() || properties.isEmpty()) {
            sb.append("_Takes no parameters._\n\n");
        } else {
            sb.append("| Parameter | Type | Required | Description |\n");
            sb.append("|-----------|------|----------|-------------|\n");
            // Rows follow the schema's property order.
            for (Map.Entry<String, JsonNode> e : properties.properties()) {
                String pName = e.getKey();
                JsonNode pSchema = e.getValue();
                String type = renderType(pSchema);
                String req = required.contains(pName) ? "yes" : "no";
                // A missing description reads as empty text.
                String desc = pSchema.path("description").asText("");
                JsonNode enumNode = pSchema.path("enum");
                // Allowed values are appended to the description; e.g. description Table name with
                // enum [AE, DM] becomes Table name Allowed: `AE`, `DM`. and with no description
                // the leading space is stripped to Allowed: `AE`, `DM`.
                if (enumNode.isArray() && !enumNode.isEmpty()) {
                    StringBuilder ev = new StringBuilder(" Allowed: ");
                    for (int i = 0; i < enumNode.size(); i++) {
                        if (i > 0) {
                            ev.append(", ");
                        }
                        ev.append('`').append(enumNode.get(i).asText()).append('`');
                    }
                    ev.append('.');
                    desc = desc.isEmpty() ? ev.toString().stripLeading() : desc + ev;
                }
                sb.append("| `").append(pName).append("` | ")
                        .append(type).append(" | ")
                        .append(req).append(" | ")
                        .append(escapeTable(desc))
                        .append(" |\n");
            }
            sb.append('\n');
        }

        // Example block — same shape as the index footer but tailored to this tool.
        sb.append("**Example:**\n\n");
        sb.append(MD_JSON_FENCE);
        // Only required parameters appear in the example, so a tool whose parameters are all
        // optional shows empty args.
        sb.append("{\"tool\": \"").append(def.name()).append("\", \"args\": ")
                .append(renderExampleArgs(properties, required))
                .append("}\n");
        sb.append("```\n");
        return sb.toString();
    }

    /**
     * Non-string entries in the required array are ignored, and a missing or non-array required
     * field gives an empty set, making every parameter optional.
     */
    private static Set<String> collectRequired(JsonNode schema) {
        Set<String> req = new HashSet<>();
        if (schema == null) {
            return req;
        }
        JsonNode arr = schema.path("required");
        if (arr.isArray()) {
            for (JsonNode n : arr) {
                if (n.isTextual()) {
                    req.add(n.asText());
                }
            }
        }
        return req;
    }

    private static String renderType(JsonNode schema) {
        if (schema == null || schema.isMissingNode() || schema.isNull()) {
            return "any";
        }
        // A missing type prints any; for arrays an object items schema gives the element type,
        // e.g. items of type string renders string[], items without a type any[], and an array
        // with no items object just array.
        String type = schema.path("type").asText("any");
        if (TYPE_ARRAY.equals(type)) {
            // For array types, expose the items type when present so callers see "string[]" etc.
            JsonNode items = schema.path("items");
            if (items.isObject()) {
                String inner = items.path("type").asText("any");
                return inner + "[]";
            }
            return TYPE_ARRAY;
        }
        return type;
    }

    /**
     * Build placeholder example JSON for required parameters, leaving optional ones out. Placeholder
     * values follow JSON Schema {@code type}: {@code "string"} → {@code "..."}, {@code "integer"} →
     * {@code 0}, {@code "number"} → {@code 0.0}, {@code "boolean"} → {@code false}, {@code "array"}→
     * {@code []}, {@code "object"} → {@code {}}.
     */
    private static String renderExampleArgs(@Nullable JsonNode properties, Set<String> required) {
        // Same no-parameters test as the table, so both agree on when args is {}.
        if (properties == null || !properties.isObject() || properties.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (var e : properties.properties()) {
            if (!required.contains(e.getKey())) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // Entries are comma-separated in schema order, the first without a leading comma.
            sb.append('"').append(e.getKey()).append("\": ").append(placeholder(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String placeholder(JsonNode schema) {
        // A missing type defaults to string here, unlike renderType's any, so an untyped required
        // parameter gets the "..." placeholder; an unrecognised type becomes null.
        String type = schema.path("type").asText("string");
        return switch (type) {
            case "string" -> "\"...\"";
            case "integer" -> "0";
            case "number" -> "0.0";
            case "boolean" -> "false";
            case TYPE_ARRAY -> "[]";
            case "object" -> "{}";
            default -> "null";
        };
    }

    /** Table cells can't contain raw {@code |} — escape it so column boundaries aren't broken. */
    private static String escapeTable(String text) {
        if (text == null) {
            return "";
        }
        // Pipes are backslash-escaped and newlines turned into spaces so each parameter stays in
        // one table row; null becomes an empty cell.
        return text.replace("|", "\\|").replace("\n", " ");
    }
}
