/*
 * Declares a type with no members, held in ChatTool's function field.
 */
package app.copilot;

public class ChatFunction {
}
