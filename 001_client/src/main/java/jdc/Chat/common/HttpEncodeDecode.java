package jdc.Chat.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Carries a whole message in the path of a URL relative to the server's base URL.
 */
public class HttpEncodeDecode {

  /**
   * Form-encodes every character a URL path could change, "/", ":", "%", spaces and control
   * characters included; the server form-decodes the path.
   */
  public static String encode(String msg) {
    return URLEncoder.encode(msg, StandardCharsets.UTF_8);
  }
}
