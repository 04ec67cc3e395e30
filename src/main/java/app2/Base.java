/*
 * Root class with two static Base slots that stay null until code assigns them.
 */
package app2;

public class Base {
  public static Base primary = null;
  public static Base secondary = null;
}
