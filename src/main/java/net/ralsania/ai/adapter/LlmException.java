package net.ralsania.ai.adapter;

/**
 * Wraps anything that can go wrong while talking to an LLM provider:
 * HTTP errors, parse failures, missing API keys, schema validation
 * failures, or malformed provider responses.
 *
 * <p>The message should be actionable for the agent or user &mdash;
 * include the HTTP status and provider error body where available.</p>
 */
public class LlmException
    extends
    Exception
{
  /**
   * Fixed at 1 because the exception carries no fields of its own beyond message and cause.
   */
  private static final long serialVersionUID = 1L;


  public LlmException (final String aMessage)
  {
    super (aMessage);
  }


  /**
   * Use this form when wrapping an I/O or parse failure so the original stack trace survives.
   */
  public LlmException (final String aMessage, final Throwable aCause)
  {
    super (aMessage, aCause);
  }
}
