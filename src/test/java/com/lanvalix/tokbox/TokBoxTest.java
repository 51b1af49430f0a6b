/*
 * Checks the TokBox client against a fresh API stub in each test. An account registered through
 * one client can be found by email and password through another. Refusals from the API arrive as
 * TokBoxException carrying the API's error code, and a server that no longer listens gives
 * TokBoxInternalException with INTERNAL_ERROR.
 */
package com.lanvalix.tokbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanvalix.tokbox.domain.TokBoxAccount;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.TokBoxApiStub;

public class TokBoxTest
{
  HttpServer api;
  String     url;

  @Before
  public void startApi() throws Exception
  {
    api = TokBoxApiStub.start(0, "key", "secret");
    url = "http://localhost:" + api.getAddress().getPort() + "/api.php";
  }

  @After
  public void stopApi()
  {
    api.stop(0);
  }

  @Test
  public void registeredUserIsLookedUpByEmailAndPassword() throws Exception
  {
    TokBoxAccount a = new TokBox("key", "secret", url).registerUser("ann@example.com", "pw", "ann", "Soashable", null);

    // A separate client makes the lookups, so they can't rely on any state kept by the client that
    // did the registering.
    TokBox fresh = new TokBox("key", "secret", url);
    assertEquals(a.getUserId(), fresh.getUserId("ann@example.com", "pw"));
    assertEquals(a.getWidget(), fresh.getWidget("ann@example.com", "pw"));
  }

  @Test
  public void apiRefusalsCarryTheirErrorCode() throws Exception
  {
    TokBox tokBox = new TokBox("key", "secret", url);
    tokBox.registerUser("ann@example.com", "pw", "ann", "Soashable", null);
    try
    {
      // The stub refuses a second registration of the same email, and that refusal must reach the
      // caller as EMAIL_TAKEN.
      tokBox.registerUser("ann@example.com", "pw", "ann", "Soashable", null);
      fail("email registered twice");
    }
    catch (TokBox.TokBoxException e)
    {
      assertEquals(TokBox.EMAIL_TAKEN, e.getErrorCode());
    }
    try
    {
      new TokBox("key", "secret", url).getUserId("ann@example.com", "wrong");
      fail("wrong password accepted");
    }
    catch (TokBox.TokBoxException e)
    {
      // A wrong password is an answer from the API, so it must come as a plain TokBoxException and
      // not as the internal kind.
      assertFalse(e instanceof TokBox.TokBoxInternalException);
      assertEquals(TokBox.AUTHENTICATION_FAILED, e.getErrorCode());
    }
  }

  @Test
  public void unreachableApiIsAnInternalError() throws Exception
  {
    // Stopping the stub before the call leaves nothing listening on the port, so the request
    // cannot connect.
    api.stop(0);
    try
    {
      new TokBox("key", "secret", url).getUserId("ann@example.com", "pw");
      fail("no API answered");
    }
    catch (TokBox.TokBoxInternalException e)
    {
      assertEquals(TokBox.INTERNAL_ERROR, e.getErrorCode());
    }
  }
}
