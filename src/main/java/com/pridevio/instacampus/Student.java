package com.pridevio.instacampus;

/** A student of the logged-in parent; ParentLogin_single keeps a list of them. */
public class Student {
}
