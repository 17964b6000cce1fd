package QuabeTix;

import javax.net.ssl.SSLSocketFactory;

/**
 * Caches a single SSLSocketFactory and compares the configuration.
 */
class SslFactoryCache {
  private SSLSocketFactory socketFactory = null;

  private CertHandle config = null;

  private boolean strictMode = false;

  /* Gets the cached factory. */
  public SSLSocketFactory getSocketFactory() {
    return this.socketFactory;
  }

  /**
   * Gets whether the specified configuration values are the same as the current
   * cache state.
   * 
   * @param strictMode
   * @param config
   * @return true if the current state matches the parameters, false otherwise.
   */
  public boolean matchesConfig(boolean strictMode, CertHandle config) {
    // The config is compared by reference, so an equal but different CertHandle misses the cache.
    return this.socketFactory != null && this.strictMode == strictMode
        && this.config == config;
  }

  /**
   * Adds the specified SSLSocketFactory and the configuration which keyed it to
   * the cache.
   * 
   * @param socketFactory
   *          that was generated from the configuration parameters.
   * @param strictMode
   *          that keyed the factory.
   * @param config
   *          that keyed the factory.
   */
  public void setFactory(SSLSocketFactory socketFactory, boolean strictMode,
      CertHandle config) throws CloneNotSupportedException {
    // Only one factory is kept; each set replaces the previous entry.
    this.socketFactory = socketFactory;
    this.strictMode = strictMode;
    this.config = config;
  }
}
