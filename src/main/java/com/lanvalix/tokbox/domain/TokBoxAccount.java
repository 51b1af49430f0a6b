package com.lanvalix.tokbox.domain;

/**
 * A user's account at the tokbox API, as TokBox caches it per email.
 */
public class TokBoxAccount
{
  String    email;
  String    userId;
  String    widget;

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getUserId()
  {
    return userId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public String getWidget()
  {
    return widget;
  }

  public void setWidget(String widget)
  {
    this.widget = widget;
  }
}
