/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.dortefen.college.collegeloginimpl.cube;

public class TestService  {

}
