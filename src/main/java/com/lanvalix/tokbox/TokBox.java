/*
 * Wraps a remote HTTP API that registers users and looks up their user and widget IDs. Each
 * request goes through the seven-argument call. It MD5-hashes the password, signs the request with
 * an MD5 over the key, function, timestamp, fields and secret, POSTs the form fields and parses
 * the JSON reply. A reply whose success flag is false becomes a TokBoxException. registerUser,
 * getWidget and getUserId share a synchronized map of accounts keyed by email, so a cached ID is
 * returned without a request.
 */
package com.lanvalix.tokbox;

import com.lanvalix.tokbox.domain.TokBoxAccount;
import com.sdicons.json.model.JSONBoolean;
import com.sdicons.json.model.JSONInteger;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.parser.JSONParser;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is meant to be a wrapper around the tokbox API.
 */
public class TokBox
{

  /**
   * apiKey is sent as api_key and starts the signature; apiSecret is never sent and only ends the
   * signature.
   */
  String    apiKey;
  String    apiSecret;
  String    apiUrl;

  public static final String TOKBOX_API_URL = "http://api.tokbox.com/api.php";
  private static final String HEX_DIGITS = "0123456789abcdef";
  private static final String EMPTY_PARAM = "";
  
  /**
   * Server error codes are distinct powers of two. INTERNAL_ERROR is negative and is set only by
   * TokBoxInternalException for local failures, not by server replies.
   */
  public static final int AUTHENTICATION_FAILED = 1;
  public static final int PARTNERID_INVALID = 2;
  public static final int PERMISSION_DENIED = 4;
  public static final int FIRSTNAME_INVALID = 8;
  public static final int LASTNAME_INVALID = 16;
  public static final int USERNAME_INVALID = 32;
  public static final int PASSWORD_INVALID = 64;
  public static final int EMAIL_INVALID = 128;
  public static final int USERNAME_TAKEN = 256;
  public static final int EMAIL_TAKEN = 512;
  public static final int CALL_INVALID = 1024;
  public static final int INTERNAL_ERROR = -123;
  
  
  private Map<String, TokBoxAccount> accountCache = Collections.synchronizedMap(new HashMap<String, TokBoxAccount>());
  
  public TokBox(String apiKey, String secret, String url)
  {
    this.apiKey = apiKey;
    this.apiSecret = secret;
    this.apiUrl = url;
  }

  /**
   * Each byte is masked to 0..255 and split into high and low nibbles, e.g. byte -89 becomes 167
   * (0xA7), giving "a7"; output is lowercase and twice the input length.
   */
  private String toHexString(byte[] v)
  {
    StringBuffer sb = new StringBuffer(v.length * 2);
    for (int i = 0; i < v.length; i++)
    {
      int b = v[i] & 0xFF;
      sb.append(HEX_DIGITS.charAt(b >>> 4)).append(HEX_DIGITS.charAt(b & 0xF));
    }
    return sb.toString();
  }

  /**
   * Returns 32 lowercase hex characters, or null if hashing throws (for example on a null key).
   * getBytes uses the platform default charset, so non-ASCII input hashes differently across
   * platforms.
   */
  public final String getMD5(String key)
  {
    String hexSig = null;
    try
    {
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(key.getBytes());
      byte[] messageDigest = digest.digest();
      hexSig = toHexString(messageDigest);
    }
    catch (Exception e)
    {
      // do nothing
    }
    return hexSig;
  }

  public TokBoxAccount registerUser(String email, String password, String firstName, String lastName, String userName)
      throws TokBoxException
  {

    // A null format becomes an empty field inside call. The new account replaces any cached entry
    // for this email.
    JSONObject retObj = call("registerUser", email, password, firstName, lastName, userName, null);
    
    String widget = ( (JSONString) retObj.get("widgetid")).getValue();
    String userId = ( (JSONString) retObj.get("userid")).getValue();
    TokBoxAccount a = new TokBoxAccount();
    a.setEmail(email);
    a.setUserId(userId);
    a.setWidget(widget);
    this.accountCache.put(email, a);
    return a;
  }


  public String getWidget(String email, String password) throws TokBoxException
  {
    TokBoxAccount a;
    // An empty entry is cached before the lookup, so getUserId and getWidget fill the same object.
    // If call throws, the entry stays with a null widget and the next call retries.
    if (this.accountCache.containsKey(email))
    {
      a = this.accountCache.get(email);
    }
    else
    {
      a = new TokBoxAccount();
      this.accountCache.put(email, a);
    }
    if (a.getWidget() == null)
    {
      JSONObject retObj = call("getWidgetID", email, password);
      String widget = ( (JSONString) retObj.get("widgetid")).getValue();
      a.setWidget(widget);
    }
    return a.getWidget();
  }

  public String getUserId(String email, String password) throws TokBoxException
  {
    TokBoxAccount a;
    if (this.accountCache.containsKey(email))
    {
      a = this.accountCache.get(email);
    }
    else
    {
      a = new TokBoxAccount();
      this.accountCache.put(email, a);
    }
    if (a.getUserId() == null)
    {
      JSONObject retObj = call("getUserID", email, password);
      String userId = ( (JSONString) retObj.get("userid")).getValue();
      a.setUserId(userId);
    }
    return a.getUserId();
  }

  protected JSONObject call(String function, String email, String password) throws TokBoxException
  {
    // Name and format fields are sent empty and add nothing to the signature.
    return call(function, email, password, EMPTY_PARAM, EMPTY_PARAM, EMPTY_PARAM, EMPTY_PARAM);
  }

  // Form-encodes a request value; null is sent as the text "null".
  private static String urlEncode(String value) throws UnsupportedEncodingException
  {
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  protected JSONObject call(String function, String email, String password, String firstName, String lastName,
      String userName, String format) throws TokBoxException
  {
    // Null optional fields become empty so they add nothing to the signature. email and password
    // are not replaced, so a null email is signed and sent as "null".
    if (firstName == null)
    {
      firstName = EMPTY_PARAM;
    }
    if (lastName == null)
    {
      lastName = EMPTY_PARAM;
    }
    if (userName == null)
    {
      userName = EMPTY_PARAM;
    }
    if (format == null)
    {
      format = EMPTY_PARAM;
    }
    // Milliseconds since the epoch, sent as call_id and also signed, so both sides hash the same
    // value.
    String callTime = String.valueOf(new Date().getTime());
    String hexPassword = getMD5(password);
    // Values are concatenated in the alphabetical order of their form field names (api_key, call,
    // call_id, email, firstname, format, lastname, password, username, v), then the secret.
    // Reordering them changes the signature.
    String signature = this.apiKey + function + callTime + email + firstName + format + lastName + hexPassword + userName + "1.0" + this.apiSecret;

    String hexSig = this.getMD5(signature);

    try
    {
      URL url = new URL(this.apiUrl);
      URLConnection urlConn = url.openConnection();
      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
      urlConn.setUseCaches(false);
      // Send POST output.
      DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

      // Raw values are signed, but free-text fields are form-encoded when sent. function,
      // callTime, hexPassword and hexSig go unencoded; the shown callers pass alphanumeric
      // function names, and the rest are digits or hex.
      String content = "call=" + function + "&api_key=" + urlEncode(this.apiKey) + 
      	"&format=" + urlEncode(format) + 
      	"&call_id=" + callTime + 
      	"&username=" + urlEncode(userName) + 
      	"&firstname=" + urlEncode(firstName) + 
      	"&lastname=" + urlEncode(lastName) +
      	"&email=" + urlEncode(email) +
      	"&password="+hexPassword+
      	"&v=1.0"+
      	"&sig="+hexSig;

      // writeBytes keeps only the low byte of each char, which is fine here because the encoded
      // content is all ASCII.
      printout.writeBytes(content);
      printout.flush();
      printout.close();

      JSONParser jsonP = new JSONParser(urlConn.getInputStream());
      JSONObject ret = (JSONObject) jsonP.nextValue();
      
      // The reply must hold a boolean success flag and, on failure, an integer errorCode, or a
      // ClassCastException results. A missing message becomes "Unknown error."
      if (!((JSONBoolean)ret.get("success")).getValue()) {
        int errorCode = ((JSONInteger) ret.get("errorCode")).getValue().intValue();
        String message = null;
        if (ret.containsKey("message")) {
          message = ((JSONString) ret.get("message")).getValue();
        } else {
          message = "Unknown error.";
        }
        throw new TokBoxException(errorCode, message);
      }
      return ret;
    }
    catch (TokBoxException e) {
      // Rethrown so server errors keep their code instead of being wrapped. I/O, parse and cast
      // failures become TokBoxInternalException with INTERNAL_ERROR.
      throw e;
    }
    catch (Exception e)
    {
      throw new TokBoxInternalException("Something terrible happened.", e);
    }
  }

  /**
   * The message gets a code prefix, e.g. code 256 with "Taken" gives "[256] Taken". As an inner
   * class, each instance is tied to a TokBox.
   */
  public class TokBoxException extends Exception {
    private int errorCode;
    
    public TokBoxException(int errorCode, String message, Exception cause) {
      super("[" + errorCode + "] " + message, cause);
      this.errorCode = errorCode;
    }
    
    public TokBoxException(int errorCode, String message) {
      this(errorCode, message, null);
    }

    public int getErrorCode() {
      return errorCode;
    }

    public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
    }
  }

  public class TokBoxInternalException extends TokBoxException {
    TokBoxInternalException(String message, Exception cause) {
      super(INTERNAL_ERROR, message, cause);
    }
  }
  
}
