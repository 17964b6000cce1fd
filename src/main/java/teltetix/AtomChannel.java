package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.ho;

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

  private ho channel = null;

  /**
   *  Default constructor.
   **/
  public AtomChannel(){
    channel = new ho();
  }
  /**
   * Wraps the given ho without copying it, so changes made through this object affect that
   * instance.
   */
  AtomChannel(ho channel){this.channel =  channel;}

  ho a(){return channel;}

  /**
   *  The author email address.
   **/
  public String getAuthorEmail(){
    return channel.b();
  }
  /**
   *  The author email address.
   **/
  public void  setAuthorEmail(String value) throws TelteTixException{
    try{
      channel.b(value);
    }catch(ProtocolException e){
      // Failures from ho are rethrown as TelteTixException, so callers handle only that exception
      // type.
      throw new TelteTixException(e);
    }
  }

  /**
   *  The author name.
   **/
  public String getAuthorName(){
    return channel.c();
  }
  /**
   *  The author name.
   **/
  public void  setAuthorName(String value) throws TelteTixException{
    try{
      channel.c(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The author URI.
   **/
  public String getAuthorUri(){
    return channel.d();
  }
  /**
   *  The author URI.
   **/
  public void  setAuthorUri(String value) throws TelteTixException{
    try{
      channel.d(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category label.
   **/
  public String getCategoryLabel(){
    return channel.e();
  }
  /**
   *  The category label.
   **/
  public void  setCategoryLabel(String value) throws TelteTixException{
    try{
      channel.e(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category scheme URI.
   **/
  public String getCategoryScheme(){
    // The getter and setter call different ho methods, g and f. From here on the accessors are not
    // paired by matching letter, so any remapping has to check each pair.
    return channel.g();
  }
  /**
   *  The category scheme URI.
   **/
  public void  setCategoryScheme(String value) throws TelteTixException{
    try{
      channel.f(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The category name.
   **/
  public String getCategoryTerm(){
    return channel.h();
  }
  /**
   *  The category name.
   **/
  public void  setCategoryTerm(String value) throws TelteTixException{
    try{
      channel.g(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor email address .
   **/
  public String getContributorEmail(){
    return channel.i();
  }
  /**
   *  The contributor email address .
   **/
  public void  setContributorEmail(String value) throws TelteTixException{
    try{
      channel.h(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor name.
   **/
  public String getContributorName(){
    return channel.j();
  }
  /**
   *  The contributor name.
   **/
  public void  setContributorName(String value) throws TelteTixException{
    try{
      channel.i(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The contributor URI.
   **/
  public String getContributorUri(){
    return channel.k();
  }
  /**
   *  The contributor URI.
   **/
  public void  setContributorUri(String value) throws TelteTixException{
    try{
      channel.j(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The generator agent.
   **/
  public String getGenerator(){
    return channel.l();
  }
  /**
   *  The generator agent.
   **/
  public void  setGenerator(String value) throws TelteTixException{
    try{
      channel.k(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The icon.
   **/
  public String getIcon(){
    return channel.m();
  }
  /**
   *  The icon.
   **/
  public void  setIcon(String value) throws TelteTixException{
    try{
      channel.l(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The ID.
   **/
  public String getId(){
    return channel.n();
  }
  /**
   *  The ID.
   **/
  public void  setId(String value) throws TelteTixException{
    try{
      channel.m(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The URI of the linked page.
   **/
  public String getLinkHref(){
    return channel.o();
  }
  /**
   *  The URI of the linked page.
   **/
  public void  setLinkHref(String value) throws TelteTixException{
    try{
      channel.n(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The language of the linked page.
   **/
  public String getLinkHrefLang(){
    return channel.r();
  }
  /**
   *  The language of the linked page.
   **/
  public void  setLinkHrefLang(String value) throws TelteTixException{
    try{
      channel.o(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The content length.
   **/
  public String getLinkLength(){
    return channel.s();
  }
  /**
   *  The content length.
   **/
  public void  setLinkLength(String value) throws TelteTixException{
    try{
      channel.p(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The relationship to the linked page.
   **/
  public String getLinkRel(){
    return channel.t();
  }
  /**
   *  The relationship to the linked page.
   **/
  public void  setLinkRel(String value) throws TelteTixException{
    try{
      channel.q(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The link title.
   **/
  public String getLinkTitle(){
    return channel.u();
  }
  /**
   *  The link title.
   **/
  public void  setLinkTitle(String value) throws TelteTixException{
    try{
      channel.r(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The content type of the link.
   **/
  public String getLinkType(){
    return channel.v();
  }
  /**
   *  The content type of the link.
   **/
  public void  setLinkType(String value) throws TelteTixException{
    try{
      channel.s(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The logo.
   **/
  public String getLogo(){
    return channel.w();
  }
  /**
   *  The logo.
   **/
  public void  setLogo(String value) throws TelteTixException{
    try{
      channel.t(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The rights text.
   **/
  public String getRights(){
    return channel.x();
  }
  /**
   *  The rights text.
   **/
  public void  setRights(String value) throws TelteTixException{
    try{
      channel.u(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of rights text.
   **/
  public int getRightsTextType(){
    return channel.y();
  }
  /**
   *  The type of rights text.
   **/
  public void  setRightsTextType(int rightsType) throws TelteTixException{
    // The value is passed straight through. Valid codes are the tt constants 0 to 2, and any range
    // check happens inside ho.
    try{
      channel.a(rightsType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The subtitle text.
   **/
  public String getSubtitle(){
    return channel.z();
  }
  /**
   *  The subtitle text.
   **/
  public void  setSubtitle(String value) throws TelteTixException{
    try{
      channel.v(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of subtitle text.
   **/
  public int getSubtitleTextType(){
    return channel.A();
  }
  /**
   *  The type of subtitle text.
   **/
  public void  setSubtitleTextType(int subtitleType) throws TelteTixException{
    try{
      channel.b(subtitleType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The title text.
   **/
  public String getTitle(){
    return channel.B();
  }
  /**
   *  The title text.
   **/
  public void  setTitle(String value) throws TelteTixException{
    try{
      channel.w(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The type of title text.
   **/
  public int getTitleTextType(){
    return channel.C();
  }
  /**
   *  The type of title text.
   **/
  public void  setTitleTextType(int titleType) throws TelteTixException{
    try{
      channel.c(titleType);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   *  The updated date.
   **/
  public String getUpdated(){
    return channel.D();
  }
  /**
   *  The updated date.
   **/
  public void  setUpdated(String value) throws TelteTixException{
    try{
      channel.x(value);
    }catch(ProtocolException e){
      throw new TelteTixException(e);
    }
  }

  /**
   * The clone wraps a clone of the underlying ho, so the copy shares no state with the original.
   */
  public Object clone() throws CloneNotSupportedException{
    return new AtomChannel((ho) channel.clone());
  }
}
