/*
 * Looks up a domain in two steps over TCP port 43 with CRLF line ends. Unless a referral server is
 * already known, it asks the configured server and scans reply lines for a "refer:" or "whois
 * server:" label to learn one. It then sends the domain to that server and collects every line
 * while the connection stays open. state, changed under syncObject, keeps query, setServer and
 * setReferralServer from overlapping, and connection events reach the owner only when it
 * implements ConnectionEventListener2.
 */
package QuabeTix;

public class WhoisClient extends NetworkClient {
   /**
    * 0 when idle, 1 while query runs; query and both setters refuse with error 531 when it is not
    * 0.
    */
   private int state = 0;
   /**
    * Kept after a query, so later queries go straight to this server until reset or
    * setReferralServer clears it.
    */
   private String referralServer = "";
   private String server = "whois.internic.net";
   /**
    * All reply lines of the second step, each followed by CRLF.
    */
   private StringBuffer response2 = new StringBuffer();
   private ConnectionEventListener2 listener = null;
   private String query = "";

   public WhoisClient(Object owner, Object context) {
      super(owner, context);
      if (owner instanceof ConnectionEventListener2) {
         this.listener = (ConnectionEventListener2)owner;
      }

      // A ProtocolException from setting port or line end is ignored here.
      try {
         this.setServerPort(43);
         this.setEol(CRLF_BYTES);
      } catch (ProtocolException e) {
      }

   }

   @Override
   public void reset() {
      this.state = 0;
      this.referralServer = "";
      this.server = "whois.internic.net";
      this.response2 = new StringBuffer();
   }

   public boolean isIdle() {
      return this.state == 0;
   }

   public void query(String domain) throws ProtocolException {
      // null does nothing and an empty string calls interruptWait, so neither starts a lookup.
      if (domain != null) {
         if (domain.length() == 0) {
            this.interruptWait();
         } else {
            synchronized(this.syncObject) {
               if (this.state != 0) {
                  throw new ProtocolException(531, "Busy performing current action.");
               }

               this.resetWaiter();
               this.state = 1;
               this.query = domain;
            }

            try {
               if (this.referralServer.length() == 0) {
                  this.setRemoteHost(this.server);
                  synchronized(this.syncObject) {
                     this.openConnection(true, true);
                  }

                  // whois.iana.org gets the bare domain, any other server the "domain " prefix;
                  // the match ignores case.
                  if (this.server.toLowerCase().equals("whois.iana.org")) {
                     this.sendData(charsetConverter.toBytes(domain + "\r\n"));
                  } else {
                     this.sendData(charsetConverter.toBytes("domain " + domain + "\r\n"));
                  }

                  // Reads one line per pass until a label is found; a label followed only by
                  // blanks gives an empty name, so reading continues.
                  while(this.referralServer.length() == 0) {
                     this.awaitResponse();
                     int start;
                     if (this.server.toLowerCase().equals("whois.iana.org")) {
                        start = this.response.toLowerCase().indexOf("refer:");
                     } else {
                        start = this.response.toLowerCase().indexOf("whois server:");
                     }

                     if (start != -1) {
                        // skip past the label and any spaces or tabs, then take the host name up to the next blank
                        int begin;
                        // Skips the length of the label, "refer:" or "whois server:".
                        for(begin = start + (this.server.toLowerCase().equals("whois.iana.org") ? 6 : 13); true; ++begin) {
                           try {
                              if (this.response.charAt(begin) != ' ' && this.response.charAt(begin) != '\t') {
                                 break;
                              }
                           } catch (IndexOutOfBoundsException e) {
                              break;
                           }
                        }

                        // Takes characters up to a blank or the end of the line: "refer:\t abc"
                        // gives begin 8, end 11 and the name "abc".
                        int end = begin;

                        while(true) {
                           try {
                              if (this.response.charAt(end) != ' ' && this.response.charAt(end) != '\t') {
                                 ++end;
                                 continue;
                              }
                           } catch (IndexOutOfBoundsException e) {
                           }

                           this.referralServer = this.response.substring(begin, end);
                           break;
                        }
                     }
                  }

                  synchronized(this.syncObject) {
                     this.openConnection(false, true);
                  }
               }

               // Cleared only here, so a failure in the first step leaves the previous response
               // readable.
               this.response2.setLength(0);
               this.setRemoteHost(this.referralServer);
               this.doConnect(true);
               this.sendData(charsetConverter.toBytes(domain + "\r\n"));

               try {
                  while(this.isConnected()) {
                     this.awaitResponse();
                     this.response2.append(this.response).append("\r\n");
                  }
               } catch (ProtocolException e) {
                  // Error 32000 ends reading normally; any other error propagates once the finally
                  // block has run.
                  if (e.getErrorCode() != 32000) {
                     throw e;
                  }
               }
            } finally {
               // Runs on success and failure alike, so the client always returns to idle and can
               // start a new query.
               synchronized(this.syncObject) {
                  try {
                     this.openConnection(false, true);
                  } catch (ProtocolException ignored) {
                  }

                  this.state = 0;
                  this.timeoutStartTime = 0L;
                  this.popThread();
               }

               // Thrown after cleanup when no referral server was found; thrown from finally, it
               // replaces any exception already in flight.
               if (this.referralServer.length() == 0) {
                  throw new ProtocolException(125, "Can't find registrar server for domain. Please supply in the Server property.");
               }

            }

         }
      }
   }

   public String getResponse() {
      return this.response2.toString();
   }

   public String getReferralServer() {
      return this.referralServer;
   }

   /**
    * null becomes an empty string, which makes the next query ask server first.
    */
   public void setReferralServer(String referralServer) throws ProtocolException {
      synchronized(this.syncObject) {
         if (this.state != 0) {
            throw new ProtocolException(531, "Busy performing current action.");
         } else {
            if (referralServer == null) {
               referralServer = "";
            }

            this.referralServer = referralServer;
         }
      }
   }

   public String getServer() {
      return this.server;
   }

   public void setServer(String server) throws ProtocolException {
      synchronized(this.syncObject) {
         if (this.state != 0) {
            throw new ProtocolException(531, "Busy performing current action.");
         } else {
            if (server == null) {
               server = "";
            }

            this.server = server;
         }
      }
   }

   public int getServerPort() {
      return this.getRemotePort();
   }

   public void setServerPort(int port) throws ProtocolException {
      this.setRemotePort(port);
   }

   @Override
   public void fireConnectedEvent(int statusCode, String description) {
      ConnectionEventListener2 target = this.listener;
      if (target != null) {
         target.fireConnected(statusCode, description);
      }

   }

   @Override
   public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String extra) {
      ConnectionEventListener2 target = this.listener;
      if (target != null) {
         target.fireConnectionStatus(connectionEvent, statusCode, description);
      }

   }

   @Override
   public void fireDisconnectedEvent(int statusCode, String description) {
      ConnectionEventListener2 target = this.listener;
      if (target != null) {
         target.fireDisconnected(statusCode, description);
      }

   }

   @Override
   public void onError(int errorCode, String description) {
      ConnectionEventListener2 target = this.listener;
      if (target != null) {
         target.fireError(errorCode, description);
      }

   }
}
