package teltetix;

import QuabeTix.bT;

/**
 *
 * Information about an article.
 *
 **/
public class ArticleInfo implements Cloneable{

  private bT article = null;

  /**
   *  Default constructor.
   **/
  public ArticleInfo(){
    article = new bT();
  }
  /**
   * Wraps an existing bT without copying it, so changes made through this object affect the
   * wrapped instance.
   */
  ArticleInfo(bT article){this.article =  article;}

  bT a(){return article;}

  /**
   *  The number lines in the article.
   **/
  public long getArticleLines(){
    return article.i();
  }
  /**
   *  The number of the article.
   **/
  public long getArticleNumber(){
    return article.a();
  }
  /**
   *  The size of the article.
   **/
  public long getArticleSize(){
    return article.h();
  }

  /**
   *  The date.
   **/
  public String getDate(){
    return article.d();
  }

  /**
   *  The 'from:' header.
   **/
  public String getFrom(){
    return article.c();
  }

  /**
   *  The 'message-id' header.
   **/
  public String getMessageId(){
    return article.e();
  }

  /**
   *  Additional headers.
   **/
  public String getOtherHeaders(){
    return article.j();
  }

  /**
   *  The 'references:' header.
   **/
  public String getReferences(){
    return article.g();
  }

  /**
   *  The 'subject:' header.
   **/
  public String getSubject(){
    return article.b();
  }

  /**
   * The clone wraps a clone of the underlying bT, so the copy does not share state with the
   * original.
   */
  public Object clone() throws CloneNotSupportedException{
    return new ArticleInfo((bT) article.clone());
  }
}
