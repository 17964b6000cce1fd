/*
 * One callback per NNTP event, twelve in all, each taking its matching event object. There are no
 * default methods, so an implementer must supply every one, even those it ignores.
 */
package teltetix;

public interface NntpEventListener extends java.util.EventListener {

    
    void PITrail(NntpPITrailEvent event);
    
    void SSLServerAuthentication(NntpSSLServerAuthenticationEvent event);
    
    void SSLStatus(NntpSSLStatusEvent event);
    
    void connectionStatus(NntpConnectionStatusEvent event);
    
    void endTransfer(NntpEndTransferEvent event);
    
    void error(NntpErrorEvent event);
    
    void groupList(NntpGroupListEvent event);
    
    void groupOverview(NntpGroupOverviewEvent event);
    
    void groupSearch(NntpGroupSearchEvent event);
    
    void header(NntpHeaderEvent event);
    
    void startTransfer(NntpStartTransferEvent event);
    
    void transfer(NntpTransferEvent event);
    
}
