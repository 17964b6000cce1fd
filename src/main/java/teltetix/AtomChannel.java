package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.AtomFeed;

/**
 *
 * An Atom feed channel.
 *
 */
public class AtomChannel implements Cloneable{

  /**
   * These are the text-type codes for the rights, subtitle and title setters.
   */
  public final static int ttText = 0;
  public final static int ttHTML = 1;
  public final static int ttXHTML = 2;

  private AtomFeed channel = null;

  /**
   *  Default constructor.
   **/
  public AtomChannel(){
    channel = new AtomFeed();
  }
  /**
   * Wraps the given AtomFeed without copying it, so changes made through this object affect that
   * instance.
   */
  AtomChannel(AtomFeed channel){this.channel =  channel;}

  AtomFeed getChannel(){return channel;}

  /**
   *  The author email address.
   **/
  public String getAuthorEmail(){
    return channel.getAuthorEmail();
  }
  /**
   *  The author email address.
   **/
  public void  setAuthorEmail(String value) throws TelteTixException{
    try{
      channel.setAuthorEmail(value);
    }catch(ProtocolException e){
      // Failures from AtomFeed are rethrown as TelteTixException, so callers handle only that exception
      // type.
      throw new TelteTixException(e);
    }
  }

  /**
   *  The author name.
   **/
  public String getAuthorName(){
    return channel.getAuthorName();
  }
  /**
   *  The author name.
   **/
  public void  setAuthorName(String value) throws TelteTixException{
    try{
      channel.setAuthorName(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The author URI.
   **/
  public String getAuthorUri(){
    return channel.getAuthorUri();
  }
  /**
   *  The author URI.
   **/
  public void  setAuthorUri(String value) throws TelteTixException{
    try{
      channel.setAuthorUri(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category label.
   **/
  public String getCategoryLabel(){
    return channel.getCategoryLabel();
  }
  /**
   *  The category label.
   **/
  public void  setCategoryLabel(String value) throws TelteTixException{
    try{
      channel.setCategoryLabel(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category scheme URI.
   **/
  public String getCategoryScheme(){
    return channel.getCategoryScheme();
  }
  /**
   *  The category scheme URI.
   **/
  public void  setCategoryScheme(String value) throws TelteTixException{
    try{
      channel.setCategoryScheme(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category name.
   **/
  public String getCategoryTerm(){
    return channel.getCategoryTerm();
  }
  /**
   *  The category name.
   **/
  public void  setCategoryTerm(String value) throws TelteTixException{
    try{
      channel.setCategoryTerm(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor email address .
   **/
  public String getContributorEmail(){
    return channel.getContributorEmail();
  }
  /**
   *  The contributor email address .
   **/
  public void  setContributorEmail(String value) throws TelteTixException{
    try{
      channel.setContributorEmail(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor name.
   **/
  public String getContributorName(){
    return channel.getContributorName();
  }
  /**
   *  The contributor name.
   **/
  public void  setContributorName(String value) throws TelteTixException{
    try{
      channel.setContributorName(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor URI.
   **/
  public String getContributorUri(){
    return channel.getContributorUri();
  }
  /**
   *  The contributor URI.
   **/
  public void  setContributorUri(String value) throws TelteTixException{
    try{
      channel.setContributorUri(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The generator agent.
   **/
  public String getGenerator(){
    return channel.getGenerator();
  }
  /**
   *  The generator agent.
   **/
  public void  setGenerator(String value) throws TelteTixException{
    try{
      channel.setGenerator(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The icon.
   **/
  public String getIcon(){
    return channel.getIcon();
  }
  /**
   *  The icon.
   **/
  public void  setIcon(String value) throws TelteTixException{
    try{
      channel.setIcon(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The ID.
   **/
  public String getId(){
    return channel.getId();
  }
  /**
   *  The ID.
   **/
  public void  setId(String value) throws TelteTixException{
    try{
      channel.setId(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The URI of the linked page.
   **/
  public String getLinkHref(){
    return channel.getLinkHref();
  }
  /**
   *  The URI of the linked page.
   **/
  public void  setLinkHref(String value) throws TelteTixException{
    try{
      channel.setLinkHref(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The language of the linked page.
   **/
  public String getLinkHrefLang(){
    return channel.getLinkHreflang();
  }
  /**
   *  The language of the linked page.
   **/
  public void  setLinkHrefLang(String value) throws TelteTixException{
    try{
      channel.setLinkHreflang(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The content length.
   **/
  public String getLinkLength(){
    return channel.getLinkLength();
  }
  /**
   *  The content length.
   **/
  public void  setLinkLength(String value) throws TelteTixException{
    try{
      channel.setLinkLength(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The relationship to the linked page.
   **/
  public String getLinkRel(){
    return channel.getLinkRel();
  }
  /**
   *  The relationship to the linked page.
   **/
  public void  setLinkRel(String value) throws TelteTixException{
    try{
      channel.setLinkRel(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The link title.
   **/
  public String getLinkTitle(){
    return channel.getLinkTitle();
  }
  /**
   *  The link title.
   **/
  public void  setLinkTitle(String value) throws TelteTixException{
    try{
      channel.setLinkTitle(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The content type of the link.
   **/
  public String getLinkType(){
    return channel.getLinkType();
  }
  /**
   *  The content type of the link.
   **/
  public void  setLinkType(String value) throws TelteTixException{
    try{
      channel.setLinkType(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The logo.
   **/
  public String getLogo(){
    return channel.getLogo();
  }
  /**
   *  The logo.
   **/
  public void  setLogo(String value) throws TelteTixException{
    try{
      channel.setLogo(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The rights text.
   **/
  public String getRights(){
    return channel.getRights();
  }
  /**
   *  The rights text.
   **/
  public void  setRights(String value) throws TelteTixException{
    try{
      channel.setRights(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of rights text.
   **/
  public int getRightsTextType(){
    return channel.getRightsType();
  }
  /**
   *  The type of rights text.
   **/
  public void  setRightsTextType(int rightsType) throws TelteTixException{
    // The value is passed straight through. Valid codes are the tt constants 0 to 2, and any range
    // check happens inside AtomFeed.
    try{
      channel.setRightsType(rightsType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The subtitle text.
   **/
  public String getSubtitle(){
    return channel.getSubtitle();
  }
  /**
   *  The subtitle text.
   **/
  public void  setSubtitle(String value) throws TelteTixException{
    try{
      channel.setSubtitle(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of subtitle text.
   **/
  public int getSubtitleTextType(){
    return channel.getSubtitleType();
  }
  /**
   *  The type of subtitle text.
   **/
  public void  setSubtitleTextType(int subtitleType) throws TelteTixException{
    try{
      channel.setSubtitleType(subtitleType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The title text.
   **/
  public String getTitle(){
    return channel.getTitle();
  }
  /**
   *  The title text.
   **/
  public void  setTitle(String value) throws TelteTixException{
    try{
      channel.setTitle(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of title text.
   **/
  public int getTitleTextType(){
    return channel.getTitleType();
  }
  /**
   *  The type of title text.
   **/
  public void  setTitleTextType(int titleType) throws TelteTixException{
    try{
      channel.setTitleType(titleType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The updated date.
   **/
  public String getUpdated(){
    return channel.getUpdated();
  }
  /**
   *  The updated date.
   **/
  public void  setUpdated(String value) throws TelteTixException{
    try{
      channel.setUpdated(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   * The clone wraps a clone of the underlying AtomFeed, so the copy shares no state with the original.
   */
  public Object clone() throws CloneNotSupportedException{
    return new AtomChannel((AtomFeed) channel.clone());
  }
}
