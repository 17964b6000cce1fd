/*
 * Parses a status string as a decimal int; malformed or null input throws NumberFormatException.
 */
package QuabeTix;

public class HttpStatusParser
{
   public static int parse(String status) throws NumberFormatException
   {
      return Integer.parseInt(status);
   }
}
