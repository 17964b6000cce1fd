/*
 * Declares a readiness check and a read of the produced result.
 */
package QuabeTix;

interface Awaitable {
  boolean isReady();

  Object getResult();

}
