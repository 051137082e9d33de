/*
 * Message-only RuntimeException, so methods throwing it need no throws clause.
 */
package com.sydalia.base.taf.jce;

/**
 * jce encode error
 */

public class JceEncodeException extends RuntimeException
{
       public JceEncodeException(String string)
       {
              super(string);
       }
}
