/*
 * Makes ITextProvider.TextToken constructible within this package, passing the token and
 * inheritable flag through unchanged.
 */
package com.torberel.config.fwk.meta;

import com.torberel.config.fwk.ITextProvider;

class TextToken extends ITextProvider.TextToken {
  
  
  public TextToken(String token, boolean inheritable) {
    super(token, inheritable);

  }

}
