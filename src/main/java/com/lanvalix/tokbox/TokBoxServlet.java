/*
 * Answers GET requests. For op=getInfo it returns JSON with the user ID, widget ID and derived
 * password for an email, and it registers the user when a lookup fails with a server error. init
 * loads tokbox.properties from the web app's classes folder to build the TokBox client and read
 * the salt. The client never supplies a password; the servlet derives it from the salt and email.
 */
package com.lanvalix.tokbox;

import com.lanvalix.tokbox.domain.TokBoxAccount;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokBoxServlet extends HttpServlet
{
  Connection  conn;

  TokBox      tokBox;
  String passwordSalt;

  public void destroy()
  {
    super.destroy();
  }

  public void init(ServletConfig config) throws ServletException
  {
    try
    {
      super.init(config);

      Properties props = new Properties();
      try (InputStream in = config.getServletContext().getResourceAsStream("/WEB-INF/classes/tokbox.properties"))
      {
        props.load(in);
      }
      
      // A fixed default is used when the file sets no passwordSalt.
      this.passwordSalt = props.getProperty("passwordSalt", "I'm an idiot and will have security problems.");
      
      // The URL defaults to TOKBOX_API_URL; a missing key or secret stays null and is signed and
      // sent as "null".
      this.tokBox  = new TokBox(props.getProperty("key"), props.getProperty("secret"),props.getProperty("url", TokBox.TOKBOX_API_URL));
      
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      String op = request.getParameter("op");
      if ("getInfo".equals(op))
      {
        String email = request.getParameter("email");
        // Salt plus email hashed to 32 hex chars, so the same email always gets the same password;
        // call then hashes this value again.
        String password = this.tokBox.getMD5(this.passwordSalt + email);
        
        String userId = null;
        String widget = null;
        boolean isNew = false;
        
        // Any server error from either lookup, such as an unknown user, leads to registration,
        // even if getUserId already succeeded.
        try {
          userId = this.tokBox.getUserId(email, password);
          widget = this.tokBox.getWidget(email, password);
        } catch(TokBox.TokBoxException e) {
          if (e instanceof TokBox.TokBoxInternalException) {
            throw e;
          }
          // register user
          String firstName = email.split("@")[0];
          TokBoxAccount a = tokBox.registerUser(email, password, firstName, "Soashable", null);
          userId = a.getUserId();
          widget = a.getWidget();
          isNew = true;
        }

        // new is true only when this request registered the user.
        response.getWriter().println(
            "{\"success\":true,\"user_id\":\"" + userId +"\",\"password\": \"" + password + "\", \"widget_id\":\"" + widget +
                "\", \"new\": " + String.valueOf(isNew) + "}");
      } else {
        // A missing or unknown op gets a failure object with error_code 1 instead of an HTTP
        // error.
        response.getWriter().println(
            "{\"success\":false,\"error_code\":1,\"message\":\"" +
                "Invalid command.\"}"
        );
      }
    }
    catch (Exception e)
    {
      // Any failure, including a failed registration, reaches the container as a ServletException.
      throw new ServletException(e);
    }

  }  
}
