/*
 * Holds binding-resource ids; only _all, with id 0, is defined.
 */
package com.ixtavik.bjcast;

public class BR {
  public static final int _all = 0;

}
