/*
 * Runs the servlet end to end against an in-process API stub. Each test starts the stub on a free
 * port and gives the servlet a properties file that points at it, passed in through proxy-built
 * container objects. get drives one GET request and parses the JSON the servlet writes. fake turns
 * any interface into a dynamic proxy that answers every call through one handler. A separate
 * TokBox client with the same key, secret and url then checks what the servlet reported.
 */
package com.lanvalix.tokbox;

import static org.junit.Assert.assertEquals;

import com.sdicons.json.model.JSONObject;
import com.sdicons.json.parser.JSONParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.TokBoxApiStub;

public class TokBoxServletTest
{
  HttpServer    api;
  String        url;
  TokBoxServlet servlet = new TokBoxServlet();

  @Before
  public void initServlet() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back from the server address on the
    // next line, so tests never compete for a fixed port.
    api = TokBoxApiStub.start(0, "key", "secret");
    url = "http://localhost:" + api.getAddress().getPort() + "/api.php";
    String properties = "key=key\nsecret=secret\nurl=" + url + "\n";
    // The context answers every method with the properties stream when its first argument is the
    // properties path, and null otherwise.
    ServletContext context = fake(ServletContext.class, (proxy, method, args) ->
        "/WEB-INF/classes/tokbox.properties".equals(args[0]) ? new ByteArrayInputStream(properties.getBytes()) : null);
    // The config proxy returns the context from every method, so getServletContext hands the
    // servlet the context built above.
    servlet.init(fake(ServletConfig.class, (proxy, method, args) -> context));
  }

  @After
  public void stopApi()
  {
    // Stopping with zero delay frees the port straight after each test.
    api.stop(0);
  }

  @Test
  public void getInfoRegistersANewEmailThenFindsIt() throws Exception
  {
    JSONObject first = get(Map.of("op", "getInfo", "email", "ann@example.com"));
    // strip turns the parsed JSON value into a plain Java value, so booleans compare with true and
    // strings with strings.
    assertEquals(true, first.get("success").strip());
    assertEquals(true, first.get("new").strip());
    // The servlet returns the password stored with the API, so a fresh client can look up the same
    // account with it and compare ids.
    String password = (String) first.get("password").strip();
    TokBox lookup = new TokBox("key", "secret", url);
    assertEquals(lookup.getUserId("ann@example.com", password), first.get("user_id").strip());
    assertEquals(lookup.getWidget("ann@example.com", password), first.get("widget_id").strip());

    // A second getInfo for the same email must find the existing account, so new is false and both
    // ids are unchanged.
    JSONObject again = get(Map.of("op", "getInfo", "email", "ann@example.com"));
    assertEquals(false, again.get("new").strip());
    assertEquals(first.get("user_id").strip(), again.get("user_id").strip());
    assertEquals(first.get("widget_id").strip(), again.get("widget_id").strip());
  }

  @Test
  public void unknownOpIsAnInvalidCommand() throws Exception
  {
    JSONObject answer = get(Map.of("op", "nope"));
    assertEquals(false, answer.get("success").strip());
    assertEquals("Invalid command.", answer.get("message").strip());
  }

  // Calls the servlet as the container does for a GET with these parameters, and parses its answer.
  JSONObject get(Map<String, String> parameters) throws Exception
  {
    StringWriter out = new StringWriter();
    // Every call other than getMethod is treated as a parameter lookup by its first argument, so a
    // name missing from the map gives null.
    HttpServletRequest request = fake(HttpServletRequest.class, (proxy, method, args) ->
        method.getName().equals("getMethod") ? "GET" : parameters.get(args[0]));
    // Every response method returns a new PrintWriter over the same StringWriter, so all output
    // the servlet writes ends up in one buffer.
    servlet.service(request, fake(HttpServletResponse.class, (proxy, method, args) -> new PrintWriter(out)));
    return (JSONObject) new JSONParser(new StringReader(out.toString())).nextValue();
  }

  static <T> T fake(Class<T> type, InvocationHandler handler)
  {
    // The proxy implements only the given interface and is loaded by that interface's class
    // loader, and cast checks the result against T.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }
}
