/*
 * Checked exception thrown by UserModificator operations, carrying a message, an underlying cause,
 * or both.
 */
package com.priritor.atlasplugins.samlsso.confluence;

public class UserModificatorException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public UserModificatorException(String message)
  {
    super(message);
  }

  public UserModificatorException(Throwable cause) {
    super(cause);
  }

  public UserModificatorException(String message, Throwable cause) {
    super(message, cause);
  }
}
