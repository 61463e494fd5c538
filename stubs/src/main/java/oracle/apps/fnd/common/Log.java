/*
 * Stand-in for the outside logging interface oracle.apps.fnd.common.Log,
 * written from its one implementor in this tree (oracle.xdo.common.log.LogImpl):
 * the members that class implements, nothing more.
 */
package oracle.apps.fnd.common;

/**
 * A log sink: messages are written at a level (1 = statement ... 6 =
 * unexpected) and kept when the level reaches the sink's threshold.
 */
public interface Log
{
  void write(Object source, String message, int level);

  void write(String message, int level);

  void write(Object source, Throwable error, int level);

  void write(Object source, Message message, int level);

  boolean test(Object source, int level);

  boolean isEnabled(int level);

  void setLevel(int level);

  void setModule(String module);
}
