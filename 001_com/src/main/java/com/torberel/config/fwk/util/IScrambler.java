/*
 * Key-and-data byte operations; ConfigUtil's encrypt calls b and decrypt calls a.
 */
package com.torberel.config.fwk.util;

public abstract interface IScrambler
{
  public abstract void a(byte[] key, short keyLength, byte[] data, int dataLength);
  
  public abstract void b(byte[] key, short keyLength, byte[] data, int dataLength);
}
