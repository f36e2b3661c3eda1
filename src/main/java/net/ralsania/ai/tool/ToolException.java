/*
 * Checked exception a tool throws from execute when it fails, with an optional underlying cause.
 */
package net.ralsania.ai.tool;

/**
 * Tool execution error, thrown by {@link Tool#execute}.
 */
public class ToolException extends Exception {
  private static final long serialVersionUID = 1L;

  public ToolException(String message) {
    super(message);
  }

  public ToolException(String message, Throwable cause) {
    super(message, cause);
  }
}
