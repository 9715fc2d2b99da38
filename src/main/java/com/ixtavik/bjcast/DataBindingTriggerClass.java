/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixtavik.bjcast;

public class DataBindingTriggerClass {
}
