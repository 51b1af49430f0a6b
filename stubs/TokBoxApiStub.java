// Stands in for the TokBox API server, which cannot be had here: a small working replacement that
// keeps registered users in memory. Start: java stubs/TokBoxApiStub.java PORT KEY SECRET
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

public class TokBoxApiStub implements HttpHandler
{
  private final String key;
  private final String secret;
  // email -> { password, user id, widget id }
  private final Map<String, String[]> users = new HashMap<String, String[]>();
  private int lastId = 1000;

  public TokBoxApiStub(String key, String secret)
  {
    this.key = key;
    this.secret = secret;
  }

  public static HttpServer start(int port, String key, String secret) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new TokBoxApiStub(key, secret));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("TokBox API stand-in on http://localhost:" + args[0] + "/api.php");
  }

  public synchronized void handle(HttpExchange exchange) throws IOException
  {
    // Form fields sorted by name: the order in which the signature takes their values.
    Map<String, String> form = new TreeMap<String, String>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&"))
    {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  private String answer(Map<String, String> form)
  {
    StringBuilder signed = new StringBuilder();
    for (Map.Entry<String, String> field : form.entrySet())
    {
      if (!field.getKey().equals("sig"))
      {
        signed.append(field.getValue());
      }
    }
    if (!key.equals(form.get("api_key")))
    {
      return refuse(2, "Invalid partner id.");
    }
    if (!md5(signed + secret).equals(form.get("sig")))
    {
      return refuse(1, "Authentication failed.");
    }
    String call = String.valueOf(form.get("call"));
    String email = form.get("email");
    String[] user = users.get(email);
    if (call.equals("registerUser"))
    {
      if (email == null || !email.contains("@"))
      {
        return refuse(128, "Invalid email.");
      }
      if (user != null)
      {
        return refuse(512, "Email already taken.");
      }
      lastId++;
      user = new String[] { form.get("password"), String.valueOf(lastId), "w" + lastId };
      users.put(email, user);
      return "{\"success\":true,\"userid\":\"" + user[1] + "\",\"widgetid\":\"" + user[2] + "\"}";
    }
    if (call.equals("getUserID") || call.equals("getWidgetID"))
    {
      if (user == null || !user[0].equals(form.get("password")))
      {
        return refuse(1, "Authentication failed.");
      }
      return call.equals("getUserID") ? "{\"success\":true,\"userid\":\"" + user[1] + "\"}"
          : "{\"success\":true,\"widgetid\":\"" + user[2] + "\"}";
    }
    return refuse(1024, "Invalid call.");
  }

  private static String refuse(int errorCode, String message)
  {
    return "{\"success\":false,\"errorCode\":" + errorCode + ",\"message\":\"" + message + "\"}";
  }

  private static String md5(String text)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
