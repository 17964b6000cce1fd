package QuabeTix;

/**
 * Receives log information.
 */
public interface LogListener
{

  /**
   * Logs a message.
   *
   * @param volume  The verbosity of the message.
   * @param message The message text.
   */
  void logMessage(int volume, String message);

  /**
   * Logs a message with its details.
   *
   * @param volume  The verbosity of the message.
   * @param logType The type of the message.
   * @param payload The details of the message.
   */
  void logMessageDetail(int volume, String logType, String payload);

  /**
   * Logs a warning.
   *
   * @param volume  The verbosity of the message.
   * @param message The warning text.
   */
  void logWarning(int volume, String message);
}
