/*
 * Unchecked exception holding only a message, so callers need not declare or catch it.
 */
package com.sydalia.base.taf.jce;

public class JceDecodeException extends RuntimeException
{
       public JceDecodeException (String string )
       {
              super(string);
       }
}
