/*
 * Stand-in for the outside class oracle.apps.fnd.common.Message (a
 * translatable message), written from its one use in this tree: a parameter
 * type of Log.write(Object, Message, int). Nothing in the tree builds or
 * reads one, so it has no members.
 */
package oracle.apps.fnd.common;

/**
 * A translatable message handed to a Log.
 */
public class Message
{
}
