package teltetix;

import QuabeTix.NewsOverview;

/**
 *
 * Information about an article.
 *
 **/
public class ArticleInfo implements Cloneable{

  private NewsOverview article = null;

  /**
   *  Default constructor.
   **/
  public ArticleInfo(){
    article = new NewsOverview();
  }
  /**
   * Wraps an existing NewsOverview without copying it, so changes made through this object affect the
   * wrapped instance.
   */
  ArticleInfo(NewsOverview article){this.article =  article;}

  NewsOverview getArticle(){return article;}

  /**
   *  The number lines in the article.
   **/
  public long getArticleLines(){
    return article.getArticleLines();
  }
  /**
   *  The number of the article.
   **/
  public long getArticleNumber(){
    return article.getArticleNumber();
  }
  /**
   *  The size of the article.
   **/
  public long getArticleSize(){
    return article.getArticleSize();
  }

  /**
   *  The date.
   **/
  public String getDate(){
    return article.getArticleDate();
  }

  /**
   *  The 'from:' header.
   **/
  public String getFrom(){
    return article.getFrom();
  }

  /**
   *  The 'message-id' header.
   **/
  public String getMessageId(){
    return article.getMessageId();
  }

  /**
   *  Additional headers.
   **/
  public String getOtherHeaders(){
    return article.getOtherHeaders();
  }

  /**
   *  The 'references:' header.
   **/
  public String getReferences(){
    return article.getReferences();
  }

  /**
   *  The 'subject:' header.
   **/
  public String getSubject(){
    return article.getSubject();
  }

  /**
   * The clone wraps a clone of the underlying NewsOverview, so the copy does not share state with the
   * original.
   */
  public Object clone() throws CloneNotSupportedException{
    return new ArticleInfo((NewsOverview) article.clone());
  }
}
